package com.calretro.rmisubstitute.iface;

/**
 * The server's user session, as a call on a receiving device sees it (RMIContext.getSession).
 */
public interface EradSession {
}
