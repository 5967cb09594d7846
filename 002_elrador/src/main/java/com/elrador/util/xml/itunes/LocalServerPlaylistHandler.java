/*
 * Turns the SAX events of an iTunes library plist into delegate calls through one state machine:
 * every callback funnels into nextState, which switches on currentState. Top-level keys "Library
 * Persistent ID", "Tracks" and "Playlists" lead into sub-machines. Each track dict is collected in
 * a TrackInfo; when it closes, a track whose kind contains "audio" and that has a location goes to
 * saveITunesTrack. Each playlist dict is collected in a PlaylistInfo and sent to
 * saveITunesPlaylist when it closes, and counters grow along the way. Closing the plist element
 * throws FinishedProcessingException.
 */
package com.elrador.util.xml.itunes;

import com.elrador.util.xml.FinishedProcessingException;
import com.elrador.util.xml.PlistDTDHandler;

import java.io.File;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;

/**
 * SAX handler that reads an iTunes library plist and reports its tracks and playlists
 * to a delegate.
 * @see ITunesPlaylistReader
 *
 */
public class LocalServerPlaylistHandler extends PlistDTDHandler {
	protected final Log log = LogFactory.getLog(this.getClass());
	
	/**
	 * Which SAX callback produced the current call to nextState.
	 */
	private enum XMLEvent { START_ELEMENT, END_ELEMENT, CHARACTERS };
	
	/**
	 * FIND_* states wait for the next key tag at one level, and FOUND_*_KEY states read that key's
	 * text. FOUND_KEY_* states wait for the value element, and FOUND_VALUE_* states take its first
	 * text chunk. READING_VALUE_* states append further chunks until any non-text event arrives,
	 * normally the closing tag.
	 */
	private enum State {
		FIND_HIGH_LEVEL_KEY,
		FIND_TRACK_KEY,
		FIND_PLAYLIST_KEY,
		FIND_PLAYLIST_ITEMS_KEY,
		FOUND_HIGH_LEVEL_KEY,
		FOUND_TRACK_KEY,
		FOUND_PLAYLIST_KEY,
		FOUND_PLAYLIST_ITEMS_KEY,
		FOUND_KEY_ITUNES_LIBRARY_PERSISTENT_ID,
		FOUND_KEY_TRACKS,
		FOUND_KEY_PLAYLISTS,
		FOUND_VALUE_ITUNES_LIBRARY_PERSISTENT_ID,
		READING_VALUE_ITUNES_LIBRARY_PERSISTENT_ID,
		SEARCHING_FOR_TRACK_BEGIN,
		SEARCHING_FOR_PLAYLIST_BEGIN,
		FOUND_KEY_TRACK_ID, 
		FOUND_KEY_TRACK_KIND,
		FOUND_KEY_TRACK_TIME,
		FOUND_KEY_TRACK_PERSISTENT_ID,
		FOUND_KEY_TRACK_LOCATION,
		FOUND_VALUE_TRACK_ID, 
		FOUND_VALUE_TRACK_KIND,
		FOUND_VALUE_TRACK_TIME,
		FOUND_VALUE_TRACK_PERSISTENT_ID,
		FOUND_VALUE_TRACK_LOCATION,
		READING_VALUE_TRACK_ID,
		READING_VALUE_TRACK_KIND,
		READING_VALUE_TRACK_TIME,
		READING_VALUE_TRACK_PERSISTENT_ID,
		READING_VALUE_TRACK_LOCATION, 
		FOUND_KEY_PLAYLIST_NAME,
		FOUND_KEY_PLAYLIST_PERSISTENT_ID,
		FOUND_KEY_PLAYLIST_ITEMS,
		FOUND_KEY_PLAYLIST_TRACK_ID,
		FOUND_VALUE_PLAYLIST_NAME,
		FOUND_VALUE_PLAYLIST_PERSISTENT_ID,
		FOUND_VALUE_PLAYLIST_TRACK_ID,
		READING_VALUE_PLAYLIST_NAME,
		READING_VALUE_PLAYLIST_PERSISTENT_ID,
		READING_VALUE_PLAYLIST_TRACK_ID
	}


