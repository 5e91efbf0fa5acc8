/*
 * Client-side series type whose constructor passes every value unchanged to ERSeries.
 */
package com.calretro.epvweb.client;

import com.calretro.epvlib.erbase.ERSeries;

public class ERSeriesClient extends ERSeries
{
	public ERSeriesClient(int serNum, String uid, String desc, String mod)
	{
		super(serNum, uid, desc, mod);
	}
}
