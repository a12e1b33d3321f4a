package de.obvara.tools.ui.toolkit;

/**
 * The toolkit of an application whose user interface is a web client.
 */
public class WebToolkit implements IToolkit {
}
