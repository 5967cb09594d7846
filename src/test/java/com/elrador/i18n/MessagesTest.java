/*
 * Checks that the French message bundle, looked up through I18nFactory, translates a plain string
 * and picks the singular or plural form from the count, filling {0} with the argument.
 */
package com.elrador.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class MessagesTest {

	@Test
	public void frenchBundleTranslatesThroughGettext() {
		I18n i18n = I18nFactory.getI18n(MessagesTest.class, "com.elrador.i18n.Messages", Locale.FRENCH);
		assertEquals("Quitter", i18n.tr("Quit"));
		assertEquals("2 heures", i18n.trn("{0} hour", "{0} hours", 2, 2));
		assertEquals("1 heure", i18n.trn("{0} hour", "{0} hours", 1, 1));
	}
}
