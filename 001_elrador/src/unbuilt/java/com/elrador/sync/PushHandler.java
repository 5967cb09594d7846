/*
 * Keeps a single background connection to a push server whose host, port and secret key are
 * re-read from server settings before each connect. Callers queue JSON maps as bytes through
 * writeData, and the push thread flushes them through a non-blocking selector; incoming bytes are
 * split on CR, parsed, and a pull command starts a sync. Each connection first queues a subscribe
 * message and then sends periodic heartbeats. On disconnect or any exception the socket is closed
 * and the loop retries after a randomized backoff that grows with repeated failures.
 */
package com.elrador.sync;

import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.ServerSettings;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.remote.Authentication;
import com.elrador.util.APIHelper;
import com.elrador.util.JSONReader;
import com.elrador.util.JSONWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PushHandler implements StartupComponent, ShutdownComponent, Runnable {
	private static PushHandler handler;
	private static Log        log = LogFactory.getLog(PushHandler.class);
	private static long       MIN_TIME_TO_SLEEP = 2000L;
	private static int        CONNECT_TIMEOUT = 5000; // milliseconds
	private static int        HEARTBEAT_FREQUENCY = 60 * 1000; // milliseconds
	private static long MIN_BACKOFF = 1 * 5 * 1000; // milliseconds
	private static long MAX_BACKOFF = 5 * 60 * 1000; // milliseconds
	/**
	 * Ends every outgoing message and marks where each incoming message stops.
	 */
	private static char 	  CR =  0;

	private Thread            pushThread;
	/**
	 * volatile because shutdown clears it from another thread while run polls it.
	 */
	private volatile boolean  isRunning = false;

	private String            host;
	private int               port;
	private String            secretKey;
	private SocketChannel socketChannel = null;

	private Selector selector;
	/**
	 * Filled by writeData from any caller and drained by the push thread; writeData and
	 * writeToSocketChannel guard it with its monitor.
	 */
	private Queue<ByteBuffer> writeQueue;
	/**
	 * Holds the bytes of an incoming message until its delimiter arrives, so one message may span
	 * several reads.
	 */
	private ByteArrayOutputStream readBuffer;
	private long lastHeartBeat;
	private boolean connected;
	private boolean endOfStream;
	
	/**
	 * Command names travel in lowercase, so PULL is sent as pull and is matched back by
	 * uppercasing.
	 */
	private enum ServerCommands {
		PULL;
		public String getName() {
			return name().toLowerCase(Locale.ENGLISH);
		}

	}

	private enum ClientCommands {
		SUBSCRIBE,
		HEARTBEAT;
		public String getName() {
			return name().toLowerCase(Locale.ENGLISH);
		}
	}

	private enum Keys {
		COMMAND,
		CLIENT_ID,
		BODY,
		SECRET_KEY;
		public String getName() {
			return name().toLowerCase(Locale.ENGLISH);
		}
	}

	private PushHandler() {
		this.secretKey = "";
		this.host = "";
		this.port = 0;
		this.connected = false;

		this.writeQueue = new LinkedList<ByteBuffer>();
		this.readBuffer = new ByteArrayOutputStream();
	}

	public static PushHandler getHandler() {
		if (handler == null) {
			handler = new PushHandler();
		}
		return handler;
	}

	public void shutdown() {
		try {
			isRunning = false;
			// Waits at most 1 ms; the daemon thread may still be sleeping and then exits at its
			// next isRunning check.
			pushThread.join(1);
		} catch (Exception e) {
			log.error("Cannot join push thread", e);
		}
	}

	public void startup() {
		if (isRunning) {
			return;
		}
		isRunning = true;
		pushThread = new Thread(this, "PushHandler");
		pushThread.setDaemon(true);
		pushThread.start();
	}

	public void run() {
		long timeToSleep = MIN_TIME_TO_SLEEP; // Time to sleep before trying again
		int failureCount = 0;
		while (isRunning) {
			try {
				connected = false;
				connectToPushSocket();

				performHandShake();
				// At this point the subscribe message is only queued; the loop below sends it.
				failureCount = 0;

				while(isRunning) {
					SelectionKey key = socketChannel.keyFor(selector);
					// Interest is set to write while anything is queued and back to read
					// otherwise, so pending output is flushed before reads are selected again.
					if (!writeQueue.isEmpty()) {
						// item ready for writing
						if (key.interestOps() != SelectionKey.OP_WRITE) {
							key.interestOps(SelectionKey.OP_WRITE);
						}
					} else {
						if (key.interestOps() != SelectionKey.OP_READ) {
							key.interestOps(SelectionKey.OP_READ);
						}
					}
					selector.select(5 * 1000);

					// Process socket channels
					Set eligibleKeys = selector.selectedKeys();
					Iterator i = eligibleKeys.iterator();

					while (i.hasNext()) {
						key = (SelectionKey) i.next();
						// Selected keys must be removed by hand, or the selector reports them
						// again on the next pass.
						i.remove();
						if (!key.isValid()) {
							continue;
						}
						// Check what event is available and deal with it
						if (key.isReadable()) {
							readFromSocketChannel();
						}
						if (key.isWritable()) {
							writeToSocketChannel();
						}
					}
					connected = socketChannel.isConnected() && !endOfStream;
					if (!connected) {
						break;
					}
					sendHeartBeat();
					Thread.sleep(200);
				}
			} catch(Exception e) {
				// Any exception from settings, connect, I/O or message handling is counted and
				// leads to a close and retry.
				failureCount++;
			}

			if (connected) {
				log.info("Disconnected from push server");
			}

			closeSocket();
			connected = false;

			// The sleep is the square of consecutive failures times a random 2000–7000 ms: 2
			// failures give 8000–28000 ms, and at 10 failures at least 200000 ms, with anything
			// above 300000 capped. After a clean disconnect failureCount is 0, so the result of 0
			// is raised to 2000 ms.
			timeToSleep = (failureCount * failureCount) * ((long)((Math.random() * (MIN_BACKOFF) + MIN_TIME_TO_SLEEP)));
			if(timeToSleep > MAX_BACKOFF) {
				timeToSleep = MAX_BACKOFF;
			} else if (timeToSleep < MIN_TIME_TO_SLEEP) {
				timeToSleep = MIN_TIME_TO_SLEEP;
			}
			try {
				Thread.sleep(timeToSleep);
			} catch(InterruptedException e) {
				log.error("Sleeping thread was interrupted", e);
			}
		}
	}

	public boolean isConnected() {
		return connected;
	}

	private void connectToPushSocket() throws RemoteServerException, IOException {
		ServerSettings.syncFromServer();
		host      = ServerSettings.getPushServerHost();
		port      = ServerSettings.getPushServerPort();
		secretKey = ServerSettings.getPushServerSecretKey();

		if (host == null || host.length() == 0) {
			throw new RemoteServerException("Improper host information");
		}
		if(port < 0) {
			throw new RemoteServerException("Improper port information");
		}

		InetSocketAddress socketAddress = new InetSocketAddress(host, port);
		socketChannel = SocketChannel.open();
		// The connect blocks for up to CONNECT_TIMEOUT; only afterwards does the channel switch to
		// non-blocking for use with the selector.
		socketChannel.socket().connect(socketAddress, CONNECT_TIMEOUT);
		socketChannel.configureBlocking( false );
		selector = SelectorProvider.provider().openSelector();
		socketChannel.register(selector, SelectionKey.OP_READ);
		log.info("Connected to push server: " + host);

		// Drops partial input, unsent messages and the end-of-stream flag left by an earlier
		// connection, and restarts the heartbeat clock.
		readBuffer.reset();
		writeQueue.clear();
		endOfStream = false;
		lastHeartBeat = System.currentTimeMillis();
	}
	
	private void performHandShake() {
		Map<String, Object> obj = new HashMap<String, Object>();
		obj.put(Keys.COMMAND.getName(), ClientCommands.SUBSCRIBE.getName());
		obj.put(Keys.CLIENT_ID.getName(), Authentication.getInstance().getAuthToken());
		obj.put(Keys.SECRET_KEY.getName(), this.secretKey);
		writeData(obj);
	}

	private void sendHeartBeat() {
		// At most one heartbeat per minute; since lastHeartBeat is set on connect, the first one
		// goes out about 60 s after connecting.
		if((System.currentTimeMillis() - lastHeartBeat) < HEARTBEAT_FREQUENCY) {
			return;
		}
		Map<String, Object> obj = new HashMap<String, Object>();
		obj.put(Keys.COMMAND.getName(), ClientCommands.HEARTBEAT.getName());
		writeData(obj);
		lastHeartBeat = System.currentTimeMillis();
	}

	public void writeData(Map<String, Object> sendMsg) {
		JSONWriter writer = new JSONWriter();
		String data = writer.write(sendMsg);
		ByteArrayOutputStream sendBuffer = new ByteArrayOutputStream();
		OutputStreamWriter out = new OutputStreamWriter(sendBuffer);
		try {
			out.write(data);
			out.write(CR);
			// The flush moves the writer's buffered characters into sendBuffer before it is
			// copied, and CR follows the JSON text.
			out.flush();
		} catch (IOException e) {}
		synchronized (writeQueue) {
			writeQueue.add(ByteBuffer.wrap(sendBuffer.toByteArray()));
		}
	}

	private void writeToSocketChannel() throws IOException {
		long bytesWritten = 0;
		synchronized (writeQueue) {
			while (!writeQueue.isEmpty())
			{
				ByteBuffer buff = writeQueue.peek();
				// A buffer stays at the head of the queue until fully written; a partial write
				// stops the loop, and the rest goes out on the next writable event, which keeps
				// messages in order.
				long remainingBytes = bytesWritten + buff.remaining();
				socketChannel.write(buff);
				bytesWritten = remainingBytes - buff.remaining();
				if (buff.remaining() > 0) {
					// remaining bytes to be written
					break;
				}
				else {
					writeQueue.poll();
				}
			}
		}
	}

	private void readFromSocketChannel() throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(0x1000);
		int bytesRead = 0;
		while ((bytesRead = socketChannel.read(buffer)) > 0) {
			// rewind sets the position back to 0, so exactly the bytesRead bytes just filled are
			// walked.
			buffer.rewind();
			for(int i=0; i<bytesRead; i++) {
				byte b = buffer.get();
				// The delimiter itself is never stored; the bytes before it are decoded with the
				// default charset and handled as one message.
				if (b == CR) {
					readBuffer.flush();
					Reader inReader = new InputStreamReader(new ByteArrayInputStream(readBuffer.toByteArray()));
					StringBuffer data = new StringBuffer();
					char[] cbuf = new char[1024];
					int charsRead;
					while((charsRead = inReader.read(cbuf)) > 0) {
						data.append(cbuf, 0, charsRead);
					}
					processMessage(data.toString());
					readBuffer.reset();
				} else {
					readBuffer.write(b);
				}
			}
			buffer.clear();
		}
		// A read result of -1 means the server closed its side; run sees endOfStream and
		// reconnects.
		if (bytesRead < 0) {
			endOfStream = true;
		}
	}
	
	private void closeSocket() {
		try {
			if(socketChannel != null) {
				try {
					// Completes a pending connect before closing and ignores any error from it, so
					// the close still happens.
					if(socketChannel.isConnectionPending()) {
						socketChannel.finishConnect();
					}
				}
				catch (IOException ignored) {
				}
				log.debug("Closing push server connection");
				if(socketChannel.socket() != null) {
					socketChannel.socket().close();
				}
			}
			if(selector != null) {
				selector.close();
			}
		} catch(IOException e) {
			log.error("Error closing socket", e);
		}
	}
	
	private void processMessage(String data) {
		JSONReader reader = new JSONReader();
		Map<String, Object> body = null;
		Map<String, Object> message = (Map<String, Object>) reader.read(data);
		if(message == null) {
			return;
		}
		if(!message.containsKey(Keys.BODY.getName())) {
			return;
		}
		// The body field holds JSON text of its own, which is parsed a second time to reach the
		// command.
		body = (Map<String, Object>) reader.read(APIHelper.getValue(message, Keys.BODY.getName(), ""));
		if(body.containsKey(Keys.COMMAND.getName())) {
			String commandString = APIHelper.getValue(body, Keys.COMMAND.getName(), "");
			log.info("Processing push command: " + commandString);
			// A name not in ServerCommands makes valueOf throw IllegalArgumentException, which
			// propagates to run and forces a reconnect.
			ServerCommands command = ServerCommands.valueOf(commandString.toUpperCase(Locale.ENGLISH));
			switch (command) {
				case PULL:
					SyncManager.getInstance().forceSync();
					break;
			}
		}
	}
}
