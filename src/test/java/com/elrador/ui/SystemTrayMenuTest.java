package com.elrador.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.elrador.ui.SystemTray.MenuItemType;

import org.junit.jupiter.api.Test;

/**
 * The Recently Changed submenu gives its i-th entry the type found by
 * getByIndex(RecentFile0.ordinal() + i); SystemTray asks for at most six.
 */
public class SystemTrayMenuTest {

	@Test
	public void recentEntriesMapToTheirOwnSlotsAndPastTheLastToNull() {
		int base = MenuItemType.RecentFile0.ordinal();
		for (int i = 0; i <= 8; i++) {
			assertEquals(MenuItemType.valueOf("RecentFile" + i), MenuItemType.getByIndex(base + i));
		}
		assertNull(MenuItemType.getByIndex(base + 9));
		assertNull(MenuItemType.getByIndex(-1));
		assertEquals(MenuItemType.OpenDrive, MenuItemType.getByIndex(0));
	}
}
