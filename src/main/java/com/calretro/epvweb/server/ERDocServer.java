/*
 * Serves the tiles of one study to a single viewer. InitFromXML rebuilds the study tree out of
 * ServerImage objects, and ScheduleDownload queues one BlockTask per tile. The scheduler then runs
 * each task into SendBlock, which reads the tile from the image's raw file and hands it to Send.
 * Send picks the transport from whichever connection is set through SetXHttpConnection or
 * setWebSocketSession, either writing a websocket frame or filling OutBuffer for the poller.
 * PriorityMod changes task priorities from the viewer's messages.
 */
package com.calretro.epvweb.server;

import com.calretro.epvlib.erbase.ERArray;
import com.calretro.epvlib.erbase.ERDoc;
import com.calretro.epvlib.erbase.ERImage;
import com.calretro.epvlib.erbase.ERSchedulerST;
import com.calretro.epvlib.erbase.ERSeries;
import com.calretro.epvlib.erbase.ERStudy;
import com.calretro.epvlib.erbase.ERTask;
import com.calretro.epvlib.jvol.JTextureBlock;
import com.calretro.epvlib.math.Matrix4x4f;
import com.calretro.epvlib.math.Vector3f;

import mellevex.jsputil.StudyToolbox;
import mellevex.util.Helper;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.websocket.api.Session;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The server's model of one opened study (the XML of StudyToolbox). Every tile of every image
 * is a task of the scheduler sch, which runs one at a time and only once a viewer is connected:
 * over HTTP polling the task puts the tile into OutBuffer, over a websocket it sends one binary
 * frame of five little-endian int32 (0x1234, series, image, block, flag 1) and the tile's bytes.
 * A thumbnail's block b goes as -100-b. The next tile follows ScratchOne (the next poll, or the
 * viewer's "r").
 */
public class ERDocServer extends ERDoc
{
	/**
	 * First int32 of every websocket frame, written by Frame ahead of series, image, block and
	 * flag.
	 */
	public static final int FRAME_MARKER = 0x1234;

	public final ERSchedulerST sch = new ERSchedulerST(1)
	{
		// While neither an HTTP poller nor a websocket is set, no task starts and queued tiles
		// wait for a connection.
		@Override
		public synchronized void StartNextTask()
		{
			if (isUnconnected())
				return;
			super.StartNextTask();
			// Nothing running right after a start attempt means the queue was empty, so the poller
			// gets the end-of-stream marker.
			if (m_Running.isEmpty())
				OutBuffer.SetLast();
		}
	};
	/**
	 * Elapsed measures milliseconds from construction or the most recent Update.
	 */
	public final TimeStamp timeStamp = new TimeStamp();
	public final BlockBuffer OutBuffer = new BlockBuffer();
	/**
	 * -1 means no HTTP poller; volatile because connection handlers and the scheduler read it from
	 * different threads.
	 */
	private volatile int xhttpConnection = -1;
	private volatile Session wsSession = null;

	public static class TimeStamp
	{
		long time = System.currentTimeMillis();

		public void Update()
		{
			time = System.currentTimeMillis();
		}

		/** Milliseconds since the last Update. */
		public long Elapsed()
		{
			return System.currentTimeMillis() - time;
		}
	}

	/**
	 * The tile for the next HTTP poll. The header is "series,image,block", with a leading 'e'
	 * when the tile could not be read; a length below -1000 marks the end of the stream.
	 */
	public static class BlockBuffer
	{
		private String header = "";
		private byte[] data = new byte[0];
		private int length = 0;

		/**
		 * Keeps the caller's array itself and takes the length from it, so an empty array gives
		 * length 0.
		 */
		synchronized void Set(String h, byte[] d)
		{
			header = h;
			data = d;
			length = d.length;
		}

		synchronized void SetLast()
		{
			Set("", new byte[0]);
			// Must come after Set, which would otherwise reset length to 0. -1001 is below -1000,
			// so it cannot be confused with a tile length.
			length = -1001;
		}

