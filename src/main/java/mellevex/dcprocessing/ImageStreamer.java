package mellevex.dcprocessing;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import mellevex.jsputil.StudyToolbox;
import mellevex.util.Helper;

/**
 * Streams the image files of one study to one viewer connection, as the viewer's request
 * tables ask:
 * <ul>
 * <li>a metric first: startMetric sends a ping "A&lt;x&gt;"; when "B&lt;x&gt;" comes back (PingReturned),
 * or at once with initMetric, the streamer sends "M&lt;text&gt;" and the viewer attaches ("C");</li>
 * <li>initStudyTable sets the study; newTable takes
 * "&lt;tableID&gt;:&lt;rowID&gt;;&lt;prevIdx&gt;;&lt;studyIdx&gt;;&lt;fname&gt;;&lt;from&gt;;&lt;to&gt;[:...]" (from/to -1: the
 * whole file; otherwise bytes up to to), a row carrying on where row prevIdx of the previous
 * table stopped;</li>
 * <li>the rows go out in table order, in packets: a text header
 * "R&lt;tableID&gt;;&lt;rowID&gt;;&lt;fileLength&gt;;&lt;from&gt;;&lt;bytes&gt;;&lt;timestamp&gt;;&lt;ext&gt;" (with packed packets
 * several such entries back to back) and one binary frame with their bytes; "D" when the
 * table is done. The viewer acknowledges each frame with "B42;&lt;size&gt;;&lt;timestamp&gt;".</li>
 * </ul>
 * Files are StudyToolbox.getImageFile(study, fname).
 */
public class ImageStreamer implements Runnable {

	public interface ImageStreamConnector {
		void send(byte[] buffer, int start, int length);
		void send(String text);
		String getIP();
		void disassociate(ImageStreamer streamer);
		void associate(ImageStreamer streamer);
	}

	/** Random bytes for the viewer's bandwidth probe. */
	public static byte[] rndBuff = new byte[4096];
	static {
		new Random().nextBytes(rndBuff);
	}

	private static final int MIN_PACKET = 4096;
	private static final int MAX_PACKET = 262144;
	private static final int TABLESIZE = 32;

	private final String m_id;
	volatile ImageStreamConnector m_connector;
	private String m_studyUID = null;
	private Row[] m_table = null;
	private int m_tableID = -1;
	private boolean m_packed = false;
	private boolean m_metricSent = false;
	private int m_packetSize = 65536;
	private float m_bandwidth = -1;
	private float m_bandwidthScale = 0.1f;
	private volatile boolean m_stop = false;
	private Thread m_thread = null;
	private long m_bytesSent = 0, m_bytesAcked = 0, m_frames = 0, m_rtt = -1;

	private static class Row {
		int rowID;
		String fname;
		long from, to, sent;
		long length = -1;
	}

	public ImageStreamer(ImageStreamConnector connector, String id) {
		m_connector = connector;
		m_id = id;
	}

	public String id() {
		return m_id;
	}

	public void enablePackedPackets() {
		m_packed = true;
	}

	public synchronized void initMetric(float bandwidth) {
		m_bandwidth = bandwidth;
		sendMetric();
	}

	public void startMetric() {
		m_connector.send("Am" + System.currentTimeMillis());
	}

	/**
	 * A ping came back: "m&lt;ms&gt;" ends the metric, "42;&lt;size&gt;;&lt;timestamp&gt;" acknowledges a frame.
	 */
	public synchronized void PingReturned(String data) {
		try {
			if (data.startsWith("m")) {
				m_rtt = System.currentTimeMillis() - Long.parseLong(data.substring(1));
				sendMetric();
			} else if (data.startsWith("42;")) {
				String[] f = data.split(";", -1);
				m_bytesAcked += Long.parseLong(f[1]);
				if (f.length > 2 && !f[2].isEmpty())
					m_rtt = System.currentTimeMillis() - Long.parseLong(f[2]);
			}
		} catch (NumberFormatException e) {
			Helper.ERRORLOG("ImageStreamer", "bad ping " + data);
		}
	}

	private void sendMetric() {
		if (m_metricSent)
			return;
		m_metricSent = true;
		m_connector.send("Mrtt=" + m_rtt + ";bw=" + m_bandwidth);
	}

	public synchronized String GetStatistics() {
		return "Iid=" + m_id + ";sent=" + m_bytesSent + ";acked=" + m_bytesAcked + ";frames=" + m_frames + ";rtt=" + m_rtt
				+ ";bw=" + m_bandwidth + ";packet=" + m_packetSize;
	}

	/** The packet size follows the bandwidth (bytes/s) times the factor. */
	public synchronized void ScaleBandwidth(float factor) {
		m_bandwidthScale = factor;
		if (m_bandwidth > 0)
			m_packetSize = Math.max(MIN_PACKET, Math.min(MAX_PACKET, (int) (m_bandwidth * factor)));
	}

