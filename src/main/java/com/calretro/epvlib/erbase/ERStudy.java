package com.calretro.epvlib.erbase;

/**
 * One study of a doc. A parser calls SetStudyParams, then AddSeries with series made by
 * SeriesFactory, then ERSeries.AddImage.
 */
public class ERStudy
{
	protected ERDoc m_pParentDoc;
	protected String m_strURL;
	protected int status = 0;
	public int nOrdinal = -1;
	protected ERArray<ERSeries> m_Series = new ERArray<ERSeries>();

	protected String m_strStudyUID;
	protected String m_strPatientName;

	public ERStudy(ERDoc doc, String url)
	{
		m_pParentDoc = doc;
		m_strURL = url;
	}

	public void Release()
	{
		m_Series.clear();
		status = 0;
	}

	public ERSeries SeriesFactory(int serNum, String uid, String desc, String mod)
	{
		return new ERSeries(serNum, uid, desc, mod);
	}

	public ERSeries AddSeries(ERSeries series)
	{
		series.m_pParentStudy = this;
		series.nOrdinal = m_Series.size();
		m_Series.add(series);
		return series;
	}

	public void SetStudyParams(String studyUID, String patientID, String patientName, String studyDate, boolean isCWS, String patientDOB, String patientAge, String patientSex, String accn, String desc)
	{
		m_strStudyUID = studyUID;
		m_strPatientName = patientName;
	}

	public int NumSeries()
	{
		return m_Series.size();
	}

	public ERSeries GetSeries(int i)
	{
		if (i < 0 || i >= m_Series.size())
			return null;
		return m_Series.get(i);
	}

	public String GetStudyUID()
	{
		return m_strStudyUID;
	}

	public String GetPatientName()
	{
		return m_strPatientName;
	}

	public ERDoc GetParentDoc()
	{
		return m_pParentDoc;
	}

	/**
	 * Schedules the download of every image (and its thumbnail), or only of the image whose id
	 * is imageViewID.
	 */
	public void InitAllImages(String imageViewID)
	{
		for (int s = 0; s < m_Series.size(); s++)
		{
			ERSeries ser = m_Series.get(s);
			for (int i = 0; i < ser.NumImages(); i++)
			{
				ERImage img = ser.GetImage(i);
				if (imageViewID != null && !imageViewID.equals(img.getImageID()))
					continue;
				img.InitThumb();
				if (img.GetThumbnail() != null)
					img.GetThumbnail().ScheduleDownload(img.getImageID());
				img.ScheduleDownload(img.getImageID());
			}
		}
	}

	/**
	 * (-1, -1) is the default order: thumbnails first, then the images by their index plus the
	 * series index. Otherwise images of nSeries come by distance from nImage and all others last.
	 */
	public void ReadjustImgPriorities(int nSeries, int nImage)
	{
		for (int s = 0; s < m_Series.size(); s++)
		{
			ERSeries ser = m_Series.get(s);
			if (nSeries < 0)
			{
				ser.ReadjustThumbPriorities(0);
				for (int i = 0; i < ser.NumImages(); i++)
					ser.GetImage(i).ModifyPriority(1 + s + i);
			}
			else if (s == nSeries)
				ser.ReadjustImgPriorities(nImage < 0 ? 0 : nImage);
			else
				ser.ReadjustImgPriorities(-1);
		}
	}

	/**
	 * Every series drops to the lowest priority, then the thumbnails of series [nStart, nEnd)
	 * go to the top.
	 */
	public void SelectorViewPriorities(int nStart, int nEnd)
	{
		for (int i = 0; i < NumSeries(); i++)
			GetSeries(i).ReadjustImgPriorities(-1);
		for (int i = Math.max(0, nStart); i < Math.min(nEnd, NumSeries()); i++)
			GetSeries(i).ReadjustThumbPriorities(0);
	}

	public void ImageViewPriorities(int nSeries, int nImage)
	{
		ReadjustImgPriorities(nSeries, nImage);
	}

	/**
	 * Entries are {series, image}. Each image's priority falls with its distance from the nearest
	 * listed image of its series; images of unlisted series get the lowest priority.
	 */
	public void CombinedViewPriorities(ERArray<int[]> data)
	{
		for (int s = 0; s < NumSeries(); s++)
		{
			ERSeries ser = GetSeries(s);
			for (int i = 0; i < ser.NumImages(); i++)
			{
				int nDistance = ERImage.MAX_PRIORITY;
				for (int k = 0; k < data.size(); k++)
					if (data.get(k)[0] == s)
						nDistance = Math.min(nDistance, Math.abs(i - data.get(k)[1]));
				ser.GetImage(i).ModifyPriority(nDistance);
			}
		}
	}
}
