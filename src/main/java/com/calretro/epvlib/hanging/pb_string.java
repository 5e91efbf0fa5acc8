package com.calretro.epvlib.hanging;

public class pb_string
{
	/**
	 * Trims white space from both sides; null gives "".
	 */
	public static String trim(String s)
	{
		return s == null ? "" : s.trim();
	}
}
