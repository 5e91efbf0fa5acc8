package mellevex.dotcom;

import com.calretro.pacs.modules.gwt.descriptors.devices.DeviceType;
import com.calretro.rmisubstitute.param.dotcom.RmiDeviceInterface;

/**
 * A connection of a configured device to another device. The id is the id of the device it
 * points to; host, url and port are those of that device when it is configured too.
 */
public class DeviceInterface extends RmiDeviceInterface {
  private static final long serialVersionUID = 1L;

  public DeviceInterface(String id, String name, String host, String url, int port, DeviceType type) {
    super(id, name, host, url, null, port);
    setDevice(name);
    setDeviceType(type.getCode());
  }

  public DeviceType getType() { return DeviceType.getByCodeStr(getDeviceType()); }
}
