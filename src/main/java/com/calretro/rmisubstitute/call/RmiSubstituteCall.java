package com.calretro.rmisubstitute.call;

import com.calretro.rmisubstitute.RMIException;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.iface.RmiDotcomHelper;
import com.calretro.rmisubstitute.iface.RmiHelper;
import com.calretro.rmisubstitute.iface.RmiSubstitutePhoneBook;

import java.io.Serializable;

public abstract class RmiSubstituteCall<T extends Serializable> implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public abstract String getCallName();

	public String getCallURL(){
		return getCallName();
	}
	
	/*
	 * Every RmiSubstituteCall may, when supporting older phonebook installs,
	 * return a version number other than 0, and may implement the mechanism for using
	 * an older call to handle a newer call. RmiSubstituteCalls should only increment their
	 * version number when they change their behavior, not when they change their function
	 * signature. New functionality that requires a change in function signature should
	 * advertise itself with a new RmiSubstituteCall that can handle the old functionality with
	 * the old version number.
	 */
	public int getVersion(){
		return 0;
	}
	
	public CallStatus getStatus(String devID) throws RMIException{
		Integer version = RmiSubstitutePhoneBook.getCallVersion(devID, getCallName());
		if(version == null){
			return CallStatus.MISSING;
		} else if(getVersion() > version.intValue()){
			return CallStatus.DOWNGRADE;
		}else return CallStatus.OK;
	}

	public boolean sessionless(){ return false; }
	
	public static enum CallStatus{ OK, DOWNGRADE, MISSING };
	
	protected static final RmiHelper HELPER = RmiSubstituteStub.getHelper();
	protected static final RmiDotcomHelper DOTCOMHELPER = RmiSubstituteStub.getDotcomHelper();

}
