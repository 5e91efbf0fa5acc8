/*
 * Merges configuration results collected from several devices into the result of the local device.
 * merge reads the local ID and looks up that device's result. For each interface of the local
 * device it dispatches on device type to a process method. That method copies the peer device and
 * its problems into the local result, moves the devices the peer reported, and removes the peer
 * from results. When a peer's result is unusable, addPreviousConfig falls back to the stored
 * configuration, walking linked devices recursively with a shared exclusion set. The results map
 * is changed in place, and at the end entries for any other ID are logged as leftovers.
 */
package mellevex.dotcom.recollect;

import com.calretro.pacs.modules.gwt.descriptors.devices.DeviceType;
import com.calretro.rmisubstitute.param.dotcom.DotcomResult;
import com.calretro.rmisubstitute.param.dotcom.Problem;
import com.calretro.rmisubstitute.param.dotcom.RmiBackupSourceDevice;
import com.calretro.rmisubstitute.param.dotcom.RmiBackupTargetDevice;
import com.calretro.rmisubstitute.param.dotcom.RmiDevice;
import com.calretro.rmisubstitute.param.dotcom.RmiDeviceInterface;
import com.calretro.rmisubstitute.param.dotcom.RmiDotcomDevice;
import com.calretro.rmisubstitute.param.dotcom.RmiEradDevice;
import com.calretro.rmisubstitute.param.dotcom.RmiExternalEradDevice;
import com.calretro.rmisubstitute.param.dotcom.RmiMediaCreatorDevice;
import com.calretro.rmisubstitute.param.dotcom.RmiMediaPacsDevice;

import mellevex.dotcom.DeviceInterface;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.dotcom.EradDevice;
import mellevex.dotcom.ExternalEradDevice;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map.Entry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * Runs the Recollect algorithm
 */
@SuppressWarnings("nls")
public class ResultMerger {
  static Logger logger = LogManager.getLogger(ResultMerger.class);

  String callerId; // dev ID for the node that initiated config collection (will be null if called by self)
  HashMap<String, DotcomResult> results; // map from collected dev ID to its result
  /**
   * Set by merge; every process, move and fallback method reads it and selfInfo, so they may only
   * run after merge has set both.
   */
  String selfId;
  DeviceInformation selfInfo;
  /**
   * When false, backup, media creator, media PACS and generic interfaces are skipped entirely,
   * links included, and previous-config fallback adds no bare interface devices.
   */
  boolean includeExtended;

  /**
   * The results map is kept by reference and is modified by merge: merged peers are removed, and
   * on total failure it is replaced.
   */
  public ResultMerger(String callerId, boolean includeExtended, HashMap<String, DotcomResult> results) {
    this.callerId = callerId;
    this.includeExtended = includeExtended;
    this.results = results;
    this.selfId = null;
    this.selfInfo = null;
  }