		public synchronized String GetHeader()
		{
			return header;
		}

		public synchronized byte[] GetData()
		{
			return data;
		}

		public synchronized int GetLength()
		{
			return length;
		}
	}

	class BlockTask extends ERTask
	{
		final ServerImage img;
		final int nBlock;

		BlockTask(ServerImage img, int nBlock, int nPriority)
		{
			super(nPriority);
			this.img = img;
			this.nBlock = nBlock;
		}

		@Override
		public void Run()
		{
			img.SendBlock(nBlock);
		}
	}

	class ServerImage extends ERImage
	{
		/**
		 * Every queued task of this image is kept so ModifyPriority can later reprioritize all of
		 * them.
		 */
		final ERArray<BlockTask> tasks = new ERArray<BlockTask>();

		ServerImage(int sX, String seriesUID, String fileNam, int nSeriesIdentity, int nImageIdentity, float spaceX, float spaceY, Vector3f origin, int imageNr, int frameRef, Vector3f tlCorner, Matrix4x4f orientation, float wlWidth, float wlLevel, boolean lo, String sopClassUID, String attachType)
		{
			super(sX, seriesUID, fileNam, nSeriesIdentity, nImageIdentity, spaceX, spaceY, origin, imageNr, frameRef, tlCorner, orientation, wlWidth, wlLevel, lo, sopClassUID, attachType);
		}

		@Override
		public ERImage factory(int sX, String seriesUID, String fileNam, int nSeriesIdentity, int nImageIdentity, float spaceX, float spaceY, Vector3f origin, int imageNr, int frameRef, Vector3f tlCorner, Matrix4x4f orientation, float wlWidth, float wlLevel, boolean lo, String[] patientOrientation, String sopClassUID, String attachType)
		{
			return new ServerImage(sX, seriesUID, fileNam, nSeriesIdentity, nImageIdentity, spaceX, spaceY, origin, imageNr, frameRef, tlCorner, orientation, wlWidth, wlLevel, lo, sopClassUID, attachType);
		}

		@Override
		public void ScheduleDownload(String imageID)
		{
			// One task per block, each queued with the image's priority at scheduling time.
			for (int i = 0; i < GetNumBlocks(); i++)
			{
				BlockTask task = new BlockTask(this, i, m_nPriority);
				tasks.add(task);
				sch.AddTask(task);
			}
		}

		@Override
		public void ModifyPriority(int nDistance)
		{
			// super updates m_nPriority from the distance; that value is then copied onto every
			// queued task of this image.
			super.ModifyPriority(nDistance);
			for (BlockTask task : tasks)
				task.SetPriority(m_nPriority);
		}

		void SendBlock(int nBlock)
		{
			JTextureBlock tb = GetBlockDescriptor(nBlock);
			// The buffer size comes from the block descriptor, and readFully throws if the file
			// ends before it is full.
			byte[] data = new byte[tb.GetSizeInBytes()];
			try (RandomAccessFile f = new RandomAccessFile(StudyToolbox.getImageFile(GetStudy(0).GetStudyUID(), AssembleFileName(".raw")), "r"))
			{
				// The read starts at column 0 of row tb.y, e.g. y=64, sizeX=512, 2 bytes per voxel
				// gives offset 65536. The tile is therefore one contiguous run of bytes from
				// there.
				f.seek((long)tb.y * sizeX * m_nBytesPerVoxel);
				f.readFully(data);
			}
			catch (IOException e)
			{
				Helper.ERRORLOG("ERDocServer: tile " + dbgLbl + " " + nBlock + ": " + e);
				// null tells Send the tile could not be read.
				data = null;
			}
			// Thumbnail blocks are shifted negative, so block 3 of a thumbnail goes out as -103.
			Send(GetParentSeries().nOrdinal, nOrdinal, IsThumb() ? -100 - nBlock : nBlock, data);
		}
	}

