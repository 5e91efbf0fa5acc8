package mellevex.util;

import java.io.File;
import java.util.Properties;

/**
 * Properties from two files: the primary file (site settings) overrides the secondary one
 * (defaults). A missing file counts as empty.
 */
public class DualPropsConfigReader {
  private final String m_primary;
  private final String m_secondary;

  public DualPropsConfigReader(String primaryPath, String secondaryPath) {
    m_primary = primaryPath;
    m_secondary = secondaryPath;
  }

  public Properties getProperties() {
    return IMPropsConfigReader.read(new File(m_primary), IMPropsConfigReader.read(new File(m_secondary), null));
  }
}
