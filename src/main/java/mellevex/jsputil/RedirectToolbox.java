package mellevex.jsputil;

import java.net.InetAddress;
import java.net.UnknownHostException;

import com.calretro.pacs.services.usermanager.client.Session;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.EradDevice;
import mellevex.exception.IMException;

/**
 * Where to send a browser for a device or a study of the dotcom network.
 */
public class RedirectToolbox {

  /**
   * @param secure null for the device's default URL
   * @return the base URL (scheme://host[:port]) of the device as a client at clientAddr reaches
   *         it: its external URL for clients outside the local network, if it has one; null if
   *         the device has no URL
   * @throws IMException if the device is unknown
   */
  public static String getURL(String deviceId, String clientAddr, Boolean secure) throws IMException {
    EradDevice device = DotcomConfig.getConfig().getEradDevice(deviceId);
    if (device == null) throw new IMException("Unknown device " + deviceId);
    String url = device.getURL();
    if (Boolean.TRUE.equals(secure) && device.getSecureURL() != null) url = device.getSecureURL();
    if (device.getExternalURL() != null && clientAddr != null && !isLocal(clientAddr)) url = device.getExternalURL();
    return url == null ? null : url.replaceAll("/+$", "");
  }

  private static boolean isLocal(String addr) {
    try {
      InetAddress a = InetAddress.getByName(addr);
      return a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress();
    } catch (UnknownHostException e) {
      return false;
    }
  }

  /**
   * @return the base URL of the device that owns the study, or null when it is served here
   */
  public static String getRedirectForStudy(Session session, String studyUid, boolean isSecure) throws IMException {
    String owner = DotcomConfig.getConfig().getStudyOwner(studyUid);
    return owner == null ? null : getURL(owner, null, isSecure);
  }

  /**
   * @return the base URL of the neighbour on the route to the study's owner, or null when the
   *         study is served here
   */
  public static String getClosestRedirectForStudy(Session session, String studyUid) throws IMException {
    DotcomConfig config = DotcomConfig.getConfig();
    String owner = config.getStudyOwner(studyUid);
    return owner == null ? null : getURL(config.getServerNameTowards(owner), null, null);
  }
}
