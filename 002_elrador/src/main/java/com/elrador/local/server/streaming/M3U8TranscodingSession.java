package com.elrador.local.server.streaming;

import com.elrador.io.StreamingFile;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.metadata.video.LocalServerVideoMetadata;

import java.io.File;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manage the video transcoding process.  Abstracts the {@link M3U8Transcoder}
 * class and transcodes the segments in a thread, storing the output in a temp
 * file until it's needed by the client for playback.
 */
public class M3U8TranscodingSession {
    /** Logging. */
    private static final Log log = LogFactory.getLog(M3U8TranscodingSession.class);

    /** Desired number of seconds for each segment. */
    public static final double SEGMENT_LENGTH = 10;

    /** Maximum time (in millisecons) to wait for a client to read from the buffer. */
    private static final long TRANSCODE_TIMEOUT = 60 * 1000;

    /*
     * Metadata related to the user's request.
     */
    private LocalServerFile lsf;
    private LocalServerVideoMetadata metadata;

    /*
     * Video quality.
     */
    private int videoQuality, maxWidth, maxHeight;

    /*
     * The real number of segments isn't known until the transcoding process
     * has finished, so the segments needs to be exposed via another interface.
     */
    private VideoSegmentList segmentList;

    /*
     * Tracks the end time of each segment by segment index.
     */
    private Map<Integer, Double> segmentEndTimes = new HashMap<Integer, Double>();

    /*
     * Handles transcoding.
     */
    private TranscodingThread transcodingThread;

    /*
     * Keep track of the current segment and any seek offsets.
     */
    private int lastSegmentRequested;
    private int segmentNumberOffset;
    private boolean streamJustDowngraded;

    /*
     * Maps file ids to sessions.
     */
    private static final Map<Long,M3U8TranscodingSession> sessions =
        new HashMap<Long,M3U8TranscodingSession>();

    /**
     * Constructs a new {@link M3U8TranscodingSession} for a given
     * {@link LocalServerFile}.  The transcoding process will begin immediately.
     *
     * @param lsf
     * @throws IOException
     */
    public M3U8TranscodingSession(LocalServerFile lsf,
                                  int videoQuality, int maxWidth, int maxHeight,
                                  int lastSegmentRequested)
        throws IOException {
        this.lsf = lsf;
        // metadata must be set before getEstimatedSegmentCount() below, because it reads the file
        // length.
        this.metadata = (LocalServerVideoMetadata)lsf.getMetadata();


        // The list starts at lastSegmentRequested, so a session made for a quality change resumes
        // where the old one stopped. A fresh session starts at 0.
        this.segmentList = new VideoSegmentList(lastSegmentRequested,
                                                getEstimatedSegmentCount());

        this.videoQuality = videoQuality;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.lastSegmentRequested = lastSegmentRequested;

        this.segmentNumberOffset = 0;
        this.streamJustDowngraded = false;
        this.transcodingThread = null;

        // This must stay last, because the thread it starts reads lsf, segmentList and the quality
        // fields.
        startTranscodingIfNecessary();
    }

    /**
     * A segment starts where the previous one was recorded to end. Without a record it falls back
     * to index * 10, so index 3 gives 30.0.
     */
    private double getSegmentStartTime(int index) {
        Double ret = segmentEndTimes.get(index - 1);
        return ret != null ? ret : index * SEGMENT_LENGTH;
    }

    private void setSegmentEndTime(int index, double end) {
        segmentEndTimes.put(index, end);
    }

    /**
     * This is only an estimate, rounded up: a 95-second file gives ceil(9.5) = 10. Once
     * transcoding completes, the real count replaces it.
     */
    public final int getEstimatedSegmentCount() {
        return (int)Math.ceil(metadata.getLength() / SEGMENT_LENGTH);
    }

    public int getSegmentCountAvailable() {
        return segmentList.getSegmentCountAvailable();
    }

    public int getSeekStartIndex() {
        return segmentList.getSeekStartIndex();
    }

    public int getTotalSegmentCount() {
        return segmentList.getTotalSegmentCount();
    }

    public int getSegmentNumberOffset() {
        return segmentNumberOffset;
    }

    public void setSegmentNumberOffset(int offset) {
        segmentNumberOffset = offset;
    }

