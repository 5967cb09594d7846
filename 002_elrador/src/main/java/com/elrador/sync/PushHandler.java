package com.elrador.sync;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.elrador.app.Application;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.ServerSettings;
import com.elrador.configuration.UserSettings;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RemoteFile;
import com.elrador.remote.Authentication;
import com.elrador.util.APIHelper;
import com.elrador.util.JSONWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class PushHandler implements StartupComponent, ShutdownComponent, Runnable {

    private Thread pushThread;

    private volatile boolean isRunning = false;

    private String host;

    private int port;

    private String secretKey;

    private SocketChannel socketChannel = null;

    private Selector selector;

    private Queue<ByteBuffer> writeQueue;

    private ByteArrayOutputStream readBuffer;

    private long lastHeartBeat;

    private boolean connected;

    private static PushHandler handler;

    private static Log log = LogFactory.getLog(PushHandler.class);

    private static long MIN_TIME_TO_SLEEP = 2000L;

    private static int CONNECT_TIMEOUT = 5000;

    private static int HEARTBEAT_FREQUENCY = 1 * 60 * 1000;

    private static long MIN_BACKOFF = 5 * 1000;

    private static long MAX_BACKOFF = 5 * 60 * 1000;

    private static char CR = '\u0000';

    private enum ServerCommands {
        PULL,
        LOCAL_SERVER_REFRESH,
        INVALIDATE_PATHS,
        METADATA_UPDATES;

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
        secretKey = "";
        host = "";
        port = 0;
        connected = false;
        writeQueue = new LinkedList<ByteBuffer>();
        readBuffer = new ByteArrayOutputStream();
    }

    public static synchronized PushHandler getHandler() {
        if (handler == null) {
            handler = new PushHandler();
        }
        return handler;
    }

    @Override
    public void shutdown() {
        try {
            isRunning = false;
            closeSocket();
            if (pushThread != null) {
                pushThread.join(1);
            }
            pushThread = null;
        } catch (Exception ex) {
            log.error("Cannot join push thread", ex);
        }
    }

    @Override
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
        long sleepTime = MIN_TIME_TO_SLEEP;
        int backoffCount = 0;
        while (isRunning) {
            try {
                connected = false;
                connectToPushSocket();
                performHandShake();
                backoffCount = 0;
                while (isRunning) {
                    SelectionKey socketSelectionKey = socketChannel.keyFor(selector);

                    if (writeQueue.size() > 0) {
                        if (socketSelectionKey.interestOps() != SelectionKey.OP_WRITE) {
                            socketSelectionKey.interestOps(SelectionKey.OP_WRITE);
                        }
                    } else {
                        if (socketSelectionKey.interestOps() != SelectionKey.OP_READ) {
                            socketSelectionKey.interestOps(SelectionKey.OP_READ);
                        }
                    }

                    selector.select(5000); // Keep waking up to make sure we're
                                           // connected and alive

                    Set<?> readyKeys = selector.selectedKeys();
                    Iterator<?> i = readyKeys.iterator();
                    while (i.hasNext()) {
                        SelectionKey key = (SelectionKey) i.next();
                        i.remove();
                        if (!key.isValid()) {
                            log.error("invalid selector key");
                            break;
                        }
                        if (key.isReadable()) {
                            readFromSocketChannel();
                        }
                        if (key.isWritable()) {
                            writeToSocketChannel();
                        }
                    }
                    connected = socketChannel.isConnected();
                    if (!connected || !selector.isOpen()) {
                        break;
                    }
                    Application.getInstance().dispatchEvent(
                            Application.Event.PUSH_SERVER_CONNECTED);

                    sendHeartBeat();
                    Thread.sleep(200);
                }
            } catch (Exception e) {
                if (isRunning) {
                    log.error("Push Handler exception ", e);
                }
                backoffCount++;
            }
            if (connected) {
                log.info("Disconnected from push server");
                Application.getInstance().dispatchEvent(
                        Application.Event.PUSH_SERVER_DISCONNECTED);
            }
            closeSocket();
            connected = false;
            sleepTime = (long) (backoffCount * backoffCount)
                    * ((long) (Math.random() * MIN_BACKOFF) + MIN_TIME_TO_SLEEP);
            if (sleepTime > MAX_BACKOFF) {
                sleepTime = MAX_BACKOFF;
            } else if (sleepTime < MIN_TIME_TO_SLEEP) {
                sleepTime = MIN_TIME_TO_SLEEP;
            }
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                log.error("Sleeping thread was interrupted", e);
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    private void connectToPushSocket() throws RemoteServerException, IOException {
        ServerSettings settings = ServerSettings.getInstance();
        if (UserSettings.isVerified()) {
            // The periodic form loads the farm list first; without it there is no push host.
            settings.syncFromServerPeriodic();
        }
        host = settings.getPushServerHost();
        port = settings.getPushServerPort();
        secretKey = settings.getPushServerSecretKey();

        if (host == null || host.length() == 0) {
            throw new RemoteServerException("Improper host information");
        }

        if (port < 0) {
            throw new RemoteServerException("Improper port information");
        }
        InetSocketAddress remoteSocketAddress = new InetSocketAddress(host, port);
        socketChannel = SocketChannel.open();
        socketChannel.socket().connect(remoteSocketAddress, CONNECT_TIMEOUT);
        socketChannel.configureBlocking(false);

        selector = SelectorProvider.provider().openSelector();
        socketChannel.register(selector, SelectionKey.OP_READ);

        log.info("Connected to push server: " + host);

        readBuffer.reset();
        writeQueue.clear();
        lastHeartBeat = System.currentTimeMillis();
    }

    private void performHandShake() {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put(Keys.COMMAND.getName(), ClientCommands.SUBSCRIBE.getName());
        data.put(Keys.CLIENT_ID.getName(), Authentication.getInstance().getAuthToken());
        data.put(Keys.SECRET_KEY.getName(), secretKey);
        writeData(data);
    }

    private void sendHeartBeat() {
        long now = System.currentTimeMillis();
        if ((now - lastHeartBeat) < HEARTBEAT_FREQUENCY) {
            return;
        }
        Map<String, Object> data = new HashMap<String, Object>();
        data.put(Keys.COMMAND.getName(), ClientCommands.HEARTBEAT.getName());
        writeData(data);
        lastHeartBeat = System.currentTimeMillis();
    }

    public void writeData(Map<String, Object> body) {
        JSONWriter jsonWriter = new JSONWriter();
        String jsonData = jsonWriter.write(body);

        ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(outputBuffer);
        try {
            writer.write(jsonData);
            writer.write(CR);
            writer.flush();
        } catch (IOException e) {
        }

        synchronized (writeQueue) {
            writeQueue.add(ByteBuffer.wrap(outputBuffer.toByteArray()));
        }

    }

    private void writeToSocketChannel() throws IOException {
        long count = 0;
        ByteBuffer byteBuffer;
        synchronized (writeQueue) {
            while (!writeQueue.isEmpty()) {
                byteBuffer = writeQueue.peek();
                long expectedRemaining = count + byteBuffer.remaining();

                socketChannel.write(byteBuffer);

                count = expectedRemaining - byteBuffer.remaining();

                if (byteBuffer.remaining() > 0) {
                    break;
                }
                writeQueue.poll();
            }
        }
    }

    private void readFromSocketChannel() throws IOException {
        ByteBuffer readBytes = ByteBuffer.allocate(4096);
        int bytesRead;
        while ((bytesRead = socketChannel.read(readBytes)) > 0) {
            readBytes.rewind();
            for (int i = 0; i < bytesRead; i++) {
                byte c = readBytes.get();
                if (c == CR) {
                    readBuffer.flush();
                    Reader reader = new InputStreamReader(new ByteArrayInputStream(
                            readBuffer.toByteArray()));
                    StringBuffer buffer = new StringBuffer();
                    char[] cbuf = new char[1024];
                    int charsRead;
                    while ((charsRead = reader.read(cbuf)) > 0) {
                        buffer.append(cbuf, 0, charsRead);
                    }
                    processMessage(buffer.toString());
                    readBuffer.reset();
                } else {
                    readBuffer.write(c);
                }
            }
            readBytes.clear();
        }
        if (bytesRead < 0) {
            throw new IOException("Push server closed the connection");
        }
    }

    private void closeSocket() {
        try {
            if (selector != null && selector.isOpen()) {
                try {
                    selector.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
            if (socketChannel != null) {
                try {
                    if (socketChannel.isConnectionPending()) {
                        socketChannel.finishConnect();
                    }
                } catch (IOException e) {
                    // do nothing
                }
                log.debug("Closing push server connection");
                if (socketChannel.socket() != null) {
                    socketChannel.socket().close();
                }
                socketChannel.close();
            }
        } catch (IOException e) {
            log.error("Error closing socket", e);
        }
    }

    // here we process incoming messages and take action if we need to
    private void processMessage(String message) {
        Gson gson = new Gson();
        java.lang.reflect.Type t = new TypeToken<Map<String, String>>() {
        }.getType();
        Map<String, Object> json = null;
        try {
            json = gson.fromJson(message, t);
        } catch (JsonParseException ex) {
            log.error("Cannot parse JSON message: " + message, ex);
        }

        if (json == null) {
            return;
        }

        if (json.containsKey(Keys.BODY.getName())) {
            String rawBody = APIHelper.<String> getValue(json, Keys.BODY.getName(), "");
            Map<String, Object> body;
            try {
                // the body may be sent as JSON or as YAML
                body = gson.fromJson(rawBody, t);
            } catch (JsonParseException ex) {
                body = (Map<String, Object>) new Yaml(new SafeConstructor()).load(rawBody);
            }
            if (body.containsKey(Keys.COMMAND.getName())) {
                String command = APIHelper.<String> getValue(body, Keys.COMMAND.getName(), "")
                        .toUpperCase(Locale.ENGLISH);
                ServerCommands cmd;
                try {
                    cmd = ServerCommands.valueOf(command);
                    log.info("Processing push command: " + cmd);
                } catch (IllegalArgumentException e) {
                    log.warn("Unknown push command: " + command);
                    return;
                }
                switch (cmd) {
                // it's possible we should send something back if there's an
                // error
                case PULL: {
                    SyncManager.getInstance().forceSync();
                    break;
                }
                case LOCAL_SERVER_REFRESH:
                    SyncManager.getInstance().forceLocalServerSync();
                    break;
                case INVALIDATE_PATHS: {
                    String serverId = APIHelper.<String> getValue(body, "server_id",
                            (String) null);
                    List<String> paths = APIHelper.<String> getList(String.class, body,
                            "remote_paths", (List<String>) null);
                    RemoteFile.invalidateRemotePaths(serverId, paths);
                    break;
                }
                default:
                    break;
                }
            }
        }
    }
}
