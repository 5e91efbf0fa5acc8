package com.calretro.rmisubstitute.iface;

import com.calretro.rmisubstitute.RmiPeerType;
import com.calretro.rmisubstitute.param.core.RmiDirection;

import java.util.Set;

/**
 * The device topology: this device, its neighbours and the routes through them.
 */
public interface RmiDotcomHelper {
	public String getSelfDeviceID();
	/** @return the neighbour on the route to the device, or null for this device or an unreachable one */
	public String getServerNameTowards(String deviceId);
	/** @return the neighbour toward the study's owner, or null if the study is handled here */
	public String getDeviceTowardOwner(String studyUid, boolean fromCache);
	public boolean isSelfDbOnly();
	/** true for a device that stores no image objects */
	public boolean isSelfObjectless();
	/** @return the next hop toward the extended device of that type, going in that direction, or null */
	public String getNextToExtended(RmiPeerType type, String deviceId, RmiDirection dir);
	/** @return the neighbours linked to this device by one of the types */
	public Set<String> getPeers(Set<RmiPeerType> types);
	/** @return the base URL of a neighbour (calls go to its /rmisubstitute/...), or null */
	public String getDeviceURL(String deviceId);
}