    public boolean streamJustDowngraded() {
        return streamJustDowngraded;
    }

    public void setStreamJustDowngraded(boolean downgraded) {
        this.streamJustDowngraded = downgraded;
    }

    public boolean isTranscodeComplete() {
        return segmentList.isTranscodeComplete();
    }

    /**
     * Every segment but the last is 10 seconds. The last is the rounded-up remainder plus one: a
     * 95-second file with 10 segments gives ceil(95 - 90) + 1 = 6.
     */
    public double getSegmentDuration(int segmentNumber) {
        double ret;
        if (segmentNumber < getTotalSegmentCount() - 1)
            ret = SEGMENT_LENGTH;
        else
            ret = Math.ceil(metadata.getLength() - (getTotalSegmentCount() - 1) *
                            getTargetSegmentDuration()) + 1;
        return ret;
    }

    public double getTargetSegmentDuration() {
        return SEGMENT_LENGTH;
    }

    public int getLastSegmentRequested() {
        return lastSegmentRequested;
    }

    public void setLastSegmentRequested(int seg) {
        lastSegmentRequested = seg;
    }

    public LocalServerFile getLSF() {
        return lsf;
    }

    /**
     * Starts the transcoding thread if it's not already running and the
     * transcoding process hasn't already completed.
     */
    private void startTranscodingIfNecessary() {
        // The check and setTranscodeRunning(true) share one lock on segmentList. Setting the flag
        // before start() makes a concurrent caller return early instead of launching a second
        // thread.
        synchronized (segmentList) {
            /*
             * Check whether the transcoding process has already completed (or
             * is currently running).
             */
            if (segmentList.isTranscodeRunning() || segmentList.isTranscodeComplete()) {
                return;
            }

            segmentList.setTranscodeRunning(true);

            if (null != transcodingThread && !transcodingThread.isAborted()) {
                transcodingThread.abort();      // shouldn't ever reach here
            }

            transcodingThread = new TranscodingThread(lsf, segmentList,
                                                      videoQuality, maxWidth, maxHeight, this);
            transcodingThread.start();
        }
    }

    /**
     * This ensures a thread exists before availability is judged, since isSegmentAvailable reaches
     * past the stored segments only while a transcode runs.
     */
    public synchronized boolean requiresSeek(int segmentIndex)
        throws IOException {
        startTranscodingIfNecessary();
        return !segmentList.isSegmentAvailable(segmentIndex);
    }

    /**
     * Returns the length of a segment.  If the segment is currently being
     * transcoded the method call will block until fully transcoded.
     *
     * @throws ArrayIndexOutOfBoundsException if segmentNumber is invalid.
     * @return The length of the segment.
     */
    public long getSegmentByteLength(int segmentNumber)
        throws IOException {
        // The session lock covers only the start. The blocking length lookup at the end runs with
        // no lock held, so other requests and the transcoding thread are not held up.
        synchronized (this) {
            startTranscodingIfNecessary();
        }
        VideoSegmentList list;
        synchronized (segmentList) {
            // Bounds use the estimate until transcoding completes, and the real count after that.
            if (segmentNumber < 0 || segmentNumber >= getTotalSegmentCount()) {
                throw new ArrayIndexOutOfBoundsException();
            }

            // A seek aborts the old thread and starts a new list at the requested index. Earlier
            // segments are then out of range. The aborted thread still holds the old list.
            if (!segmentList.isSegmentAvailable(segmentNumber)) {
                log.info("the requested segment requires a seek, segmentIndex=" + segmentNumber);
                transcodingThread.abort();
                segmentList.clear();
                segmentList = new VideoSegmentList(segmentNumber, getEstimatedSegmentCount());
                startTranscodingIfNecessary();
            }
            list = segmentList;
        }

        // This blocks until the segment's write completes or its file closes. The list used here
        // is the one taken under the lock.
        return list.getSegmentByteLength(segmentNumber);
    }

