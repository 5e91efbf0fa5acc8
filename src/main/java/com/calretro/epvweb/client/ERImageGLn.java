/*
 * Manages one image's data in the web client as its bytes stream in, either as raw texels, as
 * per-tile buffers or as a CW3-compressed stream that can be decoded three ways: a thumbnail, an
 * intermediate-quality (IQ) image from a leading part of the stream, and the full-quality (FQ)
 * image once every byte has arrived. AppendData is the entry point for stream chunks. It decides
 * when each decode may run, directly or through the study's download and decompression schedulers.
 * The three DecompState fields, the task references and decompLock are shared between scheduling,
 * ModifyPriority and the threaded decode callbacks. It also derives the four patient-orientation
 * labels shown at the image edges.
 */
package com.calretro.epvweb.client;

import com.calretro.epvlib.erbase.ERImage;
import com.calretro.epvlib.jvol.JTextureBlock;
import com.calretro.epvlib.math.JMathUtils;
import com.calretro.epvlib.math.Matrix4x4f;
import com.calretro.epvlib.math.Vector3f;
import com.googlecode.gwtgl.array.ArrayBuffer;
import com.googlecode.gwtgl.array.Uint8Array;

public class ERImageGLn extends ERImage
{
	/**
	 * Fills the right (R) and bottom (B) labels from _patientOrientation[0] and [1], at most three
	 * characters each, and sets left and top to their opposites. Both array entries must be
	 * non-null, which factory ensures.
	 */
	public ERImageGLn(final int sX, final String seriesUID, final String fileNam, final int nSeriesIdentity, final int nImageIdentity, final float spaceX, final float spaceY, final Vector3f origin, final int imageNr, final int frameRef, final Vector3f tlCorner, final Matrix4x4f orientation, final float bWWidth, final float bWLevel, final boolean lo, final String[] _patientOrientation, final String strSOPClassUID, final String strAttachType)
	{
		super(sX, seriesUID, fileNam, nSeriesIdentity, nImageIdentity, spaceX, spaceY, origin, imageNr, frameRef, tlCorner, orientation, bWWidth, bWLevel, lo, strSOPClassUID, strAttachType);		
		
		// Resets the labels to "?" so a blank input string leaves an unknown marker rather than
		// stale characters.
		patientOrientT[0] = '?'; patientOrientT[2] = 0; patientOrientT[1] = 0;
		patientOrientL[0] = '?'; patientOrientL[2] = 0; patientOrientL[1] = 0;
		patientOrientB[0] = '?'; patientOrientB[2] = 0; patientOrientB[1] = 0;
		patientOrientR[0] = '?'; patientOrientR[2] = 0; patientOrientR[1] = 0;


		for(int i=0; i<JMathUtils.JMin( 3, _patientOrientation[0].length() ) ; i++)
		{
			patientOrientR[i] = _patientOrientation[0].charAt(i);
			patientOrientL[i] = InvPatientOrientationCode(patientOrientR[i]);
		}		

		for(int i=0; i<JMathUtils.JMin( 3, _patientOrientation[1].length() ) ; i++)
		{
			patientOrientB[i] = _patientOrientation[1].charAt(i);
			patientOrientT[i] = InvPatientOrientationCode(patientOrientB[i]);
		}		

		// Falls back to the orientation matrix only when the supplied top label stayed '?' and
		// GetFrameRef() is non-negative. For example, the default {"?","?"} gives T[0] =
		// InvPatientOrientationCode('?') = '?', so r1() and r2() are used instead.
		if( GetFrameRef() >= 0 && patientOrientT[0] == '?')
		{
			GetPatientOrientationCode(orientation.r1(), patientOrientR);
			GetPatientOrientationCode(orientation.r2(), patientOrientB);
			
			for(int i=0; i<3; i++)
			{
				patientOrientT[i] = InvPatientOrientationCode(patientOrientB[i]);
				patientOrientL[i] = InvPatientOrientationCode(patientOrientR[i]);
			}		
		}
	}
	
	/**
	 * Replaces a null orientation array with {"?","?"}, because the constructor reads both entries
	 * without a null check.
	 */
	public ERImage factory(final int sX, final String seriesUID, final String fileNam, final int nSeriesIdentity, final int nImageIdentity, final float spaceX, final float spaceY, final Vector3f origin, final int imageNr, final int frameRef, final Vector3f tlCorner, final Matrix4x4f orientation, final float bWWidth, final float bWLevel, final boolean lo, final String[] _patientOrientation, final String strSOPClassUID, final String strAttachType)
	{
		String[] defaultOrientation = new String[]{ "?", "?" };
		return new ERImageGLn(sX, seriesUID, fileNam, nSeriesIdentity, nImageIdentity, spaceX, spaceY, origin, imageNr, frameRef, tlCorner, orientation, bWWidth, bWLevel, lo, _patientOrientation!=null ? _patientOrientation : defaultOrientation, strSOPClassUID, strAttachType);
	}
	
