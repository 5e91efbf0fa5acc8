/*
 * Describes one stored object by its type, file name, image number, SOP class, instance UID,
 * document type and pixel size, plus a list of frames. Callers set rows and columns first and then
 * call addFrame, which stamps that size and an orientation flag onto each frame. getName and
 * getSopClassUID return the same fields as getFname and getSopClass.
 */
package com.calretro.rmisubstitute.param.dotcom;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RmiObjectData implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static enum Type { IMAGE, REPORT, OTHER, ORDERATTIMAGE, ORDERATTPDF };
	
	private Type type;
	private String m_fname;
	private String m_imageNumber;
	private String m_sopClass;
	/**
	 * Set only through setFrameNum; addFrame does not change it, so it can differ from
	 * frames.size().
	 */
	int m_frameNum;
	private int m_cols;
	private int m_rows;
	List<Frame> frames = new ArrayList<Frame>();
	private String sopInstanceUID;
	private String documentType;
	
	
	public String getName() 
	{ 
		return getFname(); 
	}
	
	public String getImageNumber() 
	{
		return m_imageNumber;
	}
	
	public String getSopClassUID()
	{
		return getSopClass();
	}
	
	public int getCols() 
	{
		return m_cols; 
	}
	
	public int getRows() 
	{
		return m_rows;
	}

	public Type getType() 
	{
		return type;
	}
	
	public void setType( Type t ) 
	{
		type = t;
	}
	
	/**
	 * Overwrites the frame's portrait flag and size from this object's current m_cols and m_rows,
	 * so set those first. A square 512 by 512 gives portrait true, and 1024 columns by 768 rows
	 * gives false. Frames added earlier keep the values they were given then.
	 */
	public void addFrame(Frame frame) 
	{
		frame.setPortrait(m_cols <= m_rows);
		frame.setSize(m_rows, m_cols);
		frames.add(frame);
	}
	
	/**
	 * Returns the live list, so a frame appended to it directly skips the size and portrait
	 * stamping that addFrame does.
	 */
	public List<Frame> getFrames() 
	{
		return frames;
	}
 
	public int getFrameNum() 
	{
		return m_frameNum;
	}
	
	public void setFrameNum(int frameNum) 
	{
		this.m_frameNum = frameNum;
	}

	public String getFname() 
	{
		return m_fname;
	}

	public void setFname(String fname) 
	{
		this.m_fname = fname;
	}

	public void setImageNumber(String imageNumber) 
	{
		this.m_imageNumber = imageNumber;
	}
	
	public String getSopClass() 
	{
		return m_sopClass;
	}
	
	public void setSopClass(String sopClass) 
	{
		this.m_sopClass = sopClass;
	}
	
	public void setCols(int cols) 
	{
		this.m_cols = cols;
	}
	
	public void setRows(int rows) 
	{
		this.m_rows = rows;
	}
	
	public void setSopIUid(String sopInstanceUID) 
	{
		this.sopInstanceUID = sopInstanceUID;
	}
	
	public String getSopIUid() 
	{
		return sopInstanceUID;
	}
	
	public void setDocumentType(String docType) 
	{
		this.documentType = docType;
	}
	
	public String getDocumentType() 
	{
		return documentType;
	}
	
	public static class Frame implements Serializable 
	{
		private static final long serialVersionUID = 1L;
		private String src;
		private String fname;
		private int frameNo;
		/**
		 * Stays false until addFrame or setPortrait sets it.
		 */
		private boolean portrait = false;
		private int m_cols;
		private int m_rows;
		
		public Frame(){ }
		
		public Frame( String src )
		{
			this.src = src;
		}
		
		public String getSrc() 
		{
			return src;
		}
		
		public void setSrc( String src ) 
		{
			this.src = src;
		}
		
		public String getFName() 
		{
			return fname;
		}

		public void setFName(String f) 
		{
			this.fname = f;
		}
		
		public int getFrameNo() 
		{
			return frameNo;
		}
		
		public void setFrameNo(int frameNo) 
		{
			this.frameNo = frameNo;
		}
		
		public boolean isPortrait() 
		{
			return portrait;
		}

		public void setPortrait(boolean portrait)
		{
			 this.portrait = portrait; 
		}
		
		public void setSize( int rows, int cols) 
		{
			this.m_rows = rows;
			this.m_cols = cols;
		}
		
		public int getCols() 
		{
			return m_cols;
		}
		
		public int getRows() 
		{ 
			return m_rows;
		}

	}
}
