package mellevex.dotcom.recollect;

import static mellevex.dotcom.recollect.ResultMergerExample.merge;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;

import org.junit.Test;

import com.calretro.rmisubstitute.param.dotcom.DotcomResult;
import com.calretro.rmisubstitute.param.dotcom.Problem;
import com.calretro.rmisubstitute.param.dotcom.RmiBackupTargetDevice;
import com.calretro.rmisubstitute.param.dotcom.RmiDotcomDevice;
import com.calretro.rmisubstitute.param.dotcom.RmiExternalEradDevice;
import com.calretro.rmisubstitute.param.dotcom.RmiMediaCreatorDevice;

public class ResultMergerTest {

  private static TreeSet<String> ids(DotcomResult r) {
    return new TreeSet<>(r.getMap().keySet());
  }

  @Test
  public void mergeParentChildExtendedNetwork() {
    // C does not answer: A's stored configuration stands in for C, D and the external X, Y
    HashMap<String, DotcomResult> results = merge(true, "A", "P", "B", "M");
    assertEquals("[A]", results.keySet().toString());
    DotcomResult a = results.get("A");
    assertEquals("[A, B, C, D, E, M, P, Q, S, W, X, Y]", ids(a).toString());
    RmiDotcomDevice self = (RmiDotcomDevice) a.getMap().get("A");
    assertEquals("P", self.getParent());
    assertEquals("[C]", self.getChildren().toString());
    assertEquals("B", self.getBackupTarget());
    assertEquals("[M]", self.getMediaCreatorDevices().toString());
    assertTrue(a.getMap().get("B") instanceof RmiBackupTargetDevice);
    assertTrue(a.getMap().get("M") instanceof RmiMediaCreatorDevice);
    assertTrue(a.getMap().get("E") instanceof RmiExternalEradDevice);
    assertTrue(a.getMap().get("X") instanceof RmiExternalEradDevice);
    assertEquals(1, a.getMessages().size());
    Problem warning = a.getMessages().get(0);
    assertEquals(Problem.Severity.WARNING, warning.getSeverity());
    assertEquals("Fall back to previous configuration for C", warning.getMessage());

    // without the extended devices B and M stay unmerged, generic S and W are left out
    results = merge(false, "A", "P", "B", "M");
    assertEquals(new TreeSet<>(Arrays.asList("A", "B", "M")), new TreeSet<>(results.keySet()));
    assertEquals("[A, C, D, P, Q, X, Y]", ids(results.get("A")).toString());
    assertNull(((RmiDotcomDevice) results.get("A").getMap().get("A")).getBackupTarget());
  }

  @Test
  public void deviceNeverStoredFailsTheResult() {
    // P does not answer and its stored parent Q was never stored; the walk goes on through
    // B's extended devices and C's stored external devices on the failed result
    HashMap<String, DotcomResult> results = merge(true, "A", "B", "M");
    DotcomResult a = results.get("A");
    assertFalse(a.isGood());
    assertNull(a.getMap());
    boolean failed = false;
    for (Problem p : a.getMessages()) {
      failed |= p.getSeverity() == Problem.Severity.ERROR && p.getMessage().equals("No previous configuration for Q");
    }
    assertTrue(a.getMessages().toString(), failed);
  }

  @Test
  public void noResultOfThisDeviceFailsAll() {
    HashMap<String, DotcomResult> results = merge(true, "P", "B", "M");
    assertEquals("[A]", results.keySet().toString());
    assertFalse(results.get("A").isGood());
    assertEquals("Collected result does not contain information on local device",
        results.get("A").getMessages().get(0).getMessage());
  }
}
