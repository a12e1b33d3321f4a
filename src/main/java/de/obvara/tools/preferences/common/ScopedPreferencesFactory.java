package de.obvara.tools.preferences.common;

import de.obvara.tools.file.FileTools;
import de.obvara.tools.locator.ILocator;
import de.obvara.tools.preferences.IPreferences;
import de.obvara.tools.preferences.IPreferencesFactory;
import de.obvara.tools.servicelocator.ServiceLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.BackingStoreException;

/**
 * Preferences made of scopes, each a tree of nodes of its own. A value is read from the scopes
 * registered, the one registered last first, and then from the scope "DEFAULT", which holds the
 * defaults in memory. A value is put to the writable scope registered last, or to "DEFAULT" if
 * there is none. A new factory registers itself with the {@link ServiceLocator} as the
 * application's {@link IPreferencesFactory}.
 */
public class ScopedPreferencesFactory implements IPreferencesFactory {

	/**
	 * A node of a scope whose values are kept in a properties file per node, in the directory of
	 * the scope ("&lt;dir&gt;/&lt;node path&gt;/prefs.properties"), or in memory only if there is
	 * no directory. The file is read when the node is first used and written on flush.
	 */
	private static class StorePreferences implements IPreferences {

		private final Store store;

		private final String path;

		StorePreferences(Store store, String path) {
			this.store = store;
			this.path = path;
		}

		@Override
		public void flush() throws BackingStoreException {
			store.flush(path);
		}

		@Override
		public String get(String key, String defaultValue) {
			return store.get(path, key, defaultValue);
		}

		@Override
		public IPreferences node(String name) {
			return new StorePreferences(store, childPath(path, name));
		}

		@Override
		public void put(String key, String value) {
			store.put(path, key, value);
		}

		/**
		 * A node of a single scope is its own restriction.
		 */
		@Override
		public IPreferences restrict(String scope) {
			return this;
		}
	}

	private static class Store {

		private static final String FILE_NAME = "prefs.properties"; //$NON-NLS-1$

		private final File dir;

		private final Map<String, Properties> nodes = new HashMap<>();

		Store(File dir) {
			this.dir = dir;
		}

		private File file(String path) {
			return new File(path.isEmpty() ? dir : new File(dir, path), FILE_NAME);
		}

		synchronized void flush(String path) throws BackingStoreException {
			if (dir == null) {
				return;
			}
			File file = file(path);
			try {
				FileTools.mkdirs(file.getParentFile());
				try (OutputStream out = new FileOutputStream(file)) {
					load(path).store(out, null);
				}
			} catch (IOException e) {
				BackingStoreException error = new BackingStoreException("can't write " + file); //$NON-NLS-1$
				error.initCause(e);
				throw error;
			}
		}

		synchronized String get(String path, String key, String defaultValue) {
			return load(path).getProperty(key, defaultValue);
		}

		private Properties load(String path) {
			Properties properties = nodes.get(path);
			if (properties == null) {
				properties = new Properties();
				if (dir != null && file(path).isFile()) {
					try (InputStream in = new FileInputStream(file(path))) {
						properties.load(in);
					} catch (IOException e) {
						throw new IllegalStateException("can't read " + file(path), e); //$NON-NLS-1$
					}
				}
				nodes.put(path, properties);
			}
			return properties;
		}

		synchronized void put(String path, String key, String value) {
			load(path).setProperty(key, value);
		}
	}

	/**
	 * A node as seen through all scopes.
	 */
	private class ScopedPreferences implements IPreferences {

		private final String path;

		ScopedPreferences(String path) {
			this.path = path;
		}

		@Override
		public void flush() throws BackingStoreException {
			writeScope().node(path).flush();
		}

		@Override
		public String get(String key, String defaultValue) {
			List<IPreferences> registered = new ArrayList<>(scopes.values());
			for (int i = registered.size() - 1; i >= 0; i--) {
				String value = registered.get(i).node(path).get(key, null);
				if (value != null) {
					return value;
				}
			}
			return defaults.node(path).get(key, defaultValue);
		}

		@Override
		public IPreferences node(String name) {
			return new ScopedPreferences(childPath(path, name));
		}

		@Override
		public void put(String key, String value) {
			writeScope().node(path).put(key, value);
		}

		@Override
		public IPreferences restrict(String scope) {
			if (SCOPE_DEFAULT.equals(scope)) {
				return defaults.node(path);
			}
			return scopes.get(scope).node(path);
		}
	}

	private static final String SCOPE_DEFAULT = "DEFAULT"; //$NON-NLS-1$

	private static String childPath(String path, String name) {
		return path.isEmpty() ? name : path + "/" + name; //$NON-NLS-1$
	}

	private final IPreferences defaults = new StorePreferences(new Store(null), ""); //$NON-NLS-1$

	private String mainName;

	/**
	 * The scopes by name, in the order they were first registered.
	 */
	private final Map<String, IPreferences> scopes = new LinkedHashMap<>();

	private final List<String> writableScopes = new ArrayList<>();

	public ScopedPreferencesFactory() {
		ServiceLocator.get().put(IPreferencesFactory.class, this);
	}

	@Override
	public IPreferences getMain() {
		return getRoot().node(mainName);
	}

	@Override
	public IPreferences getRoot() {
		return new ScopedPreferences(""); //$NON-NLS-1$
	}

	/**
	 * Registers the scope whose nodes are kept in the directory that locator points to; the
	 * directory is created when values are first written.
	 */
	public void registerPreferenceDirectory(String scope, ILocator locator, boolean writable) {
		registerPreferences(scope, new StorePreferences(new Store(new File(locator.getPath())), ""), //$NON-NLS-1$
				writable);
	}

	/**
	 * Registers preferences, the root node of a scope, in place of an earlier scope of the same
	 * name.
	 *
	 * @param writable
	 *            whether values are put to this scope
	 */
	public void registerPreferences(String scope, IPreferences preferences, boolean writable) {
		scopes.put(scope, preferences);
		writableScopes.remove(scope);
		if (writable) {
			writableScopes.add(scope);
		}
	}

	/**
	 * Sets the name of the main node, a child of the root.
	 */
	public void setMainName(String mainName) {
		this.mainName = mainName;
	}

	private IPreferences writeScope() {
		if (writableScopes.isEmpty()) {
			return defaults;
		}
		return scopes.get(writableScopes.get(writableScopes.size() - 1));
	}
}
