package de.obvara.service.servlet.xmlrpc;

/**
 * The target type under which the converters to an XML-RPC result value are registered. Their
 * results are plain XML-RPC values (a struct map for args and locators); this class is only the
 * key and is never created.
 */
public final class XmlRpcResult {

	private XmlRpcResult() {
	}
}
