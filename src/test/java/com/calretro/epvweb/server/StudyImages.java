package com.calretro.epvweb.server;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * Writes the raw pixel files of the study in epvweb/study.sql into a repository folder:
 * java StudyImages.java &lt;folder&gt;. Stored value 1024 + x + 100 * (image index), so with the
 * intercept -1024 a pixel's Hounsfield value is its column plus 100 per image.
 */
public class StudyImages
{
	static final String STUDY = "1.2.3.4";
	static final String[] IDS = { "img1a", "img1b", "img1c", "img2a", "img2b" };
	static final int[] SIZES = { 128, 128, 128, 64, 64 };

	public static void main(String[] args) throws IOException
	{
		write(new File(args[0]));
	}

	static void write(File repository) throws IOException
	{
		File dir = new File(repository, STUDY);
		dir.mkdirs();
		for (int k = 0; k < IDS.length; k++)
			Files.write(new File(dir, IDS[k] + ".raw").toPath(), pixels(k));
	}

	static byte[] pixels(int k)
	{
		int n = SIZES[k];
		ByteBuffer bb = ByteBuffer.allocate(n * n * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int y = 0; y < n; y++)
			for (int x = 0; x < n; x++)
				bb.putShort((short)(1024 + x + 100 * k));
		return bb.array();
	}
}
