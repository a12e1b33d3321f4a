/*
 * Builds a new object on each createInstance call by passing the template element, result class
 * and args to ElementTools.createObject. Set resultClass before calling createInstance, because a
 * null class makes the cast throw NullPointerException.
 */
package de.obvara.tools.factory;

import de.obvara.tools.functor.IArgs;
import de.obvara.tools.infoset.ElementTools;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.reflect.ObjectCreationException;

/**
 * Creates a new object from its template element on every call.
 */
public class GenericFactory<T> implements IFactory<T> {

	private Class<T> resultClass;

	private IElement template;

	public GenericFactory() {
	}

	@Override
	public T createInstance(IArgs args) throws ObjectCreationException {
		// Class.cast checks the created object at runtime: an object of another type throws
		// ClassCastException, and null passes through unchanged.
		return resultClass.cast(ElementTools.createObject(template, resultClass, null, args));
	}

	public IElement getTemplate() {
		return template;
	}

	public void setResultClass(Class<T> resultClass) {
		this.resultClass = resultClass;
	}

	public void setTemplate(IElement template) {
		this.template = template;
	}
}
