package com.elrador.util.xml;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Base of the SAX handlers that read Apple property lists (the iTunes and iPhoto library XML).
 * It keeps the open dicts and arrays, each with the key it was opened under (null for an array
 * item or the root), and reports every value with its key. The end of the plist stops the parse
 * with FinishedProcessingException.
 */
public abstract class PlistHandler extends PlistDTDHandler {

	private final List<String> containerKeys = new ArrayList<String>();
	private final List<Boolean> containerIsDict = new ArrayList<Boolean>();
	private String pendingKey;
	private String valueKey;
	private StringBuilder text;

	/**
	 * A string, integer, real, date, data, true or false value.
	 * @param key its key, or null inside an array
	 */
	protected abstract void value(String key, String type, String text) throws FinishedProcessingException;

	protected void startContainer(String type, String key) {
	}

	protected void endContainer(String type, String key) throws FinishedProcessingException {
	}

	/**
	 * Number of open dicts and arrays, the root dict included.
	 */
	protected int depth() {
		return containerKeys.size();
	}

	/**
	 * Key under which the open container at the given level (0 = root) was opened.
	 */
	protected String containerKey(int level) {
		return containerKeys.get(level);
	}

	/**
	 * The file named by a location URL such as "file://localhost/Users/me/Music/a.mp3", or null.
	 * A location that lost its scheme ("://...") is read as a file URL.
	 */
	protected static File toFile(String location) {
		try {
			URI uri = new URI(location.startsWith("://") ? "file" + location : location);
			return uri.getPath() == null ? null : new File(uri.getPath()).getAbsoluteFile();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if ("plist".equals(qName)) {
			return;
		}
		if ("key".equals(qName)) {
			text = new StringBuilder();
			return;
		}
		boolean inDict = !containerIsDict.isEmpty() && containerIsDict.get(containerIsDict.size() - 1);
		String key = inDict ? pendingKey : null;
		pendingKey = null;
		if ("dict".equals(qName) || "array".equals(qName)) {
			containerKeys.add(key);
			containerIsDict.add("dict".equals(qName));
			startContainer(qName, key);
		} else {
			valueKey = key;
			text = new StringBuilder();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (text != null) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws FinishedProcessingException {
		if ("plist".equals(qName)) {
			throw new FinishedProcessingException();
		}
		if ("key".equals(qName)) {
			pendingKey = text.toString();
		} else if ("dict".equals(qName) || "array".equals(qName)) {
			int last = containerKeys.size() - 1;
			String key = containerKeys.remove(last);
			containerIsDict.remove(last);
			endContainer(qName, key);
		} else if (text != null) {
			value(valueKey, qName, "true".equals(qName) || "false".equals(qName) ? qName : text.toString());
		}
		text = null;
	}
}
