/*
 * Implements the RmiHelper callbacks by handing each one to the platform: Base64 to
 * java.util.Base64, logging to Helper, settings to IMEnvBase, and repository paths to a resource
 * folder under the directory a setting names. removeRepositoryResource combines
 * getRepositoryLocation with removeDirectoryRecursively, so a resource that is not there counts as
 * removed.
 */
package mellevex.dotcom.rmi;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.stream.Stream;

import com.calretro.pacs.services.usermanager.client.Rights;
import com.calretro.pacs.services.usermanager.client.Session;
import com.calretro.pacs.services.usermanager.client.User;
import com.calretro.rmisubstitute.iface.EradSession;
import com.calretro.rmisubstitute.iface.RmiHelper;
import com.calretro.rmisubstitute.param.RmiSessionInfo;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

/**
 * The server's helpers for the rmisubstitute calls: settings name the directories, a repository
 * is the directory its setting names, holding one folder per resource.
 */
public class RmiHelperImpl implements RmiHelper {

  public String base64EncodeToString(byte[] data) {
    return Base64.getEncoder().encodeToString(data);
  }

  public byte[] parseBase64Binary(String s) {
    // The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
    // wrapped input decodes; the encoder above writes a single unwrapped line.
    return Base64.getMimeDecoder().decode(s);
  }

  public String toString(Object o) {
    return o instanceof Throwable ? Helper.toString((Throwable) o) : String.valueOf(o);
  }

  public void DEBUG(String msg) {
    Helper.DEBUG(msg);
  }

  public void ERRORLOG(String msg) {
    Helper.ERRORLOG(msg);
  }

  public void ERRORLOG(String source, String msg) {
    Helper.ERRORLOG(source, msg);
  }

  public boolean removeDirectoryRecursively(String path) {
    try (Stream<Path> s = Files.walk(new File(path).toPath())) {
      // Reverse order puts each child path before its parent, so a directory is emptied before it
      // is deleted; a single failed delete is ignored here and only shows in the existence check
      // below.
      s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    } catch (IOException e) {
      Helper.ERRORLOG("RmiHelper", "Cannot remove " + path + ": " + e);
    }
    // A path that never existed makes the walk throw, which is logged, and still returns true.
    return !new File(path).exists();
  }

  public String getEnv(String name) {
    return IMEnvBase.getEnv(name);
  }

  public String getRepositoryLocation(String repoEnv, String resource) {
    String dir = IMEnvBase.getEnv(repoEnv);
    File f = dir == null ? null : new File(dir, resource);
    return f != null && f.exists() ? f.getPath() : null;
  }

  public String createRepositoryLocation(String repoEnv, String resource, boolean create) {
    File f = new File(IMEnvBase.getEnv(repoEnv), resource);
    if (create) f.mkdirs();
    return f.getPath();
  }

  public int removeRepositoryResource(String repoEnv, String resource) {
    String loc = getRepositoryLocation(repoEnv, resource);
    // 0 when the resource is absent or was fully removed, 1 when something remains.
    return loc == null || removeDirectoryRecursively(loc) ? 0 : 1;
  }

  /**
   * @return a session of the calling user; rights are granted by the device the call started on
   */
  public EradSession getSession(RmiSessionInfo info) {
    // The user id is used as both the user's id and name.
    return new Session(info.m_sessionId, new User(info.m_userId, info.m_userId, null, null), null,
        new Rights(Collections.<String>emptySet()));
  }
}
