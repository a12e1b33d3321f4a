package de.obvara.claptz.io;

import de.obvara.claptz.IExtension;
import de.obvara.claptz.IExtensionPoint;
import de.obvara.claptz.IInstrument;
import de.obvara.tools.environment.file.FileEnvironment;
import de.obvara.tools.functor.Args;
import de.obvara.tools.infoset.ElementFactory;
import de.obvara.tools.infoset.ElementTools;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.reflect.ObjectCreationException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * An instrument read from its descriptor "instrument.xml":
 * 
 * <pre>
 * &lt;instrument id="..."&gt;
 *   &lt;extension-point id="..." class="installer class"/&gt;
 *   &lt;extension point="extension point id"&gt;
 *     ...configuration elements...
 *   &lt;/extension&gt;
 *   &lt;component class="bean component or bean installation instruction class"/&gt;
 *   &lt;document-type class="document type class"/&gt;
 * &lt;/instrument&gt;
 * </pre>
 * 
 * A child of "instrument" with an attribute if="SYMBOL" is declared only when SYMBOL is defined
 * (see ClaptzContainer.ppDefine); otherwise it stays in the descriptor, unread.
 * <p>
 * An instrument in a folder has that folder as its directories and can be written back; one
 * read from a jar uses the application's directories and cannot.
 */
public class DescriptorInstrument implements IInstrument {

	private static class Extension implements IExtension {

		private final Map<IElement, Object> attachments = new IdentityHashMap<>();

		private final IElement element;

		private final List<IElement> elements = new ArrayList<>();

		private final DescriptorInstrument provider;

		Extension(DescriptorInstrument provider, IElement element) {
			this.provider = provider;
			this.element = element;
			for (Iterator<IElement> it = element.elementIterator(); it.hasNext();) {
				elements.add(it.next());
			}
		}

		@Override
		public Map<IElement, Object> getAttachments() {
			return attachments;
		}

		@Override
		public List<IElement> getElements() {
			return elements;
		}

		@Override
		public String getPoint() {
			return element.attributeValue(ATTR_POINT, null);
		}

		@Override
		public IInstrument getProvider() {
			return provider;
		}
	}

	private static class ExtensionPoint implements IExtensionPoint {

		private final String id;

		private final Object installer;

		/**
		 * The installer is made from the "class" attribute and given the extension point as
		 * context.
		 */
		ExtensionPoint(IElement element) throws ObjectCreationException {
			this.id = element.attributeValue(ATTR_ID, null);
			this.installer = ElementTools.createObject(element, Object.class, this, Args.create());
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public Object getInstaller() {
			return installer;
		}
	}

	static final String ATTR_ID = "id"; //$NON-NLS-1$

	private static final String ATTR_IF = "if"; //$NON-NLS-1$

	private static final String ATTR_POINT = "point"; //$NON-NLS-1$

	static final String DESCRIPTOR = "instrument.xml"; //$NON-NLS-1$

	private static final String XE_COMPONENT = "component"; //$NON-NLS-1$

	private static final String XE_DOCUMENT_TYPE = "document-type"; //$NON-NLS-1$

	private static final String XE_EXTENSION = "extension"; //$NON-NLS-1$

	private static final String XE_EXTENSION_POINT = "extension-point"; //$NON-NLS-1$

	static final String XE_INSTRUMENT = "instrument"; //$NON-NLS-1$

	/**
	 * Reads the descriptor at url into an element.
	 */
	public static IElement read(URL url) throws ObjectCreationException {
		try (InputStream in = url.openStream()) {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in, url.toString());
			Element root = document.getDocumentElement();
			IElement result = ElementFactory.get().createElement(root.getTagName());
			fromDom(result, root);
			return result;
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new ObjectCreationException("reading '" + url + "' failed", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Text is kept unless it is only white space.
	 */
	private static void fromDom(IElement to, Element from) {
		for (int i = 0; i < from.getAttributes().getLength(); i++) {
			Node attribute = from.getAttributes().item(i);
			to.setAttributeValue(attribute.getNodeName(), attribute.getNodeValue());
		}
		StringBuilder text = new StringBuilder();
		NodeList nodes = from.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element) {
				Element child = (Element) node;
				fromDom(to.newElementMapped(child.getTagName()), child);
			} else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(node.getNodeValue());
			}
		}
		if (!text.toString().isBlank()) {
			to.setText(text.toString());
		}
	}

