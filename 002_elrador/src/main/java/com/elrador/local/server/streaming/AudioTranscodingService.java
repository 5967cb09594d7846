package com.elrador.local.server.streaming;

import com.sun.jna.Platform;
import com.elrador.app.Application;
import com.elrador.app.RunnableManager;
import com.elrador.cache.FileCategory;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.LocalServerFileService;
import com.elrador.local.server.metadata.LocalServerMetadataService;
import com.elrador.local.server.metadata.music.LocalServerMusicMetadata;
import com.elrador.util.ExternalProcess;
import com.elrador.util.FileUtility;
import com.elrador.util.LRUCache;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.jetty.EofException;
import org.mortbay.jetty.HttpContent;
import org.mortbay.jetty.servlet.DefaultServlet;
import org.mortbay.resource.FileResource;
import org.mortbay.resource.Resource;

/**
 * Transcodes audio with ffmpeg on the fly and forwards the request to another
 * servlet (DefaultServlet) through the request dispatcher.
 *
 */
public class AudioTranscodingService extends MediaStreamingServiceBase
    implements MediaStreamingService {

  private static final Log log =
      LogFactory.getLog(AudioTranscodingService.class);

  private static AudioTranscodingService instance;

  /** Transcoded file cache */
  private final static int NUM_WORKERS = 2;
  private final static int TRANSCODE_CACHE_SIZE = 25;
  /**
   * LRU of 25 entries. Invalidation deletes the entry's output file only when the entry is flagged
   * for deletion.
   */
  private LRUCache <String, StreamingAudio> fileCache =
      new LRUCache <String, StreamingAudio>(TRANSCODE_CACHE_SIZE) {
        @Override
        public void invalidate(String key) {
          StreamingAudio audio = get(key);
          if (audio != null && audio.shouldDelete()) {
            FileUtility.delete(audio.getOutputFile());
          }
          super.invalidate(key);
        }
      };

  /** Process queue and ThreadExecutor */
  private Queue<Future> futureQueue = new ArrayBlockingQueue<Future>(NUM_WORKERS);
  private ExecutorService exec = Executors.newFixedThreadPool(NUM_WORKERS,
          new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
              Thread t = new Thread(r, "AudioTranscodingService Worker");
              // Daemon workers do not keep the JVM alive at exit.
              t.setDaemon(true);
              return t;
            }
          });

  private AudioTranscodingService() {
    if (instance == null) {
      // Registered only once. At shutdown, entries go through the overridden invalidate, which
      // deletes their output files.
      Application.getInstance().addShutdownRunnable(new Runnable() {
        public void run() {
          if (fileCache != null) {
            fileCache.invalidatePartial("");
          }
        }
      });
    }
  }

  public static AudioTranscodingService getInstance() {
    if (instance == null) {
      instance = new AudioTranscodingService();
    }
    return instance;
  }

  public boolean canWriteFormat(LocalServerFile file,
                                List<String> desiredFormatList) {
    return getDesiredFormat(file, desiredFormatList, true) != null;
  }

  /**
   * With doTranscode false this prefers the source's ideal format, otherwise a format ffmpeg can
   * write. Returns null when no requested format can be delivered.
   */
  private String getDesiredFormat(LocalServerFile file,
                                  List<String> desiredFormatList,
                                  boolean doTranscode) {

    // TODO cache the comparisons
    // Clean formats and convert to a set
    Set <String> desiredFormatSet = new HashSet <String>();
    for (String desiredFormat : desiredFormatList) {
      desiredFormatSet.add(FFmpeg.getCleanedAudioFormat(desiredFormat));
    }

    // Original extension
    String format = StringUtils.substringAfterLast(file.getName(), ".");
    String optimalFormat = null;

    // Ideal format regardless of capabilities
    if (!doTranscode) {
      optimalFormat = FFmpeg.getIdealAudioFormat(format);
    // Ideal is *possible* format (overriding actual precedence)
    } else {
      optimalFormat = FFmpeg.getValidAudioFormat(format);
    }

    // If we are not transcoding, then go ideal.
    if (!doTranscode && desiredFormatSet.contains(optimalFormat)) {
      return optimalFormat;

    // If we can figure out an optimal format, use it!
    } else if (FFmpeg.isValidAudioFormat(optimalFormat) &&
               desiredFormatSet.contains(optimalFormat)) {
      return optimalFormat;

    // We had to use a different codec, so look through all candidates.
    } else {
      // HashSet order, so among several valid formats the chosen one does not follow the request's
      // order.
      for (String desiredFormat : desiredFormatSet) {
        // Only care about formats that we can deliver
        if (FFmpeg.isValidAudioFormat(desiredFormat)) {
          return desiredFormat;
        }
      }
      // If we cant find anything, don't transcode.
      return null;
    }
  }

  public void service(LocalServerFile file, HttpServletRequest req,
                      HttpServletResponse resp) throws IOException {

    // Check the client-specified quality of the audio
    QualityParams qp = getQualityParams(req, false);
    List<String> desiredFormatList = getFormatList(req);
    // Absent or any value other than "true" (any case) means false.
    boolean forcetranscode = Boolean.valueOf(req.getParameter("force_transcode"));

    // Get or create cached file. Here we set forceGenerate to true, so the
    // file is generated if it is not cached yet.
    StreamingAudio audio = getAudioFromCache(file, desiredFormatList,
                                             qp.getBitRate(), true, forcetranscode);

    // Wait until the pipe has started outputting and redirect to the file.
    // TODO Use a pipe channel so we don't have to stupid-wait for it.
    try {
      String rangeRequest = req.getHeader("Range");
      if (rangeRequest == null) {
        rangeRequest = req.getHeader("range");
      }
      // A range request waits for the whole transcode, so the DefaultServlet can serve byte ranges
      // from a complete file. Otherwise only the first output is awaited, and the data is streamed
      // while it is still being written.
      if (rangeRequest != null) {
        while (audio.isTranscoding()) {
          Thread.sleep(50);
        }
      } else {
        while (!audio.hasStarted()) {
          Thread.sleep(500);
        }
      }

    } catch (NullPointerException e) {
      log.warn("Could not create cachedFile " + file.getName());
      resp.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
      return;

    } catch (Exception e) {
      log.warn("Exception " + e + " while waiting on cached file " + audio);
      resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return;
    }

    // Return the error if one exists.
    if (audio.failed()) {
      log.info("Cached file error occurred " + audio.getStatus() +
          " for " + audio);
      resp.sendError(audio.getStatus());
      return;
    }

    // If the file is finished transcoding, we can send this to the
    // DefaultServlet, which will provide caching and byte ranges.
    if (!audio.isTranscoding()) {

      // Redirect to the DefaultServlet, for byte ranges and thread-safe caching.
      String cachePath = "/audiostream/" +
          audio.getSourceFile().getId() +
          "/" + audio.getTargetFormat() + "/" +
          audio.getBitrate() + "/" +
          audio.getSourceFile().getId() +
          "." + audio.getTargetFormat();

      log.debug("Redirecting to " + cachePath + " for " + audio);
      try {
        // We don't want to use sendRedirect with HTTP return codes for this.
        req.getRequestDispatcher(cachePath).forward(req, resp);

      } catch (EofException e) {
        log.warn("Redirect failed: End of File");

      } catch (Exception e) {
        log.warn("Redirect failed", e);
      }

      return;
    }

    // The file is still transcoding, so we need to create the response by hand.
    // So we know what to expect, first set the headers.
    resp.setStatus(HttpServletResponse.SC_OK);

    // Set the content type for the formats we know.
    if (FileCategory.getM4aExtensions().contains(audio.getTargetFormat())) {
      resp.setContentType("audio/mp4");
    } else if (audio.getTargetFormat().equals("mp3")) {
      resp.setContentType("audio/mpeg");
    }

    // TODO Support byte ranges for M4A transcoding.

    // Get a stream forwarder to forward data from the audio's input stream
    // to the outgoing http buffer.
    StreamForwarder forwarder = new StreamForwarder(audio.openInputStream(),
                                                    resp.getOutputStream(),
                                                    false);
    try {
      forwarder.start();
    } catch (Exception e) {
      log.warn("Stream forwarder failed for " + audio, e);
    } finally {
      forwarder.waitFor();
    }
  }

  /** Generates a cache key for a StreamingAudio */
  private String audioCacheKey(StreamingAudio audio) {
    return audioCacheKey(audio.getSourceFile(), audio.getTargetFormat(), audio.getQuality());
  }

  /** Generates a cache key for a given file with a given target format */
  private String audioCacheKey(LocalServerFile file,
                               String targetFormat,
                               StreamingAudioQuality quality) {
    // For example, file 42 as mp3 at 128 gives "42-mp3@128".
    return file.getId() + "-" + targetFormat + "@" +
        quality.getBitrate();
  }

  /** Grabs a cache entry by ID and format */
  public StreamingAudio getAudioFromCache(Long id,
                         String desiredFormat,
                         int desiredBandwidth) throws IOException {
    LocalServerFile f = LocalServerFileService.getInstance().findByIdSafe(id, true);
    List<String> formatList = new LinkedList<String>();
    formatList.add(desiredFormat);
    return getAudioFromCache(f, formatList, desiredBandwidth, false, false);
  }

  /** Grabs a cache entry by file */
  private synchronized StreamingAudio getAudioFromCache(LocalServerFile file,
                    List<String> desiredFormatList,
                    int desiredBandwidth,
                    boolean forceGenerate,
                    boolean forceTranscode) throws IOException {

    // Grab metadata
    LocalServerMetadataService msi =
            LocalServerMetadataService.getInstance();
    LocalServerMusicMetadata metadata = (LocalServerMusicMetadata)
            msi.getMetadata(file, false);

    // Get the effective input format
    String effectiveFormat =
            FFmpeg.getCleanedAudioFormat(
                    StringUtils.substringAfterLast(file.getName(), "."));

    // If the bit rate is adjusted, we must transcode.
    boolean useLocalSettings = true;

    // With no usable metadata bitrate, the requested bandwidth is used as-is and transcoding stays
    // on.
    int cachedBitrate = desiredBandwidth;

    // Get target bit rate.
    if (metadata != null && metadata.getBitrate() > 0) {
      cachedBitrate = Math.min(desiredBandwidth, metadata.getBitrate());
    }
    // Determine if we will be transcoding.
    if (metadata != null && cachedBitrate == metadata.getBitrate()) {
      // The source bitrate is within the requested bandwidth, so no transcode is needed unless
      // forced. For example, a request of 320 for a 192 source gives 192, which equals the source.
      // A request of 128 gives 128, so the file is transcoded.
      useLocalSettings = forceTranscode;
    }

    // Grab the desired format from the requested list.
    String desiredFormat =
        getDesiredFormat(file, desiredFormatList, useLocalSettings);

    // Round bitrate to an actual value along the transcode range
    StreamingAudioQuality cachedQuality =
            StreamingAudioQuality.getAppropriateQuality(cachedBitrate);

    StreamingAudio cachedFile = null;

    // First step: cache entry retrieval
    if (desiredFormat != null) {
      String cacheKey = audioCacheKey(file, desiredFormat, cachedQuality);
      cachedFile = fileCache.get(cacheKey);
    }

    //  Second step: Freshness test
    if (cachedFile != null) {

      // If file no longer exists or is older than current file,
      // then we should flush the cache.
      if (!cachedFile.getOutputFile().exists() ||
          cachedFile.getTimestamp() < file.getLastModified()) {

        log.debug("Flushing cache entry=" + cachedFile);
        fileCache.invalidate(audioCacheKey(cachedFile));
        cachedFile = null;

      // File is up-to-date!
      } else {
        log.debug("Recalling cache entry=" + cachedFile);
      }
    }

    // Third step: cache generation
    // If we want to generate the file, but do not have it, cache it
    if (forceGenerate &&
        desiredFormat != null &&
        cachedFile == null) {

      // Special case: streaming in original format.
      if (desiredFormat.equals(effectiveFormat) &&
          metadata != null && !useLocalSettings) {
        // The original file is served without ffmpeg, so the entry is started and finished at
        // once.
        cachedFile =
                new StreamingAudio(file, desiredFormat, cachedQuality, false);
        log.debug("Streaming original file: " + cachedFile);
        cachedFile.setStarted();
        cachedFile.setFinished();

      // Transcode otherwise.
      } else {
        cachedFile =
                new StreamingAudio(file, desiredFormat, cachedQuality, true);
        log.debug("Streaming transcoded file: " + cachedFile);
        final StreamingAudio audio = cachedFile;
        FutureTask<Object> worker = new FutureTask<Object>(new TranscodingThread(cachedFile), null) {
          @Override
          protected void done() {
            // A task cancelled while still queued never runs its finally block, so its audio is
            // marked failed and evicted here.
            if (isCancelled() && !audio.hasStarted()) {
              audio.setStarted();
              fileCache.invalidate(audioCacheKey(audio));
              audio.setStatus(HttpServletResponse.SC_NOT_FOUND);
            }
          }
        };
        exec.execute(worker);
        if (worker != null) {
          // The oldest worker is interrupted to make room. Its finally block, or done() if it had
          // not started yet, then marks the audio failed and evicts it.
          if (futureQueue.size() == NUM_WORKERS) {
            futureQueue.remove().cancel(true);
          }
          futureQueue.add(worker);
        }
      }

      if (cachedFile != null) {
        fileCache.put(audioCacheKey(cachedFile), cachedFile);
      }
    }

    return cachedFile;
  }

  private class TranscodingThread implements Runnable {

    private StreamingAudio audio;

    TranscodingThread(StreamingAudio audio) {
      this.audio = audio;
    }

    public void run() {

      log.debug("Transcoding file: " + audio);

      // Generate arguments for FFmpeg
      List<String> arguments = new ArrayList<String>(Arrays.asList(
              "-y", "-i",
              "-threads", "2",
              "-map_metadata", "0",
              "-acodec", FFmpeg.getAudioCodec(audio.getTargetFormat()),
              "-f", audio.getTargetFormat()));
      arguments.addAll(audio.getQuality().getAudioQualityArguments());
      arguments.add("-");

      // Execute the FFmpeg process.
      ExternalProcess ffmpegProcess = null;

      try {
          AudioTranscodingService.startedTranscoding();
          ffmpegProcess = FFmpeg.startFfmpegProcess(arguments, audio.getSourceFile().getFile());

        if (ffmpegProcess == null) {
          log.warn("Could not start ffmpeg");
          audio.setStatus(HttpServletResponse.SC_NOT_FOUND);
          return;
        }

        // Create the stream forwarders. One forwards ffmpeg output to the
        // audio's output stream, the other drains the error stream.
        StreamForwarder f1 = null;
        StreamForwarder f2 = null;
        try {
          // f1 copies ffmpeg's stdout into the cached output. f2 drains stderr so ffmpeg is not
          // blocked by a full pipe.
          f1 = new StreamForwarder(ffmpegProcess.getInputStream(), audio.getOutputStream(), true);
          f2 = new StreamForwarder(ffmpegProcess.getErrorStream());

          f1.start();
          f2.start();

          // Releases requests waiting on hasStarted, once output is being forwarded.
          audio.setStarted();
          ffmpegProcess.waitFor();

        } catch (Exception e) {
          f1.stop(true);
          throw e;

        } finally {
          // The output forwarder is stopped without the flag used in the error path, while the
          // stderr forwarder is stopped with it.
          f1.stop(false);
          f2.stop(true);
        }

        // Only mark the audio finished if ffmpeg exited cleanly.
        if (ffmpegProcess.waitFor() == 0) {
          audio.setFinished();
        } else {
          log.warn("ffmpeg Process failed with rc=" + ffmpegProcess.exitValue() +
              " for " + audio);
        }

      } catch (InterruptedException e) {
        ffmpegProcess.destroy();
        log.info("Audio transcode interrupted, audio=" + audio);
        return;

      } catch (Exception e) {
        ffmpegProcess.destroy();
        log.warn("Audio transcode exception, audio=" + audio, e);
        return;

      } finally {
        // Finish if we failed or forced interruption
        audio.setStarted();
        audio.updateTimestamp();

        // We were not successful, so clean up resources
        if (!audio.successful()) {

          log.warn("Did not finish process for " + audio);

          // Remove the file since we finished early.
          if (Platform.isWindows()) {
            audio.setShouldDelete(false);
            final File file = audio.getOutputFile();

            // delete this file in 1 second
            RunnableManager.getInstance().scheduleOneTimeTask(
                new SafeRunnable() {
                  @Override
                  public void safeRun() {
                    file.delete();
                  }
                }, 1000);

          }

          // Invalidate from the cache, and setting a status will cause the
          // waiting downloader to 404
          fileCache.invalidate(audioCacheKey(audio));
          // This status makes the waiting request in service send a 404.
          audio.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }

        // Finished transcoding, working thread closed anyway.
        AudioTranscodingService.finishedTranscoding();
      }
    }
  }

  public Servlet getServlet() {

    return new DefaultServlet() {
        @Override
        protected void sendData(HttpServletRequest request,
                  HttpServletResponse response,
                  boolean include,
                  Resource resource,
                  HttpContent content,
                  Enumeration ranges) throws IOException{

        // Add content types for the audio formats we serve.
        if (StringUtils.isEmpty(response.getContentType()) && resource != null) {
          String ext = StringUtils.substringAfterLast(resource.getName(), ".");
          if (FileCategory.getM4aExtensions().contains(ext)) {
            response.setContentType("audio/mp4");
          } else if (ext.equals("mp3")) {
            response.setContentType("audio/mpeg");
          }
        }
        super.sendData(request, response, include, resource, content, ranges);
      }

      public Resource getResource(String fp) {

        // We should only serve the cached files through the DefaultServlet.
        if (StringUtils.substringAfterLast(fp, ".").toLowerCase().equals("gz")) {
          return null;
        }

        // Path should be /audiostream/$file_id/$format/$bitrate/$file_id.$format
        String [] p = fp.split("/");
        log.debug("Finding file " + fp + ", Size=" + p.length);
        if (p.length < 5) {
          return null;
        }

        // A missing cached file is reported as a null pointer and logged
        // separately from unexpected exceptions.
        long id = Long.valueOf(p[2]);
        String format = p[3];
        int bandwidth = Integer.valueOf(p[4]);
        StreamingAudio ca = null;
        try {
          log.debug("Getting audio from cache: " +
                      "id=" + id + ", format=" + format + ", bitrate=" + bandwidth);
          ca = getAudioFromCache(id, format, bandwidth);
          if (ca == null)
            throw new NullPointerException();
          return new FileResource(ca.getOutputFile().toURI().toURL());

        } catch (NullPointerException e) {
          log.info("Nonexistent file");

        } catch (Exception e) {
          log.warn("Could not create resource for stream " + ca + ": " + e);
        }

        return null;
      }
    };
  }
}
