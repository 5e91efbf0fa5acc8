package com.calretro.epvlib.erbase;

import com.calretro.epvlib.jvol.JTextureBlock;
import com.calretro.epvlib.math.JMathUtils;
import com.calretro.epvlib.math.Matrix4x4f;
import com.calretro.epvlib.math.Vector3f;

/**
 * One image (one frame of an object file) and its tiles. The image id is its object file name.
 * A parser creates it through factory, adds it with ERSeries.AddImage and then calls
 * SetImageParams. A higher m_nPriority is more important.
 */
public class ERImage
{
	public static final int MAX_PRIORITY = 1000;
	/** Tiles are bands of full rows of at most this many bytes. */
	public static int BLOCK_BYTES = 16384;

	protected int sizeX;
	protected int sizeY;
	protected int m_nBytesPerVoxel = 1;
	protected int m_nFrameNum = 0;
	protected int m_nThumbSize = 0;
	protected int m_nPriority = 0;
	protected int nOrdinal = -1;
	protected String dbgLbl = "";
	protected JTextureBlock[] m_pBlockDescriptor = new JTextureBlock[0];
	protected int nScheduledBlock = 0;
	protected int nBlocks = 0;
	protected boolean m_bDownloaded = false;

	public Object pTexels = null;
	public Object pCompressed = null;
	public ERImage thumbOwner = null;
	protected ERImage m_pThumb = null;
	protected ERSeries m_pParentSeries = null;

	protected String m_strSeriesUID;
	protected String m_strFileName;
	protected int m_nSeriesIdentity;
	protected int m_nImageIdentity;
	protected float m_fSpaceX;
	protected float m_fSpaceY;
	protected Vector3f m_vOrigin;
	protected int m_nImageNr;
	protected int m_nFrameRef;
	protected Vector3f m_vTLCorner;
	protected Matrix4x4f m_mOrientation;
	protected float m_fWLWidth;
	protected float m_fWLLevel;
	protected boolean m_bLo;
	protected String m_strSOPClassUID;
	protected String m_strAttachType;

	public ERImage(int sX, String seriesUID, String fileNam, int nSeriesIdentity, int nImageIdentity, float spaceX, float spaceY, Vector3f origin, int imageNr, int frameRef, Vector3f tlCorner, Matrix4x4f orientation, float wlWidth, float wlLevel, boolean lo, String sopClassUID, String attachType)
	{
		sizeX = sX;
		m_strSeriesUID = seriesUID;
		m_strFileName = fileNam;
		m_nSeriesIdentity = nSeriesIdentity;
		m_nImageIdentity = nImageIdentity;
		m_fSpaceX = spaceX;
		m_fSpaceY = spaceY;
		m_vOrigin = origin;
		m_nImageNr = imageNr;
		m_nFrameRef = frameRef;
		m_vTLCorner = tlCorner;
		m_mOrientation = orientation;
		m_fWLWidth = wlWidth;
		m_fWLLevel = wlLevel;
		m_bLo = lo;
		m_strSOPClassUID = sopClassUID;
		m_strAttachType = attachType;
	}

	/**
	 * Subclasses return their own type; the base ignores the patient orientation.
	 */
	public ERImage factory(int sX, String seriesUID, String fileNam, int nSeriesIdentity, int nImageIdentity, float spaceX, float spaceY, Vector3f origin, int imageNr, int frameRef, Vector3f tlCorner, Matrix4x4f orientation, float wlWidth, float wlLevel, boolean lo, String[] patientOrientation, String sopClassUID, String attachType)
	{
		return new ERImage(sX, seriesUID, fileNam, nSeriesIdentity, nImageIdentity, spaceX, spaceY, origin, imageNr, frameRef, tlCorner, orientation, wlWidth, wlLevel, lo, sopClassUID, attachType);
	}

	/**
	 * Sets what the constructor does not take and builds the tiles. thumbSize is the thumbnail
	 * width (0: no thumbnail).
	 */
	public void SetImageParams(int sY, int bytesPerVoxel, int frameNum, int thumbSize)
	{
		m_nBytesPerVoxel = bytesPerVoxel;
		m_nFrameNum = frameNum;
		m_nThumbSize = thumbSize;
		Resize(sizeX, sY, 1);
	}

