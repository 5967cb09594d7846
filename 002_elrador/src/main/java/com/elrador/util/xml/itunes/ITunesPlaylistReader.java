/*
 * Reads the iTunes library XML named by AppSettings.getITunesXML() with SAX handlers and caches
 * library statistics in a shared singleton. Each parse builds a fresh parser from one
 * non-validating factory. Results are taken only when a handler ends the parse with
 * FinishedProcessingException, so a parse that ends normally leaves the cached values untouched.
 * The song, playlist and hour figures are filled lazily by calculateSongCountAndHoursOfPlay or as
 * a side effect of the local-server parse. getZumoDrivePlaylists runs two passes: the first
 * collects playlist track order and the second supplies track details keyed by track ID.
 */
package com.elrador.util.xml.itunes;

import com.elrador.configuration.AppSettings;
import com.elrador.util.xml.FinishedProcessingException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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
    private static ITunesPlaylistReader _instance = null;

    private Log                        log = LogFactory.getLog("com.elrador.util.xml.itunes.ITunesPlaylistReader");

    private final SAXParserFactory     _factory;
    
    private long      _songCount;
    private long      _playlistCount;
    private float     _hoursOfPlay;
    private Set<File> _songRoots;
    private String    iTunesLibraryID = null;
    
    /**
     * Playlist names that are never synced, filled once when the class loads. The second group is
     * added only when AppSettings.isVirgaApp() returns false, so otherwise shouldSyncPlaylist
     * accepts those names.
     */
    private static final Set<String>  ITUNES_CATEGORIES_AND_GENERATED_PLAYLISTS = new HashSet<String>(){{
		add("Library");
		add("Music");
		add("Movies");
		add("TV Shows");
		
		if (!AppSettings.isVirgaApp()) {
			add("Genius");
			add("iTunes DJ");
			add("Music Videos");
			add("Recently Added");
			add("Recently Played");
			add("Top 25 Most Played");
			add("Classical Music");
			add("90's Music");
			add("00's Music");	
		}
    }};
    
    /**
     * Exact, case-sensitive match, so "Music" gives false while "music" or "My Music" gives true.
     * PlaylistFirstPass calls this to drop playlists before it collects their tracks.
     */
    public static boolean shouldSyncPlaylist(String playlistName) {
    	return !ITUNES_CATEGORIES_AND_GENERATED_PLAYLISTS.contains(playlistName);
    }

    public static synchronized ITunesPlaylistReader getInstance()
    {
        if (_instance == null)
        {
            _instance = new ITunesPlaylistReader();
        }
        return _instance;
    }

    private ITunesPlaylistReader()
    {
        _factory = SAXParserFactory.newInstance();
        _factory.setValidating(false);

        // -1 means not yet read, and _songRoots uses null for the same purpose.
        _playlistCount = -1;
        _songCount = -1;
        _hoursOfPlay = -1;
        _songRoots = null;
    }

    public long getSongCount()
    {
        // While the value is unset, each getter runs a full parse, then clamps to 0 so a missing
        // file or a failed parse reads as 0 and is retried on the next call.
        if (-1 == _songCount)
        {
            calculateSongCountAndHoursOfPlay();
        }
        return Math.max(0, _songCount);
    }

    public long getPlaylistCount()
    {
        if (-1 == _playlistCount)
        {
            calculateSongCountAndHoursOfPlay();
        }
        return Math.max(0, _playlistCount);
    }

    public float getHoursOfPlay()
    {
        if (-1 == _hoursOfPlay)
        {
            calculateSongCountAndHoursOfPlay();
        }
        return Math.max(0, _hoursOfPlay);
    }

    public Set<File> getSongRoots()
    {
        if (null == _songRoots)
        {
            calculateSongCountAndHoursOfPlay();
        }
        // Returns a new empty set when no parse has filled the roots, otherwise the handler's set
        // itself. readAndParseItunesXmlForLocalServer does not fill it, so this still parses after
        // that call.
        return null == _songRoots ? new HashSet<File>() : _songRoots;
    }

    /**
     * A missing file leaves all four cached values unchanged, and so does any error, which is
     * logged rather than thrown.
     */
    public synchronized void calculateSongCountAndHoursOfPlay()
    {
        SongCountAndHoursOfPlayHandler handler = new SongCountAndHoursOfPlayHandler();

        File iTunesXML = AppSettings.getITunesXML();

        if (iTunesXML != null && iTunesXML.exists())
        {
            try
            {
                SAXParser parser = _factory.newSAXParser();
                parser.parse(iTunesXML, handler);
            }
            catch (FinishedProcessingException e)
            {
                _songCount = handler.getSongCount();
                _hoursOfPlay = handler.getHoursOfPlay();
                _playlistCount = handler.getPlaylistCount();
                _songRoots = handler.getSongRoots();
            }
            catch (SAXException e)
            {
                log.error("Error processing iTunes XML", e);
            }
            catch (IOException e)
            {
                log.error("Error processing iTunes XML", e);
            }
            catch (ParserConfigurationException e)
            {
                log.error("Error processing iTunes XML", e);
            }
        }
    }

    public boolean hasChanges(long timestamp)
    {
        File iTunesXML = AppSettings.getITunesXML();
        // True only when the file exists and was modified strictly after timestamp, so a
        // lastModified of 1000 with a timestamp of 1000 gives false.
        if (iTunesXML == null || !iTunesXML.exists() || iTunesXML.lastModified() <= timestamp)
        {
            return false;
        }
        return true;
    }

    public long getLastChangeTimestamp()
    {
        File iTunesXML = AppSettings.getITunesXML();
        if (iTunesXML == null || !iTunesXML.exists())
            return 0;
        return iTunesXML.lastModified();
    }

    /**
     * Returns one map per synced playlist with the keys "name" and "rawTracks", the tracks in
     * playlist order. Parse and I/O errors propagate. A missing file, a parser configuration error
     * or a parse that ends without FinishedProcessingException gives an empty list.
     */
    public synchronized List<Map<String, Object>> getZumoDrivePlaylists() throws SAXException, IOException
    {
        File iTunesXML = AppSettings.getITunesXML();
        if (iTunesXML == null || !iTunesXML.exists())
            return Collections.emptyList();

        PlaylistFirstPass pass1 = new PlaylistFirstPass();
        PlaylistSecondPass pass2 = null;

        try
        {
            SAXParser parser = _factory.newSAXParser();
            parser.parse(iTunesXML, pass1);

            // The second pass is built from the first, so the first parse must finish before it
            // starts.
            pass2 = new PlaylistSecondPass(pass1);
            parser.parse(iTunesXML, pass2);
        }
        catch (FinishedProcessingException e)
        {
            // pull out the tracks from pass2
            Map<String, Object> playlists = pass1.getPlaylistsWithOrderedTracks();
            Map<String, ?> tracks = pass2.getTracksInAPlaylist();
            List<Map<String, Object>> playlistTracks = new ArrayList<Map<String, Object>>();

            
            // Playlist order follows HashMap iteration, not file order. Track order within each
            // playlist follows the first pass's orderedTracks list, duplicates included.
            for (Map.Entry<String, Object> playlistEntry : playlists.entrySet())
            {
                Map<String, Object> playlist = (Map<String, Object>) playlistEntry.getValue();
                Map<String, Object> thePlaylist = new HashMap<String, Object>();

                List<Map<String, Object>> rawTrackList = new ArrayList<Map<String, Object>>();
                for (String trackID : (ArrayList<String>) playlist.get("orderedTracks"))
                {
                    Map<String, Object> trackInfo = (Map<String, Object>) tracks.get(trackID);
                    if (null != trackInfo)
                    {
                        rawTrackList.add(trackInfo);
                    }
                    else
                    {
                        // Track IDs that have no entry in the second pass's map are logged and
                        // left out, so rawTracks can be shorter than orderedTracks.
                        log.error("***************Got a null value for trackInfo");
                    }
                }

                thePlaylist.put("rawTracks", rawTrackList);
                thePlaylist.put("name", playlist.get("name"));
                playlistTracks.add(thePlaylist);
            }

            return playlistTracks;
        }
        catch (ParserConfigurationException e)
        {
            log.error("Error processing iTunes XML", e);
        }
        return Collections.emptyList();

    }
    
    public String getITunesLibraryID() {
    	return iTunesLibraryID;
    }

    /**
     * This function reads and parses the iTunes XML for the local syncing server. It uses the delegate
     * to perform the actions prescribed by the plugins, who implement the delegate.
     * @param delegate ITunesPlaylistReaderDelegate that has methods to save the playlist file and track file on the desired datastore
     * @return true if the XML was processed completely
     * @throws FileNotFoundException
     * @throws SAXException
     * @throws IOException
     */
    public boolean readAndParseItunesXmlForLocalServer(ITunesPlaylistReaderDelegate delegate) throws FileNotFoundException, SAXException, IOException {
    	File iTunesXML = AppSettings.getITunesXML();
    	return readAndParseItunesXmlForLocalServer(delegate, iTunesXML);
    }
    
    /**
     * Throws FileNotFoundException when the file is missing. Returns true only when the handler
     * ends the parse with FinishedProcessingException. In that case it records the library ID, has
     * the delegate clean its cache, and updates the song, hour and playlist counts but not the
     * song roots.
     */
    private synchronized boolean readAndParseItunesXmlForLocalServer(ITunesPlaylistReaderDelegate delegate, File iTunesXML) throws FileNotFoundException, SAXException, IOException {
    	if (iTunesXML == null || !iTunesXML.exists()) {
    		throw new FileNotFoundException("iTunes XML file " + iTunesXML + " does not exist!");
    	}
    	log.info("Processing iTunes XML File: " + iTunesXML);
    	
    	// Create a handler that we can pass to the SAX parser
    	LocalServerPlaylistHandler handler = new LocalServerPlaylistHandler(delegate);
    	
    	// Read before parsing and clamped to the current time, so a file stamped in the future
    	// cannot move the cleanup cutoff past now. For example, a lastModified of 5000 with the
    	// clock at 4000 gives 4000.
    	long modifiedTimeMs = Math.min(iTunesXML.lastModified(), System.currentTimeMillis());
        try {
        	SAXParser parser = _factory.newSAXParser();
        	parser.parse(iTunesXML, handler);
        } catch (FinishedProcessingException e) {
        	// Set the iTunes library ID
        	iTunesLibraryID = handler.getITunesLibraryID();
        	
        	// Cleanup any itunes files that weren't modified since the XML file was last updated
        	delegate.cleanupITunesCache(modifiedTimeMs);
        	
        	log.info("Finished processing iTunes XML");
        	
			_songCount = handler.getSongCount();
			_hoursOfPlay = handler.getHoursOfPlay();
			_playlistCount = handler.getPlaylistCount();
        	
        	return true;
        } catch (ParserConfigurationException e) {
            log.error("Error processing iTunes XML", e);
        }
        return false;
    }
    
    /**
     * Runs the local-server parse on a fixed file, using a delegate that only prints each callback
     * to standard error.
     */
    public static void main(String[] args) {
    	File iTunesXML = new File("/Users/someuser/Desktop/iTunes Music Library.xml");
    	ITunesPlaylistReader reader = ITunesPlaylistReader.getInstance();
    	
    	// Create a delegate that only prints the callbacks
    	ITunesPlaylistReaderDelegate delegate = new ITunesPlaylistReaderDelegate() {
			public boolean cleanupITunesCache(long modifiedTimeMs) {
				System.err.println("Cleanup iTunes Cache: " + modifiedTimeMs);
				return true;
			}
			public void saveITunesPlaylist(String playlistName, String myXmlPlaylistId, List<Long> audioFileIds) {
				System.err.println("Save iTunes Playlist: " + playlistName);
			}
		
			public void saveITunesTrack(String myXmlTrackId, File file, long sizeByte) {
				System.err.println("Save iTunes Track: " + file);
			}
    	};
    	
    	try {
    		reader.readAndParseItunesXmlForLocalServer(delegate, iTunesXML);
    	} catch (Exception e) {
    		System.err.println("Exception parsing playlist " + iTunesXML);
    		e.printStackTrace();
    	}
    }
}