    /**
     * Pending scheduler entries; null means nothing is queued, and the Unschedule methods reset
     * them to null after dequeuing.
     */
    ERImageTask downloadTask = null;
    ERImageTask decompTask = null;
    ERImageTask decompIQTask = null;

    @Override
    public void ScheduleDownload(final String imageID)
    {
		ERStudyClient parentStudy = (ERStudyClient)GetParentSeries().GetParentStudy();
		downloadTask = new ERImageTask(this, m_nPriority);
		parentStudy.downloadScheduler.AddTask(downloadTask);
    }
 
    /**
     * Safe to call repeatedly; only the first call after scheduling dequeues anything.
     */
    public void UnscheduleDownload()
    {
		ERStudyClient parentStudy = (ERStudyClient)GetParentSeries().GetParentStudy();
		if( downloadTask != null )
		{
			parentStudy.downloadScheduler.DequeueTask(downloadTask);
			downloadTask = null;
		}
    }

    public void ScheduleDecompress()
    {
    	EPVWebViewer.jsConsoleLog("SCHED FQ " + dbgLbl );
    	
    	// Marks FQ as Scheduled before queuing so DecompressInThread can move it to Decompressing.
    	fqState = DecompState .Scheduled;
		ERStudyClient parentStudy = (ERStudyClient)GetParentSeries().GetParentStudy();
		decompTask = new ERDecompTask(this, false, m_nPriority);
		parentStudy.decompScheduler.AddTask(decompTask);
    }
 
    public void UnscheduleDecompress()
    {
		ERStudyClient parentStudy = (ERStudyClient)GetParentSeries().GetParentStudy();
		if( decompTask != null )
		{
			parentStudy.decompScheduler.DequeueTask(decompTask);
			decompTask = null;
		}
    }

    public void ScheduleIQDecompress()
    {
    	EPVWebViewer.jsConsoleLog("SCHED IQ " + dbgLbl );
    	iqState = DecompState.Scheduled;
		ERStudyClient parentStudy = (ERStudyClient)GetParentSeries().GetParentStudy();
		decompIQTask = new ERDecompTask(this, true, m_nPriority);
		parentStudy.decompIQScheduler.AddTask(decompIQTask);
    }
 
    public void UnscheduleIQDecompress()
    {
		ERStudyClient parentStudy = (ERStudyClient)GetParentSeries().GetParentStudy();
		if( decompIQTask != null )
		{
			parentStudy.decompIQScheduler.DequeueTask(decompIQTask);
			decompIQTask = null;
		}
    }

    /**
     * Reads m_nPriority after the base update and pushes it to every pending task. A pending IQ
     * decode is dropped as Done once FQ is finished, or returned to Waiting when priority falls to
     * IQ_PRIORITY_THRESHOLD or below; without a pending task, IQ is scheduled only above the
     * threshold. For example, 400 cancels a queued IQ task and 401 keeps it.
     */
    @Override
    public void ModifyPriority(final int nDistance)
    {
        super.ModifyPriority(nDistance);
        
		if( downloadTask != null)
        	downloadTask.SetPriority(m_nPriority);
        if( decompTask != null)
        	decompTask.SetPriority(m_nPriority);
        if( decompIQTask != null)
        {
        	if(fqState == DecompState.Done)
            {
            	EPVWebViewer.jsConsoleLog("UNSCHED IQ " + dbgLbl + "  FQ DONE");
            	UnscheduleIQDecompress();
            	iqState = DecompState.Done;
            }
        	else if( m_nPriority <= IQ_PRIORITY_THRESHOLD )
            {
            	EPVWebViewer.jsConsoleLog("UNSCHED IQ " + dbgLbl + "  PRIORITY " + m_nPriority );
            	UnscheduleIQDecompress();
            	iqState = DecompState.Waiting;
            }
        	else
        		decompIQTask.SetPriority(m_nPriority);
        }
        else if( CanDecompressIQ() && m_nPriority > IQ_PRIORITY_THRESHOLD )
        	ScheduleIQDecompress();
    }
    
