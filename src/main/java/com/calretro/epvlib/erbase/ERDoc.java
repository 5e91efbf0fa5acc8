package com.calretro.epvlib.erbase;

/**
 * The studies open in one viewer. Priority calls name the study by its ordinal.
 */
public class ERDoc
{
	protected ERArray<ERStudy> m_Studies = new ERArray<ERStudy>();

	/**
	 * 0 none, 1 loading, 2 initialised: the lowest status of the studies (0 without studies).
	 */
	public int GetStatus()
	{
		if (m_Studies.isEmpty())
			return 0;
		int nStatus = 2;
		for (int i = 0; i < m_Studies.size(); i++)
			nStatus = Math.min(nStatus, m_Studies.get(i).status);
		return nStatus;
	}

	public void AddStudy(ERStudy study)
	{
		study.nOrdinal = m_Studies.size();
		m_Studies.add(study);
	}

	public int NumStudies()
	{
		return m_Studies.size();
	}

	public ERStudy GetStudy(int i)
	{
		if (i < 0 || i >= m_Studies.size())
			return null;
		return m_Studies.get(i);
	}

	public void InitAllImages(String imageViewID)
	{
		for (int i = 0; i < m_Studies.size(); i++)
			m_Studies.get(i).InitAllImages(imageViewID);
	}

	/**
	 * nStudy < 0 gives every study its default order.
	 */
	public void ReadjustImgPriorities(int nStudy, int nSeries, int nImage)
	{
		for (int i = 0; i < m_Studies.size(); i++)
			if (nStudy < 0)
				m_Studies.get(i).ReadjustImgPriorities(-1, -1);
			else if (i == nStudy)
				m_Studies.get(i).ReadjustImgPriorities(nSeries, nImage);
	}

	public void SelectorViewPriorities(int nStudy, int nStart, int nEnd)
	{
		if (GetStudy(nStudy) != null)
			GetStudy(nStudy).SelectorViewPriorities(nStart, nEnd);
	}

	@Deprecated
	public void ImageViewPriorities(int nStudy, int nSeries, int nImage)
	{
		if (GetStudy(nStudy) != null)
			GetStudy(nStudy).ImageViewPriorities(nSeries, nImage);
	}

	/**
	 * Entries are {study, series, image}; each study gets its own {series, image} list.
	 */
	public void CombinedViewPriorities(ERArray<int[]> data)
	{
		for (int s = 0; s < m_Studies.size(); s++)
		{
			ERArray<int[]> list = new ERArray<int[]>();
			for (int i = 0; i < data.size(); i++)
				if (data.get(i)[0] == s)
					list.add(new int[] { data.get(i)[1], data.get(i)[2] });
			if (!list.isEmpty())
				m_Studies.get(s).CombinedViewPriorities(list);
		}
	}

	public void log(String s)
	{
	}
}
