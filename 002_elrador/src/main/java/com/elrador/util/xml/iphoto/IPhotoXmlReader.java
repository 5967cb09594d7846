/*
 * Reads the photo and album counts from an AlbumData.xml file found under one of the folders
 * NativeHelper.getPhotoFolder() returns. One shared instance holds a single non-validating SAX
 * parser. The count getters parse lazily, and parseXML stores counts only when the handler ends
 * the parse by throwing FinishedProcessingException.
 */
package com.elrador.util.xml.iphoto;

import com.elrador.os.NativeHelper;
import com.elrador.util.xml.FinishedProcessingException;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

public class IPhotoXmlReader
{
    private static IPhotoXmlReader _instance = null;

    private Log       log          = LogFactory.getLog("com.elrador.util.xml.iphoto.IPhotoXmlReader");

    private SAXParser _parser;

    private long      _photoCount;
    private long      _albumCount;

    public static synchronized IPhotoXmlReader getInstance() throws ParserConfigurationException, SAXException
    {
        if (_instance == null)
        {
            _instance = new IPhotoXmlReader();
        }
        return _instance;
    }

    private IPhotoXmlReader() throws ParserConfigurationException, SAXException
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setValidating(false);
        _parser = factory.newSAXParser();

        // -1 marks a count not yet read, and the getters parse again while it stays -1.
        _photoCount = -1;
        _albumCount = -1;
    }

    public long getPhotoCount()
    {
        if (-1 == _photoCount)
        {
            parseXML();
        }
        // Clamps the -1 sentinel to 0, so a failed or unfinished parse reports 0 and the next call
        // parses the file again.
        return Math.max(0, _photoCount);
    }

    public long getAlbumCount()
    {
        if (-1 == _albumCount)
        {
            parseXML();
        }
        return Math.max(0, _albumCount);
    }

    /**
     * Synchronized because every caller of the singleton shares the one SAXParser held in _parser.
     */
    public synchronized void parseXML()
    {
        IPhotoXmlHandler handler = new IPhotoXmlHandler();
        File iPhotoXmlFile = getIPhotoXmlFile();
        try
        {
            _parser.parse(iPhotoXmlFile, handler);
        }
        catch (FinishedProcessingException e)
        {
            // the handler stops the parse once it has the counts
            _photoCount = handler.getPhotoCount();
            _albumCount = handler.getAlbumCount();
        }
        catch (SAXException e)
        {
            // Parse and read errors are logged and leave both counts as they were.
            log.error("Error processing iPhoto Xml", e);
        }
        catch (IOException e)
        {
            log.error("Error processing iPhoto Xml", e);
        }
    }

    private File getIPhotoXmlFile()
    {
        File[] photoFolder = NativeHelper.getPhotoFolder();
        File file = null;
        for (File folder : photoFolder)
        {
            // Tries each folder in order and stops at the first one whose iPhoto
            // Library/AlbumData.xml exists. If none exists, the last path tried is returned, and
            // an empty folder array gives null.
            file = new File(new File(folder, "iPhoto Library"), "AlbumData.xml");
            if (file.exists())
            {
                break;
            }
        }
        return file;
    }

}
