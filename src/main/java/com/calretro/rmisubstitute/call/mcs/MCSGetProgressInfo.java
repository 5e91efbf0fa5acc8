/*
 * Fetches progress for a media item from a named media-creator device. If this device is that
 * target, run answers from the local MCS phonebook. Otherwise it redirects the call one step up
 * the hierarchy, or fails locally when no next device is known. Result carries the status,
 * percent, URL, size, and queue position and length back to the caller.
 */
package com.calretro.rmisubstitute.call.mcs;

import com.calretro.rmisubstitute.LocalException;
import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RedirectCallException;
import com.calretro.rmisubstitute.RmiPeerType;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.AbstractSingleCall;
import com.calretro.rmisubstitute.iface.DeviceTypeOverride;
import com.calretro.rmisubstitute.param.core.RmiDirection;

import java.io.Serializable;
import java.util.Set;

public class MCSGetProgressInfo extends AbstractSingleCall<MCSGetProgressInfo.Result> implements DeviceTypeOverride {

	private static final long serialVersionUID = 1L;
	public static final String CALLNAME = "Single.MCSGetProgressInfo";
	String mediaId;
	String mcs;


	public MCSGetProgressInfo(String mediaId, String mcs){
		this.mediaId = mediaId;
		this.mcs = mcs;
	}

	@Override
	public Result run(RMIContext ctx) throws Exception {
		// The self device ID is the receiver of equals, so a null mcs falls through to the
		// hierarchy lookup instead of failing here.
		if(DOTCOMHELPER.getSelfDeviceID().equals(mcs)){
			return RmiSubstituteStub.getMCSPhonebook().mcsGetProgressInfo(ctx, mediaId);
		}

		// Asks for the next device upward towards mcs among media creators. A non-null answer
		// sends the call on through RedirectCallException, and a null one ends it with a
		// LocalException.
		String next = DOTCOMHELPER.getNextToExtended(RmiPeerType.MEDIA_CREATOR, mcs, RmiDirection.UP);
		if(next != null){
			throw new RedirectCallException(next);
		}else{
			throw new LocalException("Target device "+mcs+" could not be found in hierarchy");
		}

	}

	@Override
	public String getCallName() {
		return CALLNAME;
	}

	@Override
	public Set<RmiPeerType> getDevTypesToCall() {
		return RmiPeerType.PM;
	}

	public static class Result implements Serializable {
		private static final long serialVersionUID = 1L;
		String status;
		float percent;
		String url;
		int queuePosition;
		int queueLength;
		long size;


		/**
		 * The argument order puts size before the two queue values, unlike the field order, so
		 * callers must match this signature.
		 */
		public Result(String status, float percent, String url, long size, int queuePosition, int queueLength){
			this.status = status;
			this.percent = percent;
			this.url = url;
			this.size = size;
			this.queuePosition = queuePosition;
			this.queueLength = queueLength;
		}

		public String getStatus(){ return status; }
		public float getPercent(){ return percent; }
		public String getUrl(){ return url; }
		public int getQueuePosition(){ return queuePosition; }
		public int getQueueLength(){ return queueLength; }
		public long getSize(){ return size; }
	}
}
