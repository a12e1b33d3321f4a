package de.obvara.service.container;

import de.obvara.service.api.IDecorator;
import de.obvara.tools.expression.ExpressionEvaluator;
import de.obvara.tools.expression.IStringEvaluatorAccess;
import de.obvara.tools.expression.Mode;
import de.obvara.tools.functor.Args;
import de.obvara.tools.infoset.ElementFactory;
import de.obvara.tools.infoset.ElementTools;
import de.obvara.tools.infoset.IDocument;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.infoset.IElementSerializable;
import de.obvara.tools.message.IMessageBundle;
import de.obvara.tools.string.StringTools;

/**
 * Some static convenience methods for working with service container objects.
 */
public class ServiceContainerTools {
	private final static IMessageBundle Msg = PACKAGE.Messages;

	/**
	 * Create a copy of a {@link IServiceContainerContainer}.
	 * <p>
	 * Note: this is done by a serialization roundtrip, so all objects are
	 * recreated from scratch besides non serializable objects like http
	 * connections or Lists<?> of connections. The objects created have new
	 * identities as well as connections has to be set up again.
	 * 
	 * @param object
	 * @param context
	 * @return a copy of the object.
	 */
	public static IServiceContainerContainer copyServiceContainer(
			IServiceContainerContainer object, Object context) {
		// Any exception during the copy yields null instead of propagating, so callers must check
		// for null.
		try {
			IElement tempElement = ElementFactory.get().createElement(
					"container");
			IDocument tempDocument = ElementFactory.get().createDocument();
			((IStringEvaluatorAccess) tempDocument)
					.setStringEvaluator(ExpressionEvaluator
							.get(Mode.UNTRUSTED));
			tempDocument.setRootElement(tempElement);
			((IElementSerializable) object).serialize(tempElement);
			// The id is cleared so the recreated container doesn't take the original's id; a
			// unique one is assigned below.
			tempElement.setAttributeValue("id", null);
			CommonServiceContainer copy = (CommonServiceContainer) ElementTools
					.createObject(tempElement, CommonServiceContainer.class,
							context, Args.create());
			// The container copy is not persistent, while each copied context is marked
			// persistent.
			copy.setPersistent(false);
			String tempId = Msg.getString(
					"ServiceContainerTools.copyPattern",
					new Object[] { object.getId() });
			copy.setId(createServiceContainerId(tempId));
			// Contexts are copied one by one. A context copy that returns null throws on the cast
			// call, which the catch turns into a null result for the whole container.
			for (IServiceContainerContext containerContext : object
					.getServiceContainerContexts()) {
				IServiceContainerContext containerContextCopy = copyServiceContainerContext(
						copy, containerContext, context);
				((ServiceContainerContext) containerContextCopy)
						.setPersistent(true);
				copy.registerServiceContainerContext(containerContextCopy);
			}
			return copy;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Create a copy of a {@link IServiceContainerContext}.
	 * <p>
	 * Note: this is done by a serialization roundtrip, so all objects are
	 * recreated from scratch besides non serializable objects like http
	 * connections or Lists<?> of connections. The objects created have new
	 * identities as well as connections has to be set up again.
	 * 
	 * @param destination
	 * @param containerContext
	 * @param context
	 * @return a copy of the object.
	 */
	public static IServiceContainerContext copyServiceContainerContext(
			IServiceContainerContainer destination,
			IServiceContainerContext containerContext, Object context) {
		try {
			IElement tempElement = ElementFactory.get().createElement("context");
			IDocument tempDocument = ElementFactory.get().createDocument();
			((IStringEvaluatorAccess) tempDocument)
					.setStringEvaluator(ExpressionEvaluator
							.get(Mode.UNTRUSTED));
			tempDocument.setRootElement(tempElement);
			((IElementSerializable) containerContext).serialize(tempElement);

			// Created through the destination so the copy belongs to it, then configured from the
			// serialized element.
			ServiceContainerContext copy = (ServiceContainerContext) destination
					.createServiceContainerContext();
			copy.configure(tempElement);
			for (IServiceContainerService service : containerContext
					.getServiceContainerServices()) {
				// A null service copy throws on setPersistent, so one failing service makes the
				// whole context copy null.
				ServiceContainerService serviceCopy = (ServiceContainerService) copyServiceContainerService(
						copy, service, context);
				serviceCopy.setPersistent(true);
				copy.registerServiceContainerService(serviceCopy);
			}
			return copy;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Create a copy of a {@link IServiceContainerService}.
	 * <p>
	 * Note: this is done by a serialization roundtrip, so all objects are
	 * recreated from scratch besides non serializable objects like http
	 * connections or Lists<?> of connections. The objects created have new
	 * identities as well as connections has to be set up again.
	 * 
	 * @param destination
	 * @param service
	 * @param context
	 * @return a copy of the object.
	 */
	public static IServiceContainerService copyServiceContainerService(
			IServiceContainerContext destination,
			IServiceContainerService service, Object context) {
		try {
			IElement tempElement = ElementFactory.get().createElement("service");
			IDocument tempDocument = ElementFactory.get().createDocument();
			((IStringEvaluatorAccess) tempDocument)
					.setStringEvaluator(ExpressionEvaluator
							.get(Mode.UNTRUSTED));

			tempDocument.setRootElement(tempElement);
			((IElementSerializable) service).serialize(tempElement);

			ServiceContainerService copy = (ServiceContainerService) destination
					.createServiceContainerService();
			// Marked non-persistent before configuring; callers that register the copy set it
			// persistent afterwards.
			copy.setPersistent(false);
			copy.configure(tempElement);
			copy.setContext(context);

			return copy;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * generate a unique id for a new {@link IServiceContainerContainer}.
	 * 
	 * @param preferredName
	 *            the first choice for the id.
	 * @return a unique id
	 */
	public static String createServiceContainerId(String preferredName) {
		// Null or empty names fall back to the localized default label.
		if (StringTools.isEmpty(preferredName)) {
			preferredName = Msg.getString(
					"ServiceContainerTools.newServiceContainer.label");
		}

		String id = preferredName;
		int index = 2;
		// Example: if "Foo" and "Foo 2" are taken, the result is "Foo 3". Only containers already
		// in ServiceContainerRegistry are checked.
		while (isServiceContainerIdUsed(id)) {
			id = preferredName + " " + index++;
		}
		return id;
	}

	/**
	 * @param host
	 * @param clazz
	 * @return an attached decorator of a given class.
	 */
	public static <T extends IDecorator>  T  getDecorator(IServiceContainerDecoratorHost host, 
			Class<T> clazz) {
		IServiceContainerDecorator config = getServiceContainerDecorator(host, clazz);
		if (config == null) {
			return null;
		}
		// The unchecked cast holds because the match was made with clazz.isInstance.
		return (T) config.getDecorator();
	}

	/**
	 * @param host
	 * @param clazz
	 * @return an attached decorator of a given class.
	 */
	public static <T extends IDecorator>  IServiceContainerDecorator<T>  getServiceContainerDecorator(IServiceContainerDecoratorHost host, 
			Class<T> clazz) {
		// Returns the first host whose decorator is an instance of clazz, including subclasses. A
		// null decorator never matches, because isInstance(null) is false.
		IServiceContainerDecorator[] decorators = host
				.getServiceContainerDecorators();
		for (IServiceContainerDecorator decorator : decorators) {
			if (clazz.isInstance(decorator.getDecorator())) {
				return decorator;
			}
		}
		return null;
	}

	protected static boolean isServiceContainerIdUsed(String id) {
		for (IServiceContainerContainer container : ServiceContainerRegistry
				.get().getServiceContainers()) {
			if (container.getId().equals(id)) {
				return true;
			}
		}
		return false;
	}

}