	/**
	 * Sets width and height (third, the depth, is 1 for these flat images) and rebuilds the tiles.
	 */
	public void Resize(int w, int h, int third)
	{
		sizeX = w;
		sizeY = h;
		int rowBytes = JMathUtils.JMax(1, sizeX * m_nBytesPerVoxel);
		int rows = JMathUtils.JMax(1, BLOCK_BYTES / rowBytes);
		nBlocks = sizeY <= 0 ? 0 : (sizeY + rows - 1) / rows;
		m_pBlockDescriptor = new JTextureBlock[nBlocks];
		for (int i = 0; i < nBlocks; i++)
			m_pBlockDescriptor[i] = new JTextureBlock(i, 0, i * rows, sizeX, JMathUtils.JMin(rows, sizeY - i * rows), m_nBytesPerVoxel);
		nScheduledBlock = 0;
		m_bDownloaded = false;
	}

	public void ScheduleDownload(String imageID)
	{
	}

	public void UnscheduleDownload()
	{
	}

	/**
	 * Priority falls as the distance from the viewed image grows; MAX_PRIORITY is the lowest.
	 */
	public void ModifyPriority(int nDistance)
	{
		m_nPriority = JMathUtils.JMax(0, MAX_PRIORITY - nDistance);
	}

	/**
	 * Creates the thumbnail child (once) when the image has a thumbnail.
	 */
	public void InitThumb()
	{
		if (m_nThumbSize <= 0 || m_pThumb != null)
			return;
		int thumbY = JMathUtils.JMax(1, sizeY * m_nThumbSize / JMathUtils.JMax(1, sizeX));
		m_pThumb = factory(m_nThumbSize, m_strSeriesUID, m_strFileName + "_th", m_nSeriesIdentity, m_nImageIdentity, m_fSpaceX, m_fSpaceY, m_vOrigin, m_nImageNr, m_nFrameRef, m_vTLCorner, m_mOrientation, m_fWLWidth, m_fWLLevel, m_bLo, null, m_strSOPClassUID, m_strAttachType);
		m_pThumb.thumbOwner = this;
		m_pThumb.m_pParentSeries = m_pParentSeries;
		m_pThumb.nOrdinal = nOrdinal;
		m_pThumb.dbgLbl = dbgLbl + "t";
		m_pThumb.SetImageParams(thumbY, m_nBytesPerVoxel, m_nFrameNum, 0);
	}

	public void BlockDownloaded(int nBlock)
	{
		m_pBlockDescriptor[nBlock].status = 2;
		nScheduledBlock++;
		if (!MoreToDownload())
			DownloadComplete();
	}

	public void IncProcessed(int bytes)
	{
	}

	public boolean MoreToDownload()
	{
		for (int i = 0; i < nBlocks; i++)
			if (m_pBlockDescriptor[i].status < 2)
				return true;
		return false;
	}

	public void DownloadComplete()
	{
		m_bDownloaded = true;
	}

	public boolean IsDownloaded()
	{
		return m_bDownloaded;
	}

	public String DbgLbl()
	{
		return dbgLbl;
	}

	public int GetNumBlocks()
	{
		return nBlocks;
	}

	public JTextureBlock GetBlockDescriptor(int nBlock)
	{
		if (nBlock < 0 || nBlock >= nBlocks)
			return null;
		return m_pBlockDescriptor[nBlock];
	}

	public ERImage GetThumbnail()
	{
		return m_pThumb;
	}

	public boolean IsThumb()
	{
		return thumbOwner != null;
	}

	public ERSeries GetParentSeries()
	{
		return m_pParentSeries;
	}

	public int GetFrameRef()
	{
		return m_nFrameRef;
	}

	public int GetFrameNum()
	{
		return m_nFrameNum;
	}

	public int SizeX()
	{
		return sizeX;
	}

	public int SizeY()
	{
		return sizeY;
	}

	public int BytesPerVoxel()
	{
		return m_nBytesPerVoxel;
	}

	public float GetDefaultWLWindow()
	{
		return m_fWLWidth;
	}

	public float GetDefaultWLLevel()
	{
		return m_fWLLevel;
	}

	public String GetObjFileName()
	{
		return m_strFileName;
	}

	/**
	 * The file name the stream server reads, below the study's folder: the object file name
	 * with ext (".raw" or ".cw3") appended.
	 */
	public String AssembleFileName(String ext)
	{
		return m_strFileName + ext;
	}

	public String getImageID()
	{
		return m_strFileName;
	}
}
