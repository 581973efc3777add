/*
 * Maps a calendar day to one of eight moon phases. It counts the days from a fixed new moon to
 * noon UTC of that day and keeps the result as a fraction of the mean synodic month.
 */
package de.mimebex.wallpaper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The moon's phase from one known new moon and the mean synodic month.
 */
public class MoonCalc {

	private static final double SYNODIC_MONTH = 29.530588853;
	/** new moon of 6 January 2000, 18:14 UTC, in milliseconds */
	private static final long NEW_MOON = 947182440000L;

	/**
	 * @param month 1-12
	 * @return the eighth of the synodic month at noon of that day: 0 new moon, 1-3 waxing, 4 full
	 *         moon, 5-7 waning
	 */
	public int moonPhase(int year, int month, int day) {
		Calendar noon = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		noon.clear();
		noon.set(year, month - 1, day, 12, 0);
		double days = (noon.getTimeInMillis() - NEW_MOON) / 86400000d;
		double age = days / SYNODIC_MONTH - Math.floor(days / SYNODIC_MONTH);
		// An age of 0.5 gives floor(4.5) = 4. Ages from 0.9375 upward round to 8, which % 8 wraps
		// back to new moon.
		return (int) Math.floor(age * 8 + 0.5) % 8;
	}
}
