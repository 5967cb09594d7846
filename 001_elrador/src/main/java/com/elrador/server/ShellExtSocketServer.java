/*
 * Runs a loopback listener for shell extension requests as a lazily created singleton. getServer
 * binds the first free port from 7700 to 7719, stores it in AppSettings and passes it to
 * HelperFileWriter, keeping the returned runnable id. startup launches a daemon thread that runs
 * run, which accepts connections and hands each to a ShellExtCacheHandler on a two-thread pool.
 * shutdown clears the listening flag, closes handler connections, the pool and the socket, then
 * unregisters the runnable id. Closing the socket is what ends an accept call blocked in run.
 */
package com.elrador.server;

import com.elrador.app.RunnableManager;
import com.elrador.app.component.ComponentException;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.AppSettings;
import com.elrador.util.HelperFileWriter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class runs a server socket that listens for shell extension requests
 * and hands each connection to a ShellExtCacheHandler.
 *
 */
public class ShellExtSocketServer implements StartupComponent, ShutdownComponent, Runnable {

	/**
	 * Fixed size of the handler pool: at most two connections are served at once, and further
	 * handlers wait in the pool's queue.
	 */
	private static int NUM_THREADS = 2;
	/**
	 * Set by getServer, and left null when no port in the range could be bound.
	 */
	private static ShellExtSocketServer server;
    private ServerSocket socket;
    private ExecutorService pool;    

    private Thread waitThread;

    /**
     * Volatile because it is written by the thread calling startup or shutdown and read by the
     * accept thread.
     */
    private volatile boolean isListening;	
    
    private static Log log = LogFactory.getLog(ShellExtSocketServer.class);

    /**
     * Id kept from HelperFileWriter so shutdown can pass it to RunnableManager.unregisterRunnable.
     */
    private long spCheckRunnableId;

    public static ShellExtSocketServer getServer() {
    	if (server == null) {
    		int port = 7700;
    		boolean success = false;
    		
    		// If 7700 and 7701 are taken, the third pass binds 7702; if all twenty ports fail,
    		// server stays null, null is returned, and the next call starts again at 7700.
    		while (!success && port < 7720) {
    			try {
					server = new ShellExtSocketServer(port);
					success = true;
				} catch (IOException e) {
					log.info("Port " + port + " is taken, trying: " + (port + 1), e);
					port = port + 1;
				}
    		}

    		if (success) {
    			// Only reached with a bound port, so the stored port and the runnable id always
    			// match the live socket.
    			AppSettings.setServerPort("socket", port);
    			server.spCheckRunnableId = HelperFileWriter.getFileWriterRunnable("socket", Integer.toString(port));
    		}
    	}

    	return server;
    }

    /**
     * Binding happens in the constructor so getServer can catch the IOException per port; up to 50
     * pending connections may queue.
     */
    private ShellExtSocketServer(int port) throws IOException {
    	// Shell extensions run on this machine only, so the socket listens on loopback.
    	socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    	pool = Executors.newFixedThreadPool(NUM_THREADS);
    }

	public void startup() {
        // Prevents a second accept thread when startup is called again.
        if (isListening) {
        	return;
        }
        
        waitThread = new Thread(this, "ShellExtSocketServer");
        // Daemon, so a thread blocked in accept does not keep the JVM running.
        waitThread.setDaemon(true);
        // Set before start so the loop in run sees true on its first check.
        this.isListening = true;
        waitThread.start();       
	}

	public void shutdown() throws ComponentException {
        this.isListening = false;
        
        ShellExtCacheHandler.closeConnections();
        
        // The pool stops taking new handlers first; closing the socket next makes the blocked
        // accept throw, and run then exits on isClosed.
        pool.shutdown();
        try {
            socket.close();
            
            // Waits up to one second, then interrupts running handlers with shutdownNow and waits
            // one more second before logging.
            if (!pool.awaitTermination(1, TimeUnit.SECONDS)) {
                pool.shutdownNow();
                if (!pool.awaitTermination(1, TimeUnit.SECONDS))
                    log.error("Server Socket Thread pool did not terminate");
            }
        } catch (Exception e) {
        	// A failure here is rethrown, so the runnable is not unregistered and the thread is
        	// not joined.
        	throw new ComponentException(e);
        }

        RunnableManager.getInstance().unregisterRunnable(spCheckRunnableId);
        
        try {
            if ((waitThread != null) && waitThread.isAlive()) {
                // Waits at most one millisecond; shutdown does not block until the accept thread
                // ends.
                waitThread.join(1);
            }
        } catch (InterruptedException e) {
            log.error("Server socket thread was interruped", e);
        }
	}

	public void run() {
		while (isListening) {
			try {
				// accept failures are swallowed and the loop rechecks the flag; once the socket
				// is closed the loop ends.
				ShellExtCacheHandler handler = new ShellExtCacheHandler(socket.accept());
				pool.execute(handler);
			} catch (IOException e) {
				if (socket.isClosed()) {
					break;
				}
			}
		}
	}
}