    /**
     * Returns an {@link InputStream} to read data from a segment file.  If the
     * specified segment is currently being transcoded the intial
     * {@link InputStream#read} call will block until the
     * transcoding process has generated some data for the segment.
     *
     * @param segmentNumber Segment number to stream.
     * @return {@link InputStream} to pass data to the client.
     * @throws ArrayIndexOutOfBoundsException if segmentNumber is invalid.
     */
    public synchronized InputStream getSegment(int segmentNumber)
        throws IOException {
        // Unlike getSegmentByteLength, the whole seek here runs under the session lock.
        startTranscodingIfNecessary();

        synchronized (segmentList) {
            if (segmentNumber < 0 || segmentNumber >= getTotalSegmentCount()) {
                throw new ArrayIndexOutOfBoundsException();
            }

            if (segmentList.isSegmentAvailable(segmentNumber)) {
                // The stream is returned at once; its reads block until data arrives.
                return segmentList.getSegmentStream(segmentNumber);
            }

            log.info("the requested segment requires a seek, segmentIndex=" + segmentNumber);
            transcodingThread.abort();
            segmentList.clear();
            segmentList = new VideoSegmentList(segmentNumber, getEstimatedSegmentCount());
            startTranscodingIfNecessary();
            return segmentList.getSegmentStream(segmentNumber);
        }
    }

    /**
     * Deletes all cached files and terminates the transcoding process.
     */
    public synchronized void deleteCachedFiles() {
        // The thread is aborted first, so writing stops before the temp files are closed and
        // deleted.
        transcodingThread.abort();
        segmentList.clear();
    }

    /**
     * This class manages a list of {@link VideoSegment}s, written by the
     * transcoding thread and read by clients.
     */
    private static class VideoSegmentList {
        private int seekStartIndex;
        private int totalSegmentCount;
        private List<VideoSegment> segments;
        /**
         * This is the index being written: seekStartIndex - 1 before the first write and after
         * clear().
         */
        private int writingSegment;
        private boolean transcodeRunning;
        private boolean transcodeComplete;

        /**
         * Constructs a new SegmentList instance.
         *
         * @param seekStartIndex The first segment in the list.
         * @param totalSegmentCount The expected total number of segments.  If
         * the transcoding process terminates early, the total segment count
         * will be adjusted accordingly.
         */
        public VideoSegmentList(int seekStartIndex, int totalSegmentCount) {
            this.segments = new ArrayList<VideoSegment>();
            this.transcodeRunning = false;
            this.transcodeComplete = false;

            this.seekStartIndex = seekStartIndex;
            this.totalSegmentCount = totalSegmentCount;
            // It starts one before the first index, so the first getNextSegmentOutputStream()
            // moves it onto seekStartIndex.
            this.writingSegment = seekStartIndex - 1;
        }

        public synchronized boolean isTranscodeRunning() {
            return transcodeRunning;
        }

        public synchronized void setTranscodeRunning(boolean flag) {
            transcodeRunning = flag;
        }

        public synchronized boolean isTranscodeComplete() {
            return transcodeComplete;
        }

        public synchronized void setTranscodeComplete(boolean flag) {
            transcodeComplete = flag;
        }

        /**
         * This is true only when some segment has been read and even the most recently read one
         * has been idle past the limit. With 60000 ms, idle times of 70 s and 65 s time out, but
         * 70 s and 5 s do not. It is never true after completion or before any read.
         */
        public synchronized boolean isTimedOut(long timeoutInMillis) {
            if (isTranscodeComplete()) {
                return false;
            }
            long minTime = Long.MAX_VALUE;
            boolean seenActiveSegment = false;
            for (VideoSegment segment : segments) {
                if (segment.startedReading()) {
                    seenActiveSegment = true;
                    minTime = Math.min(minTime, segment.timeSinceLastRead());
                }
            }

            if (!seenActiveSegment || minTime <= timeoutInMillis) {
                return false;
            }
            log.info(String.format("TIMEOUT: minTime %d is greater than timeout %d", minTime, timeoutInMillis));
            return true;
        }

        public synchronized int getSeekStartIndex() {
            return this.seekStartIndex;
        }

        /**
         * The count includes the indexes skipped by a seek: start 5 with 3 stored segments gives
         * 8.
         */
        public synchronized int getSegmentCountAvailable() {
            return getSeekStartIndex() + segments.size();
        }

        /**
         * Once complete, the number actually produced replaces the estimate, which may have been
         * higher or lower.
         */
        public synchronized int getTotalSegmentCount() {
            if (isTranscodeComplete()) {
                return getSeekStartIndex() + segments.size();
            }
            return this.totalSegmentCount;
        }

