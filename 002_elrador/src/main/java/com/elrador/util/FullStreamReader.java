/*
 * A caller starts this thread to drain a stream in the background, then reads the collected text
 * with getStreamContents once the thread has finished, for example after join.
 */
package com.elrador.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// Reads a stream line by line on its own thread and collects its contents.
public class FullStreamReader extends Thread {

	private static final Log log = LogFactory.getLog(FullStreamReader.class.getName());

	InputStream is;

	StringBuffer buffer;

	public FullStreamReader(InputStream is) {
		this.is = is;
		buffer = new StringBuffer();
	}

	/**
	 * Before run ends, this returns only the lines read so far.
	 */
	public String getStreamContents() {
		return buffer.toString();
	}

	@Override
	public void run() {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = br.readLine();
			while (line != null) {
				buffer.append(line);
				// readLine strips line terminators, so each line, including the last, ends with a
				// single newline.
				buffer.append("\n");
				line = br.readLine();
			}
		} catch (IOException e) {
			// On a read error, the text gathered before it is kept, and the stream is left open.
			log.error("Couldn't get outputstream of net use", e);
		}
	}
}
