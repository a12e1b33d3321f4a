package de.obvara.tools.message;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Gives bundles backed by {@link ResourceBundle}s in the default locale. The resource bundle is
 * looked up on each call, so the locale in effect then is used (ResourceBundle caches the loaded
 * bundles). A missing bundle or key fails with {@link java.util.MissingResourceException}.
 */
public class BasicMessageBundleFactory implements IMessageBundleFactory {

	private class ResourceMessageBundle implements IMessageBundle {

		private final String baseName;

		private final ClassLoader classLoader;

		ResourceMessageBundle(String baseName, ClassLoader classLoader) {
			this.baseName = baseName;
			this.classLoader = classLoader;
		}

		@Override
		public Set<String> getCodes() {
			return ResourceBundle.getBundle(baseName, getLocale(), classLoader).keySet();
		}

		@Override
		public IMessage getMessage(String code) {
			return MessageTools.createMessage(this, code);
		}

		@Override
		public String getString(String key, Object... args) {
			Locale locale = getLocale();
			String text = ResourceBundle.getBundle(baseName, locale, classLoader).getString(key);
			if (args == null || args.length == 0) {
				return text;
			}
			return new MessageFormat(text, locale).format(args);
		}
	}

	/**
	 * @return a class loader that finds resources in the directory dir, else in parent (null: in
	 *         none), or null if dir is no directory
	 */
	public static ClassLoader createClassLoader(ClassLoader parent, String dir) throws IOException {
		File directory = new File(dir);
		if (!directory.isDirectory()) {
			return null;
		}
		return new URLClassLoader(new URL[] { directory.toURI().toURL() }, parent);
	}

	private ClassLoader classLoader;

	@Override
	public IMessageBundle getMessageBundle(String baseName, ClassLoader classLoader) {
		return new ResourceMessageBundle(baseName, this.classLoader != null ? this.classLoader : classLoader);
	}

	/**
	 * @return the locale the bundles are looked up in
	 */
	protected Locale getLocale() {
		return Locale.getDefault();
	}

	/**
	 * Sets the class loader to find all bundles with, in place of the one the caller gives.
	 */
	public void setClassloader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}
}