        /**
         * This compares with the estimate field, not getTotalSegmentCount(). The run loop uses it
         * to keep appending extra transcoder output to the final segment.
         */
        public synchronized boolean isWritingLastSegment() {
            return (writingSegment == totalSegmentCount - 1);
        }

        public synchronized boolean isSegmentAvailable(int requestedIndex) {
            if (requestedIndex < getSeekStartIndex() ||
                requestedIndex >= getTotalSegmentCount()) {
                return false;
            }

            /*
             * While transcoding is running, segments up to two past the one
             * currently being written are treated as available.
             */
            int lastAvailable = getSeekStartIndex() + segments.size() - 1;
            // Writing index 7 makes 9 the last available index, even before 8 or 9 hold data.
            // Readers of those indexes block until data arrives. When no transcode is running,
            // only stored entries count.
            if (isTranscodeRunning()) {
                lastAvailable = writingSegment + 2;
            }
            if (requestedIndex < getSeekStartIndex() || requestedIndex > lastAvailable) {
                return false;
            }

            return true;
        }

        public long getSegmentByteLength(int requestedIndex)
            throws IOException {
            VideoSegment segment;
            synchronized (this) {
                if (requestedIndex < getSeekStartIndex() ||
                    requestedIndex >= getTotalSegmentCount()) {
                    throw new ArrayIndexOutOfBoundsException();
                }

                /* Grow the segment list (if necessary). */
                while (requestedIndex >= getSeekStartIndex() + segments.size()) {
                    // Placeholders let a reader wait on a segment the writer has not reached yet.
                    // Each one creates its own temp file.
                    segments.add(new VideoSegment());
                }

                segment = segments.get(requestedIndex - getSeekStartIndex());
            }
            // The wait happens outside the list lock. Holding it would keep the writer from
            // reaching getNextSegmentOutputStream() and finishing this segment.
            return segment.getSegmentByteLength();
        }

        public synchronized InputStream getSegmentStream(int requestedIndex)
            throws IOException {
            if (requestedIndex < getSeekStartIndex() ||
                requestedIndex >= getTotalSegmentCount()) {
                throw new ArrayIndexOutOfBoundsException();
            }

            /* Grow the segment list (if necessary). */
            while (requestedIndex >= getSeekStartIndex() + segments.size()) {
                segments.add(new VideoSegment());
            }

            return segments.get(requestedIndex - getSeekStartIndex())
                .openInputStream();
        }

        public synchronized OutputStream getNextSegmentOutputStream()
            throws IOException {
            // The index advances even when a reader's placeholder already exists; the writer then
            // shares that segment's file.
            ++writingSegment;

            /* Grow the segment list. */
            while (writingSegment >= getSeekStartIndex() + segments.size()) {
                segments.add(new VideoSegment());
            }

            return segments.get(writingSegment - getSeekStartIndex())
                .getOutputStream();
        }

        public synchronized void clear() {
            for (VideoSegment segment : segments) {
                // Close and delete failures are ignored, so one bad file does not stop the rest
                // from being removed.
                try {
                    segment.close();
                    segment.delete();
                }
                catch (Exception err) { /* do nothing */ }
            }
            writingSegment = seekStartIndex - 1;
            segments.clear();
        }
    }

    /**
     * Manages temporary storage of a transcoded segment file.
     */
    private static class VideoSegment {
        private File file;
        private StreamingFile segmentFile;
        private int activeStreamCount;
        private boolean dataExists;
        private long lastAccessTime;

        public VideoSegment() throws IOException {
            // Each segment gets one temp file, created here and removed only by delete().
            this.file = File.createTempFile("video", ".zumo");
            this.activeStreamCount = 0;
            this.dataExists = false;
            this.lastAccessTime = 0;
        }

        public synchronized boolean startedReading() {
            // A value of 0 means the segment was never read; isTimedOut skips such segments.
            return lastAccessTime > 0;
        }

        public synchronized long timeSinceLastRead() {
            return System.currentTimeMillis() - lastAccessTime;
        }

        private synchronized void streamOpened() {
            ++activeStreamCount;
        }

