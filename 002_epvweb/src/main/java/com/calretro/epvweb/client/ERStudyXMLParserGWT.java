package com.calretro.epvweb.client;

import com.calretro.epvlib.erbase.ERImage;
import com.calretro.epvlib.erbase.ERSeries;
import com.calretro.epvlib.math.Matrix4x4f;
import com.calretro.epvlib.math.Vector3f;
import com.google.gwt.xml.client.Document;
import com.google.gwt.xml.client.Element;
import com.google.gwt.xml.client.NodeList;
import com.google.gwt.xml.client.XMLParser;

/**
 * Reads the study XML of StudyToolbox.getStudyDescriptionXML into an ERStudyClient: the study
 * and patient values, the server ports and stream format, the series and their images.
 */
public class ERStudyXMLParserGWT
{
	ERStudyClient m_study;

	public ERStudyXMLParserGWT(ERStudyClient study)
	{
		m_study = study;
	}

	/** False when the XML does not parse or holds no study with series. */
	public boolean parse(String xml)
	{
		Element st;
		try
		{
			Document doc = XMLParser.parse(xml);
			NodeList studies = doc.getElementsByTagName("Study");
			if (studies.getLength() == 0)
				return false;
			st = (Element) studies.item(0);
		}
		catch (Exception e)
		{
			EPVWebViewer.jsConsoleLog("ERStudyXMLParserGWT: " + e.getMessage());
			return false;
		}
		m_study.SetStudyParams(st.getAttribute("uid"), st.getAttribute("patientId"), st.getAttribute("patientName"), st.getAttribute("date"), "true".equals(st.getAttribute("isCWS")),
				st.getAttribute("dob"), st.getAttribute("age"), st.getAttribute("sex"), st.getAttribute("accn"), st.getAttribute("description"));
		m_study.m_strWSPort = st.getAttribute("wsPort");
		m_study.m_strWSSPort = st.getAttribute("wssPort");
		m_study.m_strStreamServerPort = st.getAttribute("streamPort");
		m_study.m_strStreamServerSecurePort = st.getAttribute("streamSecurePort");
		m_study.setStreamFormat(st.getAttribute("streamFormat"));

		NodeList series = st.getElementsByTagName("Series");
		for (int s = 0; s < series.getLength(); s++)
		{
			Element se = (Element) series.item(s);
			ERSeries ser = m_study.AddSeries(m_study.SeriesFactory(integer(se, "number"), se.getAttribute("uid"), se.getAttribute("description"), se.getAttribute("modality")));
			NodeList images = se.getElementsByTagName("Image");
			for (int i = 0; i < images.getLength(); i++)
			{
				Element im = (Element) images.item(i);
				String po = im.getAttribute("patientOrientation");
				String[] orientation = po == null || po.isEmpty() ? new String[] { "?", "?" } : po.split("\\\\");
				ERImage img = new ERImageGLn(integer(im, "sizeX"), ser.GetSeriesUID(), im.getAttribute("file"), integer(im, "seriesId"), integer(im, "imageId"),
						number(im, "spacingX"), number(im, "spacingY"), vector(im, "origin"), integer(im, "imageNr"), integer(im, "frameRef"),
						vector(im, "topLeft"), matrix(im, "orientation"), number(im, "wlWidth"), number(im, "wlLevel"), "true".equals(im.getAttribute("lo")),
						orientation, im.getAttribute("sopClassUid"), im.getAttribute("attachType"));
				ser.AddImage(img);
				img.SetImageParams(integer(im, "sizeY"), integer(im, "bytesPerVoxel"), integer(im, "frame"), integer(im, "thumbSize"));
			}
		}
		return m_study.NumSeries() > 0;
	}

	static int integer(Element e, String name)
	{
		String v = e.getAttribute(name);
		return v == null || v.isEmpty() ? 0 : Integer.parseInt(v.trim());
	}

	static float number(Element e, String name)
	{
		String v = e.getAttribute(name);
		return v == null || v.isEmpty() ? 0 : Float.parseFloat(v.trim());
	}

	static float[] numbers(Element e, String name, int n)
	{
		float[] f = new float[n];
		String v = e.getAttribute(name);
		if (v != null && !v.isEmpty())
		{
			String[] parts = v.trim().split("[\\\\ ,]+");
			for (int i = 0; i < n && i < parts.length; i++)
				f[i] = Float.parseFloat(parts[i]);
		}
		return f;
	}

	static Vector3f vector(Element e, String name)
	{
		float[] f = numbers(e, name, 3);
		return new Vector3f(f[0], f[1], f[2]);
	}

	static Matrix4x4f matrix(Element e, String name)
	{
		return new Matrix4x4f(numbers(e, name, 16));
	}
}
