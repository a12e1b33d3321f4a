package de.obvara.tools.conversation;

import java.util.concurrent.ExecutionException;

/**
 * A conversation with a service; its outcome is read with {@link #get()}.
 */
public interface IConversation<T> {

	/**
	 * @return the outcome of the conversation, waiting for it if necessary
	 */
	T get() throws InterruptedException, ExecutionException;
}
