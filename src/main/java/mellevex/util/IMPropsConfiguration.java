package mellevex.util;

import java.util.Properties;

/**
 * The properties read from a configuration file.
 */
public class IMPropsConfiguration {
  private final Properties m_props;

  public IMPropsConfiguration(Properties props) {
    m_props = props;
  }

  public Properties getProperties() {
    return m_props;
  }
}
