package com.elrador.localgateway;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A connection to the home router that maps ports of this machine to its external address.
 *
 * The router is not searched for on the network: its address is a setting, the system property
 * "elrador.gateway.address" (with "elrador.gateway.ssdpPort", default 1900, and
 * "elrador.gateway.natpmpPort", default 5351). Without it no gateway is contacted.
 */
public interface LocalGateway {

    String ADDRESS_PROPERTY = "elrador.gateway.address";
    String SSDP_PORT_PROPERTY = "elrador.gateway.ssdpPort";
    String NATPMP_PORT_PROPERTY = "elrador.gateway.natpmpPort";

    String getPublicAddress() throws IOException;

    /**
     * This machine's address as the gateway sees it.
     */
    String getLocalAddress() throws IOException;

    /**
     * Maps the local port, asking for the wanted external port.
     *
     * @param leaseDuration seconds
     * @return the external port the gateway granted
     */
    int addPortMapping(int localPort, int wantedExternalPort, int leaseDuration) throws IOException;

    void removePortMapping(int localPort, int externalPort) throws IOException;

    void close();

    /**
     * The configured gateway address.
     *
     * @throws IOException when none is set
     */
    static InetAddress getGatewayAddress() throws IOException {
        String address = System.getProperty(ADDRESS_PROPERTY);
        if (address == null || address.trim().length() == 0) {
            throw new IOException("no gateway address set (" + ADDRESS_PROPERTY + ")");
        }
        return InetAddress.getByName(address.trim());
    }
}
