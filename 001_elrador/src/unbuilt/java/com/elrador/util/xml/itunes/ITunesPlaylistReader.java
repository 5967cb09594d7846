/*
 * Reads a music library's plist XML, looked up under each music folder that NativeHelper reports,
 * through one shared SAX parser. getPlaylists runs two handler passes over the file and joins
 * their results into a list of playlists whose tracks carry a name and a size, while the count and
 * song-root getters fill cached values lazily with one pass of SongCountAndHoursOfPlayHandler. A
 * pass's results are copied only when the parse ends with FinishedProcessingException. hasChanges
 * compares the file's modification time with the last one it saw.
 */
package com.elrador.util.xml.itunes;

import com.elrador.os.NativeHelper;
import com.elrador.util.xml.FinishedProcessingException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

public class ITunesPlaylistReader
{
    private Log log = LogFactory.getLog(ITunesPlaylistReader.class);
    
    private SAXParser _parser;
    private ArrayList<HashMap<String, Object>> _playlists;
    private long _lastModified;
    private long _songCount;
    private long _playlistCount;
    private float _hoursOfPlay;
    private Set<File> _songRoots;
    
    private static ITunesPlaylistReader _instance;
    
    /**
     * Lazily creates the single shared reader; synchronized so that concurrent first calls still
     * create only one.
     */
    public static synchronized ITunesPlaylistReader getInstance()
        throws ParserConfigurationException, SAXException
    {
        if (null == _instance)
            _instance = new ITunesPlaylistReader();
        return _instance;
    }
        
    private ITunesPlaylistReader() 
        throws ParserConfigurationException, SAXException
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setValidating(false);
        _lastModified = 0;
        _parser = factory.newSAXParser();
        // The value -1, and null for the song roots, marks a statistic as not yet computed; the
        // getters test for exactly these values.
        _playlistCount = -1;
        _songCount = -1;
        _hoursOfPlay = -1;
        _songRoots = null;
    }
    
    public ArrayList<HashMap<String, Object>> getPlaylists()
        throws IOException, SAXException
    {
        // Re-reads and parses the file on every call; _playlists keeps its earlier value if the
        // parse ends without FinishedProcessingException.
        readAndParseItunesXml();
        return _playlists;
    }
    
    public long getSongCount()
    {
        // If a pass fails the value stays -1, so each later call parses again, while Math.max
        // hands the caller 0 instead of -1.
        if (-1 == _songCount)
            calculateSongCountAndHoursOfPlay();
        return Math.max(0, _songCount);
    }
    
    public long getPlaylistCount()
    {
        if (-1 == _playlistCount)
            calculateSongCountAndHoursOfPlay();
        
        return Math.max(0, _playlistCount);
    }
    
    public float getHoursOfPlay()
    {
        if (-1 == _hoursOfPlay)
            calculateSongCountAndHoursOfPlay();
        
        return Math.max(0, _hoursOfPlay);
    }
    
    public Set<File> getSongRoots()
    {
        if (null == _songRoots)
            calculateSongCountAndHoursOfPlay();
        
        // Gives a new empty set rather than null when the roots could not be computed.
        return (null == _songRoots) ? new HashSet<File>() : _songRoots;
    }
    
    /**
     * Synchronized, like readAndParseItunesXml, because both use the one SAXParser, which is not
     * safe to share between threads.
     */
    public synchronized void calculateSongCountAndHoursOfPlay()
    {
        SongCountAndHoursOfPlayHandler handler = new SongCountAndHoursOfPlayHandler();
        File iTunesXml = getITunesXmlFile();
        try
        {
            _parser.parse(iTunesXml, handler);
        }   
        catch (FinishedProcessingException e)
        {
            // The cached values change only here; parse errors are logged and leave them as they
            // were.
            _songCount = handler.getSongCount();
            _hoursOfPlay = handler.getHoursOfPlay();
            _playlistCount = handler.getPlaylistCount();
            _songRoots = handler.getSongRoots();
        }
        catch (SAXException e)
        {
            log.error("Error processing iTunes Xml", e);
        }
        catch (IOException e)
        {
            log.error("Error processing iTunes Xml", e);
        }
    }

    public boolean hasChanges()
    {
        boolean ret = false;

        File iTunesXml = getITunesXmlFile();
        // Storing the new time makes this return true once per change; the first call on an
        // existing file returns true because _lastModified starts at 0, and a missing file reports
        // lastModified 0 and gives false.
        if (iTunesXml != null && iTunesXml.lastModified() > _lastModified)
        {
            _lastModified = iTunesXml.lastModified();
            ret = true;
        }

        return ret;
    }

    private File getITunesXmlFile()
    {
        File iTunesXml = null;
        
        // Check both library file names in each music folder
        File[] musicDirs = NativeHelper.getMusicFolder();
        // Tries two file names in each folder and stops at the first that exists; if none exists,
        // the last name tried is returned, and null only when no folders are given.
        for (File musicDir : musicDirs)
        {
            iTunesXml = new File( new File(musicDir, "iTunes"), "iTunes Music Library.xml");
            if (iTunesXml.exists())
                break;

            iTunesXml = new File( new File(musicDir, "iTunes"), "iTunes Library.xml");
            if (iTunesXml.exists())
                break;
        }
        
        return iTunesXml;
    }

    private synchronized void readAndParseItunesXml()
        throws SAXException, IOException
    {
        File iTunesXml = getITunesXmlFile();
        
        PlaylistFirstPass firstPassHandler = new PlaylistFirstPass();
        PlaylistSecondPass secondPassHandler = null;
        try
        {
            // The first pass must run first: the second handler is built from it and uses its set
            // of playlist track IDs.
            _parser.parse(iTunesXml, firstPassHandler);
            secondPassHandler = new PlaylistSecondPass(firstPassHandler);
            _parser.parse(iTunesXml, secondPassHandler);
        }
        catch (FinishedProcessingException e)
        {
            HashMap<String, Object> succinctPlaylists = firstPassHandler.getPlaylistsWithOrderedTracks();
            HashMap<String, Object> tracksInAPlaylist = secondPassHandler.getTracksInAPlaylist();
            _playlists = new ArrayList<HashMap<String, Object>>();
            
            // Playlists come out in HashMap iteration order, not in file order.
            for (Map.Entry<String, Object> succinctPlaylist : succinctPlaylists.entrySet())
            {
                // Each playlist is a HashMap holding its name and its orderedTracks
                HashMap<String, Object> playlist = (HashMap<String , Object>)succinctPlaylist.getValue();
                HashMap<String, Object> readyPlaylist = new HashMap<String, Object>();
                ArrayList<HashMap<String, Object>> orderedRawTracks =
                    new ArrayList<HashMap<String, Object>>();
                // Each output playlist has "name" and "rawTracks", a list in the first pass's
                // track order holding each track's name and size map, or null for IDs the second
                // pass did not record.
                ArrayList<String> orderedTrackIDs = (ArrayList<String>)playlist.get("orderedTracks");
                for (String orderedTrackID : orderedTrackIDs)
                {
                    orderedRawTracks.add(
                            (HashMap<String, Object>)tracksInAPlaylist.get(orderedTrackID));   
                }
                readyPlaylist.put("rawTracks", orderedRawTracks);
                readyPlaylist.put("name", playlist.get("name"));
                _playlists.add(readyPlaylist);
            }
        }
    }
}