        /**
         * When the last reader or writer closes, whether the write completed is saved in
         * dataExists and the StreamingFile is dropped. The next open builds a fresh one over the
         * same file.
         */
        private synchronized void streamClosed() {
            if (--activeStreamCount <= 0) {
                activeStreamCount = 0;
                try {
                    if (null != segmentFile) {
                        dataExists = segmentFile.isWriteComplete();
                        segmentFile.close();
                    }
                }
                catch (IOException err) { /* do nothing */ }
                segmentFile = null;
            }
        }

        private synchronized StreamingFile getFile() throws IOException {
            if (null == segmentFile) {
                // One StreamingFile is shared by every open stream until the count drops to zero.
                segmentFile = new StreamingFile(file, dataExists);
            }
            return segmentFile;
        }

        public long getSegmentByteLength() throws IOException {
            StreamingFile tmpFile;

            synchronized (this) {
                tmpFile = getFile();
            }

            /*
             * Block until the write process has completed (or terminated).
             */
            long ret = 0;
            // The wait locks the StreamingFile, not this segment, so opens and closes can proceed
            // meanwhile. wait(100) rechecks every 100 ms even without a notify.
            synchronized (tmpFile) {
                while (!tmpFile.isWriteComplete() && tmpFile.isOpen()) {
                    try {
                        tmpFile.wait(100);
                    }
                    catch (InterruptedException e) {
                        // An interrupted waiter receives InterruptedIOException.
                        throw new InterruptedIOException();
                    }
                }

                // This is the length of whatever was written, even when the file closed before the
                // write completed.
                ret = tmpFile.getOutputFile().length();
            }
            return ret;
        }

        public InputStream openInputStream() throws IOException {
            InputStream in = null;
            synchronized (this) {
                in = getFile().openInputStream();
                // Opening and every read refresh the time that isTimedOut measures.
                lastAccessTime = System.currentTimeMillis();
                streamOpened();
            }
            return new FilterInputStream(in) {
                // This flag keeps a second close() from decrementing the shared stream count
                // again.
                private boolean alreadyClosed = false;

                public int read() throws IOException {
                    synchronized (VideoSegment.this) {
                        lastAccessTime = System.currentTimeMillis();
                    }
                    return in.read();
                }

                public int read(byte[] bytes) throws IOException {
                    synchronized (VideoSegment.this) {
                        lastAccessTime = System.currentTimeMillis();
                    }
                    return in.read(bytes);
                }

                public int read(byte[] bytes, int offset, int length) throws IOException {
                    synchronized (VideoSegment.this) {
                        lastAccessTime = System.currentTimeMillis();
                    }
                    return in.read(bytes, offset, length);
                }

                public void close() throws IOException {
                    if (!alreadyClosed){
                        alreadyClosed = true;
                        super.close();
                        streamClosed();
                    }
                }
            };
        }

        public OutputStream getOutputStream() throws IOException {
            OutputStream out = null;
            synchronized (this) {
                out = getFile().getOutputStream();
                streamOpened();
            }
            return new FilterOutputStream(out) {
                private boolean alreadyClosed = false;

                // The whole buffer is passed through, because FilterOutputStream's own version
                // writes one byte at a time.
                public void write(byte[] bytes, int offset, int length) throws IOException {
                    out.write(bytes, offset, length);
                }

                public void close() throws IOException {
                    if (!alreadyClosed){
                        super.close();
                    	streamClosed();
                        alreadyClosed = true;
                    }
                }
            };
        }

        public void close() throws IOException {
            if (null != segmentFile) {
                segmentFile.close();
                segmentFile = null;
            }
        }

        public void delete() throws IOException {
            close();
            file.delete();
        }
    }

    /**
     * When a client requests a segment that's not currently accessible the
     * current transcoding thread is aborted and a new thread (seeking to the
     * segment start time) is started.  The segment is then streamed back to the
     * client when the transcoding process re-starts.
     */
    private static class TranscodingThread extends Thread {
        private static final Log log = LogFactory.getLog("com.elrador.local.server.streaming.TranscodingThread");
        private LocalServerFile lsf;
        private final VideoSegmentList segmentList;
        private int maxWidth, maxHeight;
        private StreamingVideoQuality quality;
        private boolean aborted;
        private M3U8Transcoder transcoder;
        private M3U8TranscodingSession session;

