package com.calretro.pacs.modules.gwt.descriptors.devices;

/**
 * The role a connected device plays for a device: its code is the text of the type in the
 * device configuration and in RmiDeviceInterface.getDeviceType().
 */
public enum DeviceType {
  PARENT, CHILD, BACKUP_SOURCE, BACKUP_TARGET, MEDIA_CREATOR, MEDIA_PACS, DICOM, VIEWER, WEB_SERVICE, UNKNOWN;

  public String getCode() {
    return name();
  }

  /**
   * @return the type with this code; UNKNOWN for null or an unknown code, never null
   */
  public static DeviceType getByCodeStr(String code) {
    for (DeviceType t : values()) {
      if (t.getCode().equals(code)) return t;
    }
    return UNKNOWN;
  }

  /**
   * @return true for the types whose device is itself a device of the dotcom network
   */
  public boolean isErad() {
    return ordinal() <= MEDIA_PACS.ordinal();
  }
}
