/*
 * Checks UIHelper.readableBytes under the US locale, which fixes the thousands separator and the
 * decimal point. The unit is the largest one whose value is at least one, the second argument caps
 * the decimals, and the compact form drops the space and shortens bytes to B.
 */
package com.elrador.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The byte counts shown in the tray's status item ("x of 2 GB used"), the storage bar and the
 * transfer rows.
 */
public class UIHelperTest {

	private static Locale saved;

	@BeforeAll
	static void english() {
		// Saved so restore() puts back whatever default the JVM had.
		saved = Locale.getDefault();
		Locale.setDefault(Locale.US);
	}

	@AfterAll
	static void restore() {
		Locale.setDefault(saved);
	}

	@Test
	public void picksTheLargestUnitAtOrAboveOne() {
		assertEquals("0 bytes", UIHelper.readableBytes(0));
		assertEquals("1,023 bytes", UIHelper.readableBytes(1023, 1));
		assertEquals("1.5 KB", UIHelper.readableBytes(1536, 1));
		assertEquals("2 GB", UIHelper.readableBytes(2147483648L, 1));
		assertEquals("100 GB", UIHelper.readableBytes(107374182400L, 1));
		assertEquals("-1.5 KB", UIHelper.readableBytes(-1536, 1));
	}

	@Test
	public void compactFormIsForNarrowColumnsAndBytesNeverGetDecimals() {
		assertEquals("3MB", UIHelper.readableBytes(3145728, 1, true));
		assertEquals("512B", UIHelper.readableBytes(512, 2, true));
		assertEquals("1.46 MB", UIHelper.readableBytes(1536000, 2));
		// 1536000 / 1000 * 700 is 1075200 bytes, about 1.03 MB, which shows as 1 MB with no
		// decimals.
		assertEquals("1 MB", UIHelper.readableBytes(1536000 / 1000 * 700, 0));
	}
}
