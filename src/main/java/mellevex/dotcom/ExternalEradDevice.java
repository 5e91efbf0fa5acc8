package mellevex.dotcom;

import com.calretro.rmisubstitute.param.dotcom.RmiDevice;
import com.calretro.rmisubstitute.param.dotcom.RmiExternalEradDevice;

/**
 * A device of a foreign dotcom network; its interfaces point at other external devices.
 */
public class ExternalEradDevice extends EradDevice {

  ExternalEradDevice(String id) {
    super(id);
  }

  @Override
  public RmiDevice toRmiDevice() {
    RmiExternalEradDevice device = new RmiExternalEradDevice(id);
    fill(device);
    return device;
  }
}
