package com.elrador.local.server.streaming;

import com.elrador.local.server.LocalServerFile;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provide stream for audio or video
 */
public interface MediaStreamingService {
    /**
     * Service requests for a (audio/video) file. Fills in HttpServletResponse appropriately.
     *
     * @param lsf The file to transcode
     * @param req The request (contains streaming params)
     * @param resp The response to fill out.
     */
    void service(LocalServerFile lsf, final HttpServletRequest req, HttpServletResponse resp)
            throws IOException;

    /**
     * Is it possible to write the file in one of the formats given in the list?
     * If this method returns true, then #service(..) can be used to write the file out in one of
     * those formats.
     *
     * @param lsf The File in question
     * @param formatList List of File formats, for example ["flv", "mp3"].
     * @return Is it possible to write the file in one of the formats given in the list?
     */
    boolean canWriteFormat(LocalServerFile lsf, List<String> formatList);
}
