package com.calretro.epvweb.client;

import com.calretro.epvlib.erbase.ERTask;

/**
 * The download of one image. Its scheduler (ERImageScheduler) never runs it: the stream
 * connection walks the queue to build its request tables.
 */
public class ERImageTask extends ERTask
{
	ERImageGLn m_pImage;

	public ERImageTask(ERImageGLn pImage, int nPriority)
	{
		super(nPriority);
		m_pImage = pImage;
	}

	public ERImageGLn GetImage()
	{
		return m_pImage;
	}

	@Override
	public void Run()
	{
	}
}
