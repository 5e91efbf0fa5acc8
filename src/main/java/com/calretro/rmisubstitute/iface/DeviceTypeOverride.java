package com.calretro.rmisubstitute.iface;

import com.calretro.rmisubstitute.RmiPeerType;

import java.util.Set;

/**
 * A call that may be sent to neighbours of other kinds than parent and child.
 */
public interface DeviceTypeOverride {
	public Set<RmiPeerType> getDevTypesToCall();
}
