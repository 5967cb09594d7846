package com.elrador.util.xml;

import org.xml.sax.SAXException;

/**
 * Thrown by a SAX handler to stop the parse once it has read what it needs. Readers treat it as
 * the normal end of a parse.
 */
public class FinishedProcessingException extends SAXException {
	private static final long serialVersionUID = 1L;

	public FinishedProcessingException() {
		super("Finished processing");
	}
}
