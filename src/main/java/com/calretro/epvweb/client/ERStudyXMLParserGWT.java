/*
 * Turns the study description XML into the client's study model in one pass. The root element's
 * attributes become the study, patient, port and stream-format values. Each series element is then
 * added as a series, and each image element under it becomes an ERImageGLn appended to that
 * series. Absent or empty numeric attributes read as zero. XML that does not parse ends with
 * false, while an attribute that is present but not a number throws out of parse.
 */
package com.calretro.epvweb.client;

import com.calretro.epvlib.erbase.ERImage;
import com.calretro.epvlib.erbase.ERSeries;
import com.calretro.epvlib.math.Matrix4x4f;
import com.calretro.epvlib.math.Vector3f;
import com.google.gwt.xml.client.Element;
import com.google.gwt.xml.client.NodeList;
import com.google.gwt.xml.client.XMLParser;

/**
 * Reads the study XML of StudyToolbox.getStudyDescriptionXML into an ERStudyClient: the study
 * and patient values, the server ports and stream format, the series and their images.
 */
public class ERStudyXMLParserGWT
{
	/**
	 * The model that parse fills; it is given in the constructor and written in place, not
	 * replaced.
	 */
	ERStudyClient m_study;

	public ERStudyXMLParserGWT(ERStudyClient study)
	{
		m_study = study;
	}

	/** False when the XML does not parse or its study has no series. */
	public boolean parse(String xml)
	{
		Element st;
		try
		{
			// Only this call is guarded, so a NumberFormatException from the numeric helpers
			// further down is not caught here.
			st = XMLParser.parse(xml).getDocumentElement();
		}
		catch (Exception e)
		{
			EPVWebViewer.jsConsoleLog("ERStudyXMLParserGWT: study XML not read: " + e.getMessage());
			return false;
		}
		// The cws flag is true only for the exact text "1"; any other value, absent included,
		// gives false.
		m_study.SetStudyParams(st.getAttribute("uid"), st.getAttribute("patientid"), st.getAttribute("patientname"), st.getAttribute("studydate"), "1".equals(st.getAttribute("cws")),
				st.getAttribute("dob"), st.getAttribute("age"), st.getAttribute("sex"), st.getAttribute("accn"), st.getAttribute("desc"));
		m_study.m_strWSPort = st.getAttribute("wsport");
		m_study.m_strWSSPort = st.getAttribute("wssport");
		m_study.m_strStreamServerPort = st.getAttribute("ssport");
		m_study.m_strStreamServerSecurePort = st.getAttribute("sssport");
		m_study.setStreamFormat(st.getAttribute("streamformat"));

		// getElementsByTagName matches series elements at any depth below the root, in document
		// order.
		NodeList series = st.getElementsByTagName("series");
		for (int s = 0; s < series.getLength(); s++)
		{
			Element se = (Element) series.item(s);
			int serNum = integer(se, "num");
			// The series is added first so that its UID and the image list are ready for the image
			// elements below.
			ERSeries ser = m_study.AddSeries(m_study.SeriesFactory(serNum, se.getAttribute("uid"), se.getAttribute("desc"), se.getAttribute("mod")));
			NodeList images = se.getElementsByTagName("image");
			for (int i = 0; i < images.getLength(); i++)
			{
				Element im = (Element) images.item(i);
				// The six orient values fill the first two rows of the upper-left 3x3 of the
				// matrix. The third row is fixed to 0,0,1 and the translation stays zero.
				float[] o = numbers(im, "orient", 6);
				Matrix4x4f orientation = new Matrix4x4f(new float[] { o[0], o[1], o[2], 0, o[3], o[4], o[5], 0, 0, 0, 1, 0, 0, 0, 0, 1 });
				String po = im.getAttribute("po");
				// A value without a comma becomes two "?" entries, so "L" gives {"?","?"} while
				// "A,F" gives {"A","F"}.
				String[] patientOrientation = po == null || po.indexOf(',') < 0 ? new String[] { "?", "?" } : po.split(",");
				ERImage img = new ERImageGLn(integer(im, "sx"), ser.GetSeriesUID(), im.getAttribute("file"), serNum, integer(im, "ident"), number(im, "spx"), number(im, "spy"),
						vector(im, "origin"), integer(im, "nr"), integer(im, "frameref"), vector(im, "tl"), orientation, number(im, "ww"), number(im, "wl"), "1".equals(im.getAttribute("lo")),
						patientOrientation, im.getAttribute("sop"), im.getAttribute("attach"));
				ser.AddImage(img);
				img.SetImageParams(integer(im, "sy"), integer(im, "bpv"), integer(im, "frame"), integer(im, "th"));
			}
		}
		// Success needs at least one series; a study element with no series children returns false
		// even though its values were stored.
		return m_study.NumSeries() > 0;
	}

	static int integer(Element e, String name)
	{
		String v = e.getAttribute(name);
		// Missing or empty reads as 0, and surrounding spaces are trimmed. Text such as "12a"
		// throws NumberFormatException.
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
			String[] parts = v.split(",");
			// Missing trailing values stay 0 and extra ones are ignored, so "1,0" with n=6 gives
			// {1,0,0,0,0,0}.
			for (int i = 0; i < n && i < parts.length; i++)
				f[i] = Float.parseFloat(parts[i].trim());
		}
		return f;
	}

	static Vector3f vector(Element e, String name)
	{
		float[] f = numbers(e, name, 3);
		// An absent attribute yields the zero vector.
		return new Vector3f(f[0], f[1], f[2]);
	}
}
