package de.obvara.tools.infoset;

import de.obvara.tools.codeexit.CodeExit;
import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.component.IContextSupport;
import de.obvara.tools.component.IInitializeable;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.functor.IFunctor;
import de.obvara.tools.reflect.IClassLoaderSupport;
import de.obvara.tools.reflect.ObjectCreationException;
import de.obvara.tools.reflect.ObjectTools;
import de.obvara.tools.string.Converter;

import java.util.Iterator;

/**
 * Static helpers to read values from elements, write them, and create objects described by
 * elements.
 */
public class ElementTools {

	/**
	 * The attribute naming the class of an object written by {@link #putObject}.
	 */
	private static final String ATTR_CLASS = "class"; //$NON-NLS-1$

	/**
	 * Copies the attributes, the text and, deeply, the child elements of from into to. The name
	 * of to is kept.
	 */
	public static void copy(IElement to, IElement from) {
		for (String name : from.getAttributeNames()) {
			to.setAttributeValue(name, from.attributeValue(name, null));
		}
		to.setText(from.getText());
		for (Iterator<IElement> it = from.elementIterator(); it.hasNext();) {
			IElement child = it.next();
			copy(to.newElementMapped(child.getName()), child);
		}
	}

	/**
	 * Builds a code exit from element, reading its "type" (defaultType if absent) and "source"
	 * attributes, the form {@link CodeExit#serialize} writes.
	 *
	 * @return the code exit, or null if element is null
	 */
	public static IFunctor<Object> createFunctor(Object owner, IElement element, String defaultType,
			Object context) {
		if (element == null) {
			return null;
		}
		CodeExit codeExit = new CodeExit(owner);
		codeExit.setType(element.attributeValue("type", defaultType)); //$NON-NLS-1$
		codeExit.setSource(element.attributeValue("source", null)); //$NON-NLS-1$
		return codeExit;
	}

	/**
	 * Creates an instance of the class named by the "class" attribute of element, which must be
	 * a type. The class is loaded by the class loader of context if it offers one. The new object
	 * is given context if it takes one, and is then configured from element if it can be; an
	 * {@link IInitializeable} is initialized after its creation and after its configuration.
	 */
	public static Object createObject(IElement element, Class<?> type, Object context, IArgs args)
			throws ObjectCreationException {
		String className = element.attributeValue(ATTR_CLASS, null);
		if (className == null) {
			throw new ObjectCreationException("element '" + element.getName() + "' names no class"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		ClassLoader classLoader = context instanceof IClassLoaderSupport
				? ((IClassLoaderSupport) context).getClassLoader()
				: ElementTools.class.getClassLoader();
		Object object = ObjectTools.createObject(className, type, classLoader);
		try {
			if (object instanceof IInitializeable) {
				((IInitializeable) object).initializeAfterCreation();
			}
			if (object instanceof IContextSupport) {
				((IContextSupport) object).setContext(context);
			}
			if (object instanceof IElementConfigurable) {
				((IElementConfigurable) object).configure(element);
			}
			if (object instanceof IInitializeable) {
				((IInitializeable) object).initializeAfterConstruction();
			}
		} catch (ConfigurationException e) {
			throw new ObjectCreationException("configuring '" + className + "' failed", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return object;
	}

	public static boolean getBoolean(IElement element, String name, boolean defaultValue) {
		return Converter.asBoolean(element.attributeValue(name, null), defaultValue);
	}

	/**
	 * @return the value of the attribute as true or false, or defaultValue if it is absent or
	 *         neither
	 */
	public static Boolean getBooleanObject(IElement element, String name, Boolean defaultValue) {
		String value = element.attributeValue(name, null);
		if ("true".equalsIgnoreCase(value)) { //$NON-NLS-1$
			return Boolean.TRUE;
		}
		if ("false".equalsIgnoreCase(value)) { //$NON-NLS-1$
			return Boolean.FALSE;
		}
		return defaultValue;
	}

	public static int getInt(IElement element, String name, int defaultValue) {
		return Converter.asInteger(element.attributeValue(name, null), defaultValue);
	}

	/**
	 * @return the value at path as by {@link #getPathString}, as true or false, or defaultValue
	 *         if it is absent or neither
	 */
	public static boolean getPathBoolean(IElement element, String path, boolean defaultValue) {
		return Converter.asBoolean(getPathString(element, path, null), defaultValue);
	}

	/**
	 * @return the value at path as by {@link #getPathString}, as an int, or defaultValue if it is
	 *         absent or no int
	 */
	public static int getPathInt(IElement element, String path, int defaultValue) {
		return Converter.asInteger(getPathString(element, path, null), defaultValue);
	}

	/**
	 * Reads the value at path, names separated by "/": each name but the last is a child element,
	 * the last is an attribute of the element reached or, if it has no such attribute, a child
	 * element whose text is the value.
	 *
	 * @return the value, or defaultValue if element is null or there is no value at path
	 */
	public static String getPathString(IElement element, String path, String defaultValue) {
		String[] names = path.split("/"); //$NON-NLS-1$
		IElement current = element;
		for (int i = 0; i < names.length - 1 && current != null; i++) {
			current = current.element(names[i]);
		}
		if (current == null) {
			return defaultValue;
		}
		String name = names[names.length - 1];
		String value = current.attributeValue(name, null);
		if (value == null) {
			value = current.elementText(name);
		}
		return value == null ? defaultValue : value;
	}

	public static String getString(IElement element, String name, String defaultValue) {
		return element.attributeValue(name, defaultValue);
	}

	/**
	 * Sets the attribute to "true" or "false"; null removes it.
	 */
	public static void putBoolean(IElement element, String name, Boolean value) {
		element.setAttributeValue(name, value == null ? null : value.toString());
	}

	/**
	 * Writes object as the new child element name, with its class in the "class" attribute and,
	 * if it can serialize itself, its state; {@link #createObject} reads it back. A null object
	 * writes nothing.
	 */
	public static void putObject(IElement element, String name, Object object)
			throws ElementSerializationException {
		if (object == null) {
			return;
		}
		IElement child = element.newElementMapped(name);
		child.setAttributeValue(ATTR_CLASS, object.getClass().getName());
		if (object instanceof IElementSerializable) {
			((IElementSerializable) object).serialize(child);
		}
	}

	private ElementTools() {
	}
}
