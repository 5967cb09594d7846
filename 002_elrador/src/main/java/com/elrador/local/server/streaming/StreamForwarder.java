package com.elrador.local.server.streaming;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Thread to continuously read from and write to the given streams.
 */
public class StreamForwarder implements Runnable {
    /**
     * The stream to read from.
     */
    private InputStream in;

    /**
     * The stream to write to.
     */
    private OutputStream out;

    /**
     * If closeOutWhenDone is true then close out the out stream when copying is
     * done
     */
    private boolean closeOutWhenDone;

    /**
     * true if this StreamForwarder is running.
     */
    private boolean running;

    /**
     * The background thread. This is the actual copying code.
     */
    private Thread thread;

    /**
     * @param i The input stream we will read from
     * @param o The output stream we will write to
     * @param closeWhenDone If true, then close the output stream when finished.
     */
    public StreamForwarder(final InputStream i, final OutputStream o, boolean closeWhenDone) {
        in = i;
        out = o;
        closeOutWhenDone = closeWhenDone;
    }

    /**
     * Reads from a stream and closes it when the job is complete.
     * @param i The input stream we will read from.
     */
    public StreamForwarder(final InputStream i) {
        this(i, null, false);
    }

    /**
     * Set the handler running.
     */
    public void start() {
        // Daemon thread, so an unfinished copy does not keep the JVM alive.
        thread = new Thread(this, "Stream Forwarder: " + this);
        thread.setDaemon(true);
        synchronized(this) {
            // Set before the thread starts so the first loop check in run cannot see false and
            // quit at once.
            running = true;
        }
        thread.start();
    }

    /**
     * the forwarder is waiting for an event to occur that will
     * cause it to stop:
     * - the end of the input stream has been reached or
     * - stop has been called
     */
    public void waitFor() {
        // An interrupt of the waiting thread is swallowed, and waitFor returns without the copy
        // having finished.
        if (thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Stop the handler.
     * If interrupt==true this interrupts the Stream Forwarder thread,
     * otherwise it waits for the thread to finish.
     */
    public void stop(boolean interrupt) {
        synchronized(this) {
            if (!running) return;
            running = false;
        }
        // stop(false) blocks until the thread exits. That happens only after the next read returns
        // data or end of stream.
        if (thread.isAlive()) {
            if (interrupt) {
                thread.interrupt();
            } else {
                this.waitFor();
            }
        }
    }

    /**
     * The main body of the handler. Keep copying from input to the output
     */
    public void run() {
        try {
            byte[] buffer = new byte[4096];
            int read;
            try {
                // The running check comes after each read, so a block read after stop is dropped,
                // not written.
                while ((read = in.read(buffer)) >= 0) {
                    synchronized(this) {
                        if (!running) {
                            break;
                        }
                    }
                    // With no output stream, the input is drained and discarded until end of
                    // stream.
                    if (null != out) {
                        out.write(buffer, 0, read);
                    }
                }
            } finally {
                try {
                    if (closeOutWhenDone) {
                        if (null != out) {
                            out.close();
                        }
                    }
                } finally {
                    // The input is always closed by this thread. The output is closed only when
                    // closeOutWhenDone was given.
                    in.close();
                }
            }
        } catch (IOException e) {
            /* ignore */
        }
    }
}
