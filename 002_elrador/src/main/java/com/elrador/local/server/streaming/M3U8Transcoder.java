/*
 * Runs ffmpeg piped into a separate segmenter process, then reads the segmenter's output as a
 * series of chunk-encoded HLS segments, each followed by header lines that carry its metadata. The
 * constructor builds both command lines and starts the processes. Three StreamForwarder threads
 * drain ffmpeg's stderr, copy ffmpeg's stdout into the segmenter's stdin, and drain the
 * segmenter's stderr. Callers loop on getNextSegment and read each segment's stream; the following
 * call closes the earlier segment and reads its metadata to decide whether another follows. stop
 * or waitFor tears everything down and releases the transcoding count held in
 * MediaStreamingServiceBase.
 */
package com.elrador.local.server.streaming;

import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.metadata.video.LocalServerVideoMetadata;
import com.elrador.util.Dimensions;
import com.elrador.util.ExternalProcess;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.impl.io.AbstractMessageParser;
import org.apache.http.impl.io.AbstractSessionInputBuffer;
import org.apache.http.impl.io.ChunkedInputStream;
import org.apache.http.params.BasicHttpParams;

public class M3U8Transcoder {
	
	private static final Log log = LogFactory.getLog(M3U8Transcoder.class.getPackage().getName() + "." + M3U8Transcoder.class.getSimpleName());	    
    private LocalServerFile lsf; 
    private double segmentDuration;
    private int startIndex;
    private double seekLocation;
    /**
     * Starts true; once it turns false, hasMoreSegments() returns false without reading any more
     * data.
     */
    private boolean hasMoreSegments; 
    /**
     * True only between startedTranscoding and finishedTranscoding, so the shared counter is
     * decremented at most once for each increment, even when stop runs several times.
     */
    private boolean decrementTranscoding = false;
    
    private ExternalProcess ffmpeg;
    private ExternalProcess segmenter;
    /**
     * One buffer over the segmenter's stdout, shared by every FFmpegVideoSegment and by the header
     * parsing after each segment; stop sets it to null.
     */
    private BasicSessionInputBuffer segmenterOutput;
    /**
     * The segment last handed out by getNextSegment; null before the first call and after the last
     * segment.
     */
    private FFmpegVideoSegment currentSegment;
    private Vector<StreamForwarder> forwarders;
    private StreamingVideoQuality quality;
    private int maxWidth, maxHeight;
            
    /**
     * Transcode video to HLS segments.
     * 
     * @param lsf Video file.
     * @param targetSegmentDurationSec Target duration for each HLS segment.
     * @param targetStartIndex Start point for first HLS segment.
     * @param seekLocation Initial seek location.
     * @param quality Quality of video output.
     * @param maxWidth Maximum video width of output.
     * @param maxHeight Maximum video height of output.
     * @throws IOException
     */
    public M3U8Transcoder(
    		LocalServerFile lsf, 
    		double targetSegmentDurationSec, 
    		int targetStartIndex, 
    		double seekLocation, 
    		StreamingVideoQuality quality, 
    		int maxWidth, 
    		int maxHeight) throws IOException {
        
        this.lsf = lsf;
        this.segmentDuration = targetSegmentDurationSec;
        this.startIndex = targetStartIndex;
        this.seekLocation = seekLocation;
        log.info("QUALITY: " + quality.name());
        log.info(String.format("MAXDIM: %sx%s", maxWidth, maxHeight));
        this.quality = quality;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;        
        this.ffmpeg = null;
        this.segmenter = null;   
        this.hasMoreSegments = true;
        this.forwarders = new Vector<StreamForwarder>();
        
        // start runs at once, so a failure to launch either process is thrown out of the
        // constructor, after start has cleaned up.
        start();
    }
            
    public double getTargetSegmentDuration() {
        return this.segmentDuration;
    }
    
