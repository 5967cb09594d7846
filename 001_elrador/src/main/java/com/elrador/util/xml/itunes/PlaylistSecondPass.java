/*
 * Second SAX pass over a plist library XML: it walks the Tracks dictionary and, for each track ID
 * that the first-pass handler lists in some playlist, records the file name taken from its
 * Location URI and the text of its Size value. Each SAX callback stores the event kind, and for
 * element events the element name, then calls nextState, which makes one step of the state machine
 * using the shared per-track fields. Text is gathered across consecutive character events because
 * the parser may split one value. When a track dictionary's end is followed directly by another
 * dict end, the next event throws FinishedProcessingException to stop the parse, and the caller
 * then reads getTracksInAPlaylist.
 */
package com.elrador.util.xml.itunes;

import com.elrador.util.xml.FinishedProcessingException;
import com.elrador.util.xml.PlistDTDHandler;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class PlaylistSecondPass extends PlistDTDHandler
{
    /**
     * States of the machine driven by nextState; every READING_* state stays put while character
     * events continue and leaves on the first element event.
     */
    public enum State { START,
                        FOUND_KEY,
                        FOUND_TRACKS_KEY,
                        FOUND_TRACK_ID,
                        FOUND_TRACK_VALUE,
                        READING_TRACK_VALUE,                    
                        SAVED_TRACK_ID,
                        FOUND_TRACK_SIZE_KEY,
                        FOUND_TRACK_SIZE_VALUE,
                        SAVED_TRACK_SIZE_VALUE,
                        FOUND_TRACK_LOCATION_KEY,
                        FOUND_TRACK_LOCATION_VALUE,
                        READING_TRACK_SIZE_VALUE,
                        SAVED_TRACK_LOCATION_VALUE,
                        FOUND_TRACK_DICT_END,
                        READING_TRACK_ID,
                        READING_TRACK_LOCATION_VALUE,
                        READING_KEY_VALUE,
                        SAVED_KEY_VALUE,
                        DONE
                       };
    
    /**
     * Kind of the SAX callback that triggered the current nextState call.
     */
    public enum EventType { START_ELEMENT,
                            END_ELEMENT,
                            CHARACTERS
                          };
    /**
     * Supplies the set of track IDs that appear in playlists; only those IDs are recorded by
     * substituteTrackNameAndSizeForID.
     */
    PlaylistFirstPass _firstPass; 
    private State _currentState;
    private EventType _eventType;
    /**
     * Name of the last element started or ended; characters() leaves it unchanged, so during a
     * character event it still names the element just opened or closed, which FOUND_TRACK_SIZE_KEY
     * and FOUND_TRACK_LOCATION_KEY rely on.
     */
    private String _qName;             
    /**
     * Text of the most recent character event only; element events leave it as it is.
     */
    private String _characters;
    /**
     * ID of the track being read; it stays empty until the first track key, which keeps START from
     * treating earlier dict ends as the end of a track.
     */
    private String _currentTrackID;
    /**
     * Not initialized here; it is null until the current track's Size value is read.
     */
    private String _currentTrackSize;
    private String _currentTrackLocation;
    // Text of the most recently read key
    private String _currentKeyValue;
    /**
     * Track ID mapped to a Map with "name" and "size" entries; filled by
     * substituteTrackNameAndSizeForID and handed out as is by getTracksInAPlaylist.
     */
    private HashMap<String, Object> _tracksInPlaylistsWithInfo;
    
    /**
     * Strings start empty rather than null so the equals checks and += appends in nextState work
     * from the first event; _currentTrackSize is left null.
     */
    public PlaylistSecondPass(PlaylistFirstPass firstPassHandler)
    {
        _firstPass = firstPassHandler;
        _currentState = State.START;
        _characters = "";
        _qName = "";
        _currentTrackID = "";
        _currentTrackLocation = "";
        _currentKeyValue = "";
        _tracksInPlaylistsWithInfo = new HashMap<String, Object>();
    }
    
    public HashMap<String, Object> getTracksInAPlaylist()
    {
        return _tracksInPlaylistsWithInfo;
    }
    
    /**
     * Records name and size only when the first pass listed trackID in a playlist, and a repeated
     * ID replaces the earlier entry; for example, an ID "42" missing from the first pass's set
     * leaves the map unchanged.
     */
    public void substituteTrackNameAndSizeForID(String trackID, String trackName, String trackSize)
    {
        if (_firstPass.getAllTracksInPlaylists().contains(trackID))
        {
            Map<String, String> trackInfo = new HashMap<String, String>();
            trackInfo.put("name", trackName);
            trackInfo.put("size", trackSize);
            _tracksInPlaylistsWithInfo.put(trackID, trackInfo);
        }
    }
    
    /**
     * Makes one step for the event held in _eventType, _qName and _characters; once DONE is
     * reached, any further event throws FinishedProcessingException, which is how the parse is cut
     * short.
     */
    private void nextState() throws FinishedProcessingException
    {
        switch (_currentState)
        {
        case START:
            {
                // A key start begins reading its text; a dict end only counts as the end of a
                // track once some track ID has been read.
                if (_qName.equals("key") && _eventType == EventType.START_ELEMENT)
                    _currentState = State.FOUND_KEY;
                else if (_qName.equals("dict") && _eventType == EventType.END_ELEMENT
                         && !_currentTrackID.equals(""))
                    _currentState = State.FOUND_TRACK_DICT_END;
                break;
            }
        case FOUND_KEY:
            {
                // This should be a character state.
                // _characters needs to be saved in the current key value.
                _currentKeyValue = _characters;
                _currentState = State.READING_KEY_VALUE;
                break;
            }
        case READING_KEY_VALUE:
            {
                if (_eventType == EventType.CHARACTERS)
                {
                    _currentKeyValue += _characters;
                    _currentState = State.READING_KEY_VALUE;
                }               
                else
                {
                    _currentState = State.SAVED_KEY_VALUE;
                }
                break;
            }
        // Runs on the event after the key's text ends, so that event is consumed while branching:
        // Tracks enters the track list, Location and Size read per-track values, and any other key
        // returns to START.
        case SAVED_KEY_VALUE:
            {
                if (_currentKeyValue.equals("Tracks"))
                    _currentState = State.FOUND_TRACKS_KEY;
                else if (_currentKeyValue.equals("Location"))
                    _currentState = State.FOUND_TRACK_LOCATION_KEY;
                else if (_currentKeyValue.equals("Size"))
                    _currentState = State.FOUND_TRACK_SIZE_KEY;
                else
                    _currentState = State.START;
                break;
            }
        // Waits for the first key inside the Tracks dictionary, whose text is a track ID.
        case FOUND_TRACKS_KEY:
            {
                if (_qName.equals("key") && _eventType == EventType.START_ELEMENT)
                    _currentState = State.FOUND_TRACK_ID;
                else
                    _currentState = State.FOUND_TRACKS_KEY;
                break;
            }
        case FOUND_TRACK_ID:
            {
                // This should be a character state.
                // _characters needs to be saved in the current track ID.
                _currentTrackID = _characters;
                // Clears the previous track's size so a track without a Size key is recorded with
                // null rather than another track's size.
                _currentTrackSize = null;
                _currentState = State.READING_TRACK_ID;
                break;
            }
        // The first element event ends the ID and returns to START to look for this track's Size
        // and Location keys.
        case READING_TRACK_ID:
            {
                // A track ID may arrive split over several character events.
                if (_eventType == EventType.CHARACTERS)
                    _currentTrackID += _characters;
                else
                    _currentState = State.START;   
                break;
            }
        // Moves on once the last element seen is integer, whatever the event kind, since a
        // character event inside integer keeps that name in _qName.
        case FOUND_TRACK_SIZE_KEY:
            {
                if (_qName.equals("integer"))
                    _currentState = State.FOUND_TRACK_SIZE_VALUE;
                else
                    _currentState = State.FOUND_TRACK_SIZE_KEY;
                break;
            }
        case FOUND_TRACK_SIZE_VALUE:
            {
                // This should be a character state.
                // _characters needs to be saved in the current track size.
                _currentTrackSize = _characters;
                _currentState = State.READING_TRACK_SIZE_VALUE;
                break;
            }
        // Appends split size text; the first element event ends the value and returns to START.
        case READING_TRACK_SIZE_VALUE:
            {
                if (_eventType == EventType.CHARACTERS)
                    _currentTrackSize += _characters;
                else
                    _currentState = State.START;
                break;
            }
        // Skips events until the string element that holds the location.
        case FOUND_TRACK_LOCATION_KEY:
            {
                // The text may come in pieces (split at "&#38;" and the like): its first piece
                // starts the value here, so it is not lost.
                if (_qName.equals("string") && _eventType == EventType.CHARACTERS)
                {
                    _currentTrackLocation = _characters;
                    _currentState = State.READING_TRACK_LOCATION_VALUE;
                }
                else if (_qName.equals("string"))
                    _currentState = State.FOUND_TRACK_LOCATION_VALUE;
                else
                    _currentState = State.FOUND_TRACK_LOCATION_KEY;
                break;
            }
        case FOUND_TRACK_LOCATION_VALUE:
            {
                // This should be a character state.
                // _characters needs to be saved in the current track location value.
                _currentTrackLocation = _characters;
                _currentState = State.READING_TRACK_LOCATION_VALUE;
                break;                
            }
        // Each character event adds to the location; the first element event, normally the string
        // end, turns the collected text into a track name.
        case READING_TRACK_LOCATION_VALUE:
            {
                if (_eventType == EventType.CHARACTERS)
                    _currentTrackLocation += _characters;
                else
                {
                    URI trackURI = null;
                    try
                    {
                        trackURI = new URI(_currentTrackLocation);
                    }
                    catch (Exception ex)
                    {
                        if (_currentTrackLocation.startsWith("://", 0))
                        {
                            try
                            {
                                _currentTrackLocation = "file" + _currentTrackLocation;
                                trackURI = new URI(_currentTrackLocation);
                            }
                            catch (Exception e)
                            {
                                
                            }
                        }
                    }
                    if (null != trackURI)
                    {
                        File track = new File(trackURI.getPath());
                        String trackName = track.getName();
                        // Uses the size read for this track; it is null when no Size key came
                        // before its Location.
                        substituteTrackNameAndSizeForID(new String(_currentTrackID), trackName,
                                                        _currentTrackSize);                        
                    }
                    // Entered whether or not the track was recorded, so the walk carries on to the
                    // next track.
                    _currentState = State.SAVED_TRACK_LOCATION_VALUE;
                }
                break;
            }
        // Skips the track's remaining keys until its dict closes.
        case SAVED_TRACK_LOCATION_VALUE:
            {
                if (_qName.equals("dict") && _eventType == EventType.END_ELEMENT)
                    _currentState = State.FOUND_TRACK_DICT_END;
                else
                    _currentState = State.SAVED_TRACK_LOCATION_VALUE;
                break;
            }
        // A second dict end in a row is the Tracks dictionary closing, which finishes the pass;
        // any other event moves on to read the next track ID.
        case FOUND_TRACK_DICT_END:
            {
                if (_qName.equals("dict") && _eventType == EventType.END_ELEMENT)
                    _currentState = State.DONE;
                else
                    _currentState = State.FOUND_TRACK_ID;
                break;
            }
        case DONE:
            {
                throw new FinishedProcessingException();
            }
        }
    }
    
    /**
     * Each SAX callback records its event kind and data, then makes one state step.
     */
    public void endElement(String namespaceURI, String localName, String qName) throws FinishedProcessingException
    {
        // Called at the end of each Element.
        _eventType = EventType.END_ELEMENT;
        _qName = qName;
        nextState();
    }
    
    public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws FinishedProcessingException
    {
        // Called at the beginning of each Element.
        _eventType = EventType.START_ELEMENT;
        _qName = qName;
        nextState();
    }
    
    /**
     * Copies only the given slice of the parser's buffer, since the parser may reuse that array
     * after this call returns.
     */
    public void characters(char[] ch, int start, int length) throws FinishedProcessingException
    {
        // Called any time there is a set of characters.
        _eventType = EventType.CHARACTERS;
        _characters = new String(ch, start, length);
        nextState();
    }
}
