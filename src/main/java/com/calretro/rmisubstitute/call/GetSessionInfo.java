/*
 * Asks the phonebook for information about one session, identified by the session ID given to the
 * constructor.
 */
package com.calretro.rmisubstitute.call;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.param.RmiSessionInfo;

public class GetSessionInfo extends AbstractSingleCall<RmiSessionInfo> {
	private static final long serialVersionUID = 1L;
	public static final String CALLNAME = "Single.GetSessionInfo";
	
	public final String getCallName(){ return CALLNAME; }
	
	/**
	 * Unlike the base default of the bare call name, the URL carries the session ID; for example,
	 * ID abc gives Single.GetSessionInfo.abc.
	 */
	public String getCallURL(){ return getCallName() + "." + m_sessionid; }

	private final String m_sessionid;

	public GetSessionInfo(String sessionid){
		m_sessionid = sessionid;
	}
	
	@Override
	public RmiSessionInfo run(RMIContext ctx) throws Exception {
		return RmiSubstituteStub.getPhonebook().getSessionInfo(ctx, m_sessionid);
	}
	
	@Override
	public boolean sessionless() {
		return true;
	}

}
