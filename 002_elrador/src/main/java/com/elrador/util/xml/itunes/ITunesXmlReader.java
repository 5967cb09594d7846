/*
 * Finds the iTunes media folder by streaming the library XML through a SAX parser with a
 * PlistHandler. The handler stops at the first top-level "Music Folder" value, so the rest of the
 * library is never read.
 */
package com.elrador.util.xml.itunes;

import com.elrador.configuration.AppSettings;
import com.elrador.util.xml.FinishedProcessingException;
import com.elrador.util.xml.PlistHandler;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * Reads the iTunes media folder (the "Music Folder" key) from the iTunes library XML.
 */
public class ITunesXmlReader {

	private static Log log = LogFactory.getLog(ITunesXmlReader.class);

	private final SAXParser parser;

	public ITunesXmlReader() throws ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Validation is off, but the DTD is still fetched through the handler's resolveEntity,
		// which supplies the bundled copy.
		factory.setValidating(false);
		parser = factory.newSAXParser();
	}

	/**
	 * @return the iTunes media folder, or null when there is no library XML or it names none
	 */
	public File getMusicDataPath() throws SAXException {
		File iTunesXML = AppSettings.getITunesXML();
		if (iTunesXML == null || !iTunesXML.exists()) {
			return null;
		}
		// A one-element array lets the anonymous handler pass its result back, since a captured
		// local must be effectively final.
		final File[] musicFolder = new File[1];
		try {
			parser.parse(iTunesXML, new PlistHandler() {
				@Override
				protected void value(String key, String type, String text) throws FinishedProcessingException {
					// Depth 1 means the value sits directly in the root dict, so a "Music Folder"
					// key inside a track or playlist dict is ignored.
					if (depth() == 1 && "Music Folder".equals(key)) {
						musicFolder[0] = toFile(text);
						throw new FinishedProcessingException();
					}
				}
			});
		} catch (FinishedProcessingException e) {
			// Reached both when the key was found and when PlistHandler ends the parse at the
			// closing plist tag; in the second case the slot is still null.
			return musicFolder[0];
		} catch (IOException e) {
			// Read failures are logged and give null, while other SAXExceptions reach the caller.
			log.error("Error reading iTunes XML " + iTunesXML, e);
		}
		return null;
	}
}
