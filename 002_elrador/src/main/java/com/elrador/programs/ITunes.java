package com.elrador.programs;

import com.elrador.WindowsAPI;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.ZumoDriveSongInfo;
import com.elrador.file.RemoteFile;
import com.elrador.itunes.ClassFactory;
import com.elrador.itunes.IITArtwork;
import com.elrador.itunes.IITArtworkCollection;
import com.elrador.itunes.IITLibraryPlaylist;
import com.elrador.itunes.IITOperationStatus;
import com.elrador.itunes.IITTrack;
import com.elrador.itunes.IITUserPlaylist;
import com.elrador.itunes.IiTunes;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.ui.iTunes.ImportHelper;
import com.elrador.ui.iTunes.ImportProgressDispatcher;
import com.elrador.ui.iTunes.PlaylistImportProgressDispatcher;
import com.elrador.util.FileUtility;
import com.elrador.util.GenericContants;
import com.elrador.util.xml.itunes.ITunesPlaylistReader;
import com.elrador.util.xml.itunes.ITunesXmlReader;

import com4j.ComException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class ITunes extends MusicProgram
{
	protected static I18n i18n                            = I18nFactory.getI18n(ITunes.class, "com.elrador.i18n.Messages");                   
	private   static Log  log                             = LogFactory.getLog(ITunes.class);
	
	/** Try importing song into iTunes this many times, if at first we don't succeed */
	private static final int  TOTAL_TRIES                 = 2;
	/**
	 * Polling interval in milliseconds while an add operation is in progress.
	 */
	private static final long ITUNES_SLEEP_TIME           = 250;
    
	protected File cachedITunesPath                       = null;
    
	/**
	 * Indicates whether the program is installed.
	 * 
	 * @return 	True if program is installed, false otherwise.
	 */
	@Override
	public boolean isInstalled()
	{	
		// iTunes exists only on Windows; elsewhere the Windows library is never loaded.
		return Platform.isWindows() && WindowsAPI.isITunesInstalled();
	}	
	
  	/**
  	 * Imports the given list of files into itunes.
  	 * This is used as a part of importing playlists on the website.
  	 * 
  	 * @param playlistName	Name of the playlist where the files are added.
  	 * @param remoteIds		List of files to add.
  	 * @param dispatcher	Dispatcher.
  	 * @param helper		Import Helper.
  	 * @return				List of ids of files that were actually imported.
  	 */
  	public List<Long> importTracksIntoPlaylist(String playlistName, List<Long> remoteIds, 
  			PlaylistImportProgressDispatcher dispatcher, ImportHelper helper)
  	{
  		List<Long> successfulIds =  null;
  		
  		IiTunes          iTunesApp       = null;
  		IITUserPlaylist  playlist     = null;
    	try 
    	{  		
        	iTunesApp      = initITunesComController();

        	playlist = (IITUserPlaylist)iTunesApp.librarySource().playlists().itemByName(playlistName);
			//If we have a playlist of the same name in iTunes, delete it while keeping the tracks.    			
			if(playlist != null)
			{
				playlist.delete();
				playlist.dispose();
			}
			// Recreated empty so the playlist holds only the tracks added below.
			playlist = (IITUserPlaylist)iTunesApp.createPlaylist(playlistName);   		    		
    		
			if(remoteIds != null) 
			{
				//Make sure progress bar shows proper values.
				dispatcher.setPlaylistInfo(playlistName, remoteIds.size());  				
			}
			
			successfulIds = new ArrayList<Long>();
			
			//Go through the list of ids, find  relevant files, and add them into iTunes playlist.    			
	    	for(Long id : remoteIds)
	    	{    	
	    		RemoteFile file = RemoteFile.getByRemoteId(id);
	    		if(file != null && file.getPhysicalPath() != null)
	    		{
	    			// Cancellation is only checked for files that have a physical path. It returns
	    			// null, so ids added so far are not reported.
	    			if(helper.isCanceled())
	    			{
	    				return null;
	    			}		    			
	    			
	    			IITOperationStatus status = playlist.addFile(file.getPhysicalPath());
	    			// Waits on each add before starting the next, so tracks go into the playlist
	    			// in the order of remoteIds.
	    			do 
					{
						try 
						{
							Thread.sleep(ITUNES_SLEEP_TIME);  
						} 
						catch(Exception e) {}
					} 
	    			while(status.inProgress());
	    			// An id is recorded only after iTunes reports the add is no longer in
	    			// progress. Ids with no file or no physical path are left out of the result.
	    			successfulIds.add(id);		    			
	    			dispatcher.filesFinished(1);
	    		}    					    		    			    		
	    	}
    	}
		catch (ComException e) 
		{
			log.error("COM Error importing into iTunes", e);
			return null;
		} 
		catch(Exception e)
		{
			log.error("Error importing into iTunes", e);      					
			return null;
		} 
		finally
		{   			
			// Disposed in both the success and failure paths, the playlist before the application
			// object.
			if(playlist != null)
			{
				playlist.dispose();
			}
			if(iTunesApp != null) 
			{
				iTunesApp.dispose();
			}
		}
    	
    	return successfulIds;
  	}
  	
	/**
	 * Import the given files into itunes.
	 * @param files 		List of file to import
	 * @param dispatcher 	ImportProgressDispatcher used for GUI
	 */
	public boolean importFilesIntoITunes(ImportHelper helper, List<RemoteFile> files, ImportProgressDispatcher dispatcher)
	{	
	  	// An empty list succeeds without starting the COM controller.
	  	if(files.size() == 0)
	  		return true;
	  	
	    IiTunes          iTunesApp       = null;
	    IITLibraryPlaylist playlist   = null;

		boolean success = false;
		int numRetries = 0;
		// Kept across retries so a retry resumes where the previous attempt stopped.
		int i = 0;
		
    	do 
		{
	    	try 
	    	{	    		
	        	iTunesApp      = initITunesComController();
	    		playlist    = iTunesApp.libraryPlaylist();
	       		while (i < files.size())
		    	{
		    		if(helper.isCanceled())
		    		{
		    			// Cancelling counts as success, so the caller sees true even though the
		    			// list is only partly imported.
		    			return true;
		    		}
	    			//Due to the asynchronous nature of repeated itunes imports,
	    			//the library might change without us knowing.
	    			//In this case, iTunes import fails. so we reset the file row
	    			//just before attempting to import into itunes.
		    		RemoteFile file = files.get(i).reload();	    		
		    		if (file == null)
	    			{
	    				log.error("skipping import due to file is null");
	    				i++;
	    				continue;
	    			}
	    			else if (file.getPhysicalPath() == null)
	    			{	    				
	    				log.warn("skipping import" + file.getName());
	    				i++;
	    				continue;
	    			}

	    			IITOperationStatus  status = playlist.addFile(file.getPhysicalPath());

	    			// Polls every ITUNES_SLEEP_TIME ms and always sleeps at least once, even if
	    			// the add has already finished.
	    			do 
					{
						try 
						{
							Thread.sleep(ITUNES_SLEEP_TIME);  
						} 
						catch(Exception e) {}
					} 
	    			while(status.inProgress());
		    		
		    		dispatcher.filesFinished(1);
		    		i++;
		    	}
	       		
	       		success = true;
	    	}
			catch (ComException e) 
			{
				log.error("COM Error importing into iTunes", e);
			} 
			catch(Exception e)
			{
				log.error("Error importing into iTunes", e);      					
			} 
			finally
			{   				
    			log.info("Safe releasing iTunes dispatcher");
    			if(playlist != null)
    			{
    				playlist.dispose();
    			}
    			if(iTunesApp != null) 
    			{
    				iTunesApp.dispose();
    			}
			}

			if(!success)
			{
				try 
				{
					Thread.sleep(1000);
				} 
				catch (InterruptedException e) {}
			}
		}
		while(!success && numRetries++ < 2);
    	
	  	return success;
	}
	
	/**
	 * Test the copy flag in iTunes
	 * @throws InterruptedException 
	 */		
	public GenericContants.ITunesCopySettings detectITunesCopyFlag(File iTunesMusicFolder) throws InterruptedException
	{
		GenericContants.ITunesCopySettings value = GenericContants.ITunesCopySettings.NOT_FOUND;
        IITOperationStatus status = null;   
        
		try 
		{
        	// Imports a known test MP3 and checks whether iTunes copied it into its music folder.
        	// The method returns NOT_FOUND when the import, the track lookup or any call fails.
        	status = importFileIntoITunes(ZumoDriveSongInfo.getTestMp3File().getAbsolutePath());
            
            if(status == null)
            {
                return value;
            }
            
            // Gives iTunes time to copy the file before its folder is checked.
            Thread.sleep(1000);

            IITTrack track = status.tracks().itemByName(ZumoDriveSongInfo.getTestMp3TrackName());

            if(track == null)
            {
                return value;
            }
            
            //This folder will be created iff itunes is set to copy.
            File tmpFile = new File(iTunesMusicFolder, ZumoDriveSongInfo.getTestMp3AlbumName());
            if(tmpFile.exists())
            {            
            	// Removing the album folder lets a later detection start from the same state.
            	FileUtility.delete(tmpFile);
            	value = GenericContants.ITunesCopySettings.COPY;
	        }            	
            else
            {
            	value = GenericContants.ITunesCopySettings.NOT_COPY;
            }

			// Removes the test track from the library after the flag is decided.
			track.delete();  
		} 
		catch (ComException e)
		{
			log.error("COM Error importing into iTunes", e);
		}
		catch (Exception e) 
		{
			log.error("Error when detecting iTunes copy settings", e);
		} finally
		{
            if(status != null)
            {
            	status.dispose();
            }			
		}
        
        return value;
	}

	
	/**
	 * Initialize the iTunes COM controller. If iTunes was not already running
	 * and it should not be shown, it is minimized.
	 */
	synchronized private IiTunes initITunesComController() 
	{
		// Callers of this overload never minimize the window. Only getArtwork passes false.
		return initITunesComController(true);
	}

	synchronized private IiTunes initITunesComController(boolean show) 
	{    
		boolean iTunesAlreadyOpen = false;
		if (!show)
		{
			// Checked before the controller is created, so the answer reflects whether iTunes was
			// running beforehand.
			iTunesAlreadyOpen = WindowsAPI.isAppRunning(1);
		}
        IiTunes controller = ClassFactory.createiTunesApp();
        if (!show && !iTunesAlreadyOpen)
        {
        	// Keep iTunes minimized when it was started only for this request.
        	controller.browserWindow().minimized(true);
        }
        return controller;
	}
    
    /**
     * Imports a file directly into itunes.
     * 
     */
    private IITOperationStatus importFileIntoITunes(IITLibraryPlaylist libraryPlayList, String filePath)
    {
        return libraryPlayList.addFile(filePath);
    }
    
    /**
     * quit iTunes
     *
     */
    public void quit()
    {
        IiTunes iTunesApp = null;
        try
        {
            iTunesApp = initITunesComController();
            // The controller is still disposed afterwards in finally.
            iTunesApp.quit();
        } 
        catch (ComException e) 
        {
            log.error("COM Error importing into iTunes", e);
        } 
        catch(Exception e)
        {
            log.error("unexpected Exception ", e);
        } finally {
            if(iTunesApp != null) 
            {
                iTunesApp.dispose();
            }       
        }
        
    }
    /**
     * returns true if Itunes is open.
     * @return   false - iTunes isn't installed or running, true otherwise
     */
    public boolean isITunesOpen()
    {
        boolean open = false;
        IiTunes iTunesApp = null;
        try
        {
            if (isInstalled() && WindowsAPI.isAppRunning(1))
            {
                iTunesApp = initITunesComController();
                // True only when iTunes was already running and a COM controller could be created.
                open = true;
            }
        } 
        catch (ComException e) 
        {
            log.error("COM Error importing into iTunes", e);
        } 
        catch(Exception e)
        {
            log.error("unexpected Exception ", e);
        } finally {
            if(iTunesApp != null) 
            {
                iTunesApp.dispose();
            }       
        }

        return open;
    }
    public void openITunes()
    {
        String itunesPath = WindowsAPI.pathToItunesExe();
        // An empty path is treated like a missing one.
        if (itunesPath != null && !itunesPath.equals(""))
        {
        	try {
				NativeHelper.runCommandWithoutWait(new String[] {itunesPath});
			} catch (IOException e) {
				log.error("error while opening itunes", e);
			}
        }
        else
        {
            log.info("Couldn't find the path to itunes. Shouldn't happen");
        }
    }

    /**
     * Imports a file directly into itunes.
     * @return  the status of the import, or null if it failed
     */
    public IITOperationStatus importFileIntoITunes(String filePath)
    {
        IITOperationStatus status = null;
        IITLibraryPlaylist libraryPlayList = null;
        IiTunes iTunesApp = null;      
        try 
        {
            iTunesApp      = initITunesComController();
            
            int numTries = 1;
            libraryPlayList = iTunesApp.libraryPlaylist();
                        
            do 
            {    
                try                
                {
                    status = importFileIntoITunes(libraryPlayList, filePath);
                }
                catch (ComException e) 
                {
                    log.error("COM could not import test file into iTunes. Try #" + numTries, e);
                } 
                catch(Exception e)
                {
                    log.error("Could not import test file into iTunes. Try #" + numTries, e);
    
                }
                finally {
                    // An interrupt here escapes the retry loop and is caught below, returning
                    // whatever status is set by then.
                    Thread.sleep(1000);                 
                }
            }
            while (status == null && numTries++ < TOTAL_TRIES);
        }
        catch(Exception e)
        {
            log.error("Error importing temp song into iTunes " , e);
        } 
        finally
        {   
            if(libraryPlayList != null)
            {
                libraryPlayList.dispose();
            }
            if(iTunesApp != null) 
            {
                iTunesApp.dispose();
            }
        }
        
        return status;
    }

	@Override
	public String getIconPath() {
		return "wizard/media/itunes_icon_medium.png";
	}
	
	protected File getITunesPath() {
		// Only a non-null result is cached, so after a parse failure the next call reads the XML
		// again.
		if (cachedITunesPath == null) {
			try {
				cachedITunesPath = new ITunesXmlReader().getMusicDataPath();
			} catch (ParserConfigurationException e) {
				// IOException is not caught here. Only parser and SAX errors leave the path null.
				cachedITunesPath = null;
			} catch (SAXException e) {
				cachedITunesPath = null;
			}
		}
		return cachedITunesPath;
	}

	@Override
	public String getProgramName() {
		return i18n.tr("iTunes");
	}

	@Override
	public float getHoursOfPlay() {
		try {
			// Any reader failure is reported as 0 rather than thrown; the two counts below follow
			// the same rule.
			return ITunesPlaylistReader.getInstance().getHoursOfPlay();
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public long getPlaylistCount() {
		try {
			return ITunesPlaylistReader.getInstance().getPlaylistCount();
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public long getSongCount() {
		try {
			return ITunesPlaylistReader.getInstance().getSongCount();
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public File getRoot() {
		// Prefers the "Music" subfolder and otherwise uses the iTunes data folder itself.
		File firstPossibility = new File(getITunesPath(), "Music");
		if (firstPossibility.exists()) {
			return firstPossibility;
		} else {
			return getITunesPath();
		}
	}

	@Override
	public boolean doScan() {
		return true;
	}

	@Override
	public Set<File> getScanRoots() {
		try {
			return ITunesPlaylistReader.getInstance().getSongRoots();
		} catch (Exception e) {
			// Falls back to an empty set of roots if the reader fails.
			return new HashSet<File>();
		}
	}

	/**
	 * Gets the cover art of the track with the given persistent id.
	 * 
	 * Synchronized so that no artwork requests overlap.
	 * 
	 * @param persistentId The iTunes persistent id of the track, in hex.
	 * @return The artwork image. Null if none is found.
	 */
	public synchronized BufferedImage getArtwork(String persistentId) {
		
		if (!isInstalled() || !AppSettings.getITunesArtworkEnabled()) {
			return null;
		}

		IiTunes iTunesApp = null;
		File tempArt = null;
		try {
			iTunesApp = initITunesComController(false);

			// Pads to 16 hex digits so the left 8 are always the high 32 bits and the right 8 the
			// low 32 bits. For example, "1A2B" becomes "0000000000001A2B", giving halves 0 and
			// 0x1A2B (6699).
			persistentId = StringUtils.leftPad(persistentId, 16, '0');

			/*
			 * There aren't any COM methods built to work with Longs. But these Longs can
			 * be broken into two Integers to get the full 64-bit of the value. The Strings
			 * can then be put into hex values (16 digits allowed), and COM can handle the rest. 
			 */
			long int1 = Long.parseLong(StringUtils.left(persistentId, 8), 16);
			long int2 = Long.parseLong(StringUtils.right(persistentId, 8), 16);
			
			// Each half is parsed as a long because 8 hex digits can exceed Integer.MAX_VALUE. The
			// int cast keeps the bit pattern, so "FFFFFFFF" gives 4294967295 and then -1.
			IITTrack track = iTunesApp.libraryPlaylist().tracks().itemByPersistentID((int)int1, (int)int2);
			
			IITArtworkCollection artwork = track.artwork();

			/*
			 * If there is artwork, get it.
			 */
			if (artwork.count() > 0) {
				// Only one artwork is read, and index 1 is taken as the first item of the
				// collection.
				IITArtwork firstArt = artwork.item(1);

				/*
				 * The artwork is saved to a temp file and read back from it.
				 */
				tempArt = File.createTempFile("zumo.audio", ".art");
				firstArt.saveArtworkToFile(tempArt.getAbsolutePath());
				
				// The image is fully read before the finally block deletes the temp file.
				return ImageIO.read(tempArt);
			}

		}
		catch (NullPointerException e) {
			// The track or its artwork was not found.
			
			return null;
		}
		catch (Exception e) {
			// Any other failure is logged and falls through to return null.
			log.info("Exception when attempting to find iTunes artwork via COM interface.", e);
		}
		finally {
			if (iTunesApp != null) {
				iTunesApp.dispose();
				iTunesApp = null;
			}
			
			if (tempArt != null) {
				tempArt.delete();
			}
		}
		
		return null;
	}	
	
	@Override
	public Set<File> getExclusions() {
		Set<File> exclusions = new HashSet<File>();
		File iTunesPath = getITunesPath();
		exclusions.add(new File(iTunesPath, "Movies"));
		exclusions.add(new File(iTunesPath, "TV Shows"));
		return exclusions;
	}

	@Override
	public String getRootIconPath() {
		return "wizard/media/itunes.png";
	}

	@Override
	public Set<File> getBlacklist() {
		Set<File> saBlacklist = new HashSet<File>();
		if (getITunesPath() != null ) {
			// "Album Artwork" is looked up next to the data folder, in its parent directory.
			saBlacklist.add(new File(getITunesPath().getParent(), "Album Artwork"));
		}
		return saBlacklist;
	}

	public void safeDeletePlaylist(String playListName) {
		IiTunes      iTunesApp      = null;
	   IITUserPlaylist  playlist     = null;
		try 
	   {   
			iTunesApp           = initITunesComController();
        
		    playlist    = (IITUserPlaylist)iTunesApp.librarySource().playlists().itemByName(playListName);
		  
		    // deletePlaylist disposes the playlist in its own finally block.
		    deletePlaylist(playlist);
	   }
		catch(Exception e)
		{
			log.error("Error importing into iTunes", e);      					
		}
    	finally
    	{   
    		if(playlist != null)
    		{
    			playlist.dispose();
    		}
		   if(iTunesApp != null) 
		   {
			   iTunesApp.dispose();
		   }
    	}
	}
	
	private void deletePlaylist(IITUserPlaylist playlist)
	{
		try
		{
		//If we have a playlist of the same name in iTunes, delete it while keeping the tracks.    			
		playlist.delete();
		}
		catch(IllegalStateException e)
		{
			// Only IllegalStateException is handled here. Other exceptions reach the caller's
			// catch after the playlist is disposed.
			log.error("could not delete playlist " + e);	
		}
		finally
		{
		    playlist.dispose();
		}
	}
}