	/** "packet=&lt;bytes&gt;" sets the packet size; answers the parameters now in force. */
	public synchronized String SetParameters(String params) {
		for (String p : params.split(";")) {
			String[] kv = p.split("=", 2);
			if (kv.length == 2 && kv[0].trim().equals("packet")) {
				try {
					m_packetSize = Math.max(MIN_PACKET, Math.min(MAX_PACKET, Integer.parseInt(kv[1].trim())));
				} catch (NumberFormatException e) {
					Helper.ERRORLOG("ImageStreamer", "bad parameter " + p);
				}
			}
		}
		return "Ppacket=" + m_packetSize + ";scale=" + m_bandwidthScale;
	}

	public void setStop() {
		m_stop = true;
	}

	public synchronized boolean isRunning() {
		return m_thread != null;
	}

	public synchronized void initStudyTable(String studyUID) {
		m_studyUID = studyUID;
		m_table = null;
		m_tableID = -1;
		m_stop = false;
	}

	/** @return false when the table cannot be read or no study is set */
	public synchronized boolean newTable(String tableDesc) {
		if (m_studyUID == null)
			return false;
		List<Row> rows = new ArrayList<>();
		int tableID;
		try {
			String[] parts = tableDesc.split(":");
			tableID = Integer.parseInt(parts[0]);
			for (int i = 1; i < parts.length && rows.size() < TABLESIZE; i++) {
				String[] f = parts[i].split(";");
				Row row = new Row();
				row.rowID = Integer.parseInt(f[0]);
				int prevIdx = Integer.parseInt(f[1]);
				row.fname = f[3];
				row.from = Long.parseLong(f[4]);
				row.to = Long.parseLong(f[5]);
				if (row.fname.contains("/") || row.fname.contains("\\") || row.fname.startsWith("."))
					return false;
				row.sent = Math.max(0, row.from);
				if (m_table != null && prevIdx >= 0 && prevIdx < m_table.length && m_table[prevIdx].rowID == row.rowID) {
					row.sent = Math.max(row.sent, m_table[prevIdx].sent);
					row.length = m_table[prevIdx].length;
				}
				rows.add(row);
			}
		} catch (RuntimeException e) {
			return false;
		}
		m_table = rows.toArray(new Row[0]);
		m_tableID = tableID;
		m_stop = false;
		if (m_thread == null) {
			m_thread = new Thread(this, "ImageStreamer " + m_id);
			m_thread.setDaemon(true);
			m_thread.start();
		}
		return true;
	}

	/** Sends the rows of the current table, then "D"; a new table takes over the loop. */
	@Override
	public void run() {
		try {
			while (true) {
				StringBuilder header = new StringBuilder();
				synchronized (this) {
					if (m_stop) {
						m_thread = null;
						return;
					}
					byte[] packet = new byte[m_packetSize];
					int used = 0;
					for (Row row : m_table) {
						if (used >= packet.length || (used > 0 && !m_packed))
							break;
						long end = end(row);
						if (row.sent >= end)
							continue;
						int n = (int) Math.min(end - row.sent, packet.length - used);
						read(row, packet, used, n);
						header.append('R').append(m_tableID).append(';').append(row.rowID).append(';').append(row.length).append(';')
								.append(row.sent).append(';').append(n).append(';').append(System.currentTimeMillis()).append(';')
								.append(row.fname.substring(row.fname.lastIndexOf('.') + 1));
						row.sent += n;
						used += n;
					}
					if (used == 0) {
						m_connector.send("D");
						m_thread = null;
						return;
					}
					m_bytesSent += used;
					m_frames++;
					m_connector.send(header.toString());
					m_connector.send(packet, 0, used);
				}
			}
		} catch (IOException | RuntimeException e) {
			Helper.ERRORLOG("ImageStreamer", "streaming " + m_studyUID + " stopped: " + e);
		}
		synchronized (this) {
			m_thread = null;
		}
	}

	/** A missing file counts as empty. */
	private long end(Row row) {
		if (row.length < 0) {
			File file = StudyToolbox.getImageFile(m_studyUID, row.fname);
			row.length = file.length();
			if (!file.isFile())
				Helper.ERRORLOG("ImageStreamer", "no file " + file);
		}
		return row.to < 0 ? row.length : Math.min(row.to, row.length);
	}

	private void read(Row row, byte[] buffer, int offset, int n) throws IOException {
		try (RandomAccessFile f = new RandomAccessFile(StudyToolbox.getImageFile(m_studyUID, row.fname), "r")) {
			f.seek(row.sent);
			f.readFully(buffer, offset, n);
		}
	}
}
