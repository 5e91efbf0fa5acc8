/*
 * Runs the merge at device A on results built from per-device configuration files and prints them.
 * answer builds a device's reply: itself plus the devices it lists as collected, from
 * net-<id>.properties. own builds A's entry with only its interfaces. merge points DOTCOM_CONFIG
 * at net-A.properties, fills a map keyed by answering id, and lets ResultMerger change that map in
 * place. ResultMergerTest reuses merge for its assertions, and main prints three scenarios.
 */
package mellevex.dotcom.recollect;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import com.calretro.rmisubstitute.param.dotcom.DotcomResult;
import com.calretro.rmisubstitute.param.dotcom.Problem;
import com.calretro.rmisubstitute.param.dotcom.RmiDevice;
import com.calretro.rmisubstitute.param.dotcom.RmiDotcomDevice;
import com.calretro.rmisubstitute.param.dotcom.RmiEradDevice;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.EradDevice;

/**
 * The README example: device A merges what its parent P, backup target B and media creator M
 * answered (its child C does not answer), from the configuration files net-*.properties.
 */
public class ResultMergerExample {
  static final File DIR = new File("src/test/resources/mellevex/dotcom");

  /** What a device answers: itself and the devices it collected, from its own file. */
  static DotcomResult answer(String deviceId, String... collected) {
    // Each call reads the answering device's own file, so a device describes itself and its peers
    // as that device stores them.
    DotcomConfig config = DotcomConfig.load(new File(DIR, "net-" + deviceId + ".properties").getPath());
    EradDevice self = config.getEradDevice(deviceId);
    DotcomResult result = new DotcomResult();
    result.putDevice(self.toRmiDevice());
    for (String id : collected) {
      EradDevice peer = config.getEradDevice(id);
      // An id the file does not know still appears, as a plain RmiDevice with only its id.
      result.putDevice(peer == null ? new RmiDevice(id) : peer.toRmiDevice());
    }
    return result;
  }

  /** This device's own entry before the merge: its interfaces; the merge sets its links. */
  static DotcomResult own(String deviceId) {
    // Assumes the stored self entry is an RmiEradDevice; only its interfaces are copied into a
    // fresh RmiDotcomDevice with no links.
    RmiEradDevice stored = (RmiEradDevice) answer(deviceId).getMap().get(deviceId);
    RmiDotcomDevice own = new RmiDotcomDevice(deviceId);
    stored.getInterfaces().forEach(own::addInterface);
    DotcomResult result = new DotcomResult();
    result.putDevice(own);
    return result;
  }

  /** Merges at device A (DOTCOM_CONFIG = net-A.properties) what the given devices answered. */
  static HashMap<String, DotcomResult> merge(boolean includeExtended, String... answering) {
    // Must be set before merging so the merger sees A's configuration as the local one.
    System.setProperty("DOTCOM_CONFIG", new File(DIR, "net-A.properties").getPath());
    HashMap<String, DotcomResult> results = new HashMap<>();
    for (String id : answering) {
      // A answers with its own entry, P also reports Q, B reports E and W, and any other id
      // answers with itself only.
      results.put(id, id.equals("A") ? own(id) : id.equals("P") ? answer(id, "Q")
          : id.equals("B") ? answer(id, "E", "W") : answer(id));
    }
    // The map is changed in place: with includeExtended true, the test sees only A's entry left
    // afterwards.
    new ResultMerger(null, includeExtended, results).merge();
    return results;
  }

  static void print(String title, Map<String, DotcomResult> results) {
    System.out.println("== " + title);
    // TreeMap sorts the results and the devices by id, so the output order is stable.
    for (Map.Entry<String, DotcomResult> e : new TreeMap<>(results).entrySet()) {
      DotcomResult r = e.getValue();
      System.out.println("result of " + e.getKey() + (r.isGood() ? "" : " (failed)"));
      if (r.getMap() != null) {
        for (RmiDevice d : new TreeMap<>(r.getMap()).values()) {
          String links = "";
          // Only RmiDotcomDevice entries carry links; other device types print their id and class
          // alone.
          if (d instanceof RmiDotcomDevice) {
            RmiDotcomDevice dd = (RmiDotcomDevice) d;
            links = " parent=" + dd.getParent() + " children=" + dd.getChildren() + " backupSource="
                + dd.getBackupSource() + " backupTarget=" + dd.getBackupTarget() + " mediaCreators="
                + dd.getMediaCreatorDevices() + " mediaPacs=" + dd.getMediaPacsDevices();
          }
          System.out.println("  " + d.getId() + " " + d.getClass().getSimpleName() + links);
        }
      }
      for (Problem p : r.getMessages()) {
        System.out.println("  " + p.getSeverity() + " " + p.getReportingDevice() + ": " + p.getMessage());
      }
    }
  }

  public static void main(String[] args) {
    print("with includeExtended", merge(true, "A", "P", "B", "M"));
    print("without includeExtended", merge(false, "A", "P", "B", "M"));
    // Without A's own result the merge fails, as ResultMergerTest checks.
    print("no result from A itself", merge(true, "P", "B", "M"));
  }
}
