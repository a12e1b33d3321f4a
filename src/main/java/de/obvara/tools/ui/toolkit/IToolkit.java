package de.obvara.tools.ui.toolkit;

/**
 * The user interface toolkit of an application.
 */
public interface IToolkit {
}
