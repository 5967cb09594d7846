package com.elrador.io;

import com.elrador.file.RemoteFile;
import com.elrador.filesystem.StreamingRandomAccessFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.AbstractContentBody;

/**
 * A multipart body that sends a part of a file (a temp file, or the content of the RemoteFile
 * itself) and reports what it has written to a progress dispatcher, within the upload limit of
 * ThrottleManager.
 */
public class RemoteFileBody extends AbstractContentBody {

    private static final int BUFFER_SIZE = 10240;

    private final SpeedProgressDispatcher dispatcher;
    private final RemoteFile file;
    /**
     * The file to read, or null to read the RemoteFile's content.
     */
    private final File source;
    private final long offset;
    private final long length;

    private long totalSize;

    /**
     * When set, this body makes its file the dispatcher's current file and reports it complete
     * when written (several bodies in one request).
     */
    private boolean verboseDispatch;

    public RemoteFileBody(SpeedProgressDispatcher dispatcher, RemoteFile file, File source) {
        this(dispatcher, file, source, 0, source.length());
    }

    public RemoteFileBody(SpeedProgressDispatcher dispatcher, RemoteFile file, File source, long offset, long length) {
        super("application/octet-stream");
        this.dispatcher = dispatcher;
        this.file = file;
        this.source = source;
        this.offset = offset;
        this.length = length;
        this.totalSize = length;
    }

    public RemoteFileBody(SpeedProgressDispatcher dispatcher, RemoteFile file, long offset, long length) {
        this(dispatcher, file, null, offset, length);
    }

    public void setVerboseDispatch(boolean verboseDispatch) {
        this.verboseDispatch = verboseDispatch;
    }

    /**
     * The size that progress is measured against.
     */
    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public String getFilename() {
        return file.getName();
    }

    public String getCharset() {
        return null;
    }

    public String getTransferEncoding() {
        return "binary";
    }

    public long getContentLength() {
        return length;
    }

    public void writeTo(OutputStream out, int mode) throws IOException {
        writeTo(out);
    }

    public void writeTo(OutputStream out) throws IOException {
        if (verboseDispatch) {
            dispatcher.setCurrentFile(file);
            dispatcher.setStartSize(0);
        }
        InputStream in = (source != null) ? new FileInputStream(source)
                : new StreamingRandomAccessFile(file, "r", true);
        try {
            long skipped = 0;
            while (skipped < offset) {
                long n = in.skip(offset - skipped);
                if (n <= 0) {
                    throw new IOException("Cannot reach offset " + offset + " of " + file);
                }
                skipped += n;
            }
            byte[] buffer = new byte[BUFFER_SIZE];
            long written = 0;
            while (written < length) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, length - written));
                if (n == -1) {
                    throw new IOException("Unexpected end of " + file + " after " + written + " bytes");
                }
                out.write(buffer, 0, n);
                written += n;
                ThrottleManager.requestBandwidth(file.getServerId(), n, false);
                dispatcher.dispatchProgress(written, totalSize);
            }
            out.flush();
        } finally {
            in.close();
        }
        if (verboseDispatch) {
            dispatcher.dispatchComplete();
        }
    }
}