    /**
     * Progress is counted in blocks: nScheduledBlock rises once per BlockDownloaded call and
     * GetCompletionTotal returns nBlocks.
     */
    public int GetCompletionCurrent()
    {
    	return nScheduledBlock;
    }

    public int GetCompletionTotal()
    {
    	return nBlocks;
    }

    /**
     * Status 2 marks a block as downloaded; DownloadComplete runs once MoreToDownload reports
     * nothing left.
     */
    public void BlockDownloaded(final int nBlock)
    {
		IncProcessed(m_pBlockDescriptor[nBlock].GetDataSizeInBytes());
		m_pBlockDescriptor[nBlock].status = 2;
		nScheduledBlock++;
		
		if( !MoreToDownload() )
			DownloadComplete();
    }

	/**
	 * Direction components whose magnitude is at or below this value get no label letter.
	 */
	static float ANNOT_ORIENT_THRESHOLD = 0.087f;

	/**
	 * Three-character label buffers for the top, left, bottom and right edges, shown in that order
	 * by GetOrientationText positions 0, 3, 2 and 1.
	 */
	char[] patientOrientT = { '?', '\0', '\0' };
	char[] patientOrientL = { '?', '\0', '\0' };
	char[] patientOrientB = { '?', '\0', '\0' };
	char[] patientOrientR = { '?', '\0', '\0' };
	/**
	 * Writes up to three letters, starting with the dominant axis and then the remaining axes in
	 * descending magnitude, skipping any at or below the threshold. For example, (0.9, -0.3, 0.05)
	 * gives 'L' for positive x, then 'A' for negative y, skips z, and ends with '\0' at index 2,
	 * giving "LA". Ties favour x, then y. If no component passes the threshold, only '?' is
	 * written.
	 */
	void GetPatientOrientationCode(final Vector3f dImageOrientation, char[] pPatientOrientation)
	{
		float dAbs0 = Math.abs(dImageOrientation.x);
		float dAbs1 = Math.abs(dImageOrientation.y);
		float dAbs2 = Math.abs(dImageOrientation.z);
		int i=0;

		if(dAbs0 > ANNOT_ORIENT_THRESHOLD && dAbs0 >= dAbs1 && dAbs0 >= dAbs2)
		{
			pPatientOrientation[i++] = ( dImageOrientation.x > 0 ? 'L' : 'R' );
			if(dAbs1 >= dAbs2)
			{
				if(dAbs1 > ANNOT_ORIENT_THRESHOLD)
					pPatientOrientation[i++] = ( dImageOrientation.y > 0 ? 'P' : 'A' );
				if(dAbs2 > ANNOT_ORIENT_THRESHOLD)
					pPatientOrientation[i++] = ( dImageOrientation.z > 0 ? 'H' : 'F' );
			}
			else
			{
				if(dAbs2 > ANNOT_ORIENT_THRESHOLD)
					pPatientOrientation[i++] = ( dImageOrientation.z > 0 ? 'H' : 'F' );
				if(dAbs1 > ANNOT_ORIENT_THRESHOLD)
					pPatientOrientation[i++] = ( dImageOrientation.y > 0 ? 'P' : 'A' );
			}
		}
		else if(dAbs1 > ANNOT_ORIENT_THRESHOLD && dAbs1 >= dAbs0 && dAbs1 >= dAbs2)
		{
			pPatientOrientation[i++] = ( dImageOrientation.y > 0 ? 'P' : 'A' );
			if(dAbs0 >= dAbs2)
			{
				if(dAbs0 > ANNOT_ORIENT_THRESHOLD)
					pPatientOrientation[i++] = ( dImageOrientation.x > 0 ? 'L' : 'R' );
				if(dAbs2 > ANNOT_ORIENT_THRESHOLD)
					pPatientOrientation[i++] = ( dImageOrientation.z > 0 ? 'H' : 'F' );
			}
			else
			{
				if(dAbs2 > ANNOT_ORIENT_THRESHOLD)
					pPatientOrientation[i++] = ( dImageOrientation.z > 0 ? 'H' : 'F' );
				if(dAbs0 > ANNOT_ORIENT_THRESHOLD)
					pPatientOrientation[i++] = ( dImageOrientation.x > 0 ? 'L' : 'R' );
			}
		}
		else if(dAbs2 > ANNOT_ORIENT_THRESHOLD && dAbs2 >= dAbs0 && dAbs2 >= dAbs1)
		{
			pPatientOrientation[i++] = ( dImageOrientation.z > 0 ? 'H' : 'F' );
			if(dAbs0 >= dAbs1)
			{
				if(dAbs0 > ANNOT_ORIENT_THRESHOLD)
					pPatientOrientation[i++] = ( dImageOrientation.x > 0 ? 'L' : 'R' );
				if(dAbs1 > ANNOT_ORIENT_THRESHOLD)
					pPatientOrientation[i++] = ( dImageOrientation.y > 0 ? 'P' : 'A' );
			}
			else
			{
				if(dAbs1 > ANNOT_ORIENT_THRESHOLD)
					pPatientOrientation[i++] = ( dImageOrientation.y > 0 ? 'P' : 'A' );
				if(dAbs0 > ANNOT_ORIENT_THRESHOLD)
					pPatientOrientation[i++] = ( dImageOrientation.x > 0 ? 'L' : 'R' );
			}
		}
		else
		{
			pPatientOrientation[i++] = '?';
		}
		//Terminate only if there is room left after three codes
		if( i < pPatientOrientation.length )
			pPatientOrientation[i++] = '\0';
	}

