// Stands in for the client library of the Gears microservice (another product, not part of this project).
package de.obvara.cloudsuite.gears.core.conversation;

import de.obvara.cloudsuite.gears.core.client.ConversationStub;
import de.obvara.cloudsuite.gears.core.service.common.api.ResultCommon;
import de.obvara.tools.conversation.IConversation;

/**
 * Presents a {@link ConversationStub} as an {@link IConversation} that yields the stub's result.
 */
public class ConversationStubConversationAdapter {

	private IConversation<ResultCommon> conversation;

	public void handle(ConversationStub conversationStub) {
		ResultCommon result = conversationStub.getResult();
		conversation = () -> result;
	}

	public IConversation<ResultCommon> getConversation() {
		return conversation;
	}
}
