package com.elrador.local.server.streaming;

import com.elrador.local.server.LocalServerFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Serves one transcoded segment per request, mapping client segment numbers onto the current
 * session and holding back bursts of seek requests.
 */
public class M3U8VideoSegmentService
    extends            MediaStreamingServiceBase
    implements         MediaStreamingService {
    /** Logging. */
    private static final Log log = LogFactory.getLog(M3U8VideoSegmentService.class);

    /*
     * Maximum amount of time (in millseconds) to wait before seeking to a new
     * segment.
     */
    private static final long SEEK_DETECTION_TIMEOUT = 1000;

    /*
     * Detects when a client has requested sequential segments.
     */
    private Map<Long,SeekDetector> seekDetectors;

    public M3U8VideoSegmentService() {
        // The map is concurrent, but creation goes through the synchronized getSeekDetector, so
        // each file gets one detector.
        seekDetectors = new ConcurrentHashMap<Long,SeekDetector>();
    }

    public boolean canWriteFormat(LocalServerFile mfile,
                                  List<String> supportedFormats) {

        /*
         * The segmented M3U8 format is a special format that maps requests for
         * sequential segments from the client to offsets within the data source.
         */
        return (supportedFormats.contains("m3u8segment") ||
                supportedFormats.contains("u3m8segment"));
    }

    private synchronized SeekDetector getSeekDetector(LocalServerFile mfile)
        throws IOException {
        SeekDetector seekDetector = seekDetectors.get(mfile.getId());
        if (null == seekDetector) {
            seekDetector = new SeekDetector();
            seekDetectors.put(mfile.getId(), seekDetector);
        }
        return seekDetector;
    }

    @Override
    public void service(LocalServerFile mfile,
                        HttpServletRequest req, HttpServletResponse resp)
        throws IOException {

        String segmentStr = req.getParameter("segment");
        QualityParams qParams = getQualityParams(req, true);

        if (StringUtils.isEmpty(segmentStr)) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        /*
         * Check whether the transcoding session exists.
         */
        M3U8TranscodingSession session =
            M3U8TranscodingSession.getSession(mfile,
                                              qParams.getBitRate(),
                                              qParams.getMaxWidth(),
                                              qParams.getMaxHeight(),
                                              false);

        // A non-numeric value throws NumberFormatException out of service().
        int segNr = Integer.parseInt(segmentStr);
        log.debug("requested segment: " + segNr);

        /*
         * Compute the segment offset and apply it to the requested segment
         * if the stream just downgraded and the requested index is
         * behind the first available segment.
         */
        int streamStartIndex = session.getSeekStartIndex();
        boolean segmentOffsetChange = false;

        // After a downgrade the new session starts at the old last segment, while the client may
        // request lower numbers. With start 12, a request for 3 sets offset 9, so 3 maps to 12 and
        // 4 to 13.
        if (session.streamJustDowngraded() && (segNr < streamStartIndex)) {
            session.setSegmentNumberOffset(streamStartIndex - segNr);
            log.info("offsetting requested segment numbers by " +
                     session.getSegmentNumberOffset());
            segmentOffsetChange = true;
        }
        // The offset is decided only on the first request after the downgrade.
        session.setStreamJustDowngraded(false);
        final int requestedSegNr = segNr;
        segNr += session.getSegmentNumberOffset();

        /*
         * Handle pathological requests after a user-initiated seek.
         */
        if (!segmentOffsetChange &&
            (segNr != requestedSegNr) &&
            (segNr != (session.getLastSegmentRequested() + 1))) {
            log.debug("requested out of order segment; looks like user seeked.  resetting offset.");
            // With offset 9 and last segment 13, a request for 5 maps to 14 and passes. A request
            // for 20 maps to 29, which is not 14, so it is served as 20 with the offset dropped.
            session.setSegmentNumberOffset(0);
            segNr = requestedSegNr;
            segmentOffsetChange = true;
        }
        log.debug("adjusted segment: " + segNr);

        // Bounds use the estimate until transcoding completes.
        if ((segNr < 0) || (segNr >= session.getTotalSegmentCount())) {
            // the segment is invalid from what we think it should be
            // send a 404 or 410
            log.info("Gone, segmentNumber=" + segNr);
            if (isDownload(req)) {
                resp.sendError(HttpServletResponse.SC_GONE);
            }
            else {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
            return;
        }

        log.info(String.format("segment number=%d, offset=%d, time=%s", segNr, session.getSegmentNumberOffset(), DurationFormatUtils.formatDurationHMS((long) (segNr * M3U8TranscodingSession.SEGMENT_LENGTH * 1000))));

        /* Detect whether the segment requires a seek. */
        final boolean requiresSeek = session.requiresSeek(segNr);
        if (requiresSeek) {
            /*
             * NOTE: To avoid aborting multiple transcoders during seek
             * operations we pause briefly to see whether the client requests
             * another segment.
             */

            // wait just a bit to see if the client is asking us for subsequent segments
            SeekDetector seekDetector = getSeekDetector(mfile);
            // Each seek request waits up to a second. If a request for another segment arrives
            // meanwhile, this one gets 409 and only the latest goes on.
            boolean isSeek = seekDetector.detectSubsequentSeek(segNr, SEEK_DETECTION_TIMEOUT);
            if (isSeek) {
                resp.sendError(HttpServletResponse.SC_CONFLICT);
                log.info("Conflict, segmentNumber=" + segNr);
                return;
            }
        }

        /*
         * If the session has been invalidated we need to send a conflict back
         * to the client.
         */
        if (!session.isValidSession()) {
            log.warn("Conflict, session is no longer valid (1), segmentNumber=" + segNr);
            resp.sendError(HttpServletResponse.SC_CONFLICT);
            return;
        }

        /*
         * After stalling for segment availability, the Transcoder object backing
         * the segment we want to retrieve might have been aborted.  Check
         * validity here.
         */
        int byteLen = (int)session.getSegmentByteLength(segNr);
        if (!session.isValidSession()) {
            log.warn("Conflict, session is no longer valid (2), segmentNumber=" + segNr);
            resp.sendError(HttpServletResponse.SC_CONFLICT);
            return;
        }

        /*
         * Return the requested segment.
         */
        resp.setContentType("video/MP2T");
        resp.setHeader("Content-Encoding", "identity");
        resp.setContentLength(byteLen);

        OutputStream out = resp.getOutputStream();
        InputStream in = session.getSegment(segNr);
        try {
            int count = 0;
            byte[] bytes = new byte[65536];
            while ((count = in.read(bytes)) >= 0) {
                out.write(bytes, 0, count);
            }
            // This is updated only after the whole segment was copied. The offset check uses it on
            // the next request.
            session.setLastSegmentRequested(segNr);
        }
        finally {
            in.close();
        }
    }

    /**
     * Allow slack on the segment requested.  Useful when seeking.  We accept
     * the earliest segment request.
     */
    private static class SeekDetector {
        private int currentSegment;

        private SeekDetector() {
            this.currentSegment = -1;
        }

        /**
         * A new segment number wakes earlier waiters, which then see the change and report a seek.
         * A repeat of the current number wakes nobody.
         */
        public synchronized boolean detectSubsequentSeek(int segNum, long millis) {
            if (currentSegment != segNum) {
                currentSegment = segNum;
                notifyAll();
            }

            try {
                // The call waits the full time unless woken; an interrupt counts as the timeout.
                wait(millis);
            }
            catch (InterruptedException ignored) { /* do nothing */ }
            boolean ret = currentSegment != segNum;
            // A caller still current after the wait resets to -1, so the next request starts
            // fresh.
            if (!ret) {
                /*
                 * Reset the current segment to undo the work we did in the beginning
                 * of this function.
                 */
                currentSegment = -1;
            }
            return ret;
        }
    }
}