    private synchronized void startedTranscoding() {
        this.decrementTranscoding = true;
        MediaStreamingServiceBase.startedTranscoding();
    }        
    
    private synchronized void finishedTranscoding() {
        // only decrement transcoding counter if a start operation actually occurred.
        // cross references:
        // 1. start() method below.
        // 2. finishedTranscoding(); invocations in this class.
        if (this.decrementTranscoding) {
            MediaStreamingServiceBase.finishedTranscoding();
        }
        this.decrementTranscoding = false;
    }
                                
    private void start() throws IOException {
        // Returns when either process already exists, which prevents a second launch and a second
        // increment of the counter.
        if (null != this.ffmpeg || null != this.segmenter) {
            return;
        }
                
        LocalServerVideoMetadata videoMetadata = (LocalServerVideoMetadata)this.lsf.getMetadata();
        
        Dimensions dims = quality.getDimensions(                    
                videoMetadata.getWidth(),
                videoMetadata.getHeight(),
                maxWidth,
                maxHeight);
                
        String dimString = String.format("%dx%d", dims.getWidth(), dims.getHeight());
        // The aspect ratio uses the source size, not the scaled size: a 1920x1080 source scaled to
        // 640x360 still gets "1920:1080".
        String aspectString = String.format("%d:%d", videoMetadata.getWidth(), videoMetadata.getHeight());
        // The seek and the input come first: ffmpeg 5 takes encoder options placed before "-i"
        // as options of the input file and rejects them.
        List<String> ffmpegCmd = new ArrayList<String>(Arrays.asList(new String[] {
            "-ss", String.valueOf(this.seekLocation),
            "-i",
            "-async", "1",
            "-threads", "4",
            "-flags", "+loop",
            "-keyint_min", "25",
            "-bf", "0",
            "-b_strategy", "0",
            "-cmp", "+chroma",
            "-refs", "1",
            "-coder", "0",
            "-me_range", "16",
            "-subq", "5",
            "-partitions", "+parti4x4+parti8x8+partp8x8",
            "-trellis", "0",
            "-sc_threshold", "40",
            "-i_qfactor", "0.71",
            "-qcomp", "0.6"
        }));
        
        // Audio-only quality leaves out the size and aspect options and, further down, the video
        // codec options.
        if (!quality.isAudioOnly()) {
        	ffmpegCmd.addAll(Arrays.asList(new String[] {
	            "-s", dimString,
	            "-aspect", aspectString,
        	}));
        }
        
        ffmpegCmd.addAll(Arrays.asList(new String[] {
        	"-f", "mpegts",
        }));

        // The GOP length is half the frame rate: 30 fps gives "-g 15.0", which is a keyframe about
        // every half second.
        if (!quality.isAudioOnly()) {
        	ffmpegCmd.addAll(Arrays.asList(new String[] {
	            "-vcodec", "libx264",
	            "-r", String.valueOf(videoMetadata.getFrameRate()),
	            "-g", String.valueOf(videoMetadata.getFrameRate() / 2.0)
        	}));
        	ffmpegCmd.addAll(quality.getVideoQualityArguments());
        } else {
        	ffmpegCmd.addAll(quality.getAudioOnlyArguments());
        }
            
    	// Audio codec and level are appended in both cases, after the video or audio-only
    	// arguments.
    	ffmpegCmd.addAll(Arrays.asList(new String[] {
        	"-acodec", FFmpeg.getAudioCodec("mp3"),
            "-level", "30"
    	}));
    	
    	ffmpegCmd.addAll(quality.getAudioQualityArguments());
    	
    	// "-" as the final argument sends the MPEG-TS output to stdout, which the second forwarder
    	// copies into the segmenter.
    	ffmpegCmd.add("-");
        
        List<String> segmenterCmd = Arrays.asList(new String[] {
            "-",
            String.valueOf(this.segmentDuration),
            String.valueOf(this.startIndex),
            String.valueOf(this.seekLocation),
            "-"
        });
        
        try {
            // The counter is incremented before anything launches, so the finishedTranscoding in
            // the catch block balances it whichever later step fails.
            this.startedTranscoding();
            this.ffmpeg = FFmpeg.startFfmpegProcess(ffmpegCmd, this.lsf.getFile());
            this.segmenter = FFmpeg.startSegmenterProcess(segmenterCmd);                        
            this.forwarders.add(new StreamForwarder(this.ffmpeg.getErrorStream()));
            this.forwarders.add(new StreamForwarder(this.ffmpeg.getInputStream(), this.segmenter.getOutputStream(), true));
            this.forwarders.add(new StreamForwarder(this.segmenter.getErrorStream()));
            for (StreamForwarder forwarder : this.forwarders) {
                forwarder.start();
            }

            // Wraps the segmenter's stdout in a 64 KB buffer that segments and header parsing both
            // read from.
            this.segmenterOutput = new BasicSessionInputBuffer(this.segmenter.getInputStream());            
        } catch (IOException e) {
            // On failure, destroys whichever process did start, stops the forwarders, releases the
            // counter and rethrows.
            if (null != this.ffmpeg) {
                this.ffmpeg.destroy();
                this.ffmpeg = null;
            }                        
            if (null != this.segmenter) {
                this.segmenter.destroy();
                this.segmenter = null;
            }            
            for (StreamForwarder forwarder : this.forwarders) {
                forwarder.stop(true);
            }
            this.finishedTranscoding();
            throw e;
        }
    }
    
