package mellevex.dotcom.rmi;

import java.util.LinkedHashSet;
import java.util.Set;

import com.calretro.rmisubstitute.RmiPeerType;
import com.calretro.rmisubstitute.iface.RmiDotcomHelper;
import com.calretro.rmisubstitute.param.core.RmiDirection;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.dotcom.EradDevice;

/**
 * The device topology for the rmisubstitute calls, from the dotcom configuration (DotcomConfig).
 */
public class RmiDotcomHelperImpl implements RmiDotcomHelper {

  public String getSelfDeviceID() {
    return DotcomConfig.selfId();
  }

  public String getServerNameTowards(String deviceId) {
    return DotcomConfig.getConfig().getNextHop(deviceId);
  }

  public String getDeviceTowardOwner(String studyUid, boolean fromCache) {
    return DotcomConfig.getConfig().getDeviceTowardOwner(studyUid);
  }

  public boolean isSelfDbOnly() {
    DotcomDevice self = DotcomConfig.getConfig().getDevice(DotcomConfig.selfId());
    return self != null && self.isDbOnly();
  }

  public boolean isSelfObjectless() {
    return isSelfDbOnly();
  }

  /**
   * @return the extended device itself when it is linked here as that type, else the neighbour
   *         toward it when that neighbour lies in the direction (UP: the parent, DOWN: a child)
   */
  public String getNextToExtended(RmiPeerType type, String deviceId, RmiDirection dir) {
    DotcomConfig config = DotcomConfig.getConfig();
    String hop = config.getNextHop(deviceId);
    if (hop == null) return null;
    RmiPeerType linked = config.getPeerType(hop);
    if (hop.equals(deviceId)) return linked == type ? hop : null;
    return linked == (dir == RmiDirection.UP ? RmiPeerType.PARENT : RmiPeerType.CHILD) ? hop : null;
  }

  public Set<String> getPeers(Set<RmiPeerType> types) {
    return new LinkedHashSet<>(DotcomConfig.getConfig().getPeers(types));
  }

  public String getDeviceURL(String deviceId) {
    EradDevice device = DotcomConfig.getConfig().getEradDevice(deviceId);
    return device == null || device.getURL() == null ? null : device.getURL().replaceAll("/+$", "");
  }
}
