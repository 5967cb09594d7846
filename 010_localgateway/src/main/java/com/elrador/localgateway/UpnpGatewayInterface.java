/*
 * Finds a UPnP Internet Gateway Device by sending one SSDP search straight to the configured
 * gateway address and reading the first answer. It then hands the answer's LOCATION to weupnp,
 * which loads the device description and carries every later SOAP command. The constructor must
 * succeed before any other call, since all of them go through the loaded device and its control
 * URL. Adding a mapping probes a short run of external ports, renews one that already points at
 * this host and port, and falls back to a permanent lease when the gateway accepts only that.
 */
package com.elrador.localgateway;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.PortMappingEntry;
import org.xml.sax.SAXException;

/**
 * UPnP Internet Gateway Device. The SSDP search is sent to the configured gateway address only
 * (see LocalGateway), then the device is driven over SOAP through weupnp.
 */
public class UpnpGatewayInterface implements LocalGateway {
    private static final Log log = LogFactory.getLog(UpnpGatewayInterface.class);

    /**
     * Sent as the search target, and kept as the device type when an answer carries no ST header.
     */
    private static final String IGD_TYPE = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";

    /**
     * External ports tried after the wanted one is taken by another client.
     */
    private static final int PORT_TRIES = 10;

    /**
     * Label stored with each mapping this class adds, as the gateway lists it.
     */
    private static final String DESCRIPTION = "elrador local server";

    private GatewayDevice device;

    /**
     * Finds the gateway's device description and loads it.
     *
     * @throws IOException when no UPnP gateway answers within the timeout
     */
    public UpnpGatewayInterface(int timeout) throws IOException {
        InetAddress gateway = LocalGateway.getGatewayAddress();
        int ssdpPort = Integer.getInteger(SSDP_PORT_PROPERTY, 1900);

        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setSoTimeout(timeout);
            // The search goes to the gateway alone rather than to the multicast group, though its
            // HOST header still names the standard group address, as SSDP messages carry it.
            socket.connect(gateway, ssdpPort);
            byte[] search = ("M-SEARCH * HTTP/1.1\r\n"
                + "HOST: 239.255.255.250:1900\r\n"
                + "ST: " + IGD_TYPE + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: 2\r\n\r\n").getBytes("US-ASCII");
            socket.send(new DatagramPacket(search, search.length));

            byte[] buffer = new byte[1536];
            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
            try {
                // Only the first reply within the timeout is read; any later one is left unread
                // and lost when the socket closes.
                socket.receive(reply);
            } catch (SocketTimeoutException e) {
                throw new IOException("no UPnP gateway answered at " + gateway.getHostAddress() + ":" + ssdpPort);
            }
            Map<String, String> headers = parseHeaders(new String(buffer, 0, reply.getLength(), "US-ASCII"));
            String location = headers.get("LOCATION");
            if (location == null) {
                throw new IOException("SSDP answer without LOCATION from " + gateway);
            }

            device = new GatewayDevice();
            device.setSt(headers.containsKey("ST") ? headers.get("ST") : IGD_TYPE);
            device.setLocation(location);
            // The local address of the socket that reached the gateway becomes the device's local
            // address, the internal client later sent in AddPortMapping.
            device.setLocalAddress(socket.getLocalAddress());
            // Set through a static call, so this read timeout holds for weupnp's HTTP requests in
            // the whole process, not for this device only.
            GatewayDevice.setHttpReadTimeout(timeout);
            device.loadDescription();
        } catch (SAXException e) {
            throw new IOException("bad UPnP device description: " + e.getMessage());
        } finally {
            // The socket serves only the search and is closed on every path; the device keeps the
            // address taken from it.
            socket.close();
        }
        // A description can load yet name no WAN connection service. Without a control URL and
        // service type no command could be sent, so construction fails here.
        if (device.getControlURL() == null || device.getServiceType() == null) {
            throw new IOException("UPnP device at " + device.getLocation() + " has no WAN connection service");
        }
        log.info("UPnP gateway " + device.getFriendlyName() + " at " + device.getLocation());
    }

    private static Map<String, String> parseHeaders(String message) {
        Map<String, String> headers = new HashMap<String, String>();
        // Header names are trimmed and upper-cased, so "Location" or "location" is still found.
        // Only the first colon splits a line, which keeps the colons inside a URL value. The
        // status line has no colon and is skipped, and a repeated header keeps its last value.
        for (String line : message.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toUpperCase(), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    public String getPublicAddress() throws IOException {
        try {
            String address = device.getExternalIPAddress();
            if (address == null) {
                throw new IOException("UPnP gateway gave no external address");
            }
            return address;
        } catch (SAXException e) {
            throw new IOException(e.getMessage());
        }
    }

    public String getLocalAddress() {
        return device.getLocalAddress().getHostAddress();
    }

    /**
     * Takes the wanted external port, or the next one that is free or already ours.
     */
    public int addPortMapping(int localPort, int wantedExternalPort, int leaseDuration) throws IOException {
        String localHost = getLocalAddress();
        try {
            // Example: asking for 8080 when 8080 already forwards to another host moves on to
            // 8081, and so on up to 8089. An entry that already forwards to this host and local
            // port is added again, which renews it. An IOException from the gateway ends the
            // search at once instead of moving on.
            for (int port = wantedExternalPort; port < wantedExternalPort + PORT_TRIES; port++) {
                PortMappingEntry entry = new PortMappingEntry();
                if (device.getSpecificPortMappingEntry(port, "TCP", entry)
                    && !(localHost.equals(entry.getInternalClient()) && entry.getInternalPort() == localPort)) {
                    continue;
                }
                Map<String, String> result = add(port, localPort, localHost, leaseDuration);
                if ("725".equals(result.get("errorCode"))) {
                    // OnlyPermanentLeasesSupported
                    result = add(port, localPort, localHost, 0);
                }
                // Any other error code is logged and the next port tried; after ten failures the
                // method gives up with an IOException.
                if (result.get("errorCode") == null) {
                    return port;
                }
                log.warn("UPnP AddPortMapping " + port + " failed: " + result.get("errorCode") + " " + result.get("errorDescription"));
            }
        } catch (SAXException e) {
            throw new IOException(e.getMessage());
        }
        throw new IOException("no external port could be mapped to " + localPort);
    }

    private Map<String, String> add(int externalPort, int localPort, String localHost, int leaseDuration)
            throws IOException, SAXException {
        // Insertion order is kept, the argument order AddPortMapping defines.
        Map<String, String> args = new java.util.LinkedHashMap<String, String>();
        args.put("NewRemoteHost", "");
        args.put("NewExternalPort", Integer.toString(externalPort));
        args.put("NewProtocol", "TCP");
        args.put("NewInternalPort", Integer.toString(localPort));
        args.put("NewInternalClient", localHost);
        args.put("NewEnabled", "1");
        args.put("NewPortMappingDescription", DESCRIPTION);
        args.put("NewLeaseDuration", Integer.toString(leaseDuration));
        return GatewayDevice.simpleUPnPcommand(device.getControlURL(), device.getServiceType(), "AddPortMapping", args);
    }

    public void removePortMapping(int localPort, int externalPort) throws IOException {
        try {
            // Only the external port and protocol identify the mapping here; localPort is not
            // used. A false answer becomes an IOException.
            if (!device.deletePortMapping(externalPort, "TCP")) {
                throw new IOException("UPnP gateway refused to delete port mapping " + externalPort);
            }
        } catch (SAXException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * UPnP holds no open connection.
     */
    public void close() {
    }
}
