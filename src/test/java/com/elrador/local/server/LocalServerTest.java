/*
 * Runs a fixed sequence of local-server checks against the shared harness, ordered with @Order
 * because each step relies on the state the previous one leaves. The steps are registration with
 * the cloud and router, pushes after file changes, a changed port mapping, then shutdown and
 * restart. Cloud-side effects are read from its state.json and request log, router-side effects
 * from its admin page.
 */
package com.elrador.local.server;

import static com.elrador.local.server.LocalServerHarness.cloudLogged;
import static com.elrador.local.server.LocalServerHarness.routerState;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrador.configuration.ServerSettings;
import com.elrador.local.server.pushnotifications.PathInvalidatorPushNotification;
import com.elrador.localgateway.PortMapping;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/** Start, registration, pushes, port mapping and stop of the local server, against the cloud and router stand-ins. */
@Timeout(300)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LocalServerTest {

	@BeforeAll
	static void startServer() throws Exception {
		// start runs only once per JVM, so this class shares its setup with ApiControllerTest.
		LocalServerHarness.start();
	}

	@Test
	@Order(1)
	void addingAMediaFolderStartsAndRegistersTheServerWithItsPortMapping() throws Exception {
		LocalServer server = LocalServer.getInstance();
		assertTrue(server.isRunning());
		assertTrue(StringUtils.isNotEmpty(server.getDriveName()), "drive name from the cloud");
		// The drive name the server received must map back to its own server id in ServerSettings.
		assertEquals(LocalServer.getServerId(), ServerSettings.getInstance().getServerIdForDriveName(server.getDriveName()));
		assertTrue(cloudLogged("relay: signal connection of " + LocalServer.getServerId(), 1));
		// Waits up to 30 s (60 x 500 ms) for state.json to list the HTTP port as wan_port.
		for (int i = 0; i < 60 && !cloudState().contains("\"wan_port\":\"" + server.getHttpPort() + "\""); i++) {
			Thread.sleep(500); // the mapping is made on the gateway's own thread, then registered
		}
		assertTrue(routerState(null).contains("127.0.0.1:" + server.getHttpPort()), routerState(null));
		assertTrue(cloudState().contains("\"wan_port\":\"" + server.getHttpPort() + "\""), cloudState());
	}

	@Test
	@Order(2)
	void changesInTheSharedFolderArePushedToTheCloud() throws Exception {
		File source = new File(LocalServerHarness.media, "Music/one.mp3");
		// Copying a file into the watched folder must cause both an invalidation push and a
		// metadata push.
		Files.copy(source.toPath(), new File(LocalServerHarness.media, "Music/copy.mp3").toPath());
		assertTrue(cloudLogged("POST /api/push_invalidate_paths -> 200", 1));
		assertTrue(cloudLogged("POST /api/push_metadata_updates -> 200", 1));
		// more paths than one push holds: the push covers them all with the root
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < 100; i++) {
			paths.add("/Music/new" + i + ".mp3");
		}
		PathInvalidatorPushNotification.getInstance().invalidate(paths);
		// cloudLogged waits up to 60 s, since the push is sent after invalidate returns.
		assertTrue(cloudLogged("invalidate paths of " + LocalServer.getServerId() + ": [/]", 1));
	}

	@Test
	@Order(3)
	void aChangedPortMappingIsRegisteredAgain() throws Exception {
		LocalServer server = LocalServer.getInstance();
		// Two mappings on one WAN address, the HTTP port to 40001 and the SSL port to 40002, are
		// handed in as a gateway change. The registration must show them as wan_hosts, wan_port
		// and wan_ssl_port in that order, and state.json is read at once without waiting.
		server.onLocalGatewayChange(Arrays.asList(new PortMapping(server.getHttpPort(), "198.51.100.7", 40001, 1800),
			new PortMapping(server.getHttpzPort(), "198.51.100.7", 40002, 1800)), "127.0.0.1");
		String state = cloudState();
		assertTrue(state.contains("\"wan_hosts\":\"198.51.100.7\",\"wan_port\":\"40001\",\"wan_ssl_port\":\"40002\""), state);
	}

	@Test
	@Order(4)
	void stoppingDeregistersAndStartingAgainRegisters() throws Exception {
		LocalServer server = LocalServer.getInstance();
		// Saved before shutdown so the router check can still name it.
		int port = server.getHttpPort();
		server.shutdown();
		assertFalse(server.isRunning());
		assertFalse(cloudState().contains(LocalServer.getServerId()), cloudState());
		// The trailing space keeps a port such as 5000 from matching an entry for 50001.
		assertFalse(routerState(null).contains("127.0.0.1:" + port + " "), routerState(null));
		server.startup();
		// After startup, the server id must be back in the cloud's state.
		assertTrue(server.isRunning() && cloudState().contains(LocalServer.getServerId()));
	}

	private static String cloudState() throws Exception {
		// Reads the whole file on each call, so every check sees the latest write.
		return new String(Files.readAllBytes(new File(LocalServerHarness.cloudDir, "state.json").toPath()), StandardCharsets.UTF_8);
	}
}