	/**
	 * Maps each direction letter to its opposite and '?' to itself; any other character, including
	 * '\0', maps to 0.
	 */
	char InvPatientOrientationCode(final char orientationCode)
	{
		char cc = 0;
		switch(orientationCode)
		{
		case 'H': cc = 'F'; break;
		case 'F': cc = 'H'; break;
		case 'A': cc = 'P'; break;
		case 'P': cc = 'A'; break;
		case 'R': cc = 'L'; break;
		case 'L': cc = 'R'; break;
		case '?': cc = '?'; break;
		}
		return cc;
	}

	/**
	 * String.valueOf keeps the embedded '\0' characters, so each label string has three
	 * characters. Positions outside 0..3 return "".
	 */
	public String GetOrientationText(final int _position)
	{
		switch(_position)
		{
			case 0: return String.valueOf(patientOrientT);
			case 1: return String.valueOf(patientOrientR);
			case 2: return String.valueOf(patientOrientB);
			case 3: return String.valueOf(patientOrientL);
		}
		return "";
	}
	
	
    private static native ArrayBuffer createArrayBuffer(int size) /*-{
		return new ArrayBuffer( size );
	}-*/;
    
    /**
     * Copies nByteCount bytes one at a time through byte views of both buffers; the destination
     * must already be large enough to hold dstOffset + nByteCount bytes.
     */
    private static native void copyBytes(final ArrayBuffer dstDataBuf, final int dstOffset, final ArrayBuffer srcDataBuf, final int offset, final int nByteCount) /*-{
		var view8src = new Uint8Array(srcDataBuf, 0);
		var view8dst = new Uint8Array(dstDataBuf, 0);
		for(var i=0; i<nByteCount; i++)
		{
			view8dst[ i+dstOffset ] = view8src[ i+offset ];
		}
	}-*/;
    
    private static native Uint8Array createUint8ArrayImpl(ArrayBuffer buffer) /*-{
		return new Uint8Array( buffer );
	}-*/;
	
    /**
     * Each CW3 helper calls initCW3 and builds a new CW3 decoder per call, so no decoder state is
     * kept between calls.
     */
    private static native void cw3Decompress(final ArrayBuffer src, final int srcLen, final ArrayBuffer tgt, final int decLen) /*-{
		var view8 = @com.calretro.epvweb.client.ERImageGLn::createUint8ArrayImpl(Lcom/googlecode/gwtgl/array/ArrayBuffer;)(src);
		initCW3();
		var tcw3 = null;
		tcw3 = new CW3();
		tcw3.decompress(view8, decLen, tgt);
	}-*/;

    private static native void cw3DecompressFromNativeStream(String label, Object nativeStream, final int compLen, final ArrayBuffer tgt, final int uncompLen, int factor) /*-{
    	var view8 = @com.calretro.epvweb.client.ERImageGLn::createUint8ArrayImpl(Lcom/googlecode/gwtgl/array/ArrayBuffer;)(nativeStream);
	    initCW3();
		var tcw3 = null;
		tcw3 = new CW3();
		tcw3.decompress(view8, compLen, tgt, uncompLen, [ 0, 0, 0, factor ]);
	}-*/;

    private static native Object getNativeCW3Stream(final ArrayBuffer src, final int srcLen) /*-{
		var view8src = @com.calretro.epvweb.client.ERImageGLn::createUint8ArrayImpl(Lcom/googlecode/gwtgl/array/ArrayBuffer;)(src);
		initCW3();
		var tcw3 = null;
		tcw3 = new CW3();
		return tcw3.getNativeStream( view8src, 0, srcLen );
	}-*/;

