package com.elrador.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrador.configuration.UISettings;
import com.elrador.io.ProgressDispatcher;
import com.elrador.io.ProgressListener;
import com.elrador.notification.NotificationType;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.SWT;
import org.junit.jupiter.api.Test;

/**
 * What the UI does before (or without) a display: the rest of the program calls these helpers from
 * any thread, also when the UI never started. No SWT display is created here.
 */
public class HeadlessUITest {

	static {
		try {
			File home = Files.createTempDirectory("ui-test-home").toFile();
			System.setProperty("user.home", home.getPath());
			System.setProperty("java.util.prefs.userRoot", new File(home, ".java").getPath());
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Test
	public void execHelpersDropTheWorkAndMessagesReportCancelWithoutADisplay() {
		AtomicInteger ran = new AtomicInteger();
		ZumoUI.asyncExec(ran::incrementAndGet);
		ZumoUI.syncExec(ran::incrementAndGet);
		ZumoUI.timerExec(10, ran::incrementAndGet);
		assertEquals(0, ran.get());

		ZumoUI ui = ZumoUI.getInstance();
		assertNull(ui.getDisplay());
		assertNull(ui.getTray());
		assertEquals(SWT.CANCEL, ui.showMessage("hello"));
	}

	/** The streaming progress window honours the Notification tab's "I am streaming a file". */
	@Test
	public void streamDontBotherKeepsTheProgressWindowAway() {
		final AtomicInteger listeners = new AtomicInteger();
		ProgressDispatcher pd = new ProgressDispatcher() {
			@Override
			public void addProgressListener(ProgressListener listener) {
				listeners.incrementAndGet();
				super.addProgressListener(listener);
			}
		};

		UISettings.setDontBother(NotificationType.Stream, true);
		assertTrue(UISettings.getDontBother(NotificationType.Stream));
		MiniProgressManager.openFileProgress(pd, null);
		assertEquals(0, listeners.get());

		UISettings.setDontBother(NotificationType.Stream, false);
		assertFalse(UISettings.getDontBother(NotificationType.Stream));
		MiniProgressManager.openFileProgress(pd, null);
		assertEquals(1, listeners.get());
		// Progress that ends before the window's delay opens nothing (and needs no display).
		pd.dispatchProgress(10, 10);
	}
}
