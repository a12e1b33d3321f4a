package de.obvara.tools.attachment;

/**
 * A file or other object that goes along with the document being processed.
 */
public class Attachment {
}