        /**
         * Constructs a new transcoder instance.
         *
         * @param lsf The {@link LocalServerFile} to transcode.
         * @param segmentList
         */
        public TranscodingThread(LocalServerFile lsf,
                                 VideoSegmentList segmentList,
                                 int videoQuality, int maxWidth, int maxHeight,
                                 M3U8TranscodingSession session) {
            this.aborted = false;
            this.lsf = lsf;
            this.segmentList = segmentList;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.quality = StreamingVideoQuality.getAppropriateQuality(videoQuality);
            this.session = session;

            setName("Transcoding Thread: " + this.toString());
            // As a daemon, a running transcode does not keep the JVM alive.
            setDaemon(true);
        }

        public boolean isAborted() {
            return aborted;
        }

        /**
         * The transcoder is stopped under the same lock run() uses when clearing it. The thread is
         * then interrupted and waited on for at most one second.
         */
        public void abort() {
            aborted = true;

            /* Kill the transcoding process. */
            synchronized (this) {
                if (null != transcoder) {
                    transcoder.stop();
                }
            }

            /* Interrupt the thread when in a WAITING state. */
            interrupt();
            try {
                /*
                 * join() only throws if the calling thread is interrupted;
                 * that can safely be ignored here.
                 */
                join(1000);
            }
            catch (InterruptedException e) { /* do nothing */ }
        }

        /**
         * Abort and idle timeout both surface as TimeoutException, which run() catches and answers
         * by clearing every segment.
         */
        private void checkTimeoutAndAbort() throws TimeoutException {
            boolean timedOut = false;
            synchronized (segmentList) {
                timedOut = segmentList.isTimedOut(TRANSCODE_TIMEOUT);
            }
            if (!aborted && !timedOut) {
                return;
            }
            throw new TimeoutException();
        }

        @Override
        public void run() {
            try {
                // When started from getSession, this check blocks on the sessions lock until the
                // new session is registered. A session replaced by then never transcodes.
                if (!M3U8TranscodingSession.isValidSession(session)) {
                    log.warn("invalid session. Shouldn't ever play this");
                    return;
                }

                // Transcoding begins at the list's first index and at that segment's start time,
                // whether recorded or estimated.
                final int seekStartIndex = segmentList.getSeekStartIndex();

                /*
                 * Instantiate the transcoder.
                 */
                transcoder = new M3U8Transcoder(lsf,
                                                SEGMENT_LENGTH,
                                                seekStartIndex,
                                                session.getSegmentStartTime(seekStartIndex),
                                                quality,
                                                maxWidth, maxHeight);

                try {
                    if (segmentList.getTotalSegmentCount() == 0) {
                        /*
                         * The segment count is uncertain thus it's possible that the
                         * transcoding process was previously determined to be
                         * complete even though no segments were stored.  In that case
                         * simply return.
                         */
                        return;
                    }

                    OutputStream outputStream = null;
                    try {
                        segmentList.setTranscodeRunning(true);
                        while (transcoder.hasMoreSegments()) {
                            checkTimeoutAndAbort();

                            /*
                             * Start the next transcoding process iteration.
                             */
                            M3U8Transcoder.FFmpegVideoSegment segment = transcoder.getNextSegment();
                            InputStream inputStream = segment.getInputStream();
                            try {
                                // Past the estimated last segment no new stream is opened. Further
                                // transcoder output goes into the stream already open, lengthening
                                // the final segment, and the outer finally closes it.
                                if (!segmentList.isWritingLastSegment()) {
                                    outputStream = segmentList.getNextSegmentOutputStream();
                                }
                                try {
                                    int bytesRead = 0;
                                    byte transfer[] = new byte[4096];
                                    while ((bytesRead = inputStream.read(transfer)) >= 0) {
                                        /*
                                         * During this time, if consumption from this buffer
                                         * of bytes appears to have stopped, this thread should
                                         * simply abort.
                                         */
                                        checkTimeoutAndAbort();
                                        outputStream.write(transfer, 0, bytesRead);
                                    }
                                }
                                finally {
                                    // The last segment's stream stays open here for any further
                                    // output.
                                    if (!segmentList.isWritingLastSegment()) {
                                        try { outputStream.close(); } catch (Exception err) { /* do nothing */ }
                                    }
                                }
                            }
                            finally {
                                try { inputStream.close(); } catch (Exception err) { /* do nothing */ }
                            }

                            /*
                             * Store metadata for each segment (to allow us to keep track
                             * of the current stream time).
                             */
                            Map<String,String> map = segment.getSegmentMetadata();
                            // Missing or non-numeric metadata throws here and ends in the catch
                            // below, which clears all segments.
                            session.setSegmentEndTime(Integer.parseInt(map.get("SegmentIndex")),
                                                      Double.parseDouble(map.get("SegmentEndTime")));
                        }
                    }
                    finally {
                        if (null != outputStream) {
                            try { outputStream.close(); } catch (Exception err) { /* do nothing */ }
                        }
                    }
                    // This is reached only when the transcoder runs out of segments without an
                    // abort or timeout.
                    segmentList.setTranscodeComplete(true);
                }
                finally {
                    // This runs on every exit, including the early return for zero segments.
                    segmentList.setTranscodeRunning(false);
                    transcoder.stop();
                    synchronized (this) {
                        transcoder = null;
                    }
                }
            }
            catch (Exception err) {
                log.warn("Exception during transcoding (" + lsf.getName() + ")", err);
                segmentList.setTranscodeRunning(false);

                /*
                 * Clear all segments.  Consumers of the segment list will need
                 * to handle the case where existing segments disappear (a
                 * rather unlikely situation to begin with).
                 */
                segmentList.clear();
            }
        }
    }

