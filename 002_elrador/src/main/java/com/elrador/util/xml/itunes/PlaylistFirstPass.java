/*
 * First SAX pass over an iTunes plist: a state machine finds the "Playlists" array. For each
 * playlist that shouldSyncPlaylist accepts, it records the name, the ID and the track IDs of the
 * items in file order. Each SAX callback stores its event type together with the element name or
 * the text chunk, then calls nextState, which works from the current state and those stored
 * values. Afterwards getPlaylistsWithOrderedTracks gives the results keyed by playlist ID, and
 * getAllTracksInPlaylists gives the set of track IDs seen in synced playlists.
 */
package com.elrador.util.xml.itunes;

import com.elrador.util.xml.FinishedProcessingException;
import com.elrador.util.xml.PlistDTDHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;

public class PlaylistFirstPass extends PlistDTDHandler
{
    /**
     * Track IDs from all synced playlists. Duplicates collapse here but stay in each playlist's
     * ordered list.
     */
    Set<String>    _tracksInPlaylists;

    // <playlistID, Map>
    HashMap<String, Object> _playlistsWithOrderedTracks; 

    public enum State { START, FOUND_KEY, FOUND_PLAYLISTS, FOUND_PLAYLISTS_ARRAY, FOUND_PLAYLIST_DICT,
                        FOUND_PLAYLIST_NAME_KEY, FOUND_PLAYLIST_NAME_STRING, FOUND_PLAYLIST_NAME_VALUE, 
                        READING_PLAYLIST_NAME_VALUE,
                        FOUND_PLAYLIST_ID_KEY, FOUND_PLAYLIST_ID_INTEGER, FOUND_PLAYLIST_ID_VALUE,
                        READING_PLAYLIST_ID_VALUE, SAVED_PLAYLIST_ID_VALUE, FOUND_PLAYLIST_DICT_END,
                        FOUND_PLAYLIST_ITEMS_DICT, FOUND_TRACK_ID, READING_TRACK_ID, SAVED_TRACK_ID,
                        FOUND_PLAYLIST_ARRAY_END, SAVED_PLAYLIST_NAME_VALUE, SEARCHING_FOR_NEXT_PLAYLIST,
                        DONE };

    /**
     * Only nextState changes this. DONE has no case in the switch, so events after the outer array
     * closes are ignored.
     */
    private State _currentState = State.START;

    public enum EventType { START_ELEMENT, END_ELEMENT, CHARACTERS }
    private EventType _eventType;
    /**
     * _qName and _characters keep their last value across events of the other kind, so a state
     * that tests _qName during a text event sees the previous element name. Both start empty so
     * the equals checks never meet null.
     */
    private String _qName = "";
    private String _characters = "";

    private String _currentPlaylistName;
    private String _currentPlaylistID;
    private String _currentTrackID;

