package de.obvara.tools.bean;

/**
 * An instruction the bean container runs when it starts, before it starts its bean components,
 * e.g. to install a security provider.
 */
public interface IBeanInstallationInstruction {

	void install();
}