    /**
     * A session is valid only while this exact instance is the one mapped to its file id. A later
     * getSession or stopAll invalidates it.
     */
    private static boolean isValidSession(M3U8TranscodingSession sess) {
        if ((sess == null) || (sess.getLSF() == null))
            return false;

        synchronized (sessions) {
            return sess.equals(sessions.get(sess.getLSF().getId()));
        }
    }

    public boolean isValidSession() {
        return M3U8TranscodingSession.isValidSession(this);
    }

    public static M3U8TranscodingSession getSession(LocalServerFile lsf,
                                                    int videoQuality, int maxWidth, int maxHeight,
                                                    boolean reset) throws IOException {
        M3U8TranscodingSession sess = null;
        synchronized (sessions) {
            sess = sessions.get(lsf.getId());
            // reset always builds a new session.
            if (reset && sess != null)
                sess = null;

            Map<Integer,Double> oldTimes = null;
            boolean downgraded = false;
            boolean newSession = false;
            if (sess != null) {
                // Any change of size or quality starts a new session. That session keeps the old
                // segment end times and resumes at the last requested segment.
                if ((sess.maxHeight != maxHeight) ||
                    (sess.maxWidth  != maxWidth) ||
                    (sess.videoQuality != videoQuality)) {
                    oldTimes = sess.segmentEndTimes;
                    newSession = true;
                    log.info("changing streams: " +
                             "old=[" + sess.maxWidth + "x" + sess.maxHeight + ", " + sess.videoQuality + "], " +
                             "new=[" + maxWidth      + "x" + maxHeight      + ", " + videoQuality      + "]");
                    // Only a lower videoQuality counts as a downgrade; a size-only change does
                    // not.
                    if (videoQuality < sess.videoQuality)
                        downgraded = true;
                }
            }

            if ((null == sess) || newSession) {
                int lastSegment = 0;
                if ((sess != null) && newSession) {
                    lastSegment = sess.getLastSegmentRequested();
                }

                /* Kill any previously running transcoders */
                stopAll();

                // stopAll above removed every file's session, not only this one's, so at most one
                // session exists once this is stored.
                sess = new M3U8TranscodingSession(lsf, videoQuality,
                                                  maxWidth, maxHeight,
                                                  lastSegment);

                // The new thread reads end times only after passing isValidSession, which waits
                // for this lock, so it sees these carried-over times.
                if (oldTimes != null)
                    sess.segmentEndTimes = oldTimes;
                sess.setStreamJustDowngraded(downgraded);

                sessions.put(lsf.getId(), sess);
            }
        }

        return sess;
    }

    /**
     * This aborts every session's thread and deletes its files; a failure in one does not stop the
     * rest.
     */
    public static void stopAll() {
        synchronized (sessions) {
            Collection<M3U8TranscodingSession> all = sessions.values();
            for (M3U8TranscodingSession  s : all) {
                try {
                    s.deleteCachedFiles();
                } catch (Exception ignored) { }
            }
            sessions.clear();
        }
    }
}
