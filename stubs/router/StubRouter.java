/*
 * Stand-in for the home router (Internet gateway) that the local server's port mapping talks to
 * (com.elrador.localgateway: UpnpGatewayInterface, NatPmpGatewayInterface). It serves, on
 * 127.0.0.1 only:
 *   - SSDP (UDP, default port 1900): answers an M-SEARCH for an InternetGatewayDevice with the
 *     LOCATION of its device description;
 *   - UPnP IGD over HTTP: the device description and the WANIPConnection:1 control actions
 *     GetExternalIPAddress, GetStatusInfo, AddPortMapping, DeletePortMapping,
 *     GetSpecificPortMappingEntry, GetGenericPortMappingEntry;
 *   - NAT-PMP (RFC 6886, UDP, default port 5351): external address and TCP/UDP map requests.
 * Both protocols share one table of mappings (nothing is forwarded; it only keeps the table).
 * An external port held by another internal client is refused (UPnP 718) or replaced by the next
 * free one (NAT-PMP), as routers do.
 * Admin page for tests: GET http://127.0.0.1:<http>/admin lists the state;
 *   /admin?external=<ip> changes the external address, /admin?fail=1 (0) makes AddPortMapping and
 *   NAT-PMP mapping fail (work again), /admin?clear=1 drops all mappings,
 *   /admin?hold=<port> reserves an external port for another client.
 *
 * Run: java StubRouter.java [ssdp=1900] [natpmp=5351] [http=5000] [external=127.0.0.1]
 * and start the client with -Delrador.gateway.address=127.0.0.1 (and
 * -Delrador.gateway.ssdpPort / -Delrador.gateway.natpmpPort when not the default ports).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubRouter {
    static final String IGD = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";
    static final String WANIP = "urn:schemas-upnp-org:service:WANIPConnection:1";

    static class Mapping {
        String protocol; int externalPort; String client; int internalPort; String description; int lease; long created;
        public String toString() {
            return protocol + " " + externalPort + " -> " + client + ":" + internalPort + " lease " + lease + " (" + description + ")";
        }
    }

    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    static final Map<String, Mapping> mappings = new LinkedHashMap<>();
    static volatile String external = "127.0.0.1";
    static volatile boolean fail = false;
    static final long start = System.currentTimeMillis();
    static int httpPort;

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq > 0) opts.put(a.substring(0, eq), a.substring(eq + 1));
        }
        int ssdpPort = Integer.parseInt(opts.getOrDefault("ssdp", "1900"));
        int natpmpPort = Integer.parseInt(opts.getOrDefault("natpmp", "5351"));
        external = opts.getOrDefault("external", external);

        HttpServer http = HttpServer.create(new InetSocketAddress(LOOPBACK, Integer.parseInt(opts.getOrDefault("http", "0"))), 0);
        httpPort = http.getAddress().getPort();
        http.createContext("/rootDesc.xml", ex -> send(ex, 200, "text/xml", description()));
        http.createContext("/ctl/IPConn", StubRouter::control);
        http.createContext("/admin", StubRouter::admin);
        http.start();

        DatagramSocket ssdp = new DatagramSocket(new InetSocketAddress(LOOPBACK, ssdpPort));
        DatagramSocket natpmp = new DatagramSocket(new InetSocketAddress(LOOPBACK, natpmpPort));
        new Thread(() -> ssdpLoop(ssdp), "ssdp").start();
        new Thread(() -> natpmpLoop(natpmp), "nat-pmp").start();
        System.out.println("StubRouter: ssdp udp " + ssdpPort + ", nat-pmp udp " + natpmpPort + ", http " + httpPort
            + " on 127.0.0.1, external address " + external);
    }

    // ---- SSDP ----

    static void ssdpLoop(DatagramSocket socket) {
        byte[] buf = new byte[2048];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                String msg = new String(buf, 0, p.getLength(), StandardCharsets.US_ASCII);
                if (!msg.startsWith("M-SEARCH")) continue;
                Matcher st = Pattern.compile("(?im)^ST:\\s*(.+?)\\s*$").matcher(msg);
                String target = st.find() ? st.group(1) : "";
                // Only these three search targets get a reply. Real gateways also answer searches
                // for their embedded device types and service types, such as WANIPConnection:1.
                if (!(target.equals(IGD) || target.equals("ssdp:all") || target.equals("upnp:rootdevice"))) continue;
                String reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nEXT:\r\n"
                    + "LOCATION: http://127.0.0.1:" + httpPort + "/rootDesc.xml\r\n"
                    + "SERVER: Linux UPnP/1.0 StubRouter/1.0\r\n"
                    + "ST: " + target + "\r\nUSN: uuid:5f0c1e2a-0000-4000-8000-stubrouter0001::" + target + "\r\n\r\n";
                byte[] out = reply.getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                System.out.println("SSDP search from " + p.getSocketAddress());
            } catch (IOException e) {
                System.err.println("ssdp: " + e);
            }
        }
    }

    /**
     * The event URLs and SCPD URLs listed here have no handler in this stub, so HttpServer answers
     * them with 404. A real device serves its service descriptions and accepts event subscriptions
     * at those URLs.
     */
    static String description() {
        return "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
            + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
            + "<deviceType>" + IGD + "</deviceType><friendlyName>Stand-in router</friendlyName>"
            + "<manufacturer>stubs</manufacturer><modelDescription>test gateway</modelDescription>"
            + "<modelName>StubRouter</modelName><modelNumber>1</modelNumber>"
            + "<UDN>uuid:5f0c1e2a-0000-4000-8000-stubrouter0001</UDN><deviceList><device>"
            + "<deviceType>urn:schemas-upnp-org:device:WANDevice:1</deviceType><friendlyName>WAN device</friendlyName>"
            + "<serviceList><service><serviceType>urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1</serviceType>"
            + "<serviceId>urn:upnp-org:serviceId:WANCommonIFC1</serviceId><controlURL>/ctl/CmnIfCfg</controlURL>"
            + "<eventSubURL>/evt/CmnIfCfg</eventSubURL><SCPDURL>/WANCfg.xml</SCPDURL></service></serviceList>"
            + "<deviceList><device><deviceType>urn:schemas-upnp-org:device:WANConnectionDevice:1</deviceType>"
            + "<friendlyName>WAN connection</friendlyName><serviceList><service><serviceType>" + WANIP + "</serviceType>"
            + "<serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId><controlURL>/ctl/IPConn</controlURL>"
            + "<eventSubURL>/evt/IPConn</eventSubURL><SCPDURL>/WANIPCn.xml</SCPDURL></service></serviceList>"
            + "</device></deviceList></device></deviceList></device></root>\n";
    }

    // ---- UPnP control ----

    static void control(HttpExchange ex) throws IOException {
        String action = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
        action = action.substring(action.indexOf('#') + 1);
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, String> in = new HashMap<>();
        Matcher m = Pattern.compile("<(New\\w+)>([^<]*)</\\1>").matcher(body);
        while (m.find()) in.put(m.group(1), m.group(2));
        System.out.println("UPnP " + action + " " + in);

        Map<String, String> out = new LinkedHashMap<>();
        int error = 0;
        synchronized (mappings) {
            switch (action) {
                case "GetExternalIPAddress":
                    out.put("NewExternalIPAddress", external);
                    break;
                case "GetStatusInfo":
                    // The status is fixed as Connected with no error, whereas a real gateway
                    // reports the actual state of its WAN link.
                    out.put("NewConnectionStatus", "Connected");
                    out.put("NewLastConnectionError", "ERROR_NONE");
                    out.put("NewUptime", Long.toString((System.currentTimeMillis() - start) / 1000));
                    break;
                case "AddPortMapping": {
                    // The table key is built only from protocol and external port, so any
                    // NewRemoteHost value is ignored. In the UPnP IGD service, a mapping is
                    // identified by remote host, external port and protocol together.
                    String key = in.get("NewProtocol") + " " + in.get("NewExternalPort");
                    Mapping old = mappings.get(key);
                    if (fail) error = 501;
                    else if (old != null && !old.client.equals(in.get("NewInternalClient"))) error = 718;
                    else {
                        Mapping map = new Mapping();
                        map.protocol = in.get("NewProtocol");
                        map.externalPort = Integer.parseInt(in.get("NewExternalPort"));
                        map.client = in.get("NewInternalClient");
                        map.internalPort = Integer.parseInt(in.get("NewInternalPort"));
                        map.description = in.getOrDefault("NewPortMappingDescription", "");
                        map.lease = Integer.parseInt(in.getOrDefault("NewLeaseDuration", "0"));
                        map.created = System.currentTimeMillis();
                        mappings.put(key, map);
                    }
                    break;
                }
                case "DeletePortMapping":
                    if (mappings.remove(in.get("NewProtocol") + " " + in.get("NewExternalPort")) == null) error = 714;
                    break;
                case "GetSpecificPortMappingEntry": {
                    expire();
                    Mapping map = mappings.get(in.get("NewProtocol") + " " + in.get("NewExternalPort"));
                    if (map == null) error = 714;
                    else entry(out, map, false);
                    break;
                }
                case "GetGenericPortMappingEntry": {
                    expire();
                    int i = Integer.parseInt(in.getOrDefault("NewPortMappingIndex", "-1"));
                    List<Mapping> list = new ArrayList<>(mappings.values());
                    if (i < 0 || i >= list.size()) error = 713;
                    else entry(out, list.get(i), true);
                    break;
                }
                default:
                    error = 401;
            }
        }
        String envelope = "<?xml version=\"1.0\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>";
        if (error != 0) {
            send(ex, 500, "text/xml; charset=\"utf-8\"", envelope + "<s:Fault><faultcode>s:Client</faultcode>"
                + "<faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">"
                + "<errorCode>" + error + "</errorCode><errorDescription>" + errorText(error) + "</errorDescription>"
                + "</UPnPError></detail></s:Fault></s:Body></s:Envelope>\n");
            return;
        }
        StringBuilder sb = new StringBuilder(envelope).append("<u:").append(action).append("Response xmlns:u=\"").append(WANIP).append("\">");
        for (Map.Entry<String, String> e : out.entrySet()) {
            sb.append('<').append(e.getKey()).append('>').append(e.getValue()).append("</").append(e.getKey()).append('>');
        }
        sb.append("</u:").append(action).append("Response></s:Body></s:Envelope>\n");
        send(ex, 200, "text/xml; charset=\"utf-8\"", sb.toString());
    }

    static void entry(Map<String, String> out, Mapping map, boolean generic) {
        if (generic) {
            out.put("NewRemoteHost", "");
            out.put("NewExternalPort", Integer.toString(map.externalPort));
            out.put("NewProtocol", map.protocol);
        }
        out.put("NewInternalPort", Integer.toString(map.internalPort));
        out.put("NewInternalClient", map.client);
        out.put("NewEnabled", "1");
        out.put("NewPortMappingDescription", map.description);
        out.put("NewLeaseDuration", Integer.toString(remaining(map)));
    }

    static String errorText(int code) {
        switch (code) {
            case 401: return "Invalid Action";
            case 501: return "Action Failed";
            case 713: return "SpecifiedArrayIndexInvalid";
            case 714: return "NoSuchEntryInArray";
            case 718: return "ConflictInMappingEntry";
            default: return "Error";
        }
    }

    static int remaining(Mapping map) {
        if (map.lease == 0) return 0;
        return Math.max(0, map.lease - (int) ((System.currentTimeMillis() - map.created) / 1000));
    }

    /** Drops mappings whose lease ran out (caller holds the lock). */
    static void expire() {
        mappings.values().removeIf(map -> map.lease > 0 && remaining(map) == 0);
    }

    // ---- NAT-PMP ----

    static void natpmpLoop(DatagramSocket socket) {
        byte[] buf = new byte[64];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                // A request whose version byte is not 0 is dropped with no reply. RFC 6886 has the
                // gateway answer such a request with result code 1 (unsupported version).
                if (p.getLength() < 2 || buf[0] != 0) continue;
                int op = buf[1] & 0xff;
                int seconds = (int) ((System.currentTimeMillis() - start) / 1000);
                byte[] out;
                if (op == 0) {
                    out = new byte[12];
                    putInt(out, 4, seconds);
                    byte[] ip = InetAddress.getByName(external).getAddress();
                    System.arraycopy(ip, 0, out, 8, 4);
                } else if ((op == 1 || op == 2) && p.getLength() >= 12) {
                    out = new byte[16];
                    putInt(out, 4, seconds);
                    int internal = getShort(buf, 4);
                    int wanted = getShort(buf, 6);
                    int lifetime = (int) getInt(buf, 8);
                    String protocol = op == 1 ? "UDP" : "TCP";
                    String client = p.getAddress().getHostAddress();
                    int result = 0;
                    int granted = 0;
                    synchronized (mappings) {
                        expire();
                        if (fail) {
                            result = 3; // network failure
                        } else if (lifetime == 0) {
                            mappings.values().removeIf(map -> map.protocol.equals(protocol)
                                && map.client.equals(client) && map.internalPort == internal);
                            lifetime = 0;
                        } else {
                            granted = wanted == 0 ? internal : wanted;
                            while (true) {
                                Mapping old = mappings.get(protocol + " " + granted);
                                if (old == null || (old.client.equals(client) && old.internalPort == internal)) break;
                                granted++;
                            }
                            Mapping map = new Mapping();
                            map.protocol = protocol; map.externalPort = granted; map.client = client;
                            map.internalPort = internal; map.description = "NAT-PMP"; map.lease = lifetime;
                            map.created = System.currentTimeMillis();
                            mappings.put(protocol + " " + granted, map);
                        }
                    }
                    putShort(out, 8, internal);
                    putShort(out, 10, granted);
                    putInt(out, 12, result == 0 ? lifetime : 0);
                    putShort(out, 2, result);
                    System.out.println("NAT-PMP map " + protocol + " " + internal + " wanted " + wanted + " -> " + granted + " lifetime " + lifetime + " result " + result);
                } else {
                    out = new byte[8];
                    putShort(out, 2, 5); // unsupported opcode
                    putInt(out, 4, seconds);
                }
                out[0] = 0;
                out[1] = (byte) (128 + op);
                socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (IOException e) {
                System.err.println("nat-pmp: " + e);
            }
        }
    }

    // ---- admin ----

    static void admin(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        synchronized (mappings) {
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    String v = kv.length > 1 ? kv[1] : "";
                    switch (kv[0]) {
                        case "external": external = v; break;
                        case "fail": fail = "1".equals(v); break;
                        case "clear": mappings.clear(); break;
                        case "hold": {
                            Mapping map = new Mapping();
                            map.protocol = "TCP"; map.externalPort = Integer.parseInt(v); map.client = "192.0.2.99";
                            map.internalPort = map.externalPort; map.description = "held"; map.lease = 0;
                            map.created = System.currentTimeMillis();
                            mappings.put("TCP " + v, map);
                            break;
                        }
                        default: break;
                    }
                }
            }
            expire();
            StringBuilder sb = new StringBuilder("external " + external + "\nfail " + fail + "\n");
            for (Mapping map : mappings.values()) sb.append(map).append('\n');
            send(ex, 200, "text/plain", sb.toString());
        }
    }

    // ---- helpers ----

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static int getShort(byte[] b, int o) { return ((b[o] & 0xff) << 8) | (b[o + 1] & 0xff); }
    static long getInt(byte[] b, int o) { return ((long) getShort(b, o) << 16) | getShort(b, o + 2); }
    static void putShort(byte[] b, int o, int v) { b[o] = (byte) (v >> 8); b[o + 1] = (byte) v; }
    static void putInt(byte[] b, int o, int v) { putShort(b, o, v >>> 16); putShort(b, o + 2, v); }
}