    /**
     * These three queries use CW3 prototype methods without an instance. They report the width,
     * height and factor the stream can deliver for the requested size.
     */
    private static native int getActualWidth(Object nativeStream, final int srcLen, int requestLen) /*-{
    	var view8src = @com.calretro.epvweb.client.ERImageGLn::createUint8ArrayImpl(Lcom/googlecode/gwtgl/array/ArrayBuffer;)(nativeStream);
		return CW3.prototype.getActualWidth(view8src, 0, srcLen, requestLen);
	}-*/;

    private static native int getActualHeight(Object nativeStream, final int srcLen, int requestLen) /*-{
		var view8src = @com.calretro.epvweb.client.ERImageGLn::createUint8ArrayImpl(Lcom/googlecode/gwtgl/array/ArrayBuffer;)(nativeStream);
		return CW3.prototype.getActualHeight(view8src, 0, srcLen, requestLen);
	}-*/;

    private static native int getActualFactor(Object nativeStream, final int srcLen, int requestLen) /*-{
		var view8src = @com.calretro.epvweb.client.ERImageGLn::createUint8ArrayImpl(Lcom/googlecode/gwtgl/array/ArrayBuffer;)(nativeStream);
		return CW3.prototype.getActualFactor(view8src, 0, srcLen, requestLen);
	}-*/;

	//Stream related.
	public int rowID = -1;
	/**
	 * flength stays -1 until the first AppendData call; fpos is the end offset of the most recent
	 * chunk and serves as the count of usable compressed bytes.
	 */
	public int flength = -1;
	public int fpos = 0;

	/**
	 * Fallback byte budget used until InitThumb computes the real thumbnail and IQ budgets.
	 */
	static int minCmpThumbSize = 8192;
	int needCmpThumbSize = minCmpThumbSize;
	int needCmpIQSize = minCmpThumbSize;

	//ERImage override
	@Override
	public void InitThumb()
	{
		// The budgets are recalculated after the base initialization, since CalcCmpThumbSize reads
		// the thumbnail object and CalcCmpIQSize reads sizeX and sizeY.
		super.InitThumb();
		needCmpThumbSize = CalcCmpThumbSize();
		needCmpIQSize = CalcCmpIQSize();
	}

	public int GetCmpThumbSize()
	{
		return needCmpThumbSize;
	}

	public int GetCmpIqSize()
	{
		return needCmpIQSize;
	}

	/**
	 * Drops per-tile data and marks each block as finished. Blocks that never arrived are first
	 * passed through BlockDownloaded so the completion count reaches nBlocks.
	 */
	public void SetAllTilesDone()
	{
		for( int cBlock=0; cBlock < GetNumBlocks(); cBlock++ )
		{
			JTextureBlock tb = GetBlockDescriptor(cBlock);
			tb.pData = null;
			tb.pDataFormat = 0;
			if( tb.status < 2 )
				BlockDownloaded(tb.ordinal);

			//Disable decompression in tiles, since the image is decompressed all at once.
			tb.status = 3;
		}
	}

	public int GetImgSizeBytes()
	{
		return (sizeX * sizeY * m_nBytesPerVoxel);
	}

	/**
	 * The texel buffer size is sizeX * sizeY * bytes per voxel; for example, 512 x 512 x 2 =
	 * 524288 bytes.
	 */
	public int AllocateTexels()
	{
		final int dstSizeBytes = GetImgSizeBytes();
		pTexels = createArrayBuffer( dstSizeBytes );
		return dstSizeBytes;
	}

	public void DecompressFromNativeStream(String label, Object nativeStream, final int srcLen, int factor)
	{
		//Allocate an image buffer
		final int dstSizeBytes = AllocateTexels();

		//Decompress data into the image buffer
		cw3DecompressFromNativeStream(label, nativeStream, srcLen, (ArrayBuffer)pTexels, dstSizeBytes, factor);//source, compressed length, destination
	}

	static boolean TEST_THREAD = true;