  public void merge() {
    logger.debug("============= BEFORE MERGE");
    for(Entry<String, DotcomResult> entry: results.entrySet()) {
      logger.info("DEVICE " + entry.getKey());
      logDotcomResult(entry.getValue(), entry.getKey());
    }
    logger.debug("============ MERGE");

    // The local ID comes from the stored configuration, not from the collected results.
    selfId = DotcomConfig.staticReadSelfID();

    try {
      selfInfo = getDeviceInfo(selfId);
    } catch(DeviceInfoException e) {
      logger.catching(e);
      // Cannot proceed at all
      DotcomResult result = new DotcomResult();
      // Without the local device nothing can be merged, so all collected problems are gathered
      // into one failed result that becomes the only entry in results.
      result.fail(selfId, selfId, "Collected result does not contain information on local device");
      for(Entry<String, DotcomResult> entry : results.entrySet()) {
        result.addProblems(entry.getValue().getMessages());
      }
      results.clear();
      results.put(selfId, result);
      return;
    }

    logDotcomResult(selfInfo.getResult(), "self [" + selfId + "]");

    // Note that self device has actually already been added to the data set.
    RmiDotcomDevice selfDevice = selfInfo.getDevice();

    if (selfDevice.getInterfaces() != null) {
      for (RmiDeviceInterface iface : selfDevice.getInterfaces()) {
        // The interface type code selects how the peer is merged; child and parent always merge,
        // while the other peer kinds check includeExtended themselves.
        DeviceType deviceType = DeviceType.getByCodeStr(iface.getDeviceType());

        switch(deviceType) {
        case CHILD:
          processChildResult(iface.getId());
          break;

        case BACKUP_SOURCE:
          processBackupSourceResult(iface.getId());
          break;

        case BACKUP_TARGET:
          processBackupTargetResult(iface.getId());
          break;

        case MEDIA_CREATOR:
          processMediaCreatorResult(iface.getId());
          break;

        case MEDIA_PACS:
          processMediaPacsResult(iface.getId());
          break;

        case PARENT:
          processParentResult(iface.getId());
          break;

        case DICOM:
        case UNKNOWN:
        case VIEWER:
        case WEB_SERVICE:
          logger.debug("    " + iface.getId() + " | " + iface.getDevice() + " | "
              + iface.getHost() + " | " + iface.getDeviceType());

          if(includeExtended) {
            // Generic interfaces are recorded only as bare devices carrying the interface ID; an
            // existing entry is never replaced.
            boolean isNew = selfInfo.getResult().putDeviceIfAbsent(new RmiDevice(iface.getId()));
            if(isNew) {
              logger.debug("Adding generic device " + iface.getId());
            } else {
              // Should not happen, really
              logger.debug("Device " + iface.getId() + " already exists");
            }
          } else {
            logger.debug("Skipping generic device (exclude extended) " + iface.getId());
          }
          break;
        }
      }
    }

    logger.debug("============= AFTER MERGE");
    if(selfInfo.getResult().getMap() != null) {
      for(Entry<String, RmiDevice> entry: selfInfo.getResult().getMap().entrySet()) {
        RmiDevice dev = entry.getValue();
        logger.debug("[" + entry.getKey() + "] : " + dev.getClass().getName());

        if (dev instanceof RmiDotcomDevice) {
          logDotcomDevice((RmiDotcomDevice) dev);
        }
      }
    } else {
      logger.debug("Self device map is null");
    }

    // Every processed peer has been removed, so any key other than selfId here was not reached
    // from the local device's interfaces.
    for(Entry<String, DotcomResult> entry: results.entrySet()) {
      if(selfId.equals(entry.getKey())) {
        logger.info("Local device " + selfId + " after merge:");
        logDotcomResult(entry.getValue(), entry.getKey());
      } else {
        logger.info("Unexpected results remained from " + entry.getKey());
        logDotcomResult(entry.getValue(), entry.getKey());
      }
    }
  }

  /**
   * Copies devices reported by a child or parent into the local result. It skips the local device
   * and the peer itself, because both were already handled by the caller. Dotcom and erad devices
   * overwrite existing entries, external erad devices are dropped, and any other device is added
   * only if its ID is absent. RmiDotcomDevice is tested first because it is also an RmiEradDevice
   * and would otherwise match the later branch.
   */
  private void moveBasicConnectedDevices(String deviceId, DotcomResult deviceResult) {
    logger.debug("Move devices connected to " + deviceId);

    for(Entry<String, RmiDevice> entry: deviceResult.getMap().entrySet()) {
      RmiDevice dev = entry.getValue();

      if (!selfId.equals(entry.getKey()) && !deviceId.equals(entry.getKey())) {
        if (dev instanceof RmiDotcomDevice) {
          logger.debug("Moving dotcom device " + entry.getKey());
          selfInfo.getResult().putDevice(dev);
        } else if (dev instanceof RmiExternalEradDevice) { // Child's external
          logger.debug("Skip moving external erad device " + entry.getKey());
        } else if (dev instanceof RmiEradDevice) { // Media creator's extended
          logger.debug("Moving extended dotcom device " + entry.getKey());
          selfInfo.getResult().putDevice(dev);
        } else {
          boolean isNew = selfInfo.getResult().putDeviceIfAbsent(dev);
          if(isNew) {
            logger.debug("Moving regular device " + entry.getKey());
          } else {
            logger.debug("Skipping regular device " + entry.getKey() + "; already exists");
          }
        }
      } else {
        logger.debug("Skip moving device " + entry.getKey());
      }
    }
  }

