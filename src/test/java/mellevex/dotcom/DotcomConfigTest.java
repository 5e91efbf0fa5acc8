package mellevex.dotcom;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.dotcom.rmi.RmiDotcomHelperImpl;
import mellevex.exception.IMException;
import mellevex.jsputil.RedirectToolbox;

public class DotcomConfigTest {
  /** The device configuration files of the tests (and of the README example). */
  public static final File DIR = new File("src/test/resources/mellevex/dotcom");

  @BeforeClass
  public static void useRouteConfig() {
    System.setProperty("DOTCOM_CONFIG", new File(DIR, "route.properties").getPath());
  }

  @Test
  public void routeToHub() throws Exception {
    DotcomConfig config = DotcomConfig.getConfig();
    DotcomDevice self = DotcomConfig.selfDevice();
    assertEquals("A", self.getId());
    // the hubs an upload from the db-only device may go to, and the server towards each
    assertEquals(Arrays.asList("P", "H", "K"), config.getHubs(self.getId(), self.getId()));
    assertEquals("P", config.getServerNameTowards("P"));
    assertEquals("P", config.getServerNameTowards("K"));
    assertEquals("A", config.getServerNameTowards("A"));
    assertEquals("http://127.0.0.1:8002", RedirectToolbox.getURL("P", "127.0.0.1", null));
    // from H's side the walk does not go back up to P
    assertEquals(Arrays.asList("H", "K"), config.getHubs("H", "P"));
  }

  @Test
  public void unknownOrUnreachableHubFails() {
    DotcomConfig config = DotcomConfig.getConfig();
    for (String hub : new String[] { "Z", "X", "S", null }) {
      try {
        config.getServerNameTowards(hub);
        fail("route to " + hub);
      } catch (IMException e) {
        assertTrue(e.getMessage().contains("No route"));
      }
    }
    assertNull(config.getNextHop("A"));
  }

  @Test
  public void studyRedirects() throws Exception {
    assertEquals("http://127.0.0.1:8004", RedirectToolbox.getRedirectForStudy(null, "1.2.3", false));
    assertEquals("http://127.0.0.1:8002", RedirectToolbox.getClosestRedirectForStudy(null, "1.2.3"));
    assertEquals("http://k.example.org", RedirectToolbox.getURL("K", "203.0.113.7", null));
    assertEquals("http://127.0.0.1:8003", RedirectToolbox.getURL("H", "10.1.2.3", null));
    assertEquals("http://127.0.0.1:8003", new RmiDotcomHelperImpl().getDeviceURL("H"));
    // served here: owned by self or by nobody known
    assertNull(RedirectToolbox.getRedirectForStudy(null, "1.2.4", false));
    assertNull(RedirectToolbox.getClosestRedirectForStudy(null, "9.9"));
  }
}
