package com.calretro.epvweb.client;

/**
 * The decompression of one image, at IQ (intermediate quality) or full quality.
 */
public class ERDecompTask extends ERImageTask
{
	boolean m_bIQ;

	public ERDecompTask(ERImageGLn pImage, boolean bIQ, int nPriority)
	{
		super(pImage, nPriority);
		m_bIQ = bIQ;
	}

	public boolean IsIQ()
	{
		return m_bIQ;
	}

	@Override
	public void Run()
	{
		GetImage().DecompressInThread(this);
	}
}