	/**
	 * Decodes the thumbnail from the leading bytes of this image's compressed buffer, capped at
	 * fpos when fewer have arrived. The stream is asked what it can deliver for the thumbnail's
	 * larger side, and the thumbnail is resized if the reported size differs. thState becomes Done
	 * and the tiles are finalized even when decoding throws, so the thumbnail is attempted only
	 * once.
	 */
	public void DecompressThumb()
	{
		ERImageGLn thumb = (ERImageGLn)GetThumbnail();
		if( thumb != null && !thumb.IsDownloaded() )
		{
			thumb.UnscheduleDownload();

			//Thumbnail decompression errors are logged, not propagated
			try
			{
				//Create a native stream for the compressed data, so we can query its dimensions and decompress from it
				int cmpThumbSize = Math.min( needCmpThumbSize, fpos );
				Object nativeStream = getNativeCW3Stream((ArrayBuffer)pCompressed, cmpThumbSize );

				final int actualThumbWidth = getActualWidth( nativeStream, cmpThumbSize, Math.max(thumb.sizeX, thumb.sizeY) );
				final int actualThumbHeight = getActualHeight( nativeStream, cmpThumbSize, Math.max(thumb.sizeX, thumb.sizeY) );
				final int factor = getActualFactor( nativeStream, cmpThumbSize, Math.max(thumb.sizeX, thumb.sizeY) );
				if( actualThumbWidth != thumb.sizeX || actualThumbHeight != thumb.sizeY )
					thumb.Resize(actualThumbWidth, actualThumbHeight, 1);

				thumb.DecompressFromNativeStream("TH " + dbgLbl, nativeStream, cmpThumbSize, factor);
			}
			catch(Throwable pe)
			{
				GetParentSeries().GetParentStudy().GetParentDoc().log("!!! DECOMP TH ERROR " + dbgLbl + " " + pe.toString() );
			}

			thumb.SetAllTilesDone();
			thState = DecompState.Done;
		}
	}

	/**
	 * Uses factor 0, unlike the thumbnail path, which passes the factor the stream reports.
	 */
	public void DecompressImage(int cmpImgIQSize)
	{
		try
		{
			//Create a native stream for the compressed data and decompress from it
			Object nativeStream = getNativeCW3Stream((ArrayBuffer)pCompressed, cmpImgIQSize );

			DecompressFromNativeStream("IM " + dbgLbl, nativeStream, cmpImgIQSize, 0);
		}
		catch(Throwable pe)
		{
			GetParentSeries().GetParentStudy().GetParentDoc().log("DECOMPRESS ERROR " + pe.toString() );
		}
	}

    public static enum DecompState
    {
    	Waiting,
        Scheduled,
        Decompressing,
        Done
    };

	/**
	 * Progress of the thumbnail, intermediate and full decodes; each moves Waiting, Scheduled,
	 * Decompressing, Done, and ModifyPriority can send IQ back to Waiting.
	 */
	DecompState thState = DecompState.Waiting;
	DecompState iqState = DecompState.Waiting;
	DecompState fqState = DecompState.Waiting;

	boolean NeedThumb()
	{
		return thState == DecompState.Waiting;
	}
	
	/**
	 * The second test covers files smaller than the budget. For example, a 5000-byte file
	 * qualifies once fpos reaches flength, even though the budget is 8192.
	 */
	boolean CanDecompressThumb()
	{
		return NeedThumb() && ( fpos >= needCmpThumbSize || fpos >= flength );
	}

	/**
	 * IQ is needed only while it has not been started and the full image is not yet done.
	 */
	boolean NeedIQ()
	{
		return iqState == DecompState.Waiting && fqState != DecompState.Done;
	}

	public boolean CanDecompressIQ()
	{
		return NeedIQ() && fpos >= needCmpIQSize;
	}
	
	/**
	 * Synchronous IQ path, used when TEST_THREAD is false; it decodes only the first needCmpIQSize
	 * bytes.
	 */
	synchronized void DecompressIQ()
	{
		if( NeedIQ() )
		{
			GetParentSeries().GetParentStudy().GetParentDoc().log("DECOMPRESS IQ IMAGE " + GetParentSeries().nOrdinal + " " + nOrdinal + " " + needCmpIQSize );			
			DecompressImage(needCmpIQSize);

			SetAllTilesDone();

			iqState = DecompState.Done;
		}
	}

	/**
	 * The compressed buffer is released after the full decode because FQ never needs it again.
	 */
	void DecompressImage()
	{
		DecompressImage(fpos);
		pCompressed = null;
		fqState = DecompState.Done;
	}

	public boolean HaveThumb()
	{
		return thState == DecompState.Done;
	}

	public boolean HaveIQ()
	{
		return iqState == DecompState.Done;
	}

	public boolean HaveFull()
	{
		return fqState == DecompState.Done;
	}

	public boolean HaveImg()
	{
		return HaveIQ() || HaveFull();
	}

	static int IQ_PRIORITY_THRESHOLD = 400;

