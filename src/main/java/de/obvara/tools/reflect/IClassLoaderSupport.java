/*
 * Lets an object hand out a class loader to those asking for one.
 */
package de.obvara.tools.reflect;

public interface IClassLoaderSupport {

	ClassLoader getClassLoader();
}
