/*
 * Singleton handler for video files that probes each added file with FFmpeg to fill or remove its
 * stored video metadata. It produces still-frame thumbnails by running an external thumbnailer or
 * FFmpeg into a temporary JPEG. Generated files are kept in a shared LRU cache keyed by file id,
 * guarded by synchronizing on the cache, and deleted when invalidated or at application shutdown.
 * The first successful thumbnail in a folder schedules a one-time background task for the folder's
 * other videos, and a shared set of parent ids keeps two such tasks for one folder from running at
 * once. Each external process is waited on by a two-thread daemon pool with a ten-second limit and
 * one retry.
 */
package com.elrador.local.server.metadata.video;

import com.elrador.app.Application;
import com.elrador.app.RunnableManager;
import com.elrador.cache.FileCategory;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.LocalServerFileService;
import com.elrador.local.server.metadata.FiletypeHandlerInterface;
import com.elrador.local.server.metadata.LocalServerMetadata;
import com.elrador.local.server.metadata.LocalServerMetadataService;
import com.elrador.local.server.streaming.FFmpeg;
import com.elrador.local.server.streaming.FFmpegVideoMetadata;
import com.elrador.local.server.streaming.StreamForwarder;
import com.elrador.os.Platform;
import com.elrador.util.Dimensions;
import com.elrador.util.ExternalProcess;
import com.elrador.util.LRUCache;
import com.elrador.util.SafeRunnable;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VideoFiletypeHandler implements FiletypeHandlerInterface
{
	private static final Log log = LogFactory.getLog("com.elrador.local.server.metadata.video.VideoFiletypeHandler");
	
	private static VideoFiletypeHandler instance = null;
	
	private static final int DIRECTORY_CRITERIA = 1;
	
	/**
	 * Parent ids whose sibling pregeneration task is queued or running; guarded by synchronizing
	 * on the set itself.
	 */
	private static final Set<Long> thumbnailPregeneratingParentIds = new HashSet<Long>();
	
	// thumbnail files keyed by file id; evicted entries delete their file
	private static final LRUCache<Long, File> thumbnails = new LRUCache<Long, File>(1000)
	{
		@Override
		public void invalidate(Long key)
		{
			// The file is looked up before super.invalidate removes the entry, since afterwards
			// its reference would be gone and the temp file could not be deleted.
			File thumbnail = get(key);
			super.invalidate(key);
			if (thumbnail != null && thumbnail.exists())
				thumbnail.delete();
		}
	};

	/**
	 * Daemon threads do not keep the JVM alive at exit; at most two waits run at once and further
	 * submissions queue.
	 */
	private static final ExecutorService THUMBNAIL_GENERATION_THREADPOOL = Executors.newFixedThreadPool(2, new ThreadFactory()
	{
	    public Thread newThread(Runnable r)
	    {
	        Thread t = new Thread(r, "Video Thumbnail Worker");
	        t.setDaemon(true);
	        return t;
	    }
	});

    private static void runWithTimeout(final SafeRunnable runnable, long timeout, TimeUnit timeUnit)
      throws  ExecutionException, TimeoutException, InterruptedException
    {

        // Blocks the caller until the runnable finishes or the timeout passes; a timeout throws
        // TimeoutException without cancelling the task, and an exception thrown inside the task
        // arrives wrapped in ExecutionException.
        THUMBNAIL_GENERATION_THREADPOOL.submit(runnable).get(timeout, timeUnit);
    }
	
	private VideoFiletypeHandler()
	{
		if (instance == null)
		{
			// Registered once, because the constructor runs only from getInstance while instance
			// is still null; on shutdown it invalidates every cached thumbnail, which deletes its
			// file.
			Application.getInstance().addShutdownRunnable(new Runnable()
			{
				@Override
				public void run()
				{
					if (thumbnails != null)
					{
						// Keys are copied first because invalidate removes entries, and removing
						// from the key set while iterating over it would fail.
						List<Long> ids = new ArrayList<Long>(thumbnails.keySet());
						for (Long id : ids)
						{
							thumbnails.invalidate(id);
						}
					}
				}
			});
		}
	}
	
	public static FiletypeHandlerInterface getInstance()
	{
		if (instance == null)
		{	
			instance = new VideoFiletypeHandler();
		}
		return instance;
	}

	@Override
	public int getDirectoryCriteria()
	{
		return DIRECTORY_CRITERIA;
	}

	public boolean canAggregate()
	{
		return true;
	}
	
	public boolean shouldRefreshOnRename()
	{
		return true;
	}
	
	@Override
	public boolean shouldIgnore(File newFile)
	{
		return false;
	}

	@Override
	public boolean process(LocalServerFile lsfJustAdded)
	{
		LocalServerMetadataService lsms = LocalServerMetadataService.getInstance();
		
		LocalServerMetadata primary = lsms.getMetadata(lsfJustAdded, true);
		
		// Non-video categories return false here, so the cast below cannot fail.
		if (primary == null || primary.getCategory() != FileCategory.Video)
			return false;

		LocalServerVideoMetadata lsvm = (LocalServerVideoMetadata)primary;
		
		FFmpegVideoMetadata ffvm = getVideoMetadata(lsfJustAdded);
		if (ffvm == null)
		{
			return false;
		}
		else if (ffvm.isInvalid())
		{
			// An invalid probe result deletes the stored video metadata only for entries that
			// already existed; for a new entry nothing is deleted and false is returned.
			if (!lsvm.isNewEntry())
			{
				lsms.deleteMetadata(lsfJustAdded, FileCategory.Video);
			}
			return false;
		}
		
		if (log.isDebugEnabled())
			log.debug("Processing metadata:" + lsvm);
		
		// Overwrites all five probe-derived fields before the record is persisted, and the
		// update's result becomes this method's result.
		lsvm.copyVideoMetadata(ffvm);
						
		return lsms.updateMetadata(lsvm);
	}


	@Override
	public RenderedImage getThumbnail(LocalServerFile file, Dimensions dim) throws IOException, TimeoutException
	{
		// Always throws, which matches canResizeThumbnail returning false for this handler.
		throw new UnsupportedOperationException("implement later in case we need speed gains.");
	}

	public BufferedImage getThumbnail(LocalServerFile file) throws IOException, TimeoutException
	{
		LocalServerMetadata genericMetadata = file.getMetadata();
		if (genericMetadata == null || genericMetadata.getCategory() != FileCategory.Video)
			return null;
		LocalServerVideoMetadata metadata = (LocalServerVideoMetadata)genericMetadata;
		
		// Lookup and read happen under the cache lock; a file that exists but cannot be decoded is
		// invalidated, which also deletes it, and generation then proceeds.
		synchronized (thumbnails)
		{
			File thumbnail = thumbnails.get(file.getId());
			if (thumbnail != null && thumbnail.exists())
			{
				BufferedImage bi = ImageIO.read(thumbnail);
				if (bi != null)
				{
					log.info("found in thumbnail cache: " + file);
					bi.flush();
					return bi;
				}
				else
				{
					thumbnails.invalidate(file.getId());
				}
			}
		}

			
		// Runs outside the cache lock, so other lookups are not blocked while the external process
		// runs.
		File result = generateWithTimedRetry(file, metadata, true);
		
		// A missing or zero-length output counts as no thumbnail, and null is returned without
		// caching anything.
		if (result != null && result.exists() && result.length() > 0)
		{
			BufferedImage bi = ImageIO.read(result);
			if (bi != null)
				bi.flush();
			
			synchronized (thumbnails)
			{
				thumbnails.put(file.getId(), result);
			}
			
			synchronized (thumbnailPregeneratingParentIds)
			{
				final long parentId = file.getParentId();
				// A parent that already has a pregeneration task gets no second one, and a parent
				// id of -2 never triggers one.
				if (parentId != -2 && !thumbnailPregeneratingParentIds.contains(parentId))
				{
					thumbnailPregeneratingParentIds.add(parentId);
					RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {
						@Override
						public void safeRun()
						{
							LocalServerFile parentLsf = LocalServerFileService.getInstance().findById(parentId, true, true);
		        			if (parentLsf != null)
		        			{
			            		Collection<LocalServerFile> children = LocalServerFileService.getInstance().findChildren(parentLsf, false,
			            				true);
			       	            if (children != null)
			        			{
			       	            	for (LocalServerFile lsf : children)
			       	            	{
			       	            		if (lsf.getFileType() == FileCategory.Video)
			       	            		{
			        	        	        	synchronized (thumbnails)
			        	        	        	{
			        	        	        		// Cached children are skipped. Each other video
			        	        	        		// child goes through getThumbnail, which can reach
			        	        	        		// this block again but finds the parent id already
			        	        	        		// in the set.
			        	        	        		if (thumbnails.containsKey(lsf.getId()))
			        	        	        			continue;
			        	        	        	}			        	        	        		
			       	            			try
											{
			       	            				getThumbnail(lsf);
											}
											catch (IOException ioe)
											{
												log.error("Error pregenerating thumbnail for child: " + lsf, ioe);
											}
											catch (TimeoutException te)
											{
												log.error("Error pregenerating thumbnail for child: " + lsf, te);
											}
			       	            		}
			       	            	}
			        			}
		        			}
							
	        	        	// Removing the id at the end lets a later thumbnail request in this
	        	        	// folder schedule another pass.
	        	        	synchronized (thumbnailPregeneratingParentIds)
	        	        	{
	        	        		thumbnailPregeneratingParentIds.remove(parentId);
	        	        	}
						}
					});
				}
			}
			return bi;
		}

		return null;
	}
	
	private File generateWithTimedRetry(LocalServerFile lsf, LocalServerVideoMetadata metadata, boolean retryOnTimeout) throws IOException, TimeoutException
	{
		File in = lsf.getFile();
		// A zero or negative length, including the -1 default, means no probe data, so no
		// thumbnail is attempted.
		if (in == null || !in.exists() || metadata.getLength() <= 0)
			return null;
		
		
		File result = File.createTempFile("zumo-video-thumbnail-", ".jpeg");
		ExternalProcess process = null;
		
		// Windows paths with characters outside printable ASCII go to FFmpeg directly, which seeks
		// into the video and writes one MJPEG frame; every other path uses the thumbnailer
		// process.
		if (Platform.isWindows() && StringUtils.isAsciiPrintable(in.getCanonicalPath()) == false)
		{
			// seek to 15% of the length, at most 30 seconds
			final long seek = Math.min(30L, Math.round(metadata.getLength()*0.15));
			List<String> args = Arrays.asList("-ss", Long.toString(seek), "-i", "-vframes", "1", "-f", "mjpeg", "-y", result.getAbsolutePath());
			process = FFmpeg.startFfmpegProcess(args, in);
		}
		else
		{
			List<String> args = Arrays.asList("-i", "-s", "0", "-t", "15", "-o", result.getAbsolutePath());
			process = FFmpeg.startThumbnailerProcess(args, in);
		}
		

		if (process == null)
		{
			log.warn("Could not start thumbnailer");
			return null;
		}
		
        // A one-element array lets the anonymous runnable flag a failure, and the finally block
        // deletes the output whenever the flag is set.
        final boolean[] failed = {false};
        StreamForwarder streamForwarder = null;
        StreamForwarder errorForwarder = null;
		try
		{
            // Both output streams of the process are drained by forwarders while it runs.
            streamForwarder = new StreamForwarder(process.getInputStream());
            streamForwarder.start();
            errorForwarder = new StreamForwarder(process.getErrorStream());
            errorForwarder.start();

            final ExternalProcess finalProcess = process;
            runWithTimeout(new SafeRunnable()
            {
                @Override
                public void safeRun()
                {
                    try
                    {
                        finalProcess.waitFor();
                    }
                    catch (Exception e)
                    {
                        log.error("thumbnail process failed", e);
                        failed[0] = true;
                    }
                }
            }, 10, TimeUnit.SECONDS);
		}
		catch (TimeoutException te)
		{
			log.warn("thumbnail generation too long for:" + lsf.getName());
			// The flag is set before retrying, so after the retry returns, this attempt's finally
			// block still deletes its own temp file and destroys its process. The second attempt
			// passes false, so a second timeout is rethrown.
			failed[0] = true;
			if (retryOnTimeout)
			{
				log.info("trying again");
				return generateWithTimedRetry(lsf, metadata, false);
			}
			throw te;
		}
		catch (Exception e)
		{
			// Any other failure, including ExecutionException or interruption, discards the
			// output, and null is returned.
			failed[0] = true;
		}
		finally
		{
			if (failed[0])
			{
				result.delete();
				result = null;
			}
			// The process is destroyed on every path, including success, and both forwarders are
			// stopped.
			process.destroy();
			errorForwarder.stop(true);
			streamForwarder.stop(true);
		}
		
		return result;		
	}

	private FFmpegVideoMetadata getVideoMetadata(LocalServerFile lsf)
	{
		File f = lsf.getFile();
		try
		{
			// A file with no backing File, or one whose probe throws IOException, yields null,
			// which process treats as nothing to record.
			if (f == null)
				return null;
			
			FFmpegVideoMetadata ffvm = FFmpeg.getMetadata(f);
			return ffvm;
		}
		catch (IOException ioe)
		{
			log.warn("Failed to read video metadata for file " + f);
			return null;
		}
	}

	/**
	 * False because the sized getThumbnail overload is not implemented for video.
	 */
	public boolean canResizeThumbnail()
	{
		return false;
	}
}