	/**
	 * Chunks are copied into a buffer of fileLength bytes at pos. The copy target is pCompressed
	 * when CW3 is on and pTexels otherwise.
	 */
	public void AppendData(final int fileLength, final int pos, final int bytes, final ArrayBuffer srcData, final int srcPos)
	{
		flength = fileLength;
		if( ERStreamServerConnection.USECW3 )
		{
			if( pCompressed == null )
				pCompressed = createArrayBuffer(fileLength);

			copyBytes((ArrayBuffer)pCompressed, pos, srcData, srcPos, bytes);
		}
		else
		{
			if( pTexels == null )
				pTexels = createArrayBuffer(fileLength);

			copyBytes((ArrayBuffer)pTexels, pos, srcData, srcPos, bytes);
		}
		// fpos records only the end of this chunk, so the readiness checks below assume chunks
		// arrive in order.
		fpos = pos+bytes;

		if( ERStreamServerConnection.USECW3 )
		{
			if( CanDecompressThumb() )
			{
				DecompressThumb();
			}
	
			// An IQ decode is started only mid-stream and only above the priority threshold; once
			// the whole file is present, the full decode takes over instead.
			if( CanDecompressIQ() && fpos < fileLength && m_nPriority > IQ_PRIORITY_THRESHOLD )
			{
				if( !TEST_THREAD )
					DecompressIQ();
				else
					ScheduleIQDecompress();
			}
		}

		if( fpos < fileLength )
			return;
		
		UnscheduleDownload();

		if( ERStreamServerConnection.USECW3 )
		{
			// In threaded mode the method returns before SetAllTilesDone, because
			// DecompressInThreadDone finalizes the tiles when the decode finishes.
			if( TEST_THREAD )
			{
				ScheduleDecompress();
				return;
			}
			else
			{
				GetParentSeries().GetParentStudy().GetParentDoc().log("DOWNLOADED IMAGE " + GetParentSeries().nOrdinal + " " + nOrdinal + " " );
				DecompressImage();
			}
		}

		SetAllTilesDone();
	}

	/**
	 * Guards decompInProgress and rescheduleDecompTask so only one decode of this image runs at a
	 * time.
	 */
	Object decompLock = new Object();//To decompress in thread.
	boolean decompInProgress = false;
	boolean rescheduleDecompTask = false;
	
	
	/**
	 * Returns a separate buffer holding only the first needCmpIQSize bytes of the compressed
	 * stream.
	 */
	ArrayBuffer GetIQCmpBuffer()
	{
		ArrayBuffer ab = createArrayBuffer(needCmpIQSize);
		copyBytes(ab, 0, (ArrayBuffer)pCompressed, 0, needCmpIQSize);
		return ab;
	}
	
	/**
	 * When a decode is already running, an IQ request is finished and dropped. A full request is
	 * finished too, but rescheduleDecompTask is set so that the IQ completion path queues it
	 * again.
	 */
	public void DecompressInThread(ERDecompTask pTask)
	{
		synchronized(decompLock)
		{
			//Only do one decompression at a time
			if( decompInProgress )
			{
				if( pTask.IsIQ() )
				{
					pTask.Finished();
					decompIQTask = null;
				}
				else
				{
					pTask.Finished();
					decompTask = null;
					rescheduleDecompTask = true;
					EPVWebViewer.jsConsoleLog("DECOMP FQ " + dbgLbl + " WILL RESCHEDULE");
				}
			}
			else
			{
				// Marking the state before handing off lets NeedIQ and the scheduler see the
				// decode as started.
				decompInProgress = true;
				if( pTask.IsIQ() )
					iqState = DecompState.Decompressing;
				else
					fqState = DecompState.Decompressing;
				((ERStudyClient)GetParentSeries().GetParentStudy()).DecompImgInThread(pTask);
			}
		}
	}
	
	/**
	 * pTexels is replaced by the decoded buffer in both branches. After an IQ decode, a deferred
	 * full decode is queued if one was flagged. After a full decode, the compressed data is
	 * released and any still-pending IQ task is cancelled as no longer needed.
	 */
	public void DecompressInThreadDone(ERDecompTask pTask, final ArrayBuffer rawArrayBuffer)
	{
		pTexels = rawArrayBuffer;
		if( pTask.IsIQ() )
		{	
			EPVWebViewer.jsConsoleLog( "DECOMP IQ DONE " + dbgLbl );
			iqState = DecompState.Done;
			SetAllTilesDone();
			decompInProgress = false;
			pTask.Finished();
			decompIQTask = null;
			
			synchronized(decompLock)
			{
				if( rescheduleDecompTask )
				{
					EPVWebViewer.jsConsoleLog("DECOMP IQ DONE " + dbgLbl + " RESCHEDULE FULL DECOMP");				
					rescheduleDecompTask = false;
					ScheduleDecompress();
				}
			}
		}
		else
		{
			EPVWebViewer.jsConsoleLog( "DECOMP FQ DONE " + dbgLbl );
			pCompressed = null;
			fqState = DecompState.Done;
			SetAllTilesDone();
			decompInProgress = false;			
			pTask.Finished();
			decompTask = null;
			
			if( decompIQTask != null )
			{
				UnscheduleIQDecompress();
				iqState = DecompState.Done;
			}
				
		}
	}

