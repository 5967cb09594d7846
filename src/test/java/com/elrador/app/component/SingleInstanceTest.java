package com.elrador.app.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrador.app.Application;
import com.elrador.configuration.AppSettings;
import com.elrador.os.NativeHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The single-instance guard: a start that finds the pid file naming a live process stops, and a
 * /desktop start first forwards "desktop" to the running instance over its local port.
 */
public class SingleInstanceTest {
	static {
		try {
			File home = Files.createTempDirectory("core-guard-home").toFile();
			System.setProperty("user.home", home.getPath());
			System.setProperty("java.util.prefs.userRoot", new File(home, ".java").getPath());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void write(File f, String text) throws Exception {
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
	}

	@Test
	public void secondDesktopStartForwardsToTheFirstAndStops() throws Exception {
		AppSettings.setDebugHost("127.0.0.1:1");
		File config = AppSettings.getConfigDirectory();
		config.mkdirs();

		// no live instance yet: the guard passes and writes our own pid
		AppSettings.getPidFile().delete();
		new SpecialStartupHandler(Application.StartMode.NORMAL).startup();
		new SettingsInitializer().startup();
		assertEquals(NativeHelper.getProcessID(), AppSettings.getLastPid());

		// now the pid file names a running java process (this one): the pid check refuses
		assertThrows(ShutdownRequest.class, new org.junit.jupiter.api.function.Executable() {
			public void execute() throws Throwable {
				AppSettings.writePid();
			}
		});

		final List<String> requests = new ArrayList<String>();
		HttpServer first = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		first.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
				ex.sendResponseHeaders(200, -1);
				ex.close();
			}
		});
		first.start();
		try {
			write(new File(config, "port"), Integer.toString(first.getAddress().getPort()));
			ShutdownRequest stop = assertThrows(ShutdownRequest.class, new org.junit.jupiter.api.function.Executable() {
				public void execute() throws Throwable {
					new SpecialStartupHandler(Application.StartMode.FROM_DESKTOP).startup();
				}
			});
			assertTrue(stop.getMessage().contains("already started"));
			assertEquals("[POST /actions?action=desktop]", requests.toString());
		} finally {
			first.stop(0);
		}
	}
}