	/**
	 * Only nextState changes this and nothing resets it, so reusing one instance for a second
	 * document keeps the old state and totals.
	 */
	private State currentState = State.FIND_HIGH_LEVEL_KEY;
	
	/**
	 * Replaced at each track dict start and read when that dict closes, so it is null until the
	 * first track dict opens.
	 */
	private TrackInfo currentTrack;
	private PlaylistInfo currentPlaylist;
	private long totalPlaylists = 0;
	private long totalTracks = 0;
	/**
	 * Sum of parsed "Total Time" values of counted audio tracks; a track whose numbers fail to
	 * parse adds 0.
	 */
	private long totalMillisecondsOfPlay = 0;
	private String iTunesPersistentID;
	
	/**
	 * Not checked for null; a null delegate throws NullPointerException at the first track with a
	 * location or at the first playlist.
	 */
	private ITunesPlaylistReaderDelegate delegate = null;

	/**
	 * The only constructor for this class.
	 * @param delegate the ITunesPlaylistReaderDelegate which will receive the notifications
	 * about the tracks and playlists
	 */
	public LocalServerPlaylistHandler(ITunesPlaylistReaderDelegate delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * Gets the total number of tracks.
	 * Warning: until parsing is complete, this count may be inaccurate
	 * @return the total number of tracks available on this iTunes
	 */
	public long getSongCount() {
		return totalTracks;
	}
	
	/**
	 * Calculates the total hours of play in this iTunes
	 * Warning: until parsing is complete, this count may be inaccurate
	 * @return hours of play
	 */
	public float getHoursOfPlay() {
		// The float denominator forces float division, e.g. 7,200,000 ms / 3,600,000 = 2.0 hours.
		return totalMillisecondsOfPlay / (60.0f * 60.0f * 1000.0f);
	}
	
	/**
	 * Gets the total number of playlists in this iTunes
	 * Warning: until parsing is complete, this count may be inaccurate
	 * @return the total number of playlists
	 */
	public long getPlaylistCount() {
		return totalPlaylists;
	}
	
	/**
	 * Gets the ITunes ID, which can uniquely identify this library.
	 * @return the ID
	 */
	public String getITunesLibraryID() {
		return iTunesPersistentID;
	}
	
    // Event Handlers
	@Override
    public void startElement (String uri, String localName, String qName, Attributes attributes)
    throws FinishedProcessingException {
		// Passes an empty value so that states matching key text never match on a start tag.
		nextState( XMLEvent.START_ELEMENT, qName, "");
    }

	@Override
    public void endElement (String uri, String localName, String qName) 
	throws FinishedProcessingException {
		// Checked before nextState so the exception propagates out of the parser at the root's
		// close, with no further state change.
		if ("plist".equals(qName)) {
			throw new FinishedProcessingException();
		}
		nextState(XMLEvent.END_ELEMENT, qName, "");
    }
	
	@Override
    public void characters (char ch[], int start, int length) 
	throws FinishedProcessingException {
		// A parser may split one text node into several chunks, which is why the READING_* states
		// append.
		nextState( XMLEvent.CHARACTERS, "", new String(ch, start, length));
    }
	
	
	private void nextState(XMLEvent event, String elementName, String value)
	throws FinishedProcessingException {
		switch (currentState) {
		case FIND_HIGH_LEVEL_KEY:
			if ("key".equals(elementName) && (event == XMLEvent.START_ELEMENT)) {
				currentState = State.FOUND_HIGH_LEVEL_KEY;
			}
			break;
		case FIND_TRACK_KEY:
			if ("key".equals(elementName) && (event == XMLEvent.START_ELEMENT)) {
				currentState = State.FOUND_TRACK_KEY;
				break;
			}
			if ("dict".equals(elementName) && (event == XMLEvent.END_ELEMENT)) {
				// A null kind, meaning the dict had no "Kind" key, skips the track entirely; a
				// kind such as "MPEG audio file" passes.
				if (currentTrack.kind != null && currentTrack.kind.indexOf("audio") >= 0) {
					// Defaults if parsing fails: the ID is parsed first, so a bad or missing ID
					// (parseLong(null) also throws NumberFormatException) leaves ms at 0 and
					// trackID at -1.
					long ms = 0;
					long trackID = -1;
					try {
						trackID = Long.parseLong(this.currentTrack.trackID);
						ms = Long.parseLong(this.currentTrack.time);
					} catch (NumberFormatException ex) {
						// Kinds containing "stream" fail silently, since such entries may lack a
						// time.
						if (currentTrack.kind.indexOf("stream") < 0) {
							log.warn("NumberFormatException adding track " + 
									this.currentTrack.persistentID + 
									" trackID: " + this.currentTrack.trackID + 
									" time: " + this.currentTrack.time, ex);
						}
					}
					
					// Tracks without a location are not passed to the delegate
					if (null != this.currentTrack.location) {
						// The location was already turned into an absolute path when its string
						// closed; trackID may still be -1 here.
						delegate.saveITunesTrack(this.currentTrack.persistentID,
								new File(currentTrack.location), trackID);
					} 
					
					// Audio tracks are counted and timed even when they had no location and were
					// not saved.
					totalMillisecondsOfPlay += ms;
					totalTracks++;
				}
				
				currentState = State.SEARCHING_FOR_TRACK_BEGIN;
			}
			break;
		case FIND_PLAYLIST_KEY:
			if ("key".equals(elementName) && (event == XMLEvent.START_ELEMENT)) {
				currentState = State.FOUND_PLAYLIST_KEY;
				break;
			}
			if ("dict".equals(elementName) && (event == XMLEvent.END_ELEMENT)) {
				// Every playlist is reported, including ones whose name was not accepted for
				// syncing; their track list is then empty and their name or ID may be null.
				delegate.saveITunesPlaylist(this.currentPlaylist.name, 
						this.currentPlaylist.persistentID,
						this.currentPlaylist.tracks);
				totalPlaylists++;
				
				currentState = State.SEARCHING_FOR_PLAYLIST_BEGIN;
			}
			break;
		case FIND_PLAYLIST_ITEMS_KEY:
			if ("key".equals(elementName) && (event == XMLEvent.START_ELEMENT)) {
				currentState = State.FOUND_PLAYLIST_ITEMS_KEY;
				break;				
			}
			// The end of the "Playlist Items" array hands control back to the playlist's own keys.
			if ("array".equals(elementName) && (event == XMLEvent.END_ELEMENT)) {
				currentState = State.FIND_PLAYLIST_KEY;
				break;
			}
			break;
		case FOUND_HIGH_LEVEL_KEY:
			if ("Library Persistent ID".equals(value)) {
				currentState = State.FOUND_KEY_ITUNES_LIBRARY_PERSISTENT_ID;
				break;
			}
			if ("Tracks".equals(value)) {
				currentState = State.FOUND_KEY_TRACKS;
				break;
			}
			if ("Playlists".equals(value)) {
				currentState = State.FOUND_KEY_PLAYLISTS;
				break;
			}
			// Any other top-level key falls back here, and the search resumes at the next key
			// start.
			currentState = State.FIND_HIGH_LEVEL_KEY;
			break;
		case FOUND_TRACK_KEY:
			if ("Track ID".equals(value)) {
				currentState = State.FOUND_KEY_TRACK_ID;
				break;
			}
			if ("Kind".equals(value)) {
				currentState = State.FOUND_KEY_TRACK_KIND;
				break;
			}
			if ("Total Time".equals(value)) {
				currentState = State.FOUND_KEY_TRACK_TIME;
				break;
			}
			if ("Persistent ID".equals(value)) {
				currentState = State.FOUND_KEY_TRACK_PERSISTENT_ID;
				break;
			}
			if ("Location".equals(value)) {
				currentState = State.FOUND_KEY_TRACK_LOCATION;
				break;
			}
			// Unrecognised track keys such as "Name" fall back; their values are ignored because
			// FIND_TRACK_KEY reacts only to key starts and the dict's end.
			currentState = State.FIND_TRACK_KEY;
			break;
		case FOUND_PLAYLIST_KEY:
			if ("Name".equals(value)) {
				currentState = State.FOUND_KEY_PLAYLIST_NAME;
				break;
			}
			if ("Playlist Persistent ID".equals(value)) {
				currentState = State.FOUND_KEY_PLAYLIST_PERSISTENT_ID;
				break;
			}
			if ("Playlist Items".equals(value)) {
				currentState = State.FOUND_KEY_PLAYLIST_ITEMS;
				break;
			}
			currentState = State.FIND_PLAYLIST_KEY;
			break;
		case FOUND_PLAYLIST_ITEMS_KEY:
			if ("Track ID".equals(value)) {
				currentState = State.FOUND_KEY_PLAYLIST_TRACK_ID;
				break;
			}
			// Each playlist item is a dict; only its "Track ID" key is read.
			currentState = State.FIND_PLAYLIST_ITEMS_KEY;
			break;
			
		case FOUND_KEY_ITUNES_LIBRARY_PERSISTENT_ID:
			if ("string".equals(elementName)) {
				currentState = State.FOUND_VALUE_ITUNES_LIBRARY_PERSISTENT_ID;
			}
			break;
		case FOUND_VALUE_ITUNES_LIBRARY_PERSISTENT_ID:
			if (event == XMLEvent.CHARACTERS) {
				// First chunk replaces any old value; later chunks append.
				iTunesPersistentID = value;
				currentState = State.READING_VALUE_ITUNES_LIBRARY_PERSISTENT_ID;
			}
			break;
		case READING_VALUE_ITUNES_LIBRARY_PERSISTENT_ID:
			if (event == XMLEvent.CHARACTERS) {
				iTunesPersistentID += value;
			} else {
				currentState = State.FIND_HIGH_LEVEL_KEY;
			}
			break;
		// The event after the key text is the closing key tag, which moves on at once to wait for
		// the first track dict.
		case FOUND_KEY_TRACKS:
			currentState = State.SEARCHING_FOR_TRACK_BEGIN;
			break;
		case FOUND_KEY_PLAYLISTS:
			currentState = State.SEARCHING_FOR_PLAYLIST_BEGIN;			
			break;
		case SEARCHING_FOR_TRACK_BEGIN:
			if ("dict".equals(elementName) && (event == XMLEvent.START_ELEMENT)) {
				this.currentTrack = new TrackInfo();
				currentState = State.FIND_TRACK_KEY;
				break;
			}
			// The end of the Tracks dict returns to the top-level key search.
			if ("dict".equals(elementName) && (event == XMLEvent.END_ELEMENT)) {
				currentState = State.FIND_HIGH_LEVEL_KEY;
			}
			break;
		case SEARCHING_FOR_PLAYLIST_BEGIN:
			if ("dict".equals(elementName) && (event == XMLEvent.START_ELEMENT)) {
				this.currentPlaylist = new PlaylistInfo();
				currentState = State.FIND_PLAYLIST_KEY;
				break;
			}			
			// Playlists are held in an array of dicts, unlike tracks.
			if ("array".equals(elementName) && (event == XMLEvent.END_ELEMENT)) {
				// reached end of list
				currentState = State.FIND_HIGH_LEVEL_KEY;			
			}
			break;
		case FOUND_KEY_TRACK_ID:
			// Matches the element name on either start or end event; the start tag arrives first.
			if ("integer".equals(elementName)) {
				currentState = State.FOUND_VALUE_TRACK_ID;
			}
			break;
		case FOUND_VALUE_TRACK_ID:
			if (event == XMLEvent.CHARACTERS) {
				currentTrack.trackID = value;
				currentState = State.READING_VALUE_TRACK_ID;
			}
			break;
		case READING_VALUE_TRACK_ID:
			if (event == XMLEvent.CHARACTERS) {
				currentTrack.trackID += value;
			} else {
				currentState = State.FIND_TRACK_KEY;
			}
			break;
		case FOUND_KEY_TRACK_KIND:
			if ("string".equals(elementName) && (event == XMLEvent.START_ELEMENT)) {
				currentState = State.FOUND_VALUE_TRACK_KIND;
			}
			break;
		case FOUND_VALUE_TRACK_KIND:
			if (event == XMLEvent.CHARACTERS) {
				currentTrack.kind = value;
				currentState = State.READING_VALUE_TRACK_KIND;
			}
			break;		
		case READING_VALUE_TRACK_KIND:
			if (event == XMLEvent.CHARACTERS) {
				currentTrack.kind += value;
			} else {
				currentState = State.FIND_TRACK_KEY;
			}
			break;
		case FOUND_KEY_TRACK_TIME:
			if ("integer".equals(elementName) && (event == XMLEvent.START_ELEMENT)) {
				currentState = State.FOUND_VALUE_TRACK_TIME;
			}
			break;
		case FOUND_VALUE_TRACK_TIME:
			if (event == XMLEvent.CHARACTERS) {
				currentTrack.time = value;
				currentState = State.READING_VALUE_TRACK_TIME;
			}
			break;
		case READING_VALUE_TRACK_TIME:
			if (event == XMLEvent.CHARACTERS) {
				currentTrack.time += value;
			} else {
				currentState = State.FIND_TRACK_KEY;
			}
			break;	
		case FOUND_KEY_TRACK_PERSISTENT_ID:
			if ("string".equals(elementName)) {
				currentState = State.FOUND_VALUE_TRACK_PERSISTENT_ID;
			}
			break;
		case FOUND_VALUE_TRACK_PERSISTENT_ID:
			if (event == XMLEvent.CHARACTERS) {
				currentTrack.persistentID = value;
				currentState = State.READING_VALUE_TRACK_PERSISTENT_ID;
			}
			break;
		case READING_VALUE_TRACK_PERSISTENT_ID:
			if (event == XMLEvent.CHARACTERS) {
				currentTrack.persistentID += value;
			} else {
				currentState = State.FIND_TRACK_KEY;
			}
			break;	
		case FOUND_KEY_TRACK_LOCATION:
			if ("string".equals(elementName)) {
				currentState = State.FOUND_VALUE_TRACK_LOCATION;
			}
			break;
		case FOUND_VALUE_TRACK_LOCATION:
			if (event == XMLEvent.CHARACTERS) {
				currentTrack.location = value;
				currentState = State.READING_VALUE_TRACK_LOCATION;
			}
			break;
		case READING_VALUE_TRACK_LOCATION:
			if (event == XMLEvent.CHARACTERS) {
				currentTrack.location += value;
			} else {
				// Turn the location URI from iTunes into an absolute local file path
				URI trackURI = null;
				try {
					trackURI = new URI(currentTrack.location);
				} catch (Exception ex) {
					log.debug("Badly formed URI: " + currentTrack.location);
					
					// A location starting with "://" lacks its scheme; retry it as a file URI
					if (currentTrack.location.startsWith("://",0)) {
						try {
							currentTrack.location = "file" + currentTrack.location;
							trackURI = new URI(currentTrack.location);
							log.debug("Repaired badly formed URI: " + currentTrack.location);
						} catch (Exception ex2) {
							log.debug("Unable to repair badly formed URI: " + currentTrack.location);
						}
					}
					
					log.debug(ex);
				}
				// If the URI cannot be built or has no path, the raw location string is kept and
				// still reaches the delegate as a File.
				if ((null != trackURI) && (null != trackURI.getPath())) {
					currentTrack.location = new File(trackURI.getPath()).getAbsolutePath();
				} else if (null != trackURI) {
					log.info("Null Track Path.  URI: " + trackURI);
				} else {
					log.info("Null Track URI. PersistentID: " + this.currentTrack.persistentID);
				}
				currentState = State.FIND_TRACK_KEY;
			}
			break;	
		case FOUND_KEY_PLAYLIST_NAME:
			if ("string".equals(elementName) && (event == XMLEvent.START_ELEMENT)) {
				currentState = State.FOUND_VALUE_PLAYLIST_NAME;
			}
			break;

		case FOUND_VALUE_PLAYLIST_NAME:
			if (event == XMLEvent.CHARACTERS) {
				currentPlaylist.name = value;
				currentState = State.READING_VALUE_PLAYLIST_NAME;
			}
			break;
		case READING_VALUE_PLAYLIST_NAME:
			if (event == XMLEvent.CHARACTERS) {
				currentPlaylist.name += value;
			} else {
				currentState = State.FIND_PLAYLIST_KEY;
			}
			break;	
		case FOUND_KEY_PLAYLIST_PERSISTENT_ID:
			if ("string".equals(elementName) && (event == XMLEvent.START_ELEMENT)) {
				currentState = State.FOUND_VALUE_PLAYLIST_PERSISTENT_ID;
			}
			break;
		case FOUND_VALUE_PLAYLIST_PERSISTENT_ID:
			if (event == XMLEvent.CHARACTERS) {
				currentPlaylist.persistentID = value;
				currentState = State.READING_VALUE_PLAYLIST_PERSISTENT_ID;
			}
			break;			
		case READING_VALUE_PLAYLIST_PERSISTENT_ID:
			if (event == XMLEvent.CHARACTERS) {
				currentPlaylist.persistentID += value;
			} else {
				currentState = State.FIND_PLAYLIST_KEY;
			}
			break;		
		case FOUND_KEY_PLAYLIST_ITEMS:
			// The event after the "Playlist Items" key text moves on at once to scanning the
			// items.
			currentState = State.FIND_PLAYLIST_ITEMS_KEY;
			break;
		case FOUND_KEY_PLAYLIST_TRACK_ID:
			if ("integer".equals(elementName)) {
				currentState = State.FOUND_VALUE_PLAYLIST_TRACK_ID;
			}
			break;
		case FOUND_VALUE_PLAYLIST_TRACK_ID:
			if (event == XMLEvent.CHARACTERS) {
				currentPlaylist.currentTrackID = value;
				currentState = State.READING_VALUE_PLAYLIST_TRACK_ID;
			}
			break;
		case READING_VALUE_PLAYLIST_TRACK_ID:
			if (event == XMLEvent.CHARACTERS) {
				currentPlaylist.currentTrackID += value;
			} else {
				long trackID;
				try {
					// Track IDs are kept only if shouldSyncPlaylist accepts the name, so the
					// "Name" key must come before "Playlist Items" for the check to see the real
					// name rather than null.
					if (ITunesPlaylistReader.shouldSyncPlaylist(currentPlaylist.name)) {
						trackID = Long.parseLong(currentPlaylist.currentTrackID);
						currentPlaylist.tracks.add(trackID);
					}
				} catch (NumberFormatException ex) {
					log.warn("NumberFormatException adding track to playlist " + 
							this.currentPlaylist.name + 
							" track: " + this.currentPlaylist.currentTrackID, ex);
				}
				// Cleared after each item, whether it was kept, skipped or failed to parse.
				currentPlaylist.currentTrackID = null;
				currentState = State.FIND_PLAYLIST_ITEMS_KEY;
			}
			break;
		}
	} // nextState

	/**
	 * Intermediate data used in the reading of a track from the iTunes library XML.
	 *
	 */
	private class TrackInfo {	
		/**
		 * Raw text of the track's values, each null until its key and value are read; time is in
		 * milliseconds.
		 */
		String persistentID = null;	
		String trackID = null;
		String location = null;
		String time = null;
		String kind = null;
		
		TrackInfo() {
		}
	}
	
	/**
	 * Intermediate data used in the reading of a playlist from the iTunes library XML.
	 *
	 */
	private class PlaylistInfo {
		/**
		 * Name and ID are raw text, null if their keys never appear.
		 */
		String name = null;
		String persistentID = null;
		/**
		 * Text of the playlist item being read; parsed only when its integer element closes.
		 */
		String currentTrackID = null;
		/**
		 * Parsed track IDs in document order, for accepted playlists only.
		 */
		List<Long> tracks = new LinkedList<Long>();
		
		PlaylistInfo() {
		}
	}
}
