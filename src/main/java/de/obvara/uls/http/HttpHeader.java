package de.obvara.uls.http;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class HttpHeader {

	protected final static SimpleDateFormat format = new SimpleDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

	private String version;

	/* list of keys, raw list */
	private Map fields = new HashMap();

	/* list of lower case keys, values are list of original fields */
	private Map lcFields = new HashMap();

	public HttpHeader() {
		super();
	}

	public void addDateHeader(String key, long value) {
		// SimpleDateFormat is not thread-safe, and all headers share this one.
		synchronized (format) {
			addHeader(key, format.format(new Date(value)));
		}
	}

	/**
	 * Add a header with the given name and value.
	 * 
	 * @param key
	 * @param value
	 */
	public void addHeader(String key, String value) {
		String lcKey = key.toLowerCase();
		List values = (List) getLcFields().get(lcKey);
		if (values == null) {
			values = new ArrayList();
			getFields().put(key, values);
			getLcFields().put(lcKey, values);
		}
		values.add(value);
	}

	public void addIntHeader(String key, int value) {
		addHeader(key, String.valueOf(value));
	}

	public boolean contains(String key) {
		return getLcFields().containsKey(key.toLowerCase());
	}

	private Map getFields() {
		return fields;
	}

	/**
	 * Gets the first value of a header.
	 * 
	 * @return the current value of the given header name.
	 */
	public String getFirstHeader(String key) {
		List values = getHeaders(key);
		if (values == null || values.isEmpty()) {
			return null;
		} else {
			return (String) values.get(0);
		}
	}

	public Set getHeaderNames() {
		return getFields().keySet();
	}

	/**
	 * Get all headers with a given name.
	 * 
	 * This algorithm is lenient concerning the case of the keys.
	 * 
	 * @param key
	 * 
	 * @return A list of header field values
	 */
	public List getHeaders(String key) {
		Object result = getFields().get(key);
		if (result == null) {
			result = getLcFields().get(key.toLowerCase());
		}
		return (List) result;
	}

	private Map getLcFields() {
		return lcFields;
	}

	public String getVersion() {
		if (version == null) {
			return "HTTP/1.0";
		}
		return version;
	}

	public void putDateHeader(String key, long value) {
		// SimpleDateFormat is not thread-safe, and all headers share this one.
		synchronized (format) {
			putHeader(key, format.format(new Date(value)));
		}
	}

	public void putHeader(String key, String value) {
		String lcKey = key.toLowerCase();
		List values = (List) getLcFields().get(lcKey);
		if (values == null) {
			// if not found with key original - add to both list of values
			// and original names list
			values = new ArrayList();
			getFields().put(key, values);
			getLcFields().put(lcKey, values);
		}
		values.clear();
		values.add(value);
	}

	public void putIntHeader(String key, int value) {
		putHeader(key, String.valueOf(value));
	}

	public void reset() {
		setFields(new HashMap());
		setLcFields(new HashMap());
	}

	public void resetHeader(String key) {
		String lcKey = key.toLowerCase();
		List values = new ArrayList();
		getFields().put(key, values);
		getLcFields().put(lcKey, values);
	}

	/**
	 * Writes the header fields and the blank line that ends the header; a subclass writes its
	 * first line before.
	 */
	public void sendHeader(PrintWriter writer) {
		Iterator fi = getHeaderNames().iterator();
		while (fi.hasNext()) {
			String fieldName = (String) fi.next();
			Iterator vi = getHeaders(fieldName).iterator();
			while (vi.hasNext()) {
				writer.print(fieldName);
				writer.print(": ");
				writer.print((String) vi.next());
				writer.print("\r\n");

			}
		}
		writer.print("\r\n");
	}

	private void setFields(Map newFields) {
		fields = newFields;
	}

	private void setLcFields(Map newLcFields) {
		lcFields = newLcFields;
	}

	public void setVersion(String newVersion) {
		version = newVersion;
	}

	public String toString() {
		StringWriter w = new StringWriter();
		sendHeader(new PrintWriter(w));
		return w.toString();
	}

}
