package de.obvara.tools.variable;

/**
 * A set of named variables that others can define.
 */
public interface IVariableNamespace {

	void putVariable(String name, String value);
}
