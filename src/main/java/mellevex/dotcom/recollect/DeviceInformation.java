package mellevex.dotcom.recollect;

import com.calretro.rmisubstitute.param.dotcom.DotcomResult;
import com.calretro.rmisubstitute.param.dotcom.RmiDotcomDevice;

/**
 * The result collected from one device, with that device's own entry in it.
 */
class DeviceInformation {
  private final DotcomResult result;
  private final RmiDotcomDevice device;

  DeviceInformation(String deviceId, DotcomResult result, RmiDotcomDevice device) {
    if (!deviceId.equals(device.getId())) {
      throw new IllegalArgumentException("Entry " + device.getId() + " listed as " + deviceId);
    }
    this.result = result;
    this.device = device;
  }

  /** The collected result itself (not a copy): merging into it changes the collected map. */
  DotcomResult getResult() { return result; }

  RmiDotcomDevice getDevice() { return device; }
}