  /**
   * Copies devices reported by a backup or media peer. Dotcom devices seen only through such a
   * peer are wrapped as RmiExternalEradDevice. However, an existing non-external erad entry with
   * the same ID, such as one from a parent or media creator, is kept. Other erad devices are
   * skipped, and plain devices are added only when absent and includeExtended holds.
   */
  private void moveExternalConnectedDevices(String deviceId, DotcomResult deviceResult) {
    logger.debug("Move devices connected to " + deviceId + " [extended]");

    for(Entry<String, RmiDevice> entry: deviceResult.getMap().entrySet()) {
      RmiDevice dev = entry.getValue();

      if (!selfId.equals(entry.getKey()) && !deviceId.equals(entry.getKey())) {
        if (dev instanceof RmiDotcomDevice) {
          // The local map may still be null, which is treated like an unknown ID.
          RmiDevice oldDevice = selfInfo.getResult().getMap() == null ? null
              : selfInfo.getResult().getMap().get(entry.getKey());
          if ((oldDevice != null) && (oldDevice instanceof RmiEradDevice) // Parent's or media creator's extended
              && !(oldDevice instanceof RmiExternalEradDevice)) {
            logger.debug("Device " + entry.getKey() + " already exists as " +
                oldDevice.getClass().getSimpleName() + "; keeping it");
          } else {
            logger.debug("Moving dotcom device as external device " + entry.getKey());
            selfInfo.getResult().putDevice(new RmiExternalEradDevice((RmiDotcomDevice)dev));
          }
        } else if (dev instanceof RmiEradDevice) { // Child's extended or extended external
          logger.debug("Skip moving external erad device " + entry.getKey());
        } else {
          if(includeExtended) {
            boolean isNew = selfInfo.getResult().putDeviceIfAbsent(dev);
            if(isNew) {
              logger.debug("Moving regular device " + entry.getKey());
            } else {
              logger.debug("Skipping regular device " + entry.getKey() + "; already exists");
            }
          } else {
            logger.debug("Skipping generic device (exclude extended) " + entry.getKey());
          }
        }
      } else {
        logger.debug("Skip moving device " + entry.getKey());
      }
    }
  }

  private void processChildResult(String childId) {
    logger.debug("Processing child result " + childId);
    // The link is recorded before the lookup, so the child stays listed even when its data comes
    // from the fallback or is not merged.
    selfInfo.getDevice().addChild(childId);

    DeviceInformation childInfo = null;
    try {
      childInfo = getDeviceInfo(childId);
    } catch(DeviceInfoException e) {
      logger.catching(e);
      addPreviousConfig(childId);
      return;
    }
    // Null means the child is the caller and sent no usable result; the link is kept but nothing
    // is copied.
    if(childInfo == null) return;

    logger.debug("Adding Child " + childId + " to the device list");

    selfInfo.getResult().putDevice(childInfo.getDevice());
    selfInfo.getResult().addProblems(childInfo.getResult().getMessages());

    moveBasicConnectedDevices(childId, childInfo.getResult());

    // Removing the entry keeps it from being reported as a leftover at the end of merge.
    results.remove(childId);
  }

  private void processParentResult(String parentId) {
    logger.debug("Processing parent result " + parentId);
    // As for a child, the parent link is set first and survives a failed or null lookup.
    selfInfo.getDevice().setParent(parentId);

    DeviceInformation parentInfo = null;
    try {
      parentInfo = getDeviceInfo(parentId);
    } catch(DeviceInfoException e) {
      logger.catching(e);
      addPreviousConfig(parentId);
      return;
    }
    if(parentInfo == null) return;

    logger.debug("Adding Parent " + parentId + " to the device list");

    selfInfo.getResult().putDevice(parentInfo.getDevice());
    selfInfo.getResult().addProblems(parentInfo.getResult().getMessages());

    moveBasicConnectedDevices(parentId, parentInfo.getResult());

    results.remove(parentId);
  }

  private void processBackupSourceResult(String backupSourceId) {
    // With extended devices excluded, the backup source is not even linked on the local device.
    if(!includeExtended) {
      logger.debug("Skip extended (backup source) device " + backupSourceId);
      return;
    }
    logger.debug("Processing backup source result " + backupSourceId);
    selfInfo.getDevice().setBackupSource(backupSourceId);

    DeviceInformation backupSourceInfo = null;
    try {
      backupSourceInfo = getDeviceInfo(backupSourceId);
    } catch(DeviceInfoException e) {
      logger.catching(e);
      addPreviousConfig(backupSourceId);
      return;
    }
    if(backupSourceInfo == null) return;

    logger.debug("Adding Backup Source " + backupSourceId + " to the devices list");

    // The peer is stored under a backup-source wrapper, so the local result records its role
    // rather than a plain dotcom device.
    selfInfo.getResult().putDevice(new RmiBackupSourceDevice(backupSourceInfo.getDevice()));
    selfInfo.getResult().addProblems(backupSourceInfo.getResult().getMessages());

    moveExternalConnectedDevices(backupSourceId, backupSourceInfo.getResult());

    results.remove(backupSourceId);
  }

