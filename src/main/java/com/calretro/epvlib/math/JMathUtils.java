/*
 * Integer minimum and maximum; on a tie both return that value.
 */
package com.calretro.epvlib.math;

public class JMathUtils
{
	public static int JMin(int a, int b)
	{
		return a < b ? a : b;
	}

	public static int JMax(int a, int b)
	{
		return a > b ? a : b;
	}
}
