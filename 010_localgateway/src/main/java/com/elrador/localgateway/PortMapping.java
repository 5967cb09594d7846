package com.elrador.localgateway;

/**
 * A port of this machine that the gateway forwards from its external address.
 */
public class PortMapping {
    private final int localPort;
    private String externalHost;
    private int externalPort;
    private final int leaseDuration;
    private long leaseStart;

    /**
     * @param leaseDuration seconds after which the mapping is to be renewed
     */
    public PortMapping(int localPort, String externalHost, int externalPort, int leaseDuration) {
        this.localPort = localPort;
        this.externalHost = externalHost;
        this.externalPort = externalPort;
        this.leaseDuration = leaseDuration;
        updateLeaseTime();
    }

    public int getLocalPort() {
        return localPort;
    }

    public String getExternalHost() {
        return externalHost;
    }

    public void setExternalHost(String externalHost) {
        this.externalHost = externalHost;
    }

    public int getExternalPort() {
        return externalPort;
    }

    public void setExternalPort(int externalPort) {
        this.externalPort = externalPort;
    }

    /**
     * Starts the lease again from now.
     */
    public void updateLeaseTime() {
        leaseStart = System.currentTimeMillis();
    }

    public boolean isLeaseExpired() {
        return System.currentTimeMillis() - leaseStart >= leaseDuration * 1000L;
    }

    public String toString() {
        return externalHost + ":" + externalPort + " -> " + localPort;
    }
}