  private void processBackupTargetResult(String backupTargetId) {
    if(!includeExtended) {
      logger.debug("Skip extended (backup target) device " + backupTargetId);
      return;
    }
    logger.debug("Processing backup target result " + backupTargetId);
    selfInfo.getDevice().setBackupTarget(backupTargetId);

    DeviceInformation backupTargetInfo = null;
    try {
      backupTargetInfo = getDeviceInfo(backupTargetId);
    } catch(DeviceInfoException e) {
      logger.catching(e);
      addPreviousConfig(backupTargetId);
      return;
    }
    if(backupTargetInfo == null) return;

    logger.debug("Adding Backup Target " + backupTargetId + " to the devices list");

    // Same pattern as the backup source, with the target wrapper and the target link.
    selfInfo.getResult().putDevice(new RmiBackupTargetDevice(backupTargetInfo.getDevice()));
    selfInfo.getResult().addProblems(backupTargetInfo.getResult().getMessages());

    moveExternalConnectedDevices(backupTargetId, backupTargetInfo.getResult());

    results.remove(backupTargetId);
  }

  private void processMediaCreatorResult(String mediaCreatorId) {
    if(!includeExtended) {
      logger.debug("Skip extended (media creator) device " + mediaCreatorId);
      return;
    }
    logger.debug("Processing media creator result " + mediaCreatorId);
    selfInfo.getDevice().addMediaCreator(mediaCreatorId);

    DeviceInformation mediaCreatorInfo;
    try {
      mediaCreatorInfo = getDeviceInfo(mediaCreatorId);
    } catch(DeviceInfoException e) {
      logger.catching(e);
      addPreviousConfig(mediaCreatorId);
      return;
    }
    if(mediaCreatorInfo == null) return;

    // Guards the log against a null device before the wrapper is built from it.
    logger.debug("Adding Media Creator " + mediaCreatorId + " to the devices list [" +
        (mediaCreatorInfo.getDevice() == null ? "NULLDEVICE" :
        mediaCreatorInfo.getDevice().getId()) + "]");

    selfInfo.getResult().putDevice(new RmiMediaCreatorDevice(mediaCreatorInfo.getDevice()));
    selfInfo.getResult().addProblems(mediaCreatorInfo.getResult().getMessages());

    moveExternalConnectedDevices(mediaCreatorId, mediaCreatorInfo.getResult());

    results.remove(mediaCreatorId);
  }

  /**
   * Same pattern as the media creator; the peer is added to the media PACS list and wrapped as a
   * media PACS device.
   */
  private void processMediaPacsResult(String mediaPacsId) {
    if(!includeExtended) {
      logger.debug("Skip extended (media pacs) device " + mediaPacsId);
      return;
    }
    logger.debug("Processing Media Pacs result " + mediaPacsId);
    selfInfo.getDevice().addMediaPacs(mediaPacsId);

    DeviceInformation mediaPacsInfo = null;
    try {
      mediaPacsInfo = getDeviceInfo(mediaPacsId);
    } catch(DeviceInfoException e) {
      logger.catching(e);
      addPreviousConfig(mediaPacsId);
      return;
    }
    if(mediaPacsInfo == null) return;

    logger.debug("Adding Media PACS " + mediaPacsId + " to the devices list");

    selfInfo.getResult().putDevice(new RmiMediaPacsDevice(mediaPacsInfo.getDevice()));
    selfInfo.getResult().addProblems(mediaPacsInfo.getResult().getMessages());

    moveExternalConnectedDevices(mediaPacsId, mediaPacsInfo.getResult());

    results.remove(mediaPacsId);
  }

  /**
   * Logs the settings shared by erad and dotcom devices, one line per settings group.
   */
  private static void logCommonDevice(RmiEradDevice device) {
    logger.debug("  VersionParts:" + (device.getVersionParts() == null ?
        "<null>" : Arrays.toString(device.getVersionParts())));

    logger.debug("  ProcessMode Settings: " + device.getProcessModeSettings());
    logger.debug("  DICOM Settings: " + device.getDICOMSettings());
    logger.debug("  Limit Settings: " + device.getLimitSettings());
    logger.debug("  Archive Settings: " + device.getArchiveSettings());
    logger.debug("  HL7 Settings: " + device.getHL7ServerSettings());
    logger.debug("  Scheduler Settings: " + device.getSchedulerSettings());

    if(device.getInterfaces() != null && !device.getInterfaces().isEmpty()) {
      logger.debug("  Interfaces");
      for(RmiDeviceInterface di: device.getInterfaces()) {
        logger.debug("    " + di.getId() + " | " + di.getDevice() + " | "
            + di.getHost() + " | " + di.getDeviceType());
      }
    } else {
      logger.debug("  No interfaces");
    }
  }

