package com.calretro.epvweb.server.ima;

import com.calretro.epvweb.shared.ima.ERIma;

import java.util.ArrayList;

/**
 * Annotation records of an image. No records are kept for images here, so every image has
 * none.
 */
public class ERImaParser
{
	public static ArrayList<ERIma> getIma(String imageID)
	{
		return new ArrayList<ERIma>();
	}

	/**
	 * The records of getIma as the HTTP answer, one per line.
	 */
	public static String getImaUrl(String imageID)
	{
		StringBuilder sb = new StringBuilder();
		for (ERIma ima : getIma(imageID))
			sb.append(ima).append('\n');
		return sb.toString();
	}
}
