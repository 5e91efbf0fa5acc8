package mellevex.dotcom.recollect;

/**
 * A device's collected result is missing or unusable.
 */
public class DeviceInfoException extends Exception {
  private static final long serialVersionUID = 1L;

  public DeviceInfoException(String message) {
    super(message);
  }
}
