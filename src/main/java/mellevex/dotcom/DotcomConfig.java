package mellevex.dotcom;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.calretro.pacs.modules.gwt.descriptors.devices.DeviceType;
import com.calretro.rmisubstitute.RmiPeerType;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

/**
 * The stored configuration of the dotcom network: this device, the devices it knows and how
 * they are connected. Read from the properties file named by the setting DOTCOM_CONFIG
 * (reread when the setting or the file changes):
 * <pre>
 * self=A                              this device
 * device.A.url=http://127.0.0.1:8081  base URL; optional externalurl (clients outside the
 *                                     local network), secureurl, name, version=4.2.17
 * device.A.dbonly=true                keeps the database only, stores no images
 * device.A.kind=external              a device of a foreign network (default: dotcom)
 * device.A.link.B=PARENT              B is connected to A as A's PARENT (a DeviceType code)
 * device.A.ae.STORESCU=C,D            devices registered on A for an AE title
 * study.1.2.3=C                       the device that owns a study (default: this device)
 * </pre>
 * Routes follow the dotcom links (PARENT, CHILD, BACKUP_*, MEDIA_*) of dotcom devices in both
 * directions; hubs are the devices storing images reached over PARENT and CHILD links.
 */
public class DotcomConfig {
  static final Logger logger = LogManager.getLogger(DotcomConfig.class);
  static DotcomConfig s_config;

  String m_path;
  long m_stamp;
  String m_error;
  String m_selfId;
  LinkedHashMap<String, EradDevice> m_devices = new LinkedHashMap<>();
  HashMap<String, String> m_studyOwners = new HashMap<>();
  HashMap<String, Set<String>> m_routes = new HashMap<>();
  HashMap<String, Set<String>> m_tree = new HashMap<>();

  /**
   * @return the configuration named by DOTCOM_CONFIG; an empty one if it cannot be read
   */
  public static synchronized DotcomConfig getConfig() {
    String path = IMEnvBase.getEnv("DOTCOM_CONFIG");
    long stamp = path == null ? 0 : new File(path).lastModified();
    if (s_config == null || !Objects.equals(path, s_config.m_path) || stamp != s_config.m_stamp) {
      s_config = load(path);
    }
    return s_config;
  }

  public static String staticReadSelfID() {
    return getConfig().m_selfId;
  }

  public static String selfId() {
    return getConfig().m_selfId;
  }

  /**
   * @return this device, or null if the configuration does not describe it
   * @throws IMException if the configuration cannot be read
   */
  public static DotcomDevice selfDevice() throws IMException {
    DotcomConfig config = getConfig();
    if (config.m_error != null) throw new IMException(config.m_error);
    return config.getDevice(config.m_selfId);
  }

