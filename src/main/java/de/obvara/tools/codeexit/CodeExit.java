package de.obvara.tools.codeexit;

import de.obvara.tools.functor.FunctorException;
import de.obvara.tools.functor.FunctorInternalException;
import de.obvara.tools.functor.IFunctor;
import de.obvara.tools.functor.IFunctorCall;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.reflect.ObjectCreationException;
import de.obvara.tools.reflect.ObjectTools;

/**
 * A functor whose code lies outside: a source run by a handler. The type is the class name of the
 * {@link CommonCodeExitHandler}, loaded by the class loader of the owner; a type without a dot
 * names a handler of this package, e.g. "Script" the {@link ScriptCodeExitHandler}.
 */
public class CodeExit implements IFunctor<Object> {

	private final Object owner;

	private String source;

	private String type;

	public CodeExit(Object owner) {
		this.owner = owner;
	}

	/**
	 * @return true when the handler of the type can be created and finds the source
	 */
	public boolean exists() {
		try {
			return createHandler().exists(this);
		} catch (ObjectCreationException e) {
			return false;
		}
	}

	protected CommonCodeExitHandler createHandler() throws ObjectCreationException {
		if (type == null) {
			throw new ObjectCreationException("code exit has no type"); //$NON-NLS-1$
		}
		ClassLoader classLoader = owner == null ? CodeExit.class.getClassLoader()
				: owner.getClass().getClassLoader();
		String className = type.indexOf('.') < 0 ? CodeExit.class.getPackageName() + "." + type + "CodeExitHandler" //$NON-NLS-1$ //$NON-NLS-2$
				: type;
		return (CommonCodeExitHandler) ObjectTools.createObject(className, CommonCodeExitHandler.class, classLoader);
	}

	public String getSource() {
		return source;
	}

	public String getType() {
		return type;
	}

	@Override
	public Object perform(IFunctorCall call) throws FunctorException {
		CommonCodeExitHandler handler;
		try {
			handler = createHandler();
		} catch (ObjectCreationException e) {
			throw new FunctorInternalException(e);
		}
		return handler.perform(this, call);
	}

	/**
	 * Writes this code exit as the child childName of element, with the attributes "type" and
	 * "source".
	 */
	public void serialize(IElement element, String childName) {
		IElement child = element.newElementMapped(childName);
		child.setAttributeValue("type", type); //$NON-NLS-1$
		child.setAttributeValue("source", source); //$NON-NLS-1$
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setType(String type) {
		this.type = type;
	}
}