  private static void logEradDevice(RmiEradDevice device) {
    logger.debug("[ERAD DEVICE " + device.getId() + " : " + device.getClass().getName() + "]");
    logCommonDevice(device);
  }

  /**
   * Logs the peer links, then the shared settings through logCommonDevice.
   */
  private static void logDotcomDevice(RmiDotcomDevice device) {
    logger.debug("[DOTCOM DEVICE " + device.getId() + "]");
    logger.debug("  Parent:" + device.getParent());
    logger.debug("  Children:" + device.getChildren());
    logger.debug("  Backup Source:" + device.getBackupSource());
    logger.debug("  Backup Target:" + device.getBackupTarget());
    logger.debug("  Media Creator devices: " + device.getMediaCreatorDevices());
    logger.debug("  Media PACS devices: " + device.getMediaPacsDevices());
    logCommonDevice(device);
  }

  /**
   * RmiDotcomDevice is checked before RmiEradDevice so dotcom devices also get their link fields
   * logged.
   */
  private static void logDotcomResult(DotcomResult dotcomResult, String device) {
    logger.debug("Result collected from " + device);

    if(dotcomResult.getMessages() != null && !dotcomResult.getMessages().isEmpty()) {
      logger.debug("Messages: " + dotcomResult.getMessages().toString());
    } else {
      logger.debug("No messages");
    }

    if(dotcomResult.getMap() != null && !dotcomResult.getMap().isEmpty()) {
      logger.debug("Devices:");

      for(Entry<String, RmiDevice> entry: dotcomResult.getMap().entrySet()) {
        RmiDevice dev = entry.getValue();
        logger.debug("[" + entry.getKey() + "] : " + dev.getClass().getName());

        if (dev instanceof RmiDotcomDevice) {
          logDotcomDevice((RmiDotcomDevice) dev);
        }else if (dev instanceof RmiEradDevice) {
          logEradDevice((RmiEradDevice) dev);
        }
      }
    } else {
      logger.debug("No device map");
    }
  }

  /**
   *
   * @param deviceId the device whose collected result is looked up
   * @return DeviceInformation if the device has provided config; null if the device is the caller
   *         and provided no usable result
   * @throws DeviceInfoException if the result is missing, unusable or unexpectedly from the caller
   */
  private DeviceInformation getDeviceInfo(String deviceId) throws DeviceInfoException {
    DotcomResult deviceResult = results.get(deviceId);
    if(deviceResult == null || !deviceResult.isGood()) {
      // A missing or bad result is tolerated only for the caller; for example, with callerId "C",
      // a failed result from "C" yields null, while a failed result from "X" throws.
      if(deviceId.equals(callerId)) {
        // If dotcom data collection was called locally, we can get empty results
        return null;
      } else {
        throw new DeviceInfoException("Dotcom info could not be recollected from " + deviceId);
      }
    }

    // Reached only with a good result, so the caller has sent its configuration back, which must
    // not be merged.
    if(deviceId.equals(callerId)) {
      // Sanity check
      throw new DeviceInfoException(
          "Collected dotcom info already contains results from the caller " + deviceId);
    }

    // A result must describe its own device under its own ID, otherwise there is nothing to merge
    // for that peer.
    RmiDevice device = deviceResult.getMap().get(deviceId);
    if(device == null) {
      throw new DeviceInfoException("Dotcom information collected at " + deviceId +
          " does not contain the device itself");
    }

    try {
      // A device that is not an RmiDotcomDevice fails the cast, and any error from building
      // DeviceInformation is reported the same way.
      return new DeviceInformation(deviceId, deviceResult, (RmiDotcomDevice)device);
    } catch(Throwable e) {
      throw new DeviceInfoException("Dotcom information collected at " + deviceId +
          " contains invalid device information about the device itself");
    }
  }

