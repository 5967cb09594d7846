/*
 * Tests port mapping against the loopback router that LocalServerHarness starts once for the
 * class. routerState reads or changes that router, and a null argument returns its mapping table
 * as text. The first test goes through LocalGatewayInterface, whose listener feeds a blocking
 * queue so that each change of mappings can be awaited with a timeout. The second test calls the
 * NAT-PMP client directly, then checks that the UPnP client fails when discovery reaches no
 * device.
 */
package com.elrador.localgateway;

import static com.elrador.local.server.LocalServerHarness.routerState;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrador.local.server.LocalServerHarness;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Port mapping through the stand-in router on 127.0.0.1 (UPnP first, NAT-PMP as the fallback). */
@Timeout(120)
class LocalGatewayInterfaceTest {

	@BeforeAll
	static void router() throws Exception {
		LocalServerHarness.startRouter();
	}

	@Test
	void mapsOverUpnpMovesToTheNextPortWhenTakenAndReleasesOnStop() throws Exception {
		final LinkedBlockingQueue<List<PortMapping>> changes = new LinkedBlockingQueue<List<PortMapping>>();
		LocalGatewayInterface gateway = new LocalGatewayInterface();
		gateway.addListener(new LocalGatewayListener() {
			public void onLocalGatewayChange(List<PortMapping> mappings, String lanHosts) {
				changes.add(mappings);
			}
		});
		gateway.requestPortMapping(45001);
		gateway.startup();
		// Waits up to 30 seconds for the listener's first report, which comes after startup maps
		// the port requested before it.
		List<PortMapping> first = changes.poll(30, TimeUnit.SECONDS);
		assertEquals(1, first.size());
		assertEquals(45001, first.get(0).getExternalPort());
		assertEquals("127.0.0.1", first.get(0).getExternalHost());
		assertTrue(gateway.getLanHosts().startsWith("127.0.0.1"), gateway.getLanHosts());

		// another client takes the port at the router; the renewal gets the next one and tells listeners
		routerState("hold=45001");
		// The router now holds 45001, so asking for it again yields the next port, 45002, and the
		// listener gets a second report carrying it.
		gateway.requestPortMapping(45001);
		List<PortMapping> second = changes.poll(30, TimeUnit.SECONDS);
		assertEquals(45002, second.get(0).getExternalPort());

		// Stopping removes the mapping, so the router's table no longer lists 45002.
		gateway.stop();
		assertFalse(routerState(null).contains("TCP 45002"), routerState(null));
	}

	@Test
	void natPmpMapsAndUpnpFailsWhenNoDeviceAnswers() throws Exception {
		routerState("external=203.0.113.5");
		NatPmpGatewayInterface natPmp = new NatPmpGatewayInterface();
		try {
			assertEquals("203.0.113.5", natPmp.getPublicAddress());
			assertEquals(45011, natPmp.addPortMapping(45011, 45011, 60));
			assertTrue(routerState(null).contains("TCP 45011 -> 127.0.0.1:45011"), routerState(null));
			natPmp.removePortMapping(45011, 45011);
			assertFalse(routerState(null).contains("TCP 45011"), routerState(null));
		} finally {
			natPmp.close();
			// Puts back the loopback external address, which the first test expects from
			// getExternalHost.
			routerState("external=127.0.0.1");
		}

		String ssdp = System.getProperty(LocalGateway.SSDP_PORT_PROPERTY);
		// Points SSDP discovery at the NAT-PMP port, where nothing answers as a UPnP device, so
		// construction ends in an IOException; the old value is put back afterwards.
		System.setProperty(LocalGateway.SSDP_PORT_PROPERTY, System.getProperty(LocalGateway.NATPMP_PORT_PROPERTY));
		try {
			assertThrows(IOException.class, () -> new UpnpGatewayInterface(500));
		} finally {
			System.setProperty(LocalGateway.SSDP_PORT_PROPERTY, ssdp);
		}
	}
}
