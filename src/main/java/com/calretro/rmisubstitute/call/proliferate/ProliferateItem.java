package com.calretro.rmisubstitute.call.proliferate;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMISubstituteCore;
import com.calretro.rmisubstitute.RmiPeerType;
import com.calretro.rmisubstitute.call.RmiSubstituteCall;
import com.calretro.rmisubstitute.iface.DeviceTypeOverride;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.Set;

/**
 * A change spread to the peer devices: a receiving device applies it (runLocal) and passes it on
 * to its own peers; on the device it starts from it is already saved and is only sent.
 * The result is 0 when every device applied it.
 */
public abstract class ProliferateItem extends RmiSubstituteCall<Integer> implements DeviceTypeOverride {
	private static final long serialVersionUID = 1L;

	protected final Properties m_params = new Properties();

	public static String URLEncodeUTF8(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static String URLDecodeUTF8(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/** load what must travel to the device; non-zero skips it */
	public abstract int prepareForSending(RMIContext ctx, String devID);

	/** apply the change here: 0 ok, non-zero failed */
	public abstract int runLocal(RMIContext ctx) throws StopProliferationException;

	public abstract String getDuplicateID();

	@Override
	public Set<RmiPeerType> getDevTypesToCall() {
		return RmiPeerType.PC;
	}

	public Integer execute(RMIContext ctx) throws Exception {
		if (ctx.getCallerDevice() != null) {
			try {
				int rv = runLocal(ctx);
				if (rv != 0)
					return rv;
			}
			catch (StopProliferationException e) {
				HELPER.DEBUG(getCallName() + " stops here: " + e.getMessage());
				return 0;
			}
		}
		int rv = 0;
		for (String peer : DOTCOMHELPER.getPeers(getDevTypesToCall())) {
			if (ctx.getDevices().contains(peer))
				continue;
			if (prepareForSending(ctx, peer) != 0) {
				HELPER.ERRORLOG(getCallName() + " not sent to " + peer + ": preparing failed");
				continue;
			}
			try {
				int peerRv = RMISubstituteCore.invokeThere(ctx, peer, this);
				if (rv == 0)
					rv = peerRv;
			}
			catch (Exception e) {
				HELPER.ERRORLOG(getCallName() + " failed on " + peer + ": " + HELPER.toString(e));
				rv = 1;
			}
		}
		return rv;
	}
}
