package com.elrador.server;

import com.elrador.app.RunnableManager;
import com.elrador.app.component.ComponentException;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.AppSettings;
import com.elrador.file.RemoteFile;
import com.elrador.util.HelperFileWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class runs a server socket on this machine that answers icon overlay
 * requests of shell extensions. Each line a client sends is a path; the answer
 * line is the overlay index of that path, as the getIconOverlayIndex action of
 * InfoServlet gives it (RemoteFile.IconIndex.NONE for a path that is neither in
 * the drive nor in a linked folder). A line "close" ends the session.
 */
public class ShellExtIconOverlayServer implements StartupComponent, ShutdownComponent, Runnable {

	private static int NUM_THREADS = 2;
	private static ShellExtIconOverlayServer server;
	private static final String CLOSE = "close";
	private ServerSocket socket;
	private ExecutorService pool;
	private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());

	private Thread waitThread;

	private volatile boolean isListening;

	private static Log log = LogFactory.getLog(ShellExtIconOverlayServer.class);

	private long ioCheckRunnableId;

	/**
	 * Lazily creates the single server, trying ports 7720 through 7739 in order. If none of them
	 * binds, null is returned. On success the port is stored under "icon" and written to the
	 * helper file "icon".
	 */
	public static ShellExtIconOverlayServer getServer() {
		if (server == null) {
			int port = 7720;
			boolean success = false;

			while (!success && port < 7740) {
				try {
					server = new ShellExtIconOverlayServer(port);
					success = true;
				} catch (IOException e) {
					log.info("Port " + port + " is taken, trying: " + (port + 1), e);
					port = port + 1;
				}
			}

			if (success) {
				AppSettings.setServerPort("icon", port);
				server.ioCheckRunnableId = HelperFileWriter.getFileWriterRunnable("icon", Integer.toString(port));
			}
		}

		return server;
	}

	private ShellExtIconOverlayServer(int port) throws IOException {
		// Shell extensions run on this machine only, so the socket listens on loopback.
		socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		pool = Executors.newFixedThreadPool(NUM_THREADS);
	}

	public void startup() {
		if (isListening) {
			return;
		}

		waitThread = new Thread(this, "ShellExtIconOverlayServer");
		waitThread.setDaemon(true);
		this.isListening = true;
		waitThread.start();
	}

	public void shutdown() throws ComponentException {
		this.isListening = false;

		pool.shutdown();
		try {
			// Closing the server socket ends the accept loop; closing the clients ends their
			// blocked reads.
			socket.close();
			synchronized (clients) {
				for (Socket client : clients) {
					client.close();
				}
			}

			if (!pool.awaitTermination(1, TimeUnit.SECONDS)) {
				pool.shutdownNow();
				if (!pool.awaitTermination(1, TimeUnit.SECONDS))
					log.error("Icon overlay thread pool did not terminate");
			}
		} catch (Exception e) {
			throw new ComponentException(e);
		}

		RunnableManager.getInstance().unregisterRunnable(ioCheckRunnableId);

		try {
			if ((waitThread != null) && waitThread.isAlive()) {
				waitThread.join(1);
			}
		} catch (InterruptedException e) {
			log.error("Icon overlay socket thread was interruped", e);
		}
	}

	public void run() {
		while (isListening) {
			try {
				final Socket client = socket.accept();
				pool.execute(new Runnable() {
					public void run() {
						serve(client);
					}
				});
			} catch (IOException e) {
				if (socket.isClosed()) {
					break;
				}
			}
		}
	}

	/**
	 * Answers one overlay index per path line until the client closes or sends "close".
	 */
	private void serve(Socket client) {
		clients.add(client);
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
			PrintWriter out = new PrintWriter(new OutputStreamWriter(client.getOutputStream(), "UTF-8"));
			String path;
			while (isListening && (path = in.readLine()) != null) {
				if (path.trim().equals(CLOSE)) {
					break;
				}
				out.write(getIconOverlayIndex(path) + "\r\n");
				out.flush();
			}
		} catch (IOException e) {
			if (isListening) {
				log.error("icon overlay socket shutdown improperly", e);
			}
		} finally {
			clients.remove(client);
			try {
				client.close();
			} catch (IOException e) {
				log.error("error closing socket ", e);
			}
		}
	}

	/**
	 * The same lookup as InfoServlet's getIconOverlayIndex: a path in the drive, else a path
	 * in a linked folder.
	 */
	private static String getIconOverlayIndex(String path) {
		RemoteFile rfile = RemoteFile.getByPhysicalPath(path);
		if (rfile == null) {
			rfile = RemoteFile.getFileUnderWatch(new File(path), false);
		}
		return ServletHelper.getIconOverlayIndex(rfile);
	}
}
