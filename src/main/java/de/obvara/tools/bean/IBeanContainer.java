package de.obvara.tools.bean;

import de.obvara.tools.infoset.IElement;
import de.obvara.tools.reflect.ObjectCreationException;

/**
 * Holds beans: bean components (classes with {@link BeanComponent}), which it starts and stops,
 * and bean installation instructions, which it runs when it starts.
 */
public interface IBeanContainer {

	/**
	 * Creates the bean of the class named by the "class" attribute of element, as
	 * ElementTools.createObject does with context, and keeps it.
	 * 
	 * @throws ObjectCreationException
	 *             also when the class is neither a bean component nor an installation instruction
	 */
	Object createBean(IElement element, Object context) throws ObjectCreationException;

	/**
	 * Runs the installation instructions, then starts the bean components, each in the order
	 * they were created.
	 */
	void start();

	/**
	 * Stops the bean components, in reverse order.
	 */
	void stop();
}