  void addPreviousConfig(String deviceId) {
    logger.info("Fall back to previous configuration for " + deviceId);

    // The failing entry is removed so it is not reported as a leftover, and its messages become
    // the cause of the fallback warning.
    DotcomResult deviceResult = results.remove(deviceId);
    List<Problem> cause = null;
    if(deviceResult != null) {
      cause = deviceResult.getMessages();
    }
    selfInfo.getResult().warn(selfId, selfId,
        "Fall back to previous configuration for " + deviceId,
        cause);

    // The caller and the local device are excluded, so the recursive walk never overwrites them
    // with stored data; for example, with self "S", caller "C" and failing child "X", the walk
    // starts with {C, S}.
    HashSet<String> except = new HashSet<>();
    if(callerId != null) except.add(callerId);
    except.add(selfId);
    addPreviousConfig(deviceId, except);
  }

  /**
   * Recursive walk over stored configuration; except works as a visited set, is changed in place
   * and stops cycles between linked devices.
   */
  void addPreviousConfig(String deviceId, Collection<String> except) {
    if(except.contains(deviceId)) {
      logger.debug("Exclude " + deviceId + " from getting previous configuration");
      return;
    }

    logger.debug("Get previous configuration for " + deviceId);

    EradDevice device = DotcomConfig.getConfig().getEradDevice(deviceId);
    // A device with no stored configuration marks the whole local result as failed, but the walk
    // continues for other branches.
    if(device == null) {
      logger.debug("No previous configuration for " + deviceId);
      selfInfo.getResult().fail(selfId, selfId,
          "No previous configuration for " + deviceId);
      return;
    }

    logger.debug("Previous configuration for " + deviceId + " is " +
        device.getClass().getName());

    selfInfo.getResult().putDevice(device.toRmiDevice());
    // The ID is added only after the device is stored, so peers linking back to it stop here
    // instead of looping.
    except.add(deviceId);

    if(device instanceof DotcomDevice) {
      // 1. Parent
      // 2. Children, Media Creators, et all; all of those are implemented
      //    as DotcomDevices so from config point of view we have no difference.
      DotcomDevice dotcomDevice = (DotcomDevice)device;
      // All erad peers are followed alike, whatever their role, since the stored config does not
      // tell them apart.
      for (String d: dotcomDevice.getEradPeers()) {
        addPreviousConfig(d, except);
      }

      if(includeExtended) {
        for (DeviceInterface iface: dotcomDevice.getInterfaces()) {
          // Interfaces become bare devices only if absent, so collected or earlier fallback
          // entries are not overwritten.
          selfInfo.getResult().putDeviceIfAbsent(new RmiDevice(iface.getId()));
        }
      }
    } else {
      // External Erad Devices: we need to add the device itself and
      // all other external Erad devices it is connected to; all direct
      // Erad peers are discarded as we have no way to verify them
      for (DeviceInterface iface: device.getInterfaces()) {
        // Only interfaces that resolve to a stored ExternalEradDevice are followed; other IDs are
        // ignored.
        EradDevice eradDevice = DotcomConfig.getConfig().getEradDevice(iface.getId());
        if(eradDevice != null && eradDevice instanceof ExternalEradDevice) {
          // Should always be the case
          addPreviousExternalConfig((ExternalEradDevice)eradDevice, except);
        }
      }
    }
  }

  /**
   * Adds a stored external device and, recursively, the external devices linked to it, sharing the
   * same exclusion set.
   */
  void addPreviousExternalConfig(ExternalEradDevice device, Collection<String> except) {
    if(except.contains(device.getId())) {
      logger.debug("Exclude external erad device " + device.getId() +
          " from getting previous configuration");
      return;
    }

    RmiDevice origDev = selfInfo.getResult().getMap() == null ? null
        : selfInfo.getResult().getMap().get(device.getId());
    // Any existing erad entry, including one already added as external, wins over the stored copy,
    // and its links are not followed.
    if((origDev != null) && (origDev instanceof RmiEradDevice)) {
      logger.debug("Skip external erad device " + device.getId() +
          "; already exists as " + origDev.getClass().getName());
      return;
    }

    selfInfo.getResult().putDevice(device.toRmiDevice());
    logger.debug("Adding previous configuration for external device " + device.getId());

    // Marked as visited before recursing, so mutually linked external devices are each added once.
    except.add(device.getId());

    for (DeviceInterface iface: device.getInterfaces()) {
      EradDevice eradDevice = DotcomConfig.getConfig().getEradDevice(iface.getId());
      if(eradDevice != null && eradDevice instanceof ExternalEradDevice) {
        // Should always be the case
        addPreviousExternalConfig((ExternalEradDevice)eradDevice, except);
      }
    }
  }
}
