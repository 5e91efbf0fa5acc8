/*
 * Each method returns a fixed literal, with no lookup or locale. The age units come in pairs, a
 * singular method and a _plural one, and choosing between them is left to the caller.
 */
package com.calretro.epvweb.client;

/**
 * English texts of the patient banner: age units, "old" and the sex names.
 */
public class ERStringResource
{
	public static String year() { return "year"; }
	public static String year_plural() { return "years"; }
	public static String month() { return "month"; }
	public static String month_plural() { return "months"; }
	public static String week() { return "week"; }
	public static String week_plural() { return "weeks"; }
	public static String day() { return "day"; }
	public static String day_plural() { return "days"; }
	public static String old() { return "old"; }
	public static String female() { return "female"; }
	public static String male() { return "male"; }
	/**
	 * sex() is the label word, while female() and male() are the values shown beside it.
	 */
	public static String sex() { return "sex"; }
}
