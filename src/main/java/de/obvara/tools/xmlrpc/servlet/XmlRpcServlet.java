package de.obvara.tools.xmlrpc.servlet;

import de.obvara.tools.functor.Args;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.reflect.IInvocationSupport;
import de.obvara.tools.reflect.MethodException;
import de.obvara.tools.reflect.MethodNotFoundException;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Serves XML-RPC over http POST: the methodCall is parsed, its params are passed as unnamed args
 * to the {@link IInvocationSupport} server and the result is sent as methodResponse. A
 * {@link MethodException} or an unreadable call is sent as fault.
 * <p>
 * Values: int/i4, boolean, string, double, dateTime.iso8601, base64, struct (a Map), array (a
 * List; an Object[] too when sent) and nil (null).
 */
@SuppressWarnings("serial")
public abstract class XmlRpcServlet extends HttpServlet {

	private static final Logger Log = LoggerFactory.getLogger(XmlRpcServlet.class);

	/** The fault codes of the XML-RPC interoperability specification. */
	private static final int FAULT_PARSE = -32700;

	private static final int FAULT_METHOD_NOT_FOUND = -32601;

	private static final int FAULT_APPLICATION = -32500;

	private static final String DATE_FORMAT = "yyyyMMdd'T'HH:mm:ss"; //$NON-NLS-1$

	private Object server;

	/**
	 * @return The server for all requests, unless {@link #getServer(HttpServletRequest)} gives
	 *         another.
	 */
	protected abstract Object createServer();

	/**
	 * @return The server for the request, an {@link IInvocationSupport}.
	 */
	protected Object getServer(HttpServletRequest request) {
		return server;
	}

	@Override
	public void init() throws ServletException {
		server = createServer();
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<methodResponse>"); //$NON-NLS-1$
		String methodName = null;
		IArgs args = Args.create();
		try {
			// not closed here: the parser closes it, and a container's stream may refuse a
			// second close
			Element call = parse(request.getInputStream());
			String name = child(call, "methodName").getTextContent().trim(); //$NON-NLS-1$
			Element params = optChild(call, "params"); //$NON-NLS-1$
			if (params != null) {
				for (Element param : children(params)) {
					args.add(parseValue(child(param, "value"))); //$NON-NLS-1$
				}
			}
			methodName = name;
		} catch (SAXException | ParseException | IllegalArgumentException e) {
			// IllegalArgumentException: a number or base64 text that does not parse
			writeFault(sb, FAULT_PARSE, e);
		}
		if (methodName != null) {
			try {
				Object result = ((IInvocationSupport) getServer(request)).invoke(methodName, args);
				StringBuilder value = new StringBuilder();
				writeValue(value, result);
				sb.append("<params><param>").append(value).append("</param></params>"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (MethodNotFoundException e) {
				writeFault(sb, FAULT_METHOD_NOT_FOUND, e);
			} catch (MethodException | IOException e) {
				writeFault(sb, FAULT_APPLICATION, e);
			}
		}
		sb.append("</methodResponse>\n"); //$NON-NLS-1$
		byte[] body = sb.toString().getBytes(StandardCharsets.UTF_8);
		response.setContentType("text/xml; charset=UTF-8"); //$NON-NLS-1$
		response.setContentLength(body.length);
		response.getOutputStream().write(body);
		response.flushBuffer();
	}

	private static Element parse(InputStream in) throws IOException, SAXException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			// report errors only by the exception, not on the console
			builder.setErrorHandler(new DefaultHandler());
			return builder.parse(in).getDocumentElement();
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		}
	}