    public PlaylistFirstPass()
    {
        _tracksInPlaylists = new HashSet<String>();
        _playlistsWithOrderedTracks = new HashMap<String, Object>();
        _currentPlaylistName = "";
        _currentTrackID = "";
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws FinishedProcessingException
    {
        _eventType = EventType.END_ELEMENT;
        _qName = qName;
        nextState();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        _eventType = EventType.START_ELEMENT;
        _qName = qName;
        nextState();
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        _eventType = EventType.CHARACTERS;
        // SAX may split one text value into several chunks, and the READING states join them by
        // appending.
        _characters = new String(ch, start, length);
        nextState();
    }

    public Set<String> getAllTracksInPlaylists()
    {
        return _tracksInPlaylists;
    }

    public HashMap<String, Object> getPlaylistsWithOrderedTracks()
    {
        return _playlistsWithOrderedTracks;
    }

    private void insertTrackIDAndPlaylistNameAndID(String trackID, String playlistName, String playlistID)
    {
    	// Excluded playlists are dropped here, so neither the track set nor the playlist map ever
    	// holds them.
    	if (!ITunesPlaylistReader.shouldSyncPlaylist(playlistName)) {
    		return;  // skip insertion. This playlist won't make it to the db
    	}
    	_tracksInPlaylists.add(trackID);

        // A playlist's first track creates its entry with "name" and an empty "orderedTracks"
        // list, and later tracks append. For example, playlist ID 42 named Road with items 7, 9, 7
        // gives orderedTracks [7, 9, 7] and adds 7 and 9 to the set.
        HashMap<String, Object> trackMap = (HashMap<String, Object>) _playlistsWithOrderedTracks.get(playlistID);
        if (null == trackMap)
        {
            trackMap = new HashMap<String, Object>();
            trackMap.put("name", playlistName);
            ArrayList<String> orderedTrackIDs = new ArrayList<String>();
            trackMap.put("orderedTracks", orderedTrackIDs);
            _playlistsWithOrderedTracks.put(playlistID, trackMap);
        }
        
        ArrayList<String> trackList = (ArrayList<String>)trackMap.get("orderedTracks");
        trackList.add(trackID);
    }

    private void nextState()
    {
        switch(_currentState)
        {
        case START:
            if (_qName.equals("key") && _eventType == EventType.START_ELEMENT)
            {
                _currentState = State.FOUND_KEY;
            }
            break;

        case FOUND_KEY:
            // Tests the last text chunk on every event, so the machine waits here until some text
            // equals "Playlists" and skips other keys.
            if (_characters.equals("Playlists"))
            {
                _currentState = State.FOUND_PLAYLISTS;
            }
            break;

        case FOUND_PLAYLISTS:
            if (_qName.equals("array") && _eventType == EventType.START_ELEMENT)
            {
                _currentState = State.FOUND_PLAYLISTS_ARRAY;
            }
            break;

        case FOUND_PLAYLISTS_ARRAY:
            if (_qName.equals("dict") && _eventType == EventType.START_ELEMENT)
            {
                _currentState = State.FOUND_PLAYLIST_DICT;
            }
            break;

        case FOUND_PLAYLIST_DICT:
            // The first key in a playlist dict is treated as the name key, and the next string
            // element after it supplies the name.
            if (_qName.equals("key") && _eventType == EventType.START_ELEMENT)
            {
                _currentState = State.FOUND_PLAYLIST_NAME_KEY;
            }
            break;

        case FOUND_PLAYLIST_NAME_KEY:
            if (_qName.equals("string") && _eventType == EventType.START_ELEMENT)
            {
                _currentState = State.FOUND_PLAYLIST_NAME_STRING;
            }
            break;

        case FOUND_PLAYLIST_NAME_STRING:
            if (_eventType == EventType.CHARACTERS)
            {
                // The first text chunk replaces any earlier name, and later chunks are appended
                // until the closing tag.
                _currentPlaylistName = _characters;
                _currentState = State.READING_PLAYLIST_NAME_VALUE;
            }
            else
            {
                _currentState = State.FOUND_PLAYLIST_NAME_STRING;
            }
            break;

        case READING_PLAYLIST_NAME_VALUE:
            if (_eventType == EventType.CHARACTERS)
            {
                _currentPlaylistName = _currentPlaylistName + _characters;
                _currentState = State.READING_PLAYLIST_NAME_VALUE;
            }
            else
            {
                _currentState = State.SAVED_PLAYLIST_NAME_VALUE;
            }
            break;

        case SAVED_PLAYLIST_NAME_VALUE:
            // The next key after the name starts the ID, and the first integer element after it
            // holds the playlist ID.
            if (_qName.equals("key") && _eventType == EventType.START_ELEMENT)
            {
                _currentState = State.FOUND_PLAYLIST_ID_KEY;
            }
            break;

        case FOUND_PLAYLIST_ID_KEY:
            if (_qName.equals("integer") && _eventType == EventType.START_ELEMENT)
            {
                _currentState = State.FOUND_PLAYLIST_ID_INTEGER;
            }
            break;

        case FOUND_PLAYLIST_ID_INTEGER:
            if (_eventType == EventType.CHARACTERS)
            {
                _currentPlaylistID = _characters;
                _currentState = State.READING_PLAYLIST_ID_VALUE;
            }
            break;

        case READING_PLAYLIST_ID_VALUE:
            if (_eventType == EventType.CHARACTERS)
            {
                _currentPlaylistID = _currentPlaylistID + _characters;
                _currentState = State.READING_PLAYLIST_ID_VALUE;
            }
            else
            {
                _currentState = State.SAVED_PLAYLIST_ID_VALUE;
            }
            break;

        case SAVED_PLAYLIST_ID_VALUE:
            // A nested dict start is the first item of the playlist's items. A dict end means the
            // playlist dict closed before any item dict, so the machine waits for the next
            // playlist's first key.
            if (_qName.equals("dict") && _eventType == EventType.START_ELEMENT)
            {
                _currentState = State.FOUND_PLAYLIST_ITEMS_DICT;
            }
            else if (_qName.equals("dict") && _eventType == EventType.END_ELEMENT)
            {
                _currentState = State.FOUND_PLAYLIST_DICT;
            }
            else
            {
                _currentState = State.SAVED_PLAYLIST_ID_VALUE;
            }
            break;

        case FOUND_PLAYLIST_ITEMS_DICT:
            // Matches on the last element name, so the integer start tag inside an item dict
            // begins the track ID.
            if (_qName.equals("integer"))
            {
                _currentState = State.FOUND_TRACK_ID;
            }
            else
            {
                _currentState = State.FOUND_PLAYLIST_ITEMS_DICT;
            }
            break;

        case FOUND_TRACK_ID:
            // Takes the text of the event right after the integer start tag as the first chunk of
            // the track ID, without checking the event type.
            _currentTrackID = _characters;
            _currentState = State.READING_TRACK_ID;
            break;

        case READING_TRACK_ID:
            if (_eventType == EventType.CHARACTERS)
            {
                _currentTrackID = _currentTrackID + _characters;
                _currentState = State.READING_TRACK_ID;
            }
            else
            {
                // The first non-text event ends the track ID, and the track is committed under the
                // current playlist name and ID.
                insertTrackIDAndPlaylistNameAndID(new String(_currentTrackID),
                                                  new String(_currentPlaylistName),
                                                  new String(_currentPlaylistID));
                _currentState = State.SAVED_TRACK_ID;
            }
            break;

        case SAVED_TRACK_ID:
            // After an item, another item dict continues the same playlist, and the end of the
            // items array moves on to the next playlist.
            if (_qName.equals("array") && _eventType == EventType.END_ELEMENT)
            {
                _currentState = State.SEARCHING_FOR_NEXT_PLAYLIST;
            }
            else if (_qName.equals("dict") && _eventType == EventType.START_ELEMENT)
            {
                _currentState = State.FOUND_PLAYLIST_ITEMS_DICT;
            }
            else
            {
                _currentState = State.SAVED_TRACK_ID;
            }
            break;

        case SEARCHING_FOR_NEXT_PLAYLIST:
            // A new dict here is the next playlist, so the name is cleared. The end of the outer
            // Playlists array ends the pass.
            if (_qName.equals("dict") && _eventType == EventType.START_ELEMENT)
            {
                _currentPlaylistName = "";
                _currentState = State.FOUND_PLAYLIST_DICT;
            }
            else if (_qName.equals("array") && _eventType == EventType.END_ELEMENT)
            {
                _currentState = State.DONE;
            }
            else
            {
                _currentState = State.SEARCHING_FOR_NEXT_PLAYLIST;
            }
            break;

        } // switch
    } // nextState
}
