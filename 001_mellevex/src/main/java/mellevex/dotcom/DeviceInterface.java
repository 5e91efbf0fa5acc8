package mellevex.dotcom;

import com.calretro.pacs.modules.gwt.descriptors.devices.DeviceType;
import com.calretro.rmisubstitute.param.dotcom.RmiDeviceInterface;

/**
 * A connection of a configured device to another device. The id is the id of the device it
 * points to; host, url and port are those of that device when it is configured too.
 */
public class DeviceInterface {
  String id;
  String name;
  String host;
  String url;
  String secret;
  int port;
  DeviceType type;

  public DeviceInterface(String id, String name, String host, String url, String secret, int port, DeviceType type) {
    this.id = id;
    this.name = name;
    this.host = host;
    this.url = url;
    this.secret = secret;
    this.port = port;
    this.type = type;
  }

  public String getId() { return id; }
  public DeviceType getType() { return type; }

  public RmiDeviceInterface toRmiInterface() {
    RmiDeviceInterface ri = new RmiDeviceInterface(id, name, host, url, secret, port);
    ri.setDevice(name);
    ri.setDeviceType(type.getCode());
    return ri;
  }
}
