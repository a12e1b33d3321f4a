package de.obvara.tools.factory;

import de.obvara.tools.functor.Args;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.reflect.ObjectCreationException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Describes an instance to create: the class from "implementation" and the arguments from
 * "args", e.g. <code>{"implementation": "com.example.Authenticator", "args": {...}}</code>.
 */
public class InstanceSpec<T> {

	public static final String ARG_ARGS = "args"; //$NON-NLS-1$

	public static final String ARG_IMPLEMENTATION = "implementation"; //$NON-NLS-1$

	public static <T> InstanceSpec<T> createFromArgs(Class<T> type, IArgs args) {
		return new InstanceSpec<>(type, (String) args.get(ARG_IMPLEMENTATION), (IArgs) args.get(ARG_ARGS));
	}

	private final IArgs args;

	private final String implementation;

	private final Class<T> type;

	private InstanceSpec(Class<T> type, String implementation, IArgs args) {
		this.type = type;
		this.implementation = implementation;
		this.args = args;
	}

	/**
	 * Creates a new instance through the constructor taking IArgs (given the args, empty if there
	 * are none) if the class has one, else through the no-argument constructor.
	 * 
	 * @throws ObjectCreationException
	 *             when the class is missing, is not a T, or cannot be instantiated
	 */
	public T createInstance() throws ObjectCreationException {
		if (implementation == null) {
			throw new ObjectCreationException("no '" + ARG_IMPLEMENTATION + "' given for " + type.getName()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Class<?> clazz;
		try {
			clazz = Class.forName(implementation, true, InstanceSpec.class.getClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			throw new ObjectCreationException("class '" + implementation + "' not found", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (!type.isAssignableFrom(clazz)) {
			throw new ObjectCreationException("class '" + implementation + "' is not a " + type.getName()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			Constructor<?> constructor;
			try {
				constructor = clazz.getConstructor(IArgs.class);
			} catch (NoSuchMethodException e) {
				return type.cast(clazz.getConstructor().newInstance());
			}
			return type.cast(constructor.newInstance(args == null ? Args.create() : args));
		} catch (InvocationTargetException e) {
			throw new ObjectCreationException("creating '" + implementation + "' failed", e.getCause()); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (ReflectiveOperationException e) {
			throw new ObjectCreationException("creating '" + implementation + "' failed", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
