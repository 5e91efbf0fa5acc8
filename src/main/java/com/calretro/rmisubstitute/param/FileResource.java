/*
 * Describes where a file lives in one of three forms: an absolute path, a path under a directory
 * taken from an environment name, or a repository resource with an optional sub-path. Each form
 * can carry a resolver that names the server toward the device the file comes from. Resources turn
 * into a typed, slash-separated text and back, and text without a known prefix is read as Base64
 * Java serialization limited by RMIContext.PEER_CLASSES. To place a file, a caller first gets a
 * directory from createTemp, extracts the file into it, then calls moveTempToPlace; doDelete
 * removes the file instead.
 */
package com.calretro.rmisubstitute.param;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.proliferate.ProliferateFileResource;
import com.calretro.rmisubstitute.call.proliferate.ProliferateItem;
import com.calretro.rmisubstitute.iface.RmiDotcomHelper;
import com.calretro.rmisubstitute.iface.RmiHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.Serializable;

public abstract class FileResource implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Taken from RmiSubstituteStub when the class loads; logging, Base64, environment, repository
	 * and deletion calls all go through it.
	 */
	protected static final RmiHelper HELPER = RmiSubstituteStub.getHelper();
	protected static final RmiDotcomHelper DOTCOMHELPER = RmiSubstituteStub.getDotcomHelper();

	public static String encodeResource(FileResource res) {
		String ret = res.encodeToString();
		HELPER.DEBUG(res + " -> " + ret);
		return ret;
	}

	private static FileResource deserializeResource(String resStr) {
		ByteArrayInputStream bis = null;
		try {
			// The finally block closes the stream on both success and failure; a failure to close
			// is ignored.
			bis = new ByteArrayInputStream(HELPER.parseBase64Binary(resStr));
			ObjectInputStream ois = new ObjectInputStream(bis);
			ois.setObjectInputFilter(RMIContext.PEER_CLASSES);
			return (FileResource) ois.readObject();
		} catch (Exception e) {
			HELPER.ERRORLOG("Failed deserializing FileResource " + resStr);
			throw new RuntimeException(e);
		} finally {
			try {
				bis.close();
			} catch (Throwable e) {

			}
		}
	}

	/**
	 * A known prefix is stripped and the rest is split on '/' with limit -1, which keeps empty
	 * trailing fields so each index matches the order encodeToString wrote. Field 0 is always the
	 * resolver. For example, "ABSOLUTE:null/x" becomes ["null","x"]: no resolver, path from "x".
	 */
	public static FileResource decodeResource(String resourceString) {
		HELPER.DEBUG("trying to decode resourceString " + resourceString);
		String pref = FileResourceType.ABSOLUTE + ":";
		if (resourceString.startsWith(pref)) {
			resourceString = resourceString.substring(pref.length());
			String s[] = resourceString.split("/", -1);
			return AbsoluteFileResource.decodeFromStringArray(s);
		}
		pref = FileResourceType.ENVRELATIVE + ":";
		if (resourceString.startsWith(pref)) {
			resourceString = resourceString.substring(pref.length());
			String s[] = resourceString.split("/", -1);
			return EnvRelativeFileResource.decodeFromStringArray(s);
		}
		pref = FileResourceType.REPO + ":";
		if (resourceString.startsWith(pref)) {
			resourceString = resourceString.substring(pref.length());
			String s[] = resourceString.split("/", -1);
			return RepositoryFileResource.decodeFromStringArray(s);
		}
		return deserializeResource(resourceString);
	}

	/**
	 * A null field is written as the marker ";null;" and urlDec turns it back into null;
	 * RepositoryFileResource relies on this for a missing sub-path.
	 */
	private static String urlEnc(String s) {
		return s == null ? ";null;" : ProliferateItem.URLEncodeUTF8(s);
	}

	private static String urlDec(String s) {
		return ";null;".equals(s) ? null : ProliferateItem.URLDecodeUTF8(s);
	}

	private static enum ResolverType {
		ID
	}

	/**
	 * The resolver field uses the bare word "null" for no resolver, unlike the ";null;" marker
	 * used for null fields. The only other accepted form is "ID:" followed by the encoded device
	 * id.
	 */
	private static SourceDeviceResolver resolverFromString(String s) {
		if ("null".equals(s))
			return null;
		else if (s.startsWith(ResolverType.ID + ":")) {
			s = urlDec(s.substring((ResolverType.ID + ":").length()));
			return new DeviceIdResolver(s);
		}
		throw new RuntimeException("Resolver type not handled: " + s);
	}

	private static String ResolverToString(SourceDeviceResolver resolver) {
		if (resolver == null)
			return "null";
		if (resolver instanceof DeviceIdResolver)
			return ResolverType.ID + ":" + urlEnc(((DeviceIdResolver) resolver).m_deviceId);

		throw new RuntimeException("Resolver type not handled: " + resolver);
	}

	private static enum FileResourceType {
		ABSOLUTE, ENVRELATIVE, REPO;
	}

	public static interface SourceDeviceResolver extends Serializable {
		/**
		 * Get the device (server name) that is toward this resource
		 */
		public String getDeviceToward() throws Exception;
	}

	/**
	 * Null means there is no source device, and getDeviceToward then returns null.
	 */
	protected SourceDeviceResolver m_deviceResolver = null;

	/**
	 * NORMAL requires the file to exist locally and DELETE requires it to be absent. Any other
	 * mode passes without a check, and a null getAbsolute counts as absent.
	 */
	protected void checkConsistency(ProliferateFileResource.ProliferateMode mode) {
		File f = getAbsolute();
		if (f == null || !f.exists()) {
			if (mode == ProliferateFileResource.ProliferateMode.NORMAL)
				throw new RuntimeException("Called normal prolifetation for " + this + " but it does not exist locally.");
		} else {// f exists
			if (mode == ProliferateFileResource.ProliferateMode.DELETE)
				throw new RuntimeException("Called delete prolifetation for " + this + " but it does exist locally.");
		}
	}

	public void setSourceDeviceResolver(SourceDeviceResolver deviceResolver) {
		m_deviceResolver = deviceResolver;
	}

	public String getDeviceToward() throws Exception {
		return m_deviceResolver == null ? null : m_deviceResolver.getDeviceToward();
	}

	public abstract File getAbsolute();

	public abstract String getFileName();

	protected abstract File getParent();

	/**
	 * Writes only the type prefix and the resolver; subclasses add their own fields after a '/'.
	 */
	protected String encodeToString() {
		return getFRType() + ":" + ResolverToString(m_deviceResolver);
	}

	protected abstract FileResourceType getFRType();

	@Override
	public String toString() {
		return getResourceID();
	}

	public abstract String getResourceID();

	/*****************************
	 * helper-functions
	 *****************************/
	private static void logError(String message) {
		HELPER.ERRORLOG("ProliferateFileResource", message);
	}

	private static void throwError(String message) {
		logError(message);
		throw new RuntimeException(message);
	}

	/**
	 * Move the resource from the given temp directory to its final position
	 * 
	 * @param tempDir
	 */
	public int moveTempToPlace(File tempDir) {
		File backup = null;
		String fname;
		try {
			fname = getFileName();
			File cacheDir = tempDir.getParentFile();
			File resMove = new File(cacheDir, fname);
			File tmpMove = new File(tempDir, fname);
			if (!tmpMove.exists()) {
				throwError("The resource " + fname + " has not been extracted into the tmp directory " + tempDir.getAbsolutePath());
			}
			if (resMove.exists()) {// check if cache is newer than what has been downloaded
				// An existing file with a newer timestamp is kept, and the extracted copy is
				// dropped with the temp directory.
				if (resMove.lastModified() > tmpMove.lastModified()) {
					logError("The resource " + resMove.getAbsolutePath()
							+ " is newer than the one to be proliferated.");
					return 1;
				}
				int i = 0;
				// The first free backup name wins. For "a.txt", if ".moved_a.txt0" exists the next
				// try is ".moved_a.txt1".
				backup = new File(cacheDir, ".moved_" + fname + i);
				while (backup.exists()) {
					backup = new File(cacheDir, ".moved_" + fname + (++i));
				}
				if (!resMove.renameTo(backup)) {
					logError("Could not rename " + resMove.getAbsolutePath() + " to " + backup.getAbsolutePath());
					return 1;
				}
			}
			if (!tmpMove.renameTo(resMove)) {
				if (backup != null)
					backup.renameTo(resMove);
				logError("Could not rename " + tmpMove.getAbsolutePath() + " to " + resMove.getAbsolutePath());
				return 1;
			} else if (backup != null) {
				if (backup.isDirectory())
					HELPER.removeDirectoryRecursively(backup.getAbsolutePath());
				else
					backup.delete();
			}
		} finally {
			// Runs on every exit, including a throw. delete() succeeds only on an empty directory,
			// so the recursive removal is used as a fallback.
			if (!tempDir.delete())
				HELPER.removeDirectoryRecursively(tempDir.getAbsolutePath());
		}
		return 0;
	}

	/**
	 * Creates a new directory in getParent(), creating that parent first if needed. Tries
	 * prefix+0, prefix+1 and so on until mkdir succeeds; an existing name moves on to the next
	 * index, and any other failure throws. If the file's own name starts with ".temp_", the prefix
	 * becomes ".Temp_". For example, a target named ".temp_0" gets the temp directory ".Temp_0",
	 * not one with its own name.
	 */
	public File createTemp() {
		File cacheDir = getParent();
		cacheDir.mkdirs();
		String tfn = ".temp_";
		String tfi = ".Temp_";
		int i = 0;
		String prefix = getFileName().startsWith(tfn) ? tfi : tfn;
		File tmpFile = new File(cacheDir, prefix + i);
		while (!tmpFile.mkdir()) {
			if (tmpFile.exists()) {
				i++;
				tmpFile = new File(cacheDir, prefix + i);
			} else
				throwError("Failed to create temp directory " + tmpFile.getAbsolutePath());
		}
		return tmpFile;
	}

	/**
	 * Returns 0 when there is nothing to delete or deletion succeeded, and 1 when the file or
	 * directory could not be removed.
	 */
	public int doDelete() {
		File f = getAbsolute();
		if (f == null || !f.exists())
			return 0;// everything is fine!
		if (f.isDirectory()) {
			if (!HELPER.removeDirectoryRecursively(f.getAbsolutePath())) {
				HELPER.ERRORLOG("ProliferateFileResource",
						"Could not delete directory " + f.getAbsolutePath());
				return 1;
			}
		} else {
			if (!f.delete()) {
				HELPER.ERRORLOG("ProliferateFileResource",
						"Could not delete file " + f.getAbsolutePath());
				return 1;
			}
		}
		return 0;
	}

	/*****************************
	 * Implementing classes
	 *****************************/
	public static class AbsoluteFileResource extends FileResource {
		private static final long serialVersionUID = 1L;
		private final String m_absPath;

		public AbsoluteFileResource(String absolutePath) {
			this.m_absPath = absolutePath;
		}

		public AbsoluteFileResource(String absolutePath, SourceDeviceResolver deviceResolver) {
			this(absolutePath);
			setSourceDeviceResolver(deviceResolver);
		}

		@Override
		public File getAbsolute() {
			// Built fresh on each call from the stored path.
			return new File(m_absPath);
		}

		@Override
		public File getParent() {
			return getAbsolute().getParentFile();
		}

		@Override
		public String getFileName() {
			return getAbsolute().getName();
		}

		@Override
		public String getResourceID() {
			return "AbsoluteFileResource( \"" + m_absPath + "\"" + (m_deviceResolver == null ? "" : ", " + m_deviceResolver) + " )";
		}

		private static AbsoluteFileResource decodeFromStringArray(String s[]) {
			SourceDeviceResolver res = resolverFromString(s[0]);
			String absPath = urlDec(s[1]);
			return new AbsoluteFileResource(absPath, res);
		}

		@Override
		protected String encodeToString() {
			return super.encodeToString() + "/" + urlEnc(m_absPath);
		}

		@Override
		protected FileResourceType getFRType() {
			return FileResourceType.ABSOLUTE;
		}
	}

	public static class EnvRelativeFileResource extends FileResource {
		private static final long serialVersionUID = 1L;
		private final String m_envName;
		private final String m_relPath;

		public EnvRelativeFileResource(String envName, String relPath) {
			this.m_envName = envName;
			this.m_relPath = relPath;
		}

		public EnvRelativeFileResource(String envName, String relPath, SourceDeviceResolver deviceResolver) {
			this(envName, relPath);
			setSourceDeviceResolver(deviceResolver);
		}

		@Override
		public File getAbsolute() {
			// The base directory is looked up through HELPER.getEnv on each call, so it follows
			// the current value of m_envName.
			return new File(HELPER.getEnv(m_envName), m_relPath);
		}

		@Override
		public File getParent() {
			return getAbsolute().getParentFile();
		}

		@Override
		public String getFileName() {
			return getAbsolute().getName();
		}

		@Override
		public String getResourceID() {
			return "EnvRelativeFileResource( [" + m_envName + "], \"" + m_relPath + "\"" + (m_deviceResolver == null ? "" : ", " + m_deviceResolver) + " )";
		}

		private static EnvRelativeFileResource decodeFromStringArray(String s[]) {
			SourceDeviceResolver res = resolverFromString(s[0]);
			String envName = urlDec(s[1]);
			String relPath = urlDec(s[2]);
			return new EnvRelativeFileResource(envName, relPath, res);
		}

		@Override
		protected String encodeToString() {
			return super.encodeToString() + "/" + urlEnc(m_envName) + "/" + urlEnc(m_relPath);
		}

		@Override
		protected FileResourceType getFRType() {
			return FileResourceType.ENVRELATIVE;
		}
	}

	public static class RepositoryFileResource extends FileResource {
		private static final long serialVersionUID = 1L;
		private final String m_repoEnv;
		private final String m_resource;
		private final String m_relPath;

		public RepositoryFileResource(String repositoryNameEnv, String resource, SourceDeviceResolver deviceResolver) {
			this(repositoryNameEnv, resource, null, deviceResolver);
		}

		public RepositoryFileResource(String repositoryNameEnv, String resource) {
			this(repositoryNameEnv, resource, null, null);
		}

		public RepositoryFileResource(String repositoryNameEnv, String resource, String relPath) {
			this(repositoryNameEnv, resource, relPath, null);
		}

		public RepositoryFileResource(String repositoryNameEnv, String resource, String relPath, SourceDeviceResolver deviceResolver) {
			this.m_repoEnv = repositoryNameEnv;
			this.m_resource = resource;
			this.m_relPath = relPath;
			setSourceDeviceResolver(deviceResolver);
		}

		@Override
		public File getAbsolute() {
			// Returns null when the helper knows no location for the resource. checkConsistency
			// and doDelete treat that as a file that does not exist.
			String resLoc = HELPER.getRepositoryLocation(m_repoEnv, m_resource);
			if (resLoc == null)
				return null;
			return m_relPath != null ? new File(resLoc, m_relPath) : new File(resLoc);
		}

		@Override
		public File getParent() {
			// Uses createRepositoryLocation rather than getRepositoryLocation, so createTemp has a
			// directory even before the resource has a location.
			File resLoc = new File(HELPER.createRepositoryLocation(m_repoEnv, m_resource, false));
			if (m_relPath != null)
				resLoc = new File(resLoc, m_relPath);
			return resLoc.getParentFile();
		}

		@Override
		public int doDelete() {
			// Without a sub-path the whole resource is removed through the helper, and its return
			// code is passed through. With a sub-path only that file or directory is deleted.
			if (m_relPath == null) {
				int ret = HELPER.removeRepositoryResource(m_repoEnv, m_resource);
				if (ret != 0)
					HELPER.ERRORLOG("ProliferateFileResource",
							"Could not delete resource [" + m_repoEnv + "]/" + m_resource);
				return ret;
			} else
				return super.doDelete();
		}

		@Override
		public String getFileName() {
			// Without a sub-path, the resource name itself is the file name placed by
			// moveTempToPlace.
			return m_relPath == null ? m_resource : new File(m_relPath).getName();
		}

		@Override
		public String getResourceID() {
			return "RepositoryFileResource( [" + m_repoEnv + "], \"" + m_resource + "\"" + (m_relPath == null ? "" : ", \"" + m_relPath + "\"") + (m_deviceResolver == null ? "" : ", " + m_deviceResolver) + " )";
		}

		private static RepositoryFileResource decodeFromStringArray(String s[]) {
			SourceDeviceResolver res = resolverFromString(s[0]);
			String envName = urlDec(s[1]);
			String resource = urlDec(s[2]);
			// Field 3 may be the ";null;" marker, which gives a resource without a sub-path.
			String relPath = urlDec(s[3]);
			return new RepositoryFileResource(envName, resource, relPath, res);
		}

		@Override
		protected String encodeToString() {
			return super.encodeToString() + "/" + urlEnc(m_repoEnv) + "/" + urlEnc(m_resource) + "/" + urlEnc(m_relPath);
		}

		@Override
		protected FileResourceType getFRType() {
			return FileResourceType.REPO;
		}
	}

	public static class DeviceIdResolver implements SourceDeviceResolver {
		private static final long serialVersionUID = 1L;
		private final String m_deviceId;

		public DeviceIdResolver(String deviceId) {
			this.m_deviceId = deviceId;
		}

		@Override
		public String getDeviceToward() throws Exception {
			// The device id is passed to DOTCOMHELPER, which returns the server name; nothing is
			// cached, so each call asks again.
			return DOTCOMHELPER.getServerNameTowards(m_deviceId);
		}

		@Override
		public String toString() {
			return "DeviceIdResolver(\"" + m_deviceId + "\")";
		}
	}

	/**
	 * Prints a resource, its encoded form, and the result of decoding that form, so the two
	 * descriptions can be compared by eye.
	 */
	private static void testRes(FileResource res) {
		String resStr = res.encodeToString();
		System.out.println(res + " -> " + resStr);
		res = decodeResource(resStr);
		System.out.println(resStr + " -> " + res);
	}

	/**
	 * Runs a round trip for each of the three forms, each using a resolver for this device's own
	 * id.
	 */
	public static void main(String s[]) {
		FileResource res;
		DeviceIdResolver drdi = new DeviceIdResolver(DOTCOMHELPER.getSelfDeviceID());
		res = new AbsoluteFileResource("/tmp/tmp.txt", drdi);
		testRes(res);
		res = new EnvRelativeFileResource("TMP", "tmp.txt", drdi);
		testRes(res);
		res = new RepositoryFileResource("USERS", "rty", "tmp.txt", drdi);
		testRes(res);
	}
}
