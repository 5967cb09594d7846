package com.elrador.local.server.streaming;

import com.elrador.io.StreamingFile;
import com.elrador.local.server.LocalServerFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Encapsulates {@link StreamingFile} and additional information about an audio stream.
 */
public class StreamingAudio {
    private StreamingFile streamingFile;
    private LocalServerFile sourceFile;
    private StreamingAudioQuality quality;
    private String targetFormat;
    private long timestamp;

    /**
     * Has setStarted been called?
     */
    private boolean started = false;
    /**
     * Whether setFinished has been called. This therefore indicates that the transcoding process has
     * finished.
     */
    private boolean finished = false;
    /**
     * What HTTP status code should be returned?
     */
    private int status = HttpServletResponse.SC_NOT_FOUND;
    /**
     * Deletes transcoded file when discarded from cache.
     */
    private boolean shouldDelete = false;

    /**
     * With createOutputFile, transcoded data goes to a new temp file that is marked for deletion.
     * Without it, the source file is served as is and there is no output stream.
     */
    public StreamingAudio(LocalServerFile sourceFile,
                          String targetFormat,
                          StreamingAudioQuality quality,
                          boolean createOutputFile) throws IOException {
        this.sourceFile = sourceFile;
        this.targetFormat = targetFormat;
        this.quality = quality;
        if (createOutputFile) {
            this.streamingFile = new StreamingFile(File.createTempFile("zumo-audio-",
                                                     "." + targetFormat));
            shouldDelete = true;
        } else {
            this.streamingFile = null;
            shouldDelete = false;
        }
        // The timestamp starts at construction and moves only through updateTimestamp.
        updateTimestamp();
    }

    /**
     * Get the output file for this Streaming Audio file.
     * This file will either be the file that has been already transcoded, or the file that will hold
     * the transcoded data.
     */
    public File getOutputFile() {
        if (streamingFile != null) {
            return streamingFile.getOutputFile();
        } else {
            // When nothing is transcoded, the source file itself is the output.
            return sourceFile.getFile();
        }
    }

    /**
     * Opens an input stream to the file that will/has been transcoded
     * @return InputStream the input stream.
     */
    public InputStream openInputStream() throws IOException {
        if (streamingFile != null) {
            return streamingFile.openInputStream();
        } else {
            return new FileInputStream(sourceFile.getFile());
        }
    }

    public OutputStream getOutputStream() throws IOException {
        if (streamingFile != null) {
            return streamingFile.getOutputStream();
        } else {
            // Callers must check whether a temp file was created before writing.
            throw new IllegalStateException("can't get OutputStream for non-transcoded StreamingAudio");
        }
    }

    public LocalServerFile getSourceFile() {
        return sourceFile;
    }

    public StreamingAudioQuality getQuality() {
        return quality;
    }

    public String getTargetFormat() {
        return targetFormat;
    }

    public int getBitrate() {
        return quality.getBitrate();
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void updateTimestamp() {
        this.timestamp = System.currentTimeMillis();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setStarted() {
        // The status starts as SC_NOT_FOUND, so failed() is true until setStarted is called or
        // another status is set.
        setStatus(HttpServletResponse.SC_OK);
        started = true;
    }

    public void setFinished() {
        finished = true;
    }

    /**
     * True before setStarted. After it, true until setFinished or until a status other than SC_OK
     * is set.
     */
    public boolean isTranscoding() {
        return (!started) || (!finished && !failed());
    }

    public boolean hasStarted() {
        return started;
    }

    public boolean successful() {
        // Requires both setFinished and a status still at SC_OK.
        return finished && !failed();
    }

    public boolean failed() {
        return status != HttpServletResponse.SC_OK;
    }

    public boolean shouldDelete() {
        return shouldDelete;
    }

    public void setShouldDelete(boolean shouldDelete) {
        this.shouldDelete = shouldDelete;
    }

    public String toString() {
        return "Audio Stream=" + this.getOutputFile().getAbsolutePath() + ", Format=" + getTargetFormat() + "@" + getBitrate() + ", Original file=" + sourceFile;
    }
}
