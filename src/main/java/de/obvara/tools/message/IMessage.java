package de.obvara.tools.message;

/**
 * A message that is handed to a reporter, for example as the title of an activity.
 */
public interface IMessage {
}
