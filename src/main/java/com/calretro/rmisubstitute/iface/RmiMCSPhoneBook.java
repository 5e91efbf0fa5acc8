/*
 * Declares the one media creator server operation a call can run: reporting progress for a media
 * id.
 */
package com.calretro.rmisubstitute.iface;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.call.mcs.MCSGetProgressInfo;

/**
 * The media creator server's (MCS) functions.
 */
public interface RmiMCSPhoneBook {
	public MCSGetProgressInfo.Result mcsGetProgressInfo(RMIContext ctx, String mediaId) throws Exception;
}
