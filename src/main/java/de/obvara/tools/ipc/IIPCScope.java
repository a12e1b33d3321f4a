package de.obvara.tools.ipc;

import de.obvara.tools.functor.IArgs;

import java.io.IOException;

/**
 * The state that interprocess calls of one session share, and the rules to convert the values
 * passed between the processes.
 */
public interface IIPCScope {

	/**
	 * @return The value to pass to the other process.
	 */
	Object marshal(Object value) throws IOException;

	/**
	 * Convert the values received from the other process, in place.
	 */
	void unmarshal(IArgs args) throws IOException;

}
