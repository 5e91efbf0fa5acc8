package com.calretro.rmisubstitute.call.datacollector;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMISubstituteCore;
import com.calretro.rmisubstitute.call.RmiSubstituteCall;
import com.calretro.rmisubstitute.iface.DeviceTypeOverride;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

/**
 * Collects runSingle from this device and from every device reachable through the neighbours of
 * getDevTypesToCall(), keyed by device id. A device that fails to answer has no key.
 */
public abstract class AbstractDataCollectorByPeerType<T extends Serializable> extends RmiSubstituteCall<HashMap<String, T>> implements DeviceTypeOverride {
	private static final long serialVersionUID = 1L;

	protected Set<String> getPeerDevices(RMIContext ctx) throws Exception {
		return DOTCOMHELPER.getPeers(getDevTypesToCall());
	}

	protected abstract T runSingle(RMIContext ctx) throws Exception;

	public HashMap<String, T> execute(RMIContext ctx) throws Exception {
		HashMap<String, T> rv = new HashMap<String, T>();
		rv.put(DOTCOMHELPER.getSelfDeviceID(), runSingle(ctx));
		for (String peer : getPeerDevices(ctx)) {
			if (ctx.getDevices().contains(peer))
				continue;
			try {
				rv.putAll(RMISubstituteCore.invokeThere(ctx, peer, this));
			}
			catch (Exception e) {
				HELPER.ERRORLOG(getCallName() + ": no answer from " + peer + ": " + HELPER.toString(e));
			}
		}
		return rv;
	}
}
