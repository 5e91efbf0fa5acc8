package com.calretro.epvlib.erbase;

public class ERSeries
{
	public int nOrdinal = -1;
	protected String m_strSeriesUID;
	protected String m_strDescription;
	protected String m_strModality;
	protected ERStudy m_pParentStudy = null;
	protected ERArray<ERImage> m_Images = new ERArray<ERImage>();

	public ERSeries(int serNum, String uid, String desc, String mod)
	{
		m_strSeriesUID = uid;
		m_strDescription = desc;
		m_strModality = mod;
	}

	/**
	 * Appends the image and sets its ordinal; the series must already be in its study.
	 */
	public ERImage AddImage(ERImage img)
	{
		img.m_pParentSeries = this;
		img.nOrdinal = m_Images.size();
		img.dbgLbl = nOrdinal + "/" + img.nOrdinal;
		m_Images.add(img);
		return img;
	}

	public int NumImages()
	{
		return m_Images.size();
	}

	public ERImage GetImage(int i)
	{
		if (i < 0 || i >= m_Images.size())
			return null;
		return m_Images.get(i);
	}

	public ERStudy GetParentStudy()
	{
		return m_pParentStudy;
	}

	public String GetSeriesUID()
	{
		return m_strSeriesUID;
	}

	public String GetSeriesDescription()
	{
		return m_strDescription;
	}

	public String GetSeriesModality()
	{
		return m_strModality;
	}

	/**
	 * nImage < 0 drops every image to the lowest priority; otherwise priority falls with the
	 * distance from image nImage.
	 */
	public void ReadjustImgPriorities(int nImage)
	{
		for (int i = 0; i < m_Images.size(); i++)
			m_Images.get(i).ModifyPriority(nImage < 0 ? ERImage.MAX_PRIORITY : Math.abs(i - nImage));
	}

	/**
	 * Gives every thumbnail of the series the priority of distance nDistance (0 is the top).
	 */
	public void ReadjustThumbPriorities(int nDistance)
	{
		for (int i = 0; i < m_Images.size(); i++)
		{
			ERImage thumb = m_Images.get(i).GetThumbnail();
			if (thumb != null)
				thumb.ModifyPriority(nDistance);
		}
	}
}