    /**
     * Per-tile path: bytes are copied into the tile's own buffer, and the tile counts as
     * downloaded only when pos + bytes reaches the tile's full size. Unknown block numbers are
     * ignored.
     */
    public void AppendBlockData(final int nBlock, final int pos, final int bytes, final ArrayBuffer srcData, final int srcPos)
    {
    	JTextureBlock tb = GetBlockDescriptor(nBlock);
        if( tb == null )
            return;

    	final int tileBytes = tb.GetSizeInBytes();		
    	if( tb.pData == null )
    		tb.pData = createArrayBuffer(tileBytes);

    	copyBytes((ArrayBuffer)tb.pData, pos, srcData, srcPos, bytes);
    	if( pos+bytes < tileBytes )
    		return;
        	
    	tb.pDataFormat = 0;
    	tb.status = 2;
        BlockDownloaded(tb.ordinal);
    }
    
	/**
	 * Without a thumbnail object the fixed 8192-byte minimum is used; otherwise the IQ formula is
	 * applied at the thumbnail's own size.
	 */
	int CalcCmpThumbSize()
	{
		ERImageGLn thumb = (ERImageGLn)GetThumbnail();
		if( thumb == null )
			return minCmpThumbSize;
		else
		{
			//Treat the thumbnail as a full image of its own size.
			return thumb.CalcCmpIQSize();
		}
	}

	/**
	 * Tuning inputs for CalcCmpIQSize: the base byte count, the side length below which no growth
	 * applies, and the linear and exponent growth factors.
	 */
	float m_fImageStreamMinImageRatio = 8;

	int   m_nImageStreamBaseFileSize = 8192;
	int   m_nImageStreamMinResolution = 256;
	float m_fImageStreamLinearSizeFactor = 1.0f;
	float m_fImageStreamExponentSizeFactor = 0.6f;
	
	/**
	 * Starts from bytes per voxel and would scale it by the full-range window divided by the
	 * minimum tile window, capped at 4. Because dMinTileWindow is set equal to dFullRangeWindow,
	 * the test at 706 returns m_nBytesPerVoxel.
	 */
	float GetViewBitsScale()
	{
		{
			//Get bytes/voxel
			float dBitFactor = m_nBytesPerVoxel;

			//Get WL window and current range
			float dFullRangeWindow = GetDefaultWLWindow();
			float dMinTileWindow = dFullRangeWindow;
			if( dFullRangeWindow == 0 )
				return dBitFactor;

			if( dMinTileWindow >= dFullRangeWindow )
				return dBitFactor;
			
			//Scale by WL window ratio
			return dBitFactor * Math.min(4.0f, dFullRangeWindow / dMinTileWindow );
		}
	}

	/**
	 * Computes (1 + linear * (pixels / 256^2 - 1)^0.6) * 8192 * bitScale, where pixels is at least
	 * 256^2. For example, 512 x 512 at 2 bytes per voxel gives a ratio of 4, 3^0.6 is about 1.933,
	 * and (2.933 * 8192 * 2) is about 48057 bytes. Images of 256 x 256 or smaller get 8192 *
	 * bitScale.
	 */
	int CalcCmpIQSize()
	{					
		int nBaseCompSize = m_nImageStreamBaseFileSize;
		int nMinSize = m_nImageStreamMinResolution;
		nMinSize *= nMinSize;
		
		float fFactor = m_fImageStreamExponentSizeFactor;
		float fLinearFactor = m_fImageStreamLinearSizeFactor;
		
		int nViewSize = Math.max(nMinSize, sizeX * sizeY);
		float fBitFactor = GetViewBitsScale();

		//Return a byte size
		return (int)((1.0 + fLinearFactor * Math.pow(((float)nViewSize / nMinSize - 1.0f), fFactor)) * nBaseCompSize * fBitFactor);
	}
}
