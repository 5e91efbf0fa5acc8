package mellevex.dotcom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.calretro.rmisubstitute.param.dotcom.RmiDevice;
import com.calretro.rmisubstitute.param.dotcom.RmiDotcomDevice;

/**
 * A device of this dotcom network.
 */
public class DotcomDevice extends EradDevice {
  boolean dbOnly;
  HashMap<String, String[]> aeTitles = new HashMap<>();

  DotcomDevice(String id) {
    super(id);
  }

  /**
   * @return true if the device keeps the database only and stores no images
   */
  public boolean isDbOnly() { return dbOnly; }

  /**
   * @return the devices registered on this device for an AE title; empty if there are none
   */
  public String[] getDevicesForAETitle(String aeTitle) {
    String[] devices = aeTitles.get(aeTitle);
    return devices == null ? new String[0] : devices.clone();
  }

  /**
   * @return the ids of the connected devices that belong to a dotcom network
   */
  public List<String> getEradPeers() {
    List<String> peers = new ArrayList<>();
    for (DeviceInterface iface : interfaces.values()) {
      if (iface.getType().isErad()) peers.add(iface.getId());
    }
    return peers;
  }

  @Override
  public RmiDevice toRmiDevice() {
    RmiDotcomDevice device = new RmiDotcomDevice(id);
    fill(device);
    for (DeviceInterface iface : interfaces.values()) {
      switch (iface.getType()) {
      case PARENT: device.setParent(iface.getId()); break;
      case CHILD: device.addChild(iface.getId()); break;
      case BACKUP_SOURCE: device.setBackupSource(iface.getId()); break;
      case BACKUP_TARGET: device.setBackupTarget(iface.getId()); break;
      case MEDIA_CREATOR: device.addMediaCreator(iface.getId()); break;
      case MEDIA_PACS: device.addMediaPacs(iface.getId()); break;
      default: break;
      }
    }
    return device;
  }
}
