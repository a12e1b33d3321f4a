/*
 * Turns an ILocator into its XML-RPC map form through XmlRpcMarshaling.marshal, registered under
 * target type XmlRpcResult. An IOException from marshalling becomes a ConversionException, which
 * ServiceServlet reports as a MethodExecutionException.
 */
package de.obvara.service.servlet.xmlrpc;

import de.obvara.tools.converter.ConversionException;
import de.obvara.tools.converter.IConverter;
import de.obvara.tools.locator.ILocator;
import de.obvara.tools.xmlrpc.servlet.XmlRpcMarshaling;

import java.io.IOException;
import java.util.Map;

/**
 * A converter for ILocator based objects
 */
public class XmlRpcResultFromLocatorConverter implements
		IConverter<ILocator, Map> {

	@Override
	public Map convert(ILocator source) throws ConversionException {
		try {
			return XmlRpcMarshaling.marshal(source);
		} catch (IOException e) {
			// The IOException message and cause are kept.
			throw new ConversionException(e.getMessage(), e);
		}
	}


	public Class<?> getSourceType() {
		return ILocator.class;
	}

	public Class<?> getTargetType() {
		return XmlRpcResult.class;
	}

}
