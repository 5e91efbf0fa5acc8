package mellevex.dotcom;

import java.util.Collection;
import java.util.LinkedHashMap;

import com.calretro.rmisubstitute.param.dotcom.RmiDevice;
import com.calretro.rmisubstitute.param.dotcom.RmiEradDevice;

/**
 * A device of the dotcom configuration: a device of this network (DotcomDevice) or of a
 * foreign one (ExternalEradDevice).
 */
public abstract class EradDevice {
  String id;
  String name;
  String url;
  String externalUrl;
  String secureUrl;
  Integer[] version = new Integer[0];
  LinkedHashMap<String, DeviceInterface> interfaces = new LinkedHashMap<>();

  EradDevice(String id) {
    this.id = id;
    this.name = id;
  }

  public String getId() { return id; }

  /**
   * @return the base URL (scheme://host[:port]) of the device, or null if none is configured
   */
  public String getURL() { return url; }
  public String getExternalURL() { return externalUrl; }
  public String getSecureURL() { return secureUrl; }

  public Collection<DeviceInterface> getInterfaces() {
    return interfaces.values();
  }

  public DeviceInterface getInterface(String deviceId) {
    return interfaces.get(deviceId);
  }

  public abstract RmiDevice toRmiDevice();

  void fill(RmiEradDevice device) {
    device.setVersionParts(version);
    for (DeviceInterface iface : interfaces.values()) {
      device.addInterface(iface);
    }
  }
}