	private static List<Element> children(Element element) {
		List<Element> children = new ArrayList<Element>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				children.add((Element) node);
			}
		}
		return children;
	}

	private static Element optChild(Element element, String name) {
		for (Element child : children(element)) {
			if (name.equals(child.getTagName())) {
				return child;
			}
		}
		return null;
	}

	private static Element child(Element element, String name) throws SAXException {
		Element child = optChild(element, name);
		if (child == null) {
			throw new SAXException(name + " expected in " + element.getTagName()); //$NON-NLS-1$
		}
		return child;
	}

	/**
	 * @param value
	 *            A value element; without a type element its text is a string.
	 */
	private static Object parseValue(Element value) throws SAXException, ParseException {
		List<Element> children = children(value);
		if (children.isEmpty()) {
			return value.getTextContent();
		}
		Element typed = children.get(0);
		String text = typed.getTextContent();
		switch (typed.getTagName()) {
		case "i4": //$NON-NLS-1$
		case "int": //$NON-NLS-1$
			return Integer.valueOf(text.trim());
		case "boolean": //$NON-NLS-1$
			return "1".equals(text.trim()); //$NON-NLS-1$
		case "string": //$NON-NLS-1$
			return text;
		case "double": //$NON-NLS-1$
			return Double.valueOf(text.trim());
		case "dateTime.iso8601": //$NON-NLS-1$
			return new SimpleDateFormat(DATE_FORMAT).parse(text.trim());
		case "base64": //$NON-NLS-1$
			return Base64.getMimeDecoder().decode(text.trim());
		case "nil": //$NON-NLS-1$
			return null;
		case "struct": //$NON-NLS-1$
			Map<String, Object> struct = new LinkedHashMap<String, Object>();
			for (Element member : children(typed)) {
				struct.put(child(member, "name").getTextContent(), //$NON-NLS-1$
						parseValue(child(member, "value"))); //$NON-NLS-1$
			}
			return struct;
		case "array": //$NON-NLS-1$
			List<Object> array = new ArrayList<Object>();
			for (Element element : children(child(typed, "data"))) { //$NON-NLS-1$
				array.add(parseValue(element));
			}
			return array;
		default:
			throw new SAXException("unknown XML-RPC type " + typed.getTagName()); //$NON-NLS-1$
		}
	}

	private static void writeFault(StringBuilder sb, int code, Exception e) {
		Log.debug("XML-RPC fault {}", code, e); //$NON-NLS-1$
		Map<String, Object> fault = new LinkedHashMap<String, Object>();
		fault.put("faultCode", code); //$NON-NLS-1$
		fault.put("faultString", String.valueOf(e.getMessage())); //$NON-NLS-1$
		sb.append("<fault>"); //$NON-NLS-1$
		try {
			writeValue(sb, fault);
		} catch (IOException unreachable) {
			// an int and a string are always written
		}
		sb.append("</fault>"); //$NON-NLS-1$
	}

	private static void writeString(StringBuilder sb, String text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;"); //$NON-NLS-1$
				break;
			case '<':
				sb.append("&lt;"); //$NON-NLS-1$
				break;
			case '>':
				sb.append("&gt;"); //$NON-NLS-1$
				break;
			default:
				sb.append(c);
			}
		}
	}

	private static void writeValue(StringBuilder sb, Object value) throws IOException {
		sb.append("<value>"); //$NON-NLS-1$
		if (value == null) {
			sb.append("<nil/>"); //$NON-NLS-1$
		} else if (value instanceof Integer) {
			sb.append("<int>").append(value).append("</int>"); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (value instanceof Boolean) {
			sb.append("<boolean>").append((Boolean) value ? "1" : "0").append("</boolean>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		} else if (value instanceof String) {
			sb.append("<string>"); //$NON-NLS-1$
			writeString(sb, (String) value);
			sb.append("</string>"); //$NON-NLS-1$
		} else if (value instanceof Double) {
			sb.append("<double>").append(value).append("</double>"); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (value instanceof Date) {
			sb.append("<dateTime.iso8601>").append(new SimpleDateFormat(DATE_FORMAT).format((Date) value)) //$NON-NLS-1$
					.append("</dateTime.iso8601>"); //$NON-NLS-1$
		} else if (value instanceof byte[]) {
			sb.append("<base64>").append(Base64.getEncoder().encodeToString((byte[]) value)).append("</base64>"); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (value instanceof Map) {
			sb.append("<struct>"); //$NON-NLS-1$
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				sb.append("<member><name>"); //$NON-NLS-1$
				writeString(sb, String.valueOf(entry.getKey()));
				sb.append("</name>"); //$NON-NLS-1$
				writeValue(sb, entry.getValue());
				sb.append("</member>"); //$NON-NLS-1$
			}
			sb.append("</struct>"); //$NON-NLS-1$
		} else if (value instanceof List || value instanceof Object[]) {
			sb.append("<array><data>"); //$NON-NLS-1$
			for (Object element : value instanceof List ? (List<?>) value : Arrays.asList((Object[]) value)) {
				writeValue(sb, element);
			}
			sb.append("</data></array>"); //$NON-NLS-1$
		} else {
			throw new IOException("no XML-RPC type for " + value.getClass().getName()); //$NON-NLS-1$
		}
		sb.append("</value>"); //$NON-NLS-1$
	}
}
