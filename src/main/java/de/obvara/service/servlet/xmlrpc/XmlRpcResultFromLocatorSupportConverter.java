/*
 * Turns an ILocatorSupport into its XML-RPC map form through XmlRpcMarshaling.marshal, registered
 * under target type XmlRpcResult. An IOException from marshalling becomes a ConversionException,
 * which ServiceServlet reports as a MethodExecutionException.
 */
package de.obvara.service.servlet.xmlrpc;

import de.obvara.tools.converter.ConversionException;
import de.obvara.tools.converter.IConverter;
import de.obvara.tools.locator.ILocatorSupport;
import de.obvara.tools.xmlrpc.servlet.XmlRpcMarshaling;

import java.io.IOException;
import java.util.Map;

/**
 * A converter for ILocatorSupport based objects
 */
public class XmlRpcResultFromLocatorSupportConverter implements
		IConverter<ILocatorSupport, Map> {

	@Override
	public Map convert(ILocatorSupport source) throws ConversionException {
		try {
			// If marshal returns something other than a Map, the cast throws ClassCastException,
			// which is not turned into a ConversionException.
			return (Map) XmlRpcMarshaling.marshal(source);
		} catch (IOException e) {
			throw new ConversionException(e.getMessage(), e);
		}
	}


	public Class<?> getSourceType() {
		return ILocatorSupport.class;
	}

	public Class<?> getTargetType() {
		return XmlRpcResult.class;
	}

}
