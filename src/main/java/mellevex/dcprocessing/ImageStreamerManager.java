package mellevex.dcprocessing;

import java.util.HashMap;
import java.util.Map;

import mellevex.dcprocessing.ImageStreamer.ImageStreamConnector;

/**
 * The image streamers of all viewer connections, by id. A connector learns its streamer through
 * associate; one that loses its streamer to another connection gets disassociate.
 */
public class ImageStreamerManager {

	private final Map<String, ImageStreamer> m_streamers = new HashMap<>();
	private int m_nextId = 1;

	/** @param id the id wanted, or "-" (or one in use) for a new one */
	public synchronized ImageStreamer newStreamer(ImageStreamConnector connector, String id) {
		if (id == null || id.isEmpty() || id.equals("-") || m_streamers.containsKey(id))
			id = Integer.toString(m_nextId++);
		ImageStreamer streamer = new ImageStreamer(connector, id);
		m_streamers.put(id, streamer);
		connector.associate(streamer);
		return streamer;
	}

	/**
	 * @param id the streamer's id, or "-" for the streamer of this connector
	 * @return the streamer, now sending to this connector; null when there is none
	 */
	public synchronized ImageStreamer attachToStreamer(ImageStreamConnector connector, String id) {
		ImageStreamer streamer = null;
		if (id.equals("-")) {
			for (ImageStreamer s : m_streamers.values())
				if (s.m_connector == connector)
					streamer = s;
		} else
			streamer = m_streamers.get(id);
		if (streamer == null)
			return null;
		if (streamer.m_connector != connector) {
			ImageStreamConnector old = streamer.m_connector;
			streamer.m_connector = connector;
			old.disassociate(streamer);
		}
		connector.associate(streamer);
		return streamer;
	}

	public synchronized void discardStreamer(String id) {
		ImageStreamer streamer = m_streamers.remove(id);
		if (streamer != null)
			streamer.setStop();
	}
}