    /**
     * Blocks until both processes exit, ignoring interrupts, then runs stop; both processes must
     * still be set, that is, after a successful start and before stop.
     */
    public void waitFor() {
        try {
            this.ffmpeg.waitFor();
        } catch (InterruptedException e) { }
        
        try {
            this.segmenter.waitFor();
        } catch (InterruptedException e) { }
        
        stop();
    }
        
    /**
     * exitValue throws IllegalThreadStateException while a process runs, so the result is true if
     * either process is alive. When both have exited, this drops the references and forwarders,
     * but the counter and buffer are released only by stop.
     */
    public boolean isRunning() {
        
        if (null == this.ffmpeg || null == this.segmenter) {
            return false;
        }
        
        boolean isRunning = false;
        
        try { this.ffmpeg.exitValue(); } catch (IllegalThreadStateException e) { isRunning = true; }
        try { this.segmenter.exitValue(); } catch (IllegalThreadStateException e) { isRunning = true; }
        
        if (!isRunning) {
            this.ffmpeg = null;
            this.segmenter = null;
            this.forwarders.clear();            
        }
        
        return isRunning;
    }
    
    /**
     * Every step is null-checked and finishedTranscoding decrements only once, so repeated calls
     * do no further work.
     */
    public void stop() {
        try {
            if (null != this.segmenterOutput) this.segmenterOutput.close();
        } catch (IOException e) {
            log.error("error closing segmenter input stream: " + e);
        } finally {            
            if (null != this.ffmpeg) this.ffmpeg.destroy();
            if (null != this.segmenter) this.segmenter.destroy();
            for (StreamForwarder forwarder : this.forwarders) {
                forwarder.stop(true);
            }            
            this.segmenterOutput = null;            
            this.ffmpeg = null;
            this.segmenter = null;            
            this.forwarders.clear();
            this.finishedTranscoding();            
        }
    }
    
