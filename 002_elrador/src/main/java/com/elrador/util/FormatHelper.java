/*
 * Turns numbers and millisecond durations into text for the user. Percentages go through the
 * platform's NumberFormat with a fixed number of decimals, and durations through plural-aware
 * lookups in the shared i18n message bundle.
 */
package com.elrador.util;

import java.text.NumberFormat;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Numbers and durations as text for the user.
 */
public class FormatHelper {
	protected static I18n i18n = I18nFactory.getI18n(FormatHelper.class, "com.elrador.i18n.Messages");

	private static final long SECOND = 1000L;
	private static final long MINUTE = 60 * SECOND;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;
	/**
	 * A month counts as 30 days and a year as 365, so 31 days shows "1 month" and 400 days shows
	 * "1 year".
	 */
	private static final long MONTH = 30 * DAY;
	private static final long YEAR = 365 * DAY;

	/**
	 * A fraction (0.5) as a percentage with the given number of decimals ("50.0%").
	 */
	public static String formatPercentage(float fraction, int decimals) {
		NumberFormat format = NumberFormat.getPercentInstance();
		// Setting both the minimum and the maximum keeps trailing zeros, so 0.5 with one decimal
		// keeps its ".0".
		format.setMinimumFractionDigits(decimals);
		format.setMaximumFractionDigits(decimals);
		return format.format(fraction);
	}

	/**
	 * A duration in milliseconds in its largest whole unit, e.g. "3 hours", "1 minute".
	 */
	public static String timeString(long ms) {
		// Units are tried from the largest down and the count is truncated, e.g. 5,400,000 ms
		// passes the HOUR test and gives "1 hour", not 1.5.
		if (ms >= YEAR) {
			long n = ms / YEAR;
			return i18n.trn("{0} year", "{0} years", n, n);
		}
		if (ms >= MONTH) {
			long n = ms / MONTH;
			return i18n.trn("{0} month", "{0} months", n, n);
		}
		if (ms >= DAY) {
			long n = ms / DAY;
			return i18n.trn("{0} day", "{0} days", n, n);
		}
		if (ms >= HOUR) {
			long n = ms / HOUR;
			return i18n.trn("{0} hour", "{0} hours", n, n);
		}
		if (ms >= MINUTE) {
			long n = ms / MINUTE;
			return i18n.trn("{0} minute", "{0} minutes", n, n);
		}
		if (ms >= SECOND) {
			long n = ms / SECOND;
			return i18n.trn("{0} second", "{0} seconds", n, n);
		}
		// Anything under one second, zero and negative values included, is shown as a raw
		// millisecond count.
		return i18n.trn("{0} millisecond", "{0} milliseconds", ms, ms);
	}
}
