package com.elrador.localgateway;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provide connectivity with the local gateway.
 */
public class LocalGatewayInterface {
    protected static Log log = LogFactory.getLog(LocalGatewayInterface.class);

    private boolean stopped = false;
    private Thread portMappingThread = null;
    private final Object synchronizationObject = new Object(); 
    private final Set<Integer> pendingPortMappings = new HashSet<Integer>(); 
    private final List<LocalGatewayListener> listeners = new LinkedList<LocalGatewayListener>(); 
    private final List<PortMapping> portMappings = new LinkedList<PortMapping>();
    private String lanHosts = null;
    
    private static final int GATEWAY_TIMEOUT = 3000;
    private static final int LEASE_DURATION = 3600;
    
    public LocalGatewayInterface() {}

    public void addListener( LocalGatewayListener listener ) {
        synchronized( synchronizationObject ) {
            // A listener already registered is not added again, so it is notified once per change.
            if ( !listeners.contains( listener ) ) {
                listeners.add( listener ); 
            }
        }
    }

    public void removeListener( LocalGatewayListener listener ) {
        synchronized( synchronizationObject ) {
            listeners.remove( listener );
        }
    }

    /**
     * Request a port mapping.
     * When a port mapping is requested, a lease is gathered for a given time. 
     * Expired leases are renewed by the port mapping thread.
     * @param localPort port to request a port mapping for.
     */
    public void requestPortMapping( int localPort ) {
        synchronized( synchronizationObject ) {
            // A port requested twice is held once. notifyAll wakes the thread from its lease wait.
            pendingPortMappings.add( new Integer(localPort) );
            synchronizationObject.notifyAll();
        }
    }
    
    /**
     * Initiate connection to the local gateway.
     */
    public void startup() {
        if ( null == portMappingThread ) {
            portMappingThread = new Thread(new Runnable() {
                public void run() { runThread(); }
            });
            portMappingThread.setDaemon( true );
            portMappingThread.setName( "Port Mapping" );
            // Reset before starting so a stopped instance can be started again.
            stopped = false;
            portMappingThread.start();
        }
        lanHosts = StringUtils.join( discoverLanHosts(), "," );
    }

    /**
     * Release retrieved leases for this processor and close gateway connectivity.
     * Waits up to two seconds for the port mapping thread to finish.
     */
    public void stop() {
        if ( null != portMappingThread ) {
            synchronized( synchronizationObject ) {
                stopped = true;
                synchronizationObject.notifyAll();
            }
            // Interruption is ignored, and the thread reference is dropped even if the thread has
            // not finished within 2000 ms.
            try { portMappingThread.join(2000); }
            catch ( InterruptedException exception ) {}
            portMappingThread = null;
        }
    }