  public static DotcomConfig load(String path) {
    DotcomConfig c = new DotcomConfig();
    c.m_path = path;
    if (path == null) {
      c.m_error = "No dotcom configuration: setting DOTCOM_CONFIG is not set";
      logger.error(c.m_error);
      return c;
    }
    c.m_stamp = new File(path).lastModified();
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(path)) {
      p.load(in);
    } catch (IOException e) {
      c.m_error = "Cannot read dotcom configuration " + path + ": " + e.getMessage();
      logger.error(c.m_error);
      return c;
    }
    c.m_selfId = p.getProperty("self");
    TreeSet<String> keys = new TreeSet<>(p.stringPropertyNames());
    for (String key : keys) {
      String[] k = key.split("\\.", 3);
      if (k[0].equals("study") && k.length > 1) {
        c.m_studyOwners.put(key.substring(6), p.getProperty(key).trim());
      } else if (k[0].equals("device") && k.length == 3 && !c.m_devices.containsKey(k[1])) {
        boolean external = "external".equals(p.getProperty("device." + k[1] + ".kind"));
        c.m_devices.put(k[1], external ? new ExternalEradDevice(k[1]) : new DotcomDevice(k[1]));
      }
    }
    for (EradDevice d : c.m_devices.values()) {
      String pre = "device." + d.id + ".";
      d.name = p.getProperty(pre + "name", d.id);
      d.url = p.getProperty(pre + "url");
      d.externalUrl = p.getProperty(pre + "externalurl");
      d.secureUrl = p.getProperty(pre + "secureurl");
      String version = p.getProperty(pre + "version");
      if (version != null) {
        String[] parts = version.trim().split("\\.");
        d.version = new Integer[parts.length];
        for (int i = 0; i < parts.length; i++) d.version[i] = Integer.valueOf(parts[i]);
      }
      if (d instanceof DotcomDevice) {
        ((DotcomDevice) d).dbOnly = Boolean.parseBoolean(p.getProperty(pre + "dbonly"));
      }
    }
    for (EradDevice d : c.m_devices.values()) {
      String pre = "device." + d.id + ".";
      for (String key : keys.subSet(pre, pre + Character.MAX_VALUE)) {
        String value = p.getProperty(key).trim();
        if (key.startsWith(pre + "link.")) {
          c.addInterface(d, key.substring(pre.length() + 5), DeviceType.getByCodeStr(value));
        } else if (key.startsWith(pre + "ae.") && d instanceof DotcomDevice) {
          ((DotcomDevice) d).aeTitles.put(key.substring(pre.length() + 3), value.split("\\s*,\\s*"));
        }
      }
    }
    return c;
  }

  private void addInterface(EradDevice d, String peerId, DeviceType type) {
    EradDevice peer = m_devices.get(peerId);
    String url = peer == null ? null : peer.url;
    String host = null;
    int port = -1;
    if (url != null) {
      URI uri = URI.create(url);
      host = uri.getHost();
      port = uri.getPort();
    }
    d.interfaces.put(peerId, new DeviceInterface(peerId, peer == null ? peerId : peer.name, host, url, port, type));
    if (d instanceof DotcomDevice && type.isErad()) {
      link(m_routes, d.id, peerId);
      if (type == DeviceType.PARENT || type == DeviceType.CHILD) link(m_tree, d.id, peerId);
    }
  }

  private static void link(HashMap<String, Set<String>> graph, String a, String b) {
    graph.computeIfAbsent(a, x -> new LinkedHashSet<>()).add(b);
    graph.computeIfAbsent(b, x -> new LinkedHashSet<>()).add(a);
  }

  /**
   * @return the device of this network with that id, or null
   */
  public DotcomDevice getDevice(String id) {
    EradDevice device = getEradDevice(id);
    return device instanceof DotcomDevice ? (DotcomDevice) device : null;
  }

  /**
   * @return the stored device with that id, or null if it is unknown
   */
  public EradDevice getEradDevice(String id) {
    return id == null ? null : m_devices.get(id);
  }

  /**
   * @return the hubs (devices storing images) reached from deviceId over PARENT and CHILD
   *         links without passing fromDeviceId, deviceId itself included
   */
  public Collection<String> getHubs(String deviceId, String fromDeviceId) {
    List<String> hubs = new ArrayList<>();
    LinkedHashSet<String> seen = new LinkedHashSet<>();
    seen.add(fromDeviceId);
    seen.add(deviceId);
    LinkedList<String> queue = new LinkedList<>();
    queue.add(deviceId);
    while (!queue.isEmpty()) {
      String id = queue.poll();
      DotcomDevice device = getDevice(id);
      if (device != null && !device.isDbOnly()) hubs.add(id);
      for (String peer : m_tree.getOrDefault(id, Collections.emptySet())) {
        if (seen.add(peer)) queue.add(peer);
      }
    }
    return hubs;
  }

  /**
   * @return the neighbour of this device on the route to deviceId (deviceId itself when it is
   *         a neighbour); null for this device and for a device that cannot be reached
   */
  public String getNextHop(String deviceId) {
    if (deviceId == null || deviceId.equals(m_selfId)) return null;
    HashMap<String, String> firstHop = new HashMap<>();
    LinkedList<String> queue = new LinkedList<>();
    firstHop.put(m_selfId, null);
    queue.add(m_selfId);
    while (!queue.isEmpty()) {
      String id = queue.poll();
      for (String peer : m_routes.getOrDefault(id, Collections.emptySet())) {
        if (firstHop.containsKey(peer)) continue;
        String hop = id.equals(m_selfId) ? peer : firstHop.get(id);
        if (peer.equals(deviceId)) return hop;
        firstHop.put(peer, hop);
        queue.add(peer);
      }
    }
    return null;
  }

  /**
   * @return the server to contact for deviceId: this device for itself, else the neighbour on
   *         the route to it
   * @throws IMException if the device is unknown or cannot be reached
   */
  public String getServerNameTowards(String deviceId) throws IMException {
    if (m_selfId != null && m_selfId.equals(deviceId)) return m_selfId;
    String hop = getNextHop(deviceId);
    if (hop == null) throw new IMException("No route to device " + deviceId);
    return hop;
  }

  /**
   * @return the kind of link from this device to a neighbour, or null if it is none of them
   */
  public RmiPeerType getPeerType(String deviceId) {
    EradDevice self = getEradDevice(m_selfId);
    DeviceInterface iface = self == null ? null : self.getInterface(deviceId);
    if (iface == null) return null;
    for (RmiPeerType t : RmiPeerType.values()) {
      if (t.name().equals(iface.getType().name())) return t;
    }
    return null;
  }

  /**
   * @return the neighbours of this device linked to it as one of the types
   */
  public List<String> getPeers(Set<RmiPeerType> types) {
    List<String> peers = new ArrayList<>();
    EradDevice self = getEradDevice(m_selfId);
    if (self != null) {
      for (DeviceInterface iface : self.getInterfaces()) {
        RmiPeerType t = getPeerType(iface.getId());
        if (t != null && types.contains(t)) peers.add(iface.getId());
      }
    }
    return peers;
  }

  /**
   * @return the device that owns the study, or null when it is served here
   */
  public String getStudyOwner(String studyUid) {
    String owner = studyUid == null ? null : m_studyOwners.get(studyUid);
    return owner == null || owner.equals(m_selfId) ? null : owner;
  }

  /**
   * @return the neighbour on the route to the study's owner, or null when it is served here
   */
  public String getDeviceTowardOwner(String studyUid) {
    String owner = getStudyOwner(studyUid);
    return owner == null ? null : getNextHop(owner);
  }
}
