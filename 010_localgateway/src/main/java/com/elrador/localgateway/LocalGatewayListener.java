package com.elrador.localgateway;

import java.util.List;

/**
 * Told when the port mappings on the gateway or the machine's LAN addresses change.
 */
public interface LocalGatewayListener {
    /**
     * @param portMappings the active port mappings
     * @param lanHosts the LAN addresses, comma separated
     */
    void onLocalGatewayChange(List<PortMapping> portMappings, String lanHosts);
}