    private void runThread() {
        LocalGateway gateway = null;
        String externalHost = "";
        try {
            while ( !stopped ) {
                try {
                    boolean giveUp = true;
                    boolean notify = false;
                    
                    if ( null == gateway ) {
                        try {
                            try {
                                // UPnP is tried first with a 3000 ms timeout. Only an IOException
                                // falls back to NAT-PMP; any other failure from either leaves no
                                // gateway and an empty external host.
                                gateway = new UpnpGatewayInterface(GATEWAY_TIMEOUT);
                                externalHost = gateway.getPublicAddress();
                            } catch (IOException ex) {
                                log.warn("Could not connect to the Upnp gateway: " + ex.getMessage());
                                gateway = new NatPmpGatewayInterface();
                                externalHost = gateway.getPublicAddress();
                            }
                        } catch (Exception ex) {
                            log.warn("Could not connect to the Nat PMP gateway: " + ex.getMessage());
                            if ( null != gateway ) {
                                gateway.close();
                                gateway = null;
                            }
                            externalHost = "";
                        }
                        // Set whenever a connection was attempted this pass, even a failed one, so
                        // the thread waits afterwards instead of spinning on reconnects.
                        giveUp = false;
                    }

                    // if gateway exists, let's use it to perform the port mapping
                    if ( null != gateway ) {
                        try {
                            // Every pending port is mapped with the local port as the requested
                            // external port, for LEASE_DURATION (3600) seconds. The gateway may
                            // grant a different external port, which is what gets stored.
                            List<Integer> ports;
                            synchronized( synchronizationObject ) { ports = new ArrayList<Integer>( pendingPortMappings ); }
                            for (Integer localPort : ports) {
                                int externalPort = gateway.addPortMapping(localPort, localPort, LEASE_DURATION);
                                // Check with whatever is running to see what is really active.
                                synchronized( synchronizationObject ) {
                                    PortMapping portMapping = null;
                                    for ( PortMapping p : portMappings ) {
                                        if ( p.getLocalPort() == localPort ) {
                                            portMapping = p;
                                            break;
                                        }
                                    }
                                    // The portMapping we were trying to renew may have different values
                                    if ( null != portMapping ) {
                                        // Listeners hear only about a changed external port or
                                        // host. The lease time is refreshed either way.
                                        if (externalPort != portMapping.getExternalPort()
                                            || !externalHost.equals(portMapping.getExternalHost())) {
                                            portMapping.setExternalPort( externalPort );
                                            portMapping.setExternalHost( externalHost );
                                            notify = true;
                                        }
                                        portMapping.updateLeaseTime();
                                    // This is a new port mapping
                                    } else {
                                        PortMapping portMappingNew = new PortMapping(
                                                localPort, 
                                                externalHost, 
                                                externalPort, 
                                                LEASE_DURATION / 2 ); // Lease time is half of what we asked for
                                        portMappings.add( portMappingNew );
                                        notify = true;
                                    }
                                }
                            }
                            // The mapped ports are removed only after every port was mapped. If any one
                            // fails, all stay pending and are retried on the next pass with a
                            // freshly connected gateway.
                            synchronized( synchronizationObject ) { pendingPortMappings.removeAll( ports ); }
                        } catch (Exception ex) {
                            log.warn("Could not set up port forwarding: " + ex.getMessage());
                            gateway.close();
                            gateway = null;
                            // Nuke existing active port mappings
                            synchronized( synchronizationObject ) {
                                // Dropping known mappings means the next successful mapping is
                                // treated as new and notifies listeners again.
                                portMappings.clear();
                            }
                        }
                    }
                    
                    // Now get host list
                    List<String> lanHostsList = discoverLanHosts();
                    if ( gateway != null ) {
                        // Finally get local IP from the gateway so we can put the right one first (or even add it)
                        try {
                            String host = gateway.getLocalAddress();
                            if ( StringUtils.isNotEmpty(host) ) {
                                // Removing first keeps the gateway-reported address from appearing
                                // twice. It is put first, and added even if discovery did not find
                                // it.
                                lanHostsList.remove( host );
                                lanHostsList.add(0, host );
                            }
                        }
                        catch ( Exception exception ) {
                            log.warn( "Could not get local address from gateway: " + exception.getMessage() );
                        }
                    }
                    // Event listeners if our LAN host have changed
                    String newLanHosts = StringUtils.join( lanHostsList, "," );
                    // getLanHosts may rediscover and store hosts itself when the stored value is
                    // empty.
                    String oldLanHosts = getLanHosts();
                    if ( newLanHosts != null && !newLanHosts.equals(oldLanHosts) ) {
                        notify = true;
                        log.info("lan hosts changed: old=[" + oldLanHosts + "], new=[" + newLanHosts + "]" );
                    }

                    // Notify all listeners
                    if ( notify ) {
                        synchronized( synchronizationObject ) {
                            // Listeners run on the port mapping thread while the lock is held.
                            // Calls to addListener or requestPortMapping from other threads block
                            // until they return.
                            lanHosts = newLanHosts;
                            for ( LocalGatewayListener listener : listeners ) {
                                listener.onLocalGatewayChange( getPortMappings(), lanHosts );
                            }
                        }
                    }
                    // Wait until we need to do the next thing, or we have no active port mapping
                    // or something else to do
                    if ( pendingPortMappings.size() == 0 || giveUp == false ) {
                        // Waits when nothing is pending or a connection was just attempted. After
                        // a mapping failure on an existing gateway it loops at once to reconnect,
                        // then waits. requestPortMapping and stop wake the wait early.
                        try {
                            synchronized( synchronizationObject ) {
                                // check if conditions have changed since the last time we checked for anything to do
                                if ( !stopped ) {
                                    // wake up every 7.5 minutes to check for expired leases
                                    synchronizationObject.wait(450000L);
                                }
                                // check for all expired lease renewals and add them to the pending port mappings list
                                for (PortMapping portMapping : portMappings) {
                                    // Expired leases are queued under the lock, so each renewal
                                    // goes through the same mapping pass as a new request.
                                    if (portMapping.isLeaseExpired()) {
                                       pendingPortMappings.add( new Integer(portMapping.getLocalPort()) );
                                    }
                                }
                            }
                        } catch (InterruptedException ex) {
                            // Do nothing
                        }
                    }
                } catch (Exception ex) {
                    // Any unexpected failure drops the gateway so the next pass reconnects from
                    // scratch.
                    log.error("error in LocalGatewayInterface", ex );
                    if ( null != gateway ) {
                        gateway.close();
                        gateway = null;
                    }
                }
            }

            // If we have a gateway, remove our port mappings
            if ( null != gateway ) {
                // Mappings are released only while a gateway is connected. After a failure the
                // list is already empty.
                for (PortMapping portMapping : portMappings) {
                    try {
                        // Release the port mappings
                        gateway.removePortMapping(
                                portMapping.getLocalPort(),
                                portMapping.getExternalPort());
                    } catch (IOException ex) {
                        log.warn("Could not remove port mapping: " + ex.getMessage());
                    }
                }
                // Now close the gateway.
                gateway.close();
                gateway = null;
            }
            synchronized( synchronizationObject ) {
                pendingPortMappings.clear();
                portMappings.clear();
            }
        } finally {
            // Covers exits through errors the loop does not catch.
            if ( null != gateway ) {
                gateway.close();
                gateway = null;
            }
        }
    }
    
