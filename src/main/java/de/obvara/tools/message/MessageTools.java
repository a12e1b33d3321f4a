package de.obvara.tools.message;

import java.util.LinkedHashSet;
import java.util.MissingResourceException;
import java.util.Set;

public class MessageTools {

	/**
	 * A bundle that takes each text from second where first has none.
	 */
	private static class CombinedMessageBundle implements IMessageBundle {

		private final IMessageBundle first;

		private final IMessageBundle second;

		CombinedMessageBundle(IMessageBundle first, IMessageBundle second) {
			this.first = first;
			this.second = second;
		}

		@Override
		public Set<String> getCodes() {
			Set<String> codes = new LinkedHashSet<>();
			for (IMessageBundle bundle : new IMessageBundle[] { first, second }) {
				try {
					codes.addAll(bundle.getCodes());
				} catch (MissingResourceException e) {
					// this one has no bundle
				}
			}
			return codes;
		}

		@Override
		public IMessage getMessage(String code) {
			return createMessage(this, code);
		}

		@Override
		public String getString(String key, Object... args) {
			try {
				return first.getString(key, args);
			} catch (MissingResourceException e) {
				return second.getString(key, args);
			}
		}
	}

	/**
	 * A bundle that asks the application's {@link MessageBundleFactory} for the bundle on each
	 * call, so it sees the factory installed after it was created.
	 */
	private static class FactoryMessageBundle implements IMessageBundle {

		private final String baseName;

		private final ClassLoader classLoader;

		FactoryMessageBundle(String baseName, ClassLoader classLoader) {
			this.baseName = baseName;
			this.classLoader = classLoader;
		}

		private IMessageBundle getBundle() {
			return MessageBundleFactory.get().getMessageBundle(baseName, classLoader);
		}

		@Override
		public Set<String> getCodes() {
			return getBundle().getCodes();
		}

		@Override
		public IMessage getMessage(String code) {
			return createMessage(this, code);
		}

		@Override
		public String getString(String key, Object... args) {
			return getBundle().getString(key, args);
		}
	}

	/**
	 * @return a factory whose bundles take each text from the bundle of first and, where that
	 *         has none, from the bundle of second; second alone if first is null
	 */
	public static IMessageBundleFactory combineFactory(IMessageBundleFactory first, IMessageBundleFactory second) {
		if (first == null) {
			return second;
		}
		return (baseName, classLoader) -> new CombinedMessageBundle(first.getMessageBundle(baseName, classLoader),
				second.getMessageBundle(baseName, classLoader));
	}

	/**
	 * @return the message for code in bundle; its text is looked up each time it is asked for
	 */
	static IMessage createMessage(IMessageBundle bundle, String code) {
		return new IMessage() {
			@Override
			public String toString() {
				return bundle.getString(code);
			}
		};
	}

	/**
	 * The bundle "&lt;package of clazz&gt;.Messages", that is the resource
	 * &lt;package path&gt;/Messages.properties (and its locale variants), as the application's
	 * {@link MessageBundleFactory} gives it.
	 */
	public static IMessageBundle getMessageBundle(Class<?> clazz) {
		return new FactoryMessageBundle(clazz.getPackageName() + ".Messages", clazz.getClassLoader());
	}

	private MessageTools() {
	}
}
