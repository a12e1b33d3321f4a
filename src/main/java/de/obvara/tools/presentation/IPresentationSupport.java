package de.obvara.tools.presentation;

/**
 * Something that can be shown to a user.
 */
public interface IPresentationSupport {

	String getLabel();

}
