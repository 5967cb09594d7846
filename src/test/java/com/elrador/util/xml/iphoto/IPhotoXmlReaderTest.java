/*
 * Writes an AlbumData.xml plist under Pictures/iPhoto Library in the test home. It checks that
 * IPhotoXmlReader counts the four entries of Master Image List as photos and the three dicts of
 * List of Albums as albums. The roll and the other top-level keys must count for neither.
 * TestHome.init() runs in the static block, before the home path is read.
 */
package com.elrador.util.xml.iphoto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elrador.db.TestHome;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * iPhoto's album file under ~/Pictures/iPhoto Library, as iPhoto writes it: photos are the
 * entries of "Master Image List", albums those of "List of Albums"; rolls count for neither.
 */
@Timeout(30)
public class IPhotoXmlReaderTest {

	static {
		TestHome.init();
	}

	@Test
	public void countsPhotosAndAlbumsOfTheAlbumFile() throws Exception {
		// The reader is expected to find the album file at this fixed place under user.home.
		File library = new File(System.getProperty("user.home"), "Pictures/iPhoto Library");
		library.mkdirs();
		PrintWriter o = new PrintWriter(Files.newBufferedWriter(new File(library, "AlbumData.xml").toPath()));
		o.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		o.println("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
		o.println("<plist version=\"1.0\">\n<dict>\n\t<key>Application Version</key>\n\t<string>8.1.2</string>");
		o.println("\t<key>List of Albums</key>\n\t<array>");
		for (String album : new String[] { "Photos", "Holiday", "Family" }) {
			o.println("\t\t<dict>\n\t\t\t<key>AlbumName</key>\n\t\t\t<string>" + album + "</string>");
			// Every album lists the same image key, so the album count rests on the number of
			// album dicts, not on what they contain.
			o.println("\t\t\t<key>KeyList</key>\n\t\t\t<array>\n\t\t\t\t<string>11</string>\n\t\t\t</array>\n\t\t</dict>");
		}
		// A roll, which must count neither as an album nor as a photo.
		o.println("\t</array>\n\t<key>List of Rolls</key>\n\t<array>\n\t\t<dict>\n\t\t\t<key>RollName</key>\n\t\t\t<string>Import</string>\n\t\t</dict>\n\t</array>");
		o.println("\t<key>Master Image List</key>\n\t<dict>");
		// Four image entries with keys 11 to 14, each holding a caption and an empty keyword
		// array.
		for (int id = 11; id <= 14; id++) {
			o.println("\t\t<key>" + id + "</key>\n\t\t<dict>\n\t\t\t<key>Caption</key>\n\t\t\t<string>IMG_" + id + "</string>");
			o.println("\t\t\t<key>Keywords</key>\n\t\t\t<array>\n\t\t\t</array>\n\t\t</dict>");
		}
		o.println("\t</dict>\n\t<key>Minor Version</key>\n\t<integer>0</integer>\n</dict>\n</plist>");
		o.close();

		// The reader is shared, and parseXML must run before the counts are read.
		IPhotoXmlReader reader = IPhotoXmlReader.getInstance();
		reader.parseXML();
		assertEquals(4, reader.getPhotoCount());
		assertEquals(3, reader.getAlbumCount());
	}
}
