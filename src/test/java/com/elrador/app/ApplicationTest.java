/*
 * Exercises the application core without running main(). Application objects come from its private
 * String[] constructor through reflection, and private fields and methods are read or called the
 * same way. The static block moves the user home and the preferences root to a fresh temporary
 * directory before any test runs, so settings the tests write never land in the real ones.
 * Settings, the timer singleton and the static application instance are shared by all tests in the
 * class, so one test's stored values stay visible to the next.
 */
package com.elrador.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrador.app.component.ComponentException;
import com.elrador.app.component.ShutdownRequest;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.UISettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.local.server.LocalServer;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

/**
 * The start sequence (arguments, components in order, a shutdown request from a base component),
 * the event bus and the timer service, on an Application built as main() builds it.
 */
public class ApplicationTest {
	static {
		try {
			File home = Files.createTempDirectory("core-app-home").toFile();
			System.setProperty("user.home", home.getPath());
			System.setProperty("java.util.prefs.userRoot", new File(home, ".java").getPath());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Application create(String... args) throws Exception {
		Constructor<Application> c = Application.class.getDeclaredConstructor(String[].class);
		c.setAccessible(true);
		// The cast makes the array one constructor argument; without it the array would be taken
		// as the whole argument list of newInstance.
		return c.newInstance((Object) args);
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so a field declared in a
		// superclass would not be found.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void argumentsSetModeDebugHostAndTestOptions() throws Exception {
		// Switches that take a value consume the next word: /u and /p each take one. /debug takes
		// none here because the next word is another switch. /noreset turns reset off.
		Application app = create("/debug", "/desktop", "/debugger", "/u", "me@example.com", "/p", "secret", "/noreset");
		assertEquals(Application.StartMode.FROM_DESKTOP, field(app, "startMode"));
		// a /debug followed by another switch takes no host: the local default
		assertEquals("localhost:3000", AppSettings.getDebugHost());
		assertTrue(AppSettings.isRunningDebugger());
		Application.TestOptions options = (Application.TestOptions) field(app, "testOptions");
		assertEquals("me@example.com", options.getUsername());
		assertEquals("secret", options.getPassword());
		assertFalse(options.shouldReset());

		// /opendrive after /uninstall leaves OPEN_DRIVE as the mode. A trailing /u has no value,
		// so the username stays null, and without /noreset reset is on. The debug host from the
		// first create is replaced, since it lives in shared settings.
		app = create("/uninstall", "/debug", "127.0.0.1:3100", "/opendrive", "/u");
		assertEquals(Application.StartMode.OPEN_DRIVE, field(app, "startMode"));
		assertEquals("127.0.0.1:3100", AppSettings.getDebugHost());
		options = (Application.TestOptions) field(app, "testOptions");
		assertNull(options.getUsername());
		assertTrue(options.shouldReset());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void baseComponentsStartInOrderUntilAShutdownRequest() throws Exception {
		Application app = create();
		final List<String> started = new ArrayList<String>();
		List<StartupComponent> base = (List<StartupComponent>) field(app, "baseComponents");
		base.add(component(started, "first", null));
		base.add(component(started, "failing", new ComponentException("not this time")));
		base.add(component(started, "guard", new ShutdownRequest("Another instance is already started")));
		base.add(component(started, "never", null));
		Method m = Application.class.getDeclaredMethod("startComponents", List.class);
		m.setAccessible(true);
		// The plain ComponentException from "failing" does not stop the run, but the
		// ShutdownRequest does: "never" is not started and false comes back. Returning false does
		// not itself begin a shutdown.
		assertEquals(Boolean.FALSE, m.invoke(app, base));
		assertEquals("[first, failing, guard]", started.toString());
		assertFalse(app.isShuttingDown());
	}

	/**
	 * Each component records its name before it throws, so the started list shows how far the run
	 * got even when one fails.
	 */
	private static StartupComponent component(final List<String> started, final String name,
			final ComponentException e) {
		return new StartupComponent() {
			public void startup() throws ComponentException {
				started.add(name);
				if (e != null)
					throw e;
			}
		};
	}

	@Test
	public void eventsReachEveryListenerDespiteAFailingOne() throws Exception {
		Application app = create();
		final List<String> seen = new ArrayList<String>();
		app.addEventListener(new EventListener() {
			public void onApplicationEvent(Application.Event e) {
				// This first listener throws on every event; the checks below show that the
				// listeners after it are still called.
				throw new IllegalStateException("listener failure");
			}
		});
		final EventListener once = new EventListener() {
			public void onApplicationEvent(Application.Event e) {
				seen.add("once " + e);
			}
		};
		app.addEventListener(once);
		app.addEventListener(new EventListener() {
			public void onApplicationEvent(Application.Event e) {
				seen.add("always " + e);
			}
		});
		app.dispatchEvent(Application.Event.CONNECTED);
		app.removeEventListener(once);
		app.dispatchEvent(Application.Event.WAKE_FROM_SLEEP);
		// contains is used, so the order in which the listeners ran is not checked.
		assertTrue(seen.contains("once CONNECTED") && seen.contains("always CONNECTED"), seen.toString());
		assertTrue(seen.contains("always WAKE_FROM_SLEEP") && !seen.contains("once WAKE_FROM_SLEEP"), seen.toString());
	}

	@Test
	public void timerRunsPeriodicOneTimeAndDelayedTasks() throws Exception {
		RunnableManager rm = RunnableManager.getInstance();
		final AtomicInteger periodic = new AtomicInteger();
		// Registered with a period of 20; the wait below allows up to five seconds for three runs,
		// the first of which throws.
		long id = rm.registerRunnable(new SafeRunnable() {
			public void safeRun() {
				// a failing run must not stop the next ones
				if (periodic.incrementAndGet() == 1)
					throw new IllegalStateException("first run fails");
			}
		}, 20);
		long until = System.currentTimeMillis() + 5000;
		while (periodic.get() < 3 && System.currentTimeMillis() < until)
			Thread.sleep(10);
		assertTrue(periodic.get() >= 3, "periodic runs: " + periodic.get());
		rm.unregisterRunnable(id);
		// The first pause lets a run already under way finish; after it the count must stay put
		// for the next 200 ms.
		Thread.sleep(100);
		int stopped = periodic.get();
		Thread.sleep(200);
		assertEquals(stopped, periodic.get());

		final CountDownLatch ran = new CountDownLatch(1);
		long start = System.currentTimeMillis();
		// run() on the returned object hands the task to the timer. The latch proves the task ran,
		// and the clock proves at least 150 ms passed since start.
		rm.createDelayedRunnable(new SafeRunnable() {
			public void safeRun() {
				ran.countDown();
			}
		}, 150).run();
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		assertTrue(System.currentTimeMillis() - start >= 150);

		final AtomicInteger cancelled = new AtomicInteger();
		Future<?> f = rm.scheduleOneTimeTask(new SafeRunnable() {
			public void safeRun() {
				cancelled.incrementAndGet();
			}
		}, 300);
		// Cancelled well before its 300 ms delay, the task must still not have run after 500 ms.
		f.cancel(false);
		Thread.sleep(500);
		assertEquals(0, cancelled.get());
	}

	/**
	 * The local server the user turned on (a media folder added) is among the components of the
	 * next start, after the others. The components are only listed here, not started.
	 */
	@Test
	@SuppressWarnings({ "unchecked", "serial" })
	public void aLocalServerTurnedOnStartsAgainAtTheNextStart() throws Exception {
		Application app = create("/noreset");
		Field instance = Application.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Stores this application in the static instance field, so anything reading that field
		// finds it.
		instance.set(null, app);
		// The enabled flag is written straight into the preferences node named by
		// GeneralConfig.getName(), as if the user had turned the local server on. The wizard is
		// turned off for the next start.
		Preferences.userRoot().node(GeneralConfig.getName()).putBoolean("app.localserver.enabled", true);
		UISettings.setShowWizardOnStartup(false);
		List<StartupComponent> listed = new ArrayList<StartupComponent>() {
			// Only toArray is overridden, to return nothing; add, get, size and toString, which
			// the assertions use, behave as in any ArrayList.
			public Object[] toArray() {
				return new Object[0];
			}
		};
		Field additional = Application.class.getDeclaredField("additionalComponents");
		additional.setAccessible(true);
		additional.set(app, listed);
		app.startAdditionalComponents(true, false);
		assertFalse(AppSettings.isVirgaApp());
		// The local server must be the last component listed, after every other one the start
		// adds.
		assertEquals(LocalServer.getInstance(), listed.get(listed.size() - 1), listed.toString());
	}
}
