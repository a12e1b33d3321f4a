package de.obvara.tools.xmlrpc.servlet;

import de.obvara.tools.functor.Args;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.locator.ILocator;
import de.obvara.tools.locator.ILocatorSupport;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps objects to and from the values of XML-RPC.
 */
public final class XmlRpcMarshaling {

	/**
	 * A locator becomes a struct with its "name" and its "content" (base64).
	 */
	public static Map<String, Object> marshal(ILocator locator) throws IOException {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", locator.getName()); //$NON-NLS-1$
		try (InputStream in = locator.getInputStream()) {
			map.put("content", in.readAllBytes()); //$NON-NLS-1$
		}
		return map;
	}

	/**
	 * The struct of the supported locator.
	 */
	public static Object marshal(ILocatorSupport support) throws IOException {
		return marshal(support.getLocator());
	}

	/**
	 * A struct becomes args with named bindings and an array args with unnamed ones, nested
	 * values alike; other values stay as they are.
	 */
	public static Object unmarshal(Object value) {
		if (value instanceof Map) {
			IArgs args = Args.create();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				args.put((String) entry.getKey(), unmarshal(entry.getValue()));
			}
			return args;
		}
		if (value instanceof List) {
			IArgs args = Args.create();
			for (Object element : (List<?>) value) {
				args.add(unmarshal(element));
			}
			return args;
		}
		return value;
	}

	private XmlRpcMarshaling() {
	}
}
