/*
 * Packages a series deletion as a call: the constructor keeps a study uid and an Attributes
 * bundle, and run hands the context, the inherited m_study and that bundle to the phonebook's
 * doDeleteSeries and returns its String result unchanged. Attributes holds no logic of its own, so
 * any rule on its values is applied by the phonebook code.
 */
package com.calretro.rmisubstitute.call.singlestudy;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;

import java.io.Serializable;

public class DeleteSeriesCall extends AbstractSingleStudyCall<String> {
	private static final long serialVersionUID = 1L;
	/**
	 * getCallName returns this constant, so changing the text changes the name every instance
	 * reports.
	 */
	public static final String CALLNAME = "SingleStudy.DeleteSeriesCall";
	@Override
	public final String getCallName() { return CALLNAME; }
	
	private final Attributes m_params;
	public DeleteSeriesCall(String studyUid, Attributes parms) {
		super(studyUid);
		m_params = parms;
	}
	@Override
	public String run(RMIContext ctx) throws Exception {
		return RmiSubstituteStub.getPhonebook().doDeleteSeries(ctx, m_study, m_params);
	}
	
    /**
     * Attributes is Serializable and every field is final and set once by the constructor, so an
     * instance is a fixed bundle of values with no setters.
     */
    public static class Attributes implements Serializable {
    	private static final long serialVersionUID = 1L;
    	
    	private final String m_seriesUid;
    	private final String m_parBack;
    	private final String m_patientName;
    	private final String m_serModality;
    	private final String m_studyDate;
    	private final int m_objSum;
    	private final int m_serObjs;
    	private final boolean m_fromV7;
    	private final String m_lockID;
    	private final boolean m_isInvalidate;
    	
    	/**
    	 * Arguments are positional and neighbours share types (several Strings, two ints, two
    	 * booleans), so swapping two of them still compiles and silently sends wrong values.
    	 */
    	public Attributes(String seriesUid, String par, String patientName, String modality, String studyDate,
    			        int objSum, int serObjs, boolean fromV7, String lockId, boolean isInvalidate) {
    		m_seriesUid = seriesUid;
    		m_parBack = par;
    		m_patientName = patientName;
    		m_serModality = modality;
    		m_studyDate = studyDate;
    		m_objSum = objSum;
    		m_serObjs = serObjs;
    		m_fromV7 = fromV7;
    		m_lockID = lockId;
    		m_isInvalidate = isInvalidate;
    	}

		/**
		 * @return the m_seriesUid
		 */
		public String getM_seriesUid() {
			return m_seriesUid;
		}

		/**
		 * @return the m_parBack
		 */
		public String getM_parBack() {
			return m_parBack;
		}

		/**
		 * @return the m_patientName
		 */
		public String getM_patientName() {
			return m_patientName;
		}

		/**
		 * @return the m_serModality
		 */
		public String getM_serModality() {
			return m_serModality;
		}

		/**
		 * @return the m_studyDate
		 */
		public String getM_studyDate() {
			return m_studyDate;
		}

		/**
		 * @return the m_objSum
		 */
		public int getM_objSum() {
			return m_objSum;
		}

		/**
		 * @return the m_serObjs
		 */
		public int getM_serObjs() {
			return m_serObjs;
		}

		/**
		 * @return the m_fromV7
		 */
		public boolean isM_fromV7() {
			return m_fromV7;
		}

		/**
		 * @return the m_lockID
		 */
		public String getM_lockID() {
			return m_lockID;
		}

		/**
		 * @return the m_isInvalidate
		 */
		public boolean isInvalidate() {
			return m_isInvalidate;
		}
    }
}
