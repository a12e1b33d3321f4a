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
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
 * A folder of instruments: each instrument lives in the subfolder named by its id, which holds its
 * descriptor "instrument.xml":
 * 
 * <pre>
 * &lt;instrument id="..."&gt;
 *   &lt;extension-point id="..." class="installer class"/&gt;
 *   &lt;extension point="extension point id"&gt;
 *     ...configuration elements...
 *   &lt;/extension&gt;
 * &lt;/instrument&gt;
 * </pre>
 */
public class DirectoryInstrumentStore {

	private static class Extension implements IExtension {

		private final Map<IElement, Object> attachments = new IdentityHashMap<>();

		private final IElement element;

		private final List<IElement> elements = new ArrayList<>();

		private final Instrument provider;

		Extension(Instrument provider, IElement element) {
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

	private static class Instrument implements IInstrument {

		private final File baseDir;

		private final IElement descriptor;

		private final List<IExtensionPoint> extensionPoints = new ArrayList<>();

		private final List<IExtension> extensions = new ArrayList<>();

		private final String id;

		Instrument(String id, File baseDir, IElement descriptor) throws ObjectCreationException {
			this.id = id;
			this.baseDir = baseDir;
			this.descriptor = descriptor;
			for (Iterator<IElement> it = descriptor.elementIterator(XE_EXTENSION_POINT); it.hasNext();) {
				extensionPoints.add(new ExtensionPoint(it.next()));
			}
			for (Iterator<IElement> it = descriptor.elementIterator(XE_EXTENSION); it.hasNext();) {
				extensions.add(new Extension(this, it.next()));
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
			return baseDir;
		}

		@Override
		public ClassLoader getClassLoader() {
			return DirectoryInstrumentStore.class.getClassLoader();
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
			return baseDir;
		}

		@Override
		public File getTempDir() {
			return new File(baseDir, "temp"); //$NON-NLS-1$
		}

		@Override
		public File getWorkingDir() {
			return baseDir;
		}
	}

	private static final String ATTR_ID = "id"; //$NON-NLS-1$

	private static final String ATTR_POINT = "point"; //$NON-NLS-1$

	private static final String DESCRIPTOR = "instrument.xml"; //$NON-NLS-1$

	private static DirectoryInstrumentStore local;

	private static final String XE_EXTENSION = "extension"; //$NON-NLS-1$

	private static final String XE_EXTENSION_POINT = "extension-point"; //$NON-NLS-1$

	private static final String XE_INSTRUMENT = "instrument"; //$NON-NLS-1$

	/**
	 * The store in the folder "instruments" of the application's profile directory.
	 */
	public static synchronized DirectoryInstrumentStore getLocal() {
		if (local == null) {
			local = new DirectoryInstrumentStore(new File(FileEnvironment.get().getProfileDir(), "instruments")); //$NON-NLS-1$
		}
		return local;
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

	private static IElement read(File file) throws ObjectCreationException {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			Element root = document.getDocumentElement();
			IElement result = ElementFactory.get().createElement(root.getTagName());
			fromDom(result, root);
			return result;
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new ObjectCreationException("reading '" + file + "' failed", e); //$NON-NLS-1$ //$NON-NLS-2$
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

	private final File dir;

	private DirectoryInstrumentStore(File dir) {
		this.dir = dir;
	}

	/**
	 * The instrument in the subfolder id: read from its descriptor if there is one, else empty.
	 * Nothing is written before {@link IInstrument#flush()}.
	 * 
	 * @throws ObjectCreationException
	 *             when the descriptor cannot be read or an installer cannot be made
	 */
	public IInstrument createInstrument(String id) throws ObjectCreationException {
		File baseDir = new File(dir, id);
		File file = new File(baseDir, DESCRIPTOR);
		IElement descriptor;
		if (file.isFile()) {
			descriptor = read(file);
		} else {
			descriptor = ElementFactory.get().createElement(XE_INSTRUMENT);
			descriptor.setAttributeValue(ATTR_ID, id);
		}
		return new Instrument(id, baseDir, descriptor);
	}
}
