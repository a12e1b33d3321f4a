/*
 * Flattens an IArgs into a HashMap for XML-RPC output, converting each value through the registry
 * to XmlRpcResult, so nested arguments convert recursively. Named bindings keep their name as key,
 * and unnamed ones use their position as a string. The registry finds this converter by the
 * XmlRpcResult target type, although convert returns a Map.
 */
package de.obvara.service.servlet.xmlrpc;

import de.obvara.tools.converter.ConversionException;
import de.obvara.tools.converter.ConverterRegistry;
import de.obvara.tools.converter.IConverter;
import de.obvara.tools.functor.IArgs;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A converter for IArgs based objects
 */
public class XmlRpcResultFromArgsConverter implements
		IConverter<IArgs, Map> {

	@Override
	public Map convert(IArgs source) throws ConversionException {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<IArgs.IBinding> it = source.bindings();
		int cnt = 0;
		while (it.hasNext()) {
			IArgs.IBinding b = it.next();
			// Undefined or null bindings are left out but still advance cnt, so for (x, undefined,
			// y) both unnamed, the keys are "0" and "2".
			if (b.isDefined() && b.getValue() != null) {
				Object value = ConverterRegistry
						.get().convert(b.getValue(), XmlRpcResult.class);
				if (b.getName() != null) {
					map.put(b.getName(), value);
				} else {
					map.put(String.valueOf(cnt), value);
				}
			}
			cnt++;
		}
		return map;
	}


	public Class<?> getSourceType() {
		return IArgs.class;
	}

	public Class<?> getTargetType() {
		return XmlRpcResult.class;
	}

}
