package com.elrador.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;

/**
 * One output stream writes the file while input streams read it concurrently. Readers wait until
 * more bytes arrive or writing is marked complete.
 */
public class StreamingFile {
    private RandomAccessFile file;
    private File baseFile;
    private boolean writeComplete;
    private FileChannel fileChannel;
    private Object eventLock = new Object();
    
    public String toString() {
        return "Streaming File " + baseFile.getAbsolutePath();
    }
    
    public File getOutputFile() {
        return baseFile;
    }
    
    /** Constructs a writable streaming file backed by the given file. */
    public StreamingFile(File f) throws IOException {
        this(f, false);
    }

    /** Constructs a streaming file backed by f. If writeComplete is true,
     *  no output stream can be obtained and the file is only read. */
    public StreamingFile(File f, boolean writeComplete) throws IOException {
        this.writeComplete = writeComplete;
        // Opened read-write even when writeComplete is true, which creates the file if it is
        // missing.
        file = new RandomAccessFile(f, "rw");
        baseFile = f;
        fileChannel = file.getChannel();
    }

    /** Returns true if writing to this file is done. */
    public boolean isWriteComplete() {
        synchronized (eventLock) {
            return writeComplete;
        }
    }
    
    /**
     * Opens a streaming input stream. This input stream is not obliged to throw
     * an exception if opened before any writing begins.
     */
    public InputStream openInputStream() throws IOException {
        return new StreamingFileInputStream();
    }
    
    /**
     * Opens a streaming output stream. Throws an exception if writing is
     * already complete.
     */
    public OutputStream getOutputStream() throws IOException {
        if (isWriteComplete())
            throw new IOException("A streaming file can only be written to once");
        return new StreamingFileOutputStream();
    }
    
    /**
     * Returns true if the file is opened for writing or reading
     */
    public boolean isOpen() {
        return fileChannel.isOpen();
    }
    
    /**
     * Closes the underlying file, marks writing as complete and wakes up
     * waiting readers.
     */
    public void close() throws IOException {
        try {
            file.close();
        } finally {
            // Done in finally so that waiting readers wake up even when closing the file fails.
            synchronized (eventLock) {
                writeComplete = true;
                eventLock.notifyAll();
            }

            synchronized (this) {
                notifyAll();
            }
        }
    }

    private class StreamingFileInputStream extends InputStream {
        private long fileOffset = 0;
        private ByteBuffer readBuffer;

        public StreamingFileInputStream() {
            // A 64 KiB buffer whose limit starts at 0, so the first read triggers fillBuffer.
            readBuffer = ByteBuffer.allocateDirect(65536);
            readBuffer.limit(0);
        }
        
        /**
         * Returns the number of buffered bytes that can be read immediately.
         */
        public int available() throws IOException {
            return readBuffer.remaining();
        }

        /**
         * Returns 0 if no data is available to be read, and -1 if the end of the
         * file has been reached.
         */
        public int read() throws IOException {
            if (!readBuffer.hasRemaining()) {
                fillBuffer();
               
                if (!readBuffer.hasRemaining()) {
                    if (StreamingFile.this.isWriteComplete())
                        return -1;
                    else
                        return 0;
                }
            }
            
            return readBuffer.get() & 0xFF;
        }

        /**
         * Returns 0 if no data is available to be read, and -1 if the end of the
         * file has been reached.
         */
        public int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        /**
         * Returns 0 if no data is available to be read, and -1 if the end of the
         * file has been reached.
         */
        public int read(byte[] b, int off, int len) throws IOException {
            if (!readBuffer.hasRemaining()) {
                fillBuffer();

                if (!readBuffer.hasRemaining()) {
                    if (StreamingFile.this.isWriteComplete())
                        return -1;
                    else
                        return 0;
                }
            }
            
            // May return fewer than len bytes, because only what is already buffered is copied.
            int maxRead = Math.min(len, readBuffer.remaining());
            readBuffer.get(b, off, maxRead);
            return maxRead;
        }

        /**
         * Leaves the channel open, because the writer and other readers share it.
         */
        public void close() throws IOException {
        }

        private void fillBuffer() throws IOException {
            boolean isWriteComplete = false;
            
            while (!readBuffer.hasRemaining() && !isWriteComplete) {
                // The positional read keeps a separate offset for each reader and leaves the
                // channel position, which the writer uses, untouched.
                if (fileOffset < fileChannel.size()) {
                    readBuffer.clear();
                    fileChannel.read(readBuffer, fileOffset);
                    fileOffset += readBuffer.position();
                    readBuffer.limit(readBuffer.position());
                    readBuffer.position(0);
                } else {
                    if (!isWriteComplete()) {
                        try {
                            synchronized (eventLock) {
                                // The condition is rechecked under eventLock, so a write that
                                // notifies between the size check and wait() is not missed. The 1
                                // s timeout lets a closed channel be noticed.
                                while (fileOffset >= fileChannel.size()
                                    && !isWriteComplete())
                                {
                                    if (!fileChannel.isOpen())
                                        throw new ClosedChannelException();
                                    eventLock.wait(1000);
                                }
                            }
                        } catch (InterruptedException e) {
                            // Interruption surfaces as an I/O error and is not swallowed.
                            throw new InterruptedIOException();
                        }
                    } else {
                        // Reached only when every byte up to the final size has been read, so end
                        // of file is reported after the data is drained.
                        isWriteComplete = true;
                    }
                }
            }
        }
    }
    
    private class StreamingFileOutputStream extends OutputStream {
        public StreamingFileOutputStream() {
        }

        /**
         * An abandoned stream still marks the file complete, so readers stop waiting.
         */
        protected void finalize() throws Throwable {
            try {
                close();
            } finally {
                super.finalize();
            }
        }

        public void write(int b) throws IOException {
            // Only the low 8 bits of b are written.
            write(new byte[]{(byte) b});
        }

        public void write(byte[] b) throws IOException {
            write(b, 0, b.length);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            // Readers are woken after every chunk so they can consume it.
            fileChannel.write(ByteBuffer.wrap(b, off, len));
            synchronized (eventLock) {
                eventLock.notifyAll();
            }
        }
        
        public void flush() throws IOException {
        }

        /**
         * Forces data to storage, then marks writing complete even if forcing fails. The
         * underlying file stays open.
         */
        public void close() throws IOException {
            try {
                fileChannel.force(true);
            } finally {
                synchronized (eventLock) {
                    writeComplete = true;
                    eventLock.notifyAll();
                }
                
                synchronized (StreamingFile.this) {
                    StreamingFile.this.notifyAll();
                }
            }
        }
    }
}
