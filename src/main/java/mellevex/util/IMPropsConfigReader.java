/*
 * Keeps a properties file as an IMPropsConfiguration: checkAndLoad rereads it only when its
 * modification stamp changes, and getConfiguration returns the latest snapshot, which stays empty
 * until the first checkAndLoad.
 */
package mellevex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads a properties file and reads it again when it has changed. A missing file gives empty
 * properties.
 */
public class IMPropsConfigReader {
  private final File m_file;
  /**
   * Starting at -1 makes the first checkAndLoad load even for a missing file, whose lastModified
   * is 0.
   */
  private long m_stamp = -1;
  private IMPropsConfiguration m_config = new IMPropsConfiguration(new Properties());

  public IMPropsConfigReader(String path) {
    m_file = new File(path);
  }

  public synchronized void checkAndLoad() {
    long stamp = m_file.lastModified();
    if (stamp == m_stamp) return;
    m_stamp = stamp;
    m_config = new IMPropsConfiguration(read(m_file, null));
  }

  public synchronized IMPropsConfiguration getConfiguration() {
    return m_config;
  }

  /**
   * Defaults are consulted only by getProperty misses; on a read error it logs and returns what
   * was loaded so far.
   */
  static Properties read(File file, Properties defaults) {
    Properties props = new Properties(defaults);
    if (file.isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        props.load(in);
      } catch (IOException e) {
        Helper.ERRORLOG("Cannot read " + file + ": " + e.getMessage());
      }
    }
    return props;
  }
}
