package de.obvara.tools.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ObjectTools {

	/**
	 * Calls the public method of target named name whose parameters accept args.
	 *
	 * @throws MethodNotFoundException
	 *             when target has no such method
	 * @throws MethodExecutionException
	 *             when the method throws; the cause is what it threw
	 */
	public static Object basicInvoke(Object target, String name, Object[] args) throws MethodException {
		Method method = findMethod(target.getClass(), name, args);
		if (method == null) {
			throw new MethodNotFoundException(target.getClass().getName() + "." + name); //$NON-NLS-1$
		}
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw new MethodExecutionException(name, e.getCause());
		} catch (IllegalAccessException e) {
			throw new MethodExecutionException(name, e);
		}
	}

	/**
	 * Creates an instance of the class named className, loaded by classLoader, through its public
	 * no-argument constructor.
	 *
	 * @throws ObjectCreationException
	 *             when the class is missing, is not a type, or cannot be instantiated
	 */
	public static Object createObject(String className, Class<?> type, ClassLoader classLoader)
			throws ObjectCreationException {
		Class<?> clazz;
		try {
			clazz = Class.forName(className, true, classLoader);
		} catch (ClassNotFoundException | LinkageError e) {
			throw new ObjectCreationException("class '" + className + "' not found", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (!type.isAssignableFrom(clazz)) {
			throw new ObjectCreationException("class '" + className + "' is not a " + type.getName()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			return clazz.getConstructor().newInstance();
		} catch (InvocationTargetException e) {
			throw new ObjectCreationException("creating '" + className + "' failed", e.getCause()); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (ReflectiveOperationException e) {
			throw new ObjectCreationException("creating '" + className + "' failed", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Creates an instance of clazz, which must be a type, through its public constructor taking
	 * parameterTypes, given parameters.
	 *
	 * @throws ObjectCreationException
	 *             when clazz is not a type, has no such constructor, or cannot be instantiated
	 */
	public static Object createObject(Class<?> clazz, Class<?> type, Class<?>[] parameterTypes, Object[] parameters)
			throws ObjectCreationException {
		if (!type.isAssignableFrom(clazz)) {
			throw new ObjectCreationException("class '" + clazz.getName() + "' is not a " + type.getName()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			return clazz.getConstructor(parameterTypes).newInstance(parameters);
		} catch (InvocationTargetException e) {
			throw new ObjectCreationException("creating '" + clazz.getName() + "' failed", e.getCause()); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (ReflectiveOperationException e) {
			throw new ObjectCreationException("creating '" + clazz.getName() + "' failed", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static Method findMethod(Class<?> clazz, String name, Object[] args) {
		for (Method method : clazz.getMethods()) {
			if (method.getName().equals(name) && accepts(method.getParameterTypes(), args)) {
				return method;
			}
		}
		return null;
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (args[i] != null && !types[i].isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private ObjectTools() {
	}
}
