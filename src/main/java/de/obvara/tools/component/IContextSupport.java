package de.obvara.tools.component;

/**
 * A component that is told the context object it lives in.
 */
public interface IContextSupport {

	void setContext(Object context) throws ConfigurationException;

}
