package com.calretro.rmisubstitute.iface;

import com.calretro.rmisubstitute.param.RmiSessionInfo;

/**
 * The server's own helpers: encodings, logging, its directories and file repositories.
 */
public interface RmiHelper {
	public String base64EncodeToString(byte[] data);
	public byte[] parseBase64Binary(String s);
	/** text of a collection, a map or (with its stack trace) a throwable; "null" for null */
	public String toString(Object o);
	public void DEBUG(String msg);
	public void ERRORLOG(String msg);
	public void ERRORLOG(String source, String msg);
	public boolean removeDirectoryRecursively(String path);
	/** the directory behind a server environment name such as "TMP" */
	public String getEnv(String name);
	/** the folder of a resource in a repository, or null if it has none */
	public String getRepositoryLocation(String repoEnv, String resource);
	public String createRepositoryLocation(String repoEnv, String resource, boolean create);
	/** @return 0 on success */
	public int removeRepositoryResource(String repoEnv, String resource);
	/** the session a call received with this session info runs in */
	public EradSession getSession(RmiSessionInfo info) throws Exception;
}
