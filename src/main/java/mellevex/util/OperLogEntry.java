package mellevex.util;

/**
 * An operation-log record. Its level says what kind of object the operation changed.
 */
public class OperLogEntry {

	public enum LEVEL {
		PRACTICE("Practice");

		private final String m_name;

		LEVEL(String name) {
			m_name = name;
		}

		public String getName() {
			return m_name;
		}
	}
}