	/**
	 * The DOM element for element, with the child elements from children (all of element's if
	 * null).
	 */
	private static Element toDom(Document document, IElement element, Iterator<IElement> children) {
		Element result = document.createElement(element.getName());
		for (String name : element.getAttributeNames()) {
			result.setAttribute(name, element.attributeValue(name, null));
		}
		if (element.getText() != null) {
			result.appendChild(document.createTextNode(element.getText()));
		}
		if (children == null) {
			children = element.elementIterator();
		}
		while (children.hasNext()) {
			result.appendChild(toDom(document, children.next(), null));
		}
		return result;
	}

	private final File baseDir;

	private final ClassLoader classLoader;

	private final List<IElement> components = new ArrayList<>();

	private final IElement descriptor;

	private final List<IElement> documentTypes = new ArrayList<>();

	private final List<IExtensionPoint> extensionPoints = new ArrayList<>();

	private final List<IExtension> extensions = new ArrayList<>();

	private final String id;

	/**
	 * @param baseDir
	 *            the instrument's folder, or null for an instrument read from a jar
	 * @param defines
	 *            the symbols that children with an "if" attribute need
	 * @throws ObjectCreationException
	 *             when an installer cannot be made
	 */
	public DescriptorInstrument(String id, File baseDir, ClassLoader classLoader, IElement descriptor,
			Set<String> defines) throws ObjectCreationException {
		this.id = id;
		this.baseDir = baseDir;
		this.classLoader = classLoader;
		this.descriptor = descriptor;
		for (Iterator<IElement> it = descriptor.elementIterator(); it.hasNext();) {
			IElement child = it.next();
			String symbol = child.attributeValue(ATTR_IF, null);
			if (symbol != null && !defines.contains(symbol)) {
				continue;
			}
			switch (child.getName()) {
			case XE_EXTENSION_POINT:
				extensionPoints.add(new ExtensionPoint(child));
				break;
			case XE_EXTENSION:
				extensions.add(new Extension(this, child));
				break;
			case XE_COMPONENT:
				components.add(child);
				break;
			case XE_DOCUMENT_TYPE:
				documentTypes.add(child);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public synchronized IExtension addExtension(String point) {
		IElement element = descriptor.newElementMapped(XE_EXTENSION);
		element.setAttributeValue(ATTR_POINT, point);
		Extension extension = new Extension(this, element);
		extensions.add(extension);
		return extension;
	}

	/**
	 * The descriptor is written whole; an extension's content is taken from its element list.
	 */
	@Override
	public synchronized void flush() throws IOException {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = toDom(document, descriptor, Collections.<IElement> emptyIterator());
			for (Iterator<IElement> it = descriptor.elementIterator(); it.hasNext();) {
				IElement child = it.next();
				Iterator<IElement> content = child.elementIterator();
				for (IExtension extension : extensions) {
					if (((Extension) extension).element == child) {
						content = extension.getElements().iterator();
					}
				}
				root.appendChild(toDom(document, child, content));
			}
			document.appendChild(root);
			baseDir.mkdirs();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
			transformer.transform(new DOMSource(document), new StreamResult(new File(baseDir, DESCRIPTOR)));
		} catch (ParserConfigurationException | TransformerException e) {
			throw new IOException("writing instrument '" + id + "' failed", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public File getBaseDir() {
		return baseDir == null ? FileEnvironment.get().getBaseDir() : baseDir;
	}

	@Override
	public ClassLoader getClassLoader() {
		return classLoader;
	}

	/**
	 * The declared "component" elements: bean components and bean installation instructions.
	 */
	public List<IElement> getComponents() {
		return components;
	}

	/**
	 * The declared "document-type" elements.
	 */
	public List<IElement> getDocumentTypes() {
		return documentTypes;
	}

	@Override
	public List<IExtensionPoint> getExtensionPoints() {
		return extensionPoints;
	}

	@Override
	public List<IExtension> getExtensions() {
		return extensions;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public File getProfileDir() {
		return baseDir == null ? FileEnvironment.get().getProfileDir() : baseDir;
	}

	@Override
	public File getTempDir() {
		return baseDir == null ? FileEnvironment.get().getTempDir() : new File(baseDir, "temp"); //$NON-NLS-1$
	}

	@Override
	public File getWorkingDir() {
		return baseDir == null ? FileEnvironment.get().getWorkingDir() : baseDir;
	}
}
