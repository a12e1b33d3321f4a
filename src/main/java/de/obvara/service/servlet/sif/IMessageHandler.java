package de.obvara.service.servlet.sif;

/**
 * One step of a handler chain of the {@link ServiceServlet}. Throwing {@link Break} ends the
 * chain; any other exception ends the request and runs the error chain.
 */
public interface IMessageHandler {

	void handle(IMessage message) throws Exception;
}