    public List<PortMapping> getPortMappings() {
        synchronized( synchronizationObject ) {
            // Callers get a copy they can iterate without holding the lock.
            return new ArrayList<PortMapping>(portMappings);
        }
    }
    
    public String getLanHosts() {
        synchronized( synchronizationObject ) {
            // An empty result triggers discovery again on every call until a host is found.
            if ( StringUtils.isEmpty( lanHosts ) ) {
                lanHosts = StringUtils.join( discoverLanHosts(), "," );
            }
            return lanHosts;
        }
    }

    private static List<String> discoverLanHosts() {
        List<String> lanHosts = new LinkedList<String>();
        try {
            for ( Enumeration<NetworkInterface> list = NetworkInterface.getNetworkInterfaces(); list.hasMoreElements(); ) {
                NetworkInterface networkInterface = list.nextElement();
                for ( Enumeration<InetAddress> addressList = networkInterface.getInetAddresses(); addressList.hasMoreElements(); ) {
                    InetAddress address = addressList.nextElement();
                    try {
                        if ( address.isLinkLocalAddress() 
                                || address.isLoopbackAddress()
                                || address.isMulticastAddress() 
                                || !(address instanceof Inet4Address)
                        ) { continue; }
                        // Only IPv4 addresses that are not loopback, link-local or multicast are
                        // kept, in reverse enumeration order. The list is empty when none qualify
                        // or enumeration fails.
                        lanHosts.add( 0, address.getHostAddress() );
                    }
                    catch ( Exception exception ) {
                        log.warn( "error while discovering lan host: " + address.getHostAddress(), exception );
                    }
                }
            }
        }
        catch ( IOException exception ) {
            log.warn( "error while discovering lan hosts", exception );
        }
        return lanHosts;
    }

}

// vim: foldmethod=marker tabstop=4 shiftwidth=4:
