/*
 * Carries the inputs of a purge for one study; run passes the filters, user, list, study and both
 * flags to the phonebook's PurgeMatchingObjects and returns its Boolean.
 */
package com.calretro.rmisubstitute.call.singlestudy;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;

import java.util.Properties;

public class PurgeMatchingObjectsCall extends AbstractSingleStudyCall<Boolean> {
	private static final long serialVersionUID = 1L;
	public static final String CALLNAME = "SingleStudy.PurgeMatchingObjectsCall";
	
	@Override
	public final String getCallName() {
		return CALLNAME;
	}
	private Properties m_filters;
	private String m_user;
	private String m_list;
	private Boolean m_isInvalidate;
	private Boolean m_isObsolete;
	
	/**
	 * Both flags are boxed Booleans stored without a null check, so a null argument reaches the
	 * phonebook unchanged.
	 */
	public PurgeMatchingObjectsCall(Properties filters, String user, String list, String study, Boolean isInvalidate, Boolean isObsolete) {
		super(study);
		m_filters = filters;
		m_user = user;
		m_list = list;
		m_isObsolete = isObsolete;
		m_isInvalidate = isInvalidate;
	}
	@Override
	public Boolean run(RMIContext ctx) throws Exception {
		return RmiSubstituteStub.getPhonebook().PurgeMatchingObjects(ctx, m_filters, m_user, m_list, m_study, m_isInvalidate, m_isObsolete);
	}
	
	

	
	
  
}
