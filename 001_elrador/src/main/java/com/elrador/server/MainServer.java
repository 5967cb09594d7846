package com.elrador.server;

import com.elrador.app.RunnableManager;
import com.elrador.app.component.ComponentException;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.AppSettings;
import com.elrador.util.HelperFileWriter;

import java.net.BindException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.thread.BoundedThreadPool;

/**
 * This class is responsible for starting and stopping the local http server
 * that serves action requests.
 */
public class MainServer implements StartupComponent, ShutdownComponent {
	
	/** The server. */
	protected Server server;

	/** Runnable used to check port usage. **/
	protected long portCheckRunnableId;

	/** The log for this class. */
	protected Log log = LogFactory.getLog(MainServer.class);

	/** The servlet we use to service user requests */
	protected InfoServlet infoServlet;
	
	/** Singleton instance. **/
	protected static MainServer instance = null;

	/**
	 * Created on the first call; later calls return the same instance.
	 */
	public static MainServer getInstance(){
		if(instance == null)
			instance = new MainServer();
		return instance;
	}

	/**
	 * Starts a new jetty server if one is not already started
	 * @throws ComponentException 
	 */
	public void startup() throws ComponentException {
		// A second startup while the server runs does nothing, so the port and settings stay
		// unchanged.
		if (this.server != null && this.server.isRunning()) {
			return;
		}

		int port = 7660;
		// Tries 20 ports; e.g. if 7660 and 7661 are taken, two BindExceptions occur and the loop
		// stops at 7662.
		while (port < 7680) {
			try {
				// A fresh Server is built for each attempt, because the one that failed to bind
				// was stopped.
				this.server = new Server();

				BoundedThreadPool threadpool = new BoundedThreadPool();
				threadpool.setMaxThreads(20);
				server.setThreadPool(threadpool);

				Connector connector = new SocketConnector();
				connector.setPort(port);
				connector.setMaxIdleTime(30000);
                connector.setHost("127.0.0.1");
				server.setConnectors(new Connector[] { connector });

				Context context = new Context(this.server, "/", Context.NO_SESSIONS);

				// servlet exposing api calls
				this.infoServlet = new InfoServlet();
				ServletHolder infoServletHolder = new ServletHolder(this.infoServlet);
				infoServletHolder.setInitOrder(5);
				context.addServlet(infoServletHolder, "/actions/*");

				context.start();
				this.server.start();
			} catch(BindException be) {
				try {
					// Stops the half-started server before the next port is tried.
					this.server.stop();
				} catch (Exception e) {
					log.warn("Could not stop server on port " + port, e);
				}
				log.info("Port " + port + " is taken, trying: " + (port+1));
				port++;
				continue;
			} catch (Exception e) {
				// Any failure other than a port conflict ends the search at once.
				throw new ComponentException(e);
			}
			break;
		}

		// Reached only when all 20 ports failed, since the loop then exits with port equal to
		// 7680.
		if (port >= 7680) {
			throw new ComponentException(new BindException("No free port between 7660 and 7679"));
		}

		AppSettings.setServerPort("http", port);
		// The returned id is kept so shutdown can unregister this runnable.
		portCheckRunnableId = HelperFileWriter.getFileWriterRunnable("port", Integer.toString(port));

		// at this point, application is considered fully pre-initialised
		AppSettings.setInitialized();

		AppSettings.save();
	}

	public void shutdown() throws ComponentException {
		RunnableManager.getInstance().unregisterRunnable(portCheckRunnableId);
		if (this.infoServlet != null) {
			this.infoServlet.shutdown();
		}
		this.infoServlet = null;
		if (this.server != null) {
			try {
				this.server.stop();
				this.server.join();
			} catch (Exception e) {
				throw new ComponentException(e);
			}
		}
		// Clearing the field lets a later startup build a new server instead of returning early.
		this.server = null;
	}

	public static synchronized void startServer() throws Exception {
	}

	public static void shutdownServer() throws Exception {
	}
}
