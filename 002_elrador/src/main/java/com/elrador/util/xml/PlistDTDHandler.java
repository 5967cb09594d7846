package com.elrador.util.xml;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that reads the property-list DTD named by the DOCTYPE of the iTunes and iPhoto
 * library files from the copy shipped with the program rather than from Apple's web site, so a
 * parse never needs the network. The DTD is what makes the parser report the whitespace between
 * elements as ignorable, which the library handlers rely on.
 */
public class PlistDTDHandler extends DefaultHandler {

	public static final String PLIST_DTD = "PropertyList-1.0.dtd";

	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
		if (systemId != null && systemId.endsWith(PLIST_DTD)) {
			InputStream in = PlistDTDHandler.class.getResourceAsStream(PLIST_DTD);
			if (in != null) {
				InputSource source = new InputSource(in);
				source.setSystemId(systemId);
				return source;
			}
		}
		return super.resolveEntity(publicId, systemId);
	}
}