	void Send(int nSeries, int nImage, int nBlock, byte[] data)
	{
		// Read once into a local so the null check and the send use the same session even if the
		// field changes meanwhile.
		Session session = wsSession;
		if (session != null)
		{
			// the viewer acknowledges only tiles it gets, so one that cannot be read is skipped
			if (data == null)
				sch.ScratchOne();
			else
			{
				byte[] frame = Frame(nSeries, nImage, nBlock, data);
				EpvJetty9WebSocketImpl.tryToSendBytes(session, frame, 0, frame.length);
			}
		}
		else if (data == null)
			OutBuffer.Set("e" + nSeries + "," + nImage + "," + nBlock, new byte[0]);
		else
			OutBuffer.Set(nSeries + "," + nImage + "," + nBlock, data);
	}

	static byte[] Frame(int nSeries, int nImage, int nBlock, byte[] data)
	{
		// 20 bytes hold the five int32 values. For example, series 2, image 5, block 3 with 100
		// bytes of data makes a 120-byte frame.
		ByteBuffer bb = ByteBuffer.allocate(20 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(FRAME_MARKER).putInt(nSeries).putInt(nImage).putInt(nBlock).putInt(1).put(data);
		return bb.array();
	}

	/**
	 * Builds the model from the study XML (see StudyToolbox), dropping the one before.
	 *
	 * @return false for a null, empty or unreadable XML
	 */
	public boolean InitFromXML(String xml, String serverID)
	{
		// Stopping first keeps tasks of the previous study from running while its images are
		// dropped.
		sch.Stop();
		m_Studies.clear();
		if (xml == null || xml.isEmpty())
			return false;
		try
		{
			Element st = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
			ERStudy study = new ERStudy(this, serverID);
			study.SetStudyParams(st.getAttribute("uid"), st.getAttribute("patientid"), st.getAttribute("patientname"), st.getAttribute("studydate"), "1".equals(st.getAttribute("cws")), st.getAttribute("dob"), st.getAttribute("age"), st.getAttribute("sex"), st.getAttribute("accn"), st.getAttribute("desc"));
			AddStudy(study);
			NodeList seriesList = st.getElementsByTagName("series");
			for (int s = 0; s < seriesList.getLength(); s++)
			{
				Element se = (Element)seriesList.item(s);
				// Unlike the client parser, numeric attributes here are required. An absent one
				// reads as "" and parsing it throws, so the catch below drops the whole study.
				int serNum = Integer.parseInt(se.getAttribute("num"));
				ERSeries series = study.AddSeries(study.SeriesFactory(serNum, se.getAttribute("uid"), se.getAttribute("desc"), se.getAttribute("mod")));
				NodeList images = se.getElementsByTagName("image");
				for (int i = 0; i < images.getLength(); i++)
				{
					Element im = (Element)images.item(i);
					// An absent orient also fails here: splitting "" gives one empty part, and
					// parseFloat rejects it.
					float[] o = Floats(im.getAttribute("orient"), 6);
					Matrix4x4f orientation = new Matrix4x4f(new float[] { o[0], o[1], o[2], 0, o[3], o[4], o[5], 0, 0, 0, 1, 0, 0, 0, 0, 1 });
					float[] origin = Floats(im.getAttribute("origin"), 3);
					float[] tl = Floats(im.getAttribute("tl"), 3);
					ServerImage img = new ServerImage(Int(im, "sx"), series.GetSeriesUID(), im.getAttribute("file"), serNum, Int(im, "ident"), Float(im, "spx"), Float(im, "spy"), new Vector3f(origin[0], origin[1], origin[2]), Int(im, "nr"), Int(im, "frameref"), new Vector3f(tl[0], tl[1], tl[2]), orientation, Float(im, "ww"), Float(im, "wl"), "1".equals(im.getAttribute("lo")), im.getAttribute("sop"), im.getAttribute("attach"));
					series.AddImage(img);
					img.SetImageParams(Int(im, "sy"), Int(im, "bpv"), Int(im, "frame"), Int(im, "th"));
				}
			}
			return true;
		}
		catch (Exception e)
		{
			Helper.ERRORLOG("ERDocServer: study XML not read: " + e);
			// The study may already have been added with some series, so the model is cleared
			// again to leave nothing half-built.
			m_Studies.clear();
			return false;
		}
	}

	private static int Int(Element e, String name)
	{
		return Integer.parseInt(e.getAttribute(name));
	}

	private static float Float(Element e, String name)
	{
		return java.lang.Float.parseFloat(e.getAttribute(name));
	}

	private static float[] Floats(String s, int n)
	{
		float[] f = new float[n];
		String[] parts = s.split(",");
		for (int i = 0; i < n && i < parts.length; i++)
			f[i] = java.lang.Float.parseFloat(parts[i].trim());
		return f;
	}

	public boolean isUnconnected()
	{
		return xhttpConnection < 0 && wsSession == null;
	}

	public void SetXHttpConnection(int id)
	{
		xhttpConnection = id;
	}

	public int GetXHttpConnection()
	{
		return xhttpConnection;
	}

	public boolean isXHttpConnected(int id)
	{
		// The >= 0 test keeps a caller's -1 from matching the unset state.
		return xhttpConnection >= 0 && xhttpConnection == id;
	}

	public boolean isWSConnected(Session session)
	{
		return wsSession != null && wsSession == session;
	}

	public void setWebSocketSession(Session session)
	{
		wsSession = session;
	}

	/**
	 * Applies a priority message of the viewer: "s&lt;study&gt;|&lt;start&gt;&lt;sep&gt;&lt;end&gt;" (series shown in
	 * the selector), "i&lt;series&gt;&lt;sep&gt;&lt;image&gt;" (image viewed, study 0) or
	 * "g&lt;study&gt;|&lt;series&gt;&lt;sep&gt;&lt;image&gt;..." (images viewed). null or "o" is no message.
	 */
	@SuppressWarnings("deprecation")
	public void PriorityMod(String msg, char sep)
	{
		// Anything shorter than two characters carries no body to parse.
		if (msg == null || msg.length() < 2 || msg.charAt(0) == 'o')
			return;
		try
		{
			String body = msg.substring(1);
			// For an 'i' message there is no '|', so bar is -1 and the whole body is split, e.g.
			// "i3,7" gives series 3, image 7.
			int bar = body.indexOf('|');
			// quote makes separators such as '|' or '.' split literally, and limit -1 keeps
			// trailing empty fields. For example, "s0|2,5" with ',' gives study 0, start 2, end 5.
			String[] v = body.substring(bar + 1).split(java.util.regex.Pattern.quote(String.valueOf(sep)), -1);
			switch (msg.charAt(0))
			{
			case 's':
				SelectorViewPriorities(Integer.parseInt(body.substring(0, bar)), Integer.parseInt(v[0]), Integer.parseInt(v[1]));
				break;
			case 'i':
				ImageViewPriorities(0, Integer.parseInt(v[0]), Integer.parseInt(v[1]));
				break;
			case 'g':
				int nStudy = Integer.parseInt(body.substring(0, bar));
				ERArray<int[]> list = new ERArray<int[]>();
				// Values are taken in pairs of series and image, and an odd value left at the end
				// is ignored.
				for (int i = 0; i + 1 < v.length; i += 2)
					list.add(new int[] { nStudy, Integer.parseInt(v[i]), Integer.parseInt(v[i + 1]) });
				CombinedViewPriorities(list);
				break;
			default:
				Helper.ERRORLOG("ERDocServer: unknown priority message " + msg);
			}
		}
		catch (RuntimeException e)
		{
			Helper.ERRORLOG("ERDocServer: bad priority message " + msg + ": " + e);
		}
	}
}
