package de.obvara.tools.adapter;

public class AdapterTools {

	/**
	 * @return object itself when it is of type, else defaultAdapter
	 */
	public static Object getAdapter(Object object, Class<?> type, Object defaultAdapter) {
		if (type.isInstance(object)) {
			return object;
		}
		return defaultAdapter;
	}

	private AdapterTools() {
	}
}
