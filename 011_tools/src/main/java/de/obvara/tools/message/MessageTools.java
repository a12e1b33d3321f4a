package de.obvara.tools.message;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class MessageTools {

	/**
	 * A bundle backed by a {@link ResourceBundle}. The resource bundle is looked up on each call,
	 * so the default locale in effect is used (ResourceBundle caches the loaded bundles).
	 */
	private static class ResourceMessageBundle implements IMessageBundle {

		private final String baseName;

		private final ClassLoader classLoader;

		ResourceMessageBundle(String baseName, ClassLoader classLoader) {
			this.baseName = baseName;
			this.classLoader = classLoader;
		}

		@Override
		public String getString(String key, Object... args) {
			Locale locale = Locale.getDefault();
			String text = ResourceBundle.getBundle(baseName, locale, classLoader).getString(key);
			if (args == null || args.length == 0) {
				return text;
			}
			return new MessageFormat(text, locale).format(args);
		}
	}

	/**
	 * The bundle "&lt;package of clazz&gt;.Messages", that is the resource
	 * &lt;package path&gt;/Messages.properties (and its locale variants).
	 */
	public static IMessageBundle getMessageBundle(Class<?> clazz) {
		return new ResourceMessageBundle(clazz.getPackageName() + ".Messages", clazz.getClassLoader());
	}

	private MessageTools() {
	}
}
