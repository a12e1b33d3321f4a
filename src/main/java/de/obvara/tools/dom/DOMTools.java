package de.obvara.tools.dom;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * DOM helpers.
 */
public class DOMTools {

	/**
	 * Parses the XML document in is; the stream is not closed.
	 */
	public static Document parseDocument(InputStream is, boolean namespaceAware)
			throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		return factory.newDocumentBuilder().parse(is);
	}

	private DOMTools() {
	}
}