    /**
     * Before the first segment, this blocks until the segmenter writes data or closes its output.
     * After a segment, it reads the header lines that follow that segment. Only an "IsLastSegment"
     * value of "0" means more segments follow; any other value, or a missing header, ends the
     * sequence.
     */
    public boolean hasMoreSegments() throws IOException {
        if (!this.hasMoreSegments) {
            return false;
        }        
        
        // read last segment metadata to determine if last segment has been reached.
        // 
        // this read only HLS info but the data is not buffered. if this method is to be 
        // called multiple times, we should buffer the current segment header info only.
        //
        // what should we do if there is not stream data available even though segmenter 
        // hasn't closed the output stream yet for the last segment? at the moment, we'll 
        // block until more data becomes available.
        if (null != this.currentSegment) {
            this.currentSegment.close();
            this.hasMoreSegments = "0".equals(this.currentSegment.getSegmentMetadata().get("IsLastSegment"));
        } else {
            this.hasMoreSegments = this.segmenterOutput.isDataAvailable(Integer.MAX_VALUE);
        }
        
        return this.hasMoreSegments;        
    }
    
    /**
     * Returns null at the end of the sequence. Otherwise it opens a new chunked reader on the
     * shared buffer. Callers must finish reading a segment before calling again, because the next
     * call closes it and skips whatever is left.
     */
    public FFmpegVideoSegment getNextSegment() throws IOException {
        if (!this.hasMoreSegments()) {
            this.currentSegment = null;
            return null;
        }
                
        this.currentSegment = new FFmpegVideoSegment(this.segmenterOutput);
        return this.currentSegment;
    }
    
    /**
     * AbstractSessionInputBuffer is abstract; this subclass initialises it with a 64 KB buffer
     * over the process stream and keeps the raw stream so it can be closed.
     */
    private static class BasicSessionInputBuffer extends AbstractSessionInputBuffer {            
        private InputStream in; 
        public BasicSessionInputBuffer(InputStream in) {            
            super();
            this.in = in;
            super.init(in, 64 * 1024, new BasicHttpParams());        
        }        
        /**
         * Returns true at once if bytes are already buffered. Otherwise it makes one fillBuffer
         * call, which blocks until the stream gives data or ends, and returns false only at end of
         * stream.
         */
        public boolean isDataAvailable(int timeout) throws IOException {
            if (!hasBufferedData()) {
                fillBuffer();
                return hasBufferedData();
            }
            return true;
        }
        public void close() throws IOException {
            this.in.close();
        }
    }
    
    /**
     * Not static, so parseMetadata can read the outer segmenterOutput, the same buffer that backs
     * segmentStream.
     */
    public class FFmpegVideoSegment {
    
        public Map<String, String> metadata;
        private ChunkedInputStream segmentStream;
        
        public FFmpegVideoSegment(BasicSessionInputBuffer in) throws IOException {
            this.metadata = null;            
            segmentStream = new ChunkedInputStream(in);
        }
        
        /**
         * Closing first moves the shared buffer to just past the chunked body, where the metadata
         * header lines begin. The parsed map is cached. Parse errors other than IOException, such
         * as HttpException, are logged and rethrown as a bare IOException.
         */
        public Map<String, String> getSegmentMetadata() throws IOException {            
            if (null == this.metadata) {
                try {
                    this.close();
                    this.metadata = parseMetadata();
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    log.error("error parsing metadata", e); 
                    throw new IOException();
                }
            }
            return this.metadata;
        }
                
        public InputStream getInputStream() {
            return this.segmentStream;
        }
        
        private Map<String, String> parseMetadata() throws IOException, HttpException {            
            Header [] headers;
            // Limits of -1 put no cap on header count or line length. Parsing stops at the blank
            // line after the headers. When a header name repeats, the later value overwrites the
            // earlier one in the map.
            headers = AbstractMessageParser.parseHeaders(segmenterOutput, -1, -1, null);
            Map<String, String> metadata = new HashMap<String, String>();
            for (Header header : headers) {
                metadata.put(header.getName(), header.getValue());
            }
            return metadata;
        }
                
        /**
         * Called from both hasMoreSegments and getSegmentMetadata on the same segment; HttpCore's
         * ChunkedInputStream reads the rest of the body on its first close and does nothing on
         * later calls.
         */
        public void close() throws IOException {
            segmentStream.close();
        }
    }
        
}
