package com.calretro.rmisubstitute.call.singlestudy;

import com.calretro.rmisubstitute.LocalException;
import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RedirectCallException;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.AbstractSingleCall;

import java.io.Serializable;
import java.util.List;

/**
 * Runs the upload only on the target device. Any other server either points the call at the next
 * server toward the target or fails.
 */
public class FileUploadCall extends AbstractSingleCall<Boolean> {
	private static final long serialVersionUID = 1L;
	public static final String CALLNAME = "Single.FileUploadCall";
	@Override
	public String getCallName() {
		return CALLNAME;
	}

	private final Attributes m_attributes;

	public FileUploadCall(Attributes attributes) {
		m_attributes = attributes;

	}

	@Override
	public Boolean run(RMIContext ctx) throws LocalException, Exception {
		// decide where to send the file
		if (m_attributes.getTargetDevice().equals(DOTCOMHELPER.getSelfDeviceID())) {
			// m_isOrder and m_isImage are Boolean and are unboxed by &&. If either was set to null
			// through its setter, this throws NullPointerException, but only when this server is
			// db-only.
			if (DOTCOMHELPER.isSelfDbOnly() && m_attributes.m_isOrder && m_attributes.m_isImage) {
				throw new LocalException("Target device " + DOTCOMHELPER.getSelfDeviceID() + "can not be used to upload.");
			}
			else {				
				return (RmiSubstituteStub.getPhonebook().doFileUpload(ctx, m_attributes));
			}
		} else {
			// A non-null hub is the neighbouring server on the route to the target.
			// RedirectCallException hands that name back so the call can be sent there.
			String hub = DOTCOMHELPER.getServerNameTowards(m_attributes.getTargetDevice());
			if (hub != null) {
				throw new RedirectCallException(hub);
			} else {
				// Null means the target is not reachable from this device's position in the
				// hierarchy.
				throw new LocalException("Target device " + m_attributes.getTargetDevice() + " could not be found in hierarchy to:"
						+ DOTCOMHELPER.getSelfDeviceID());
			}
		}
	}
	/**
	 * Mutable holder serialized with the call. The fields are package-private so run() can read
	 * the flags directly.
	 */
	public static class Attributes implements Serializable 
	{
		private static final long serialVersionUID = 1L;

		/**
		 * @return the studyUIDs
		 */
		public String getStudyUIDs() {
			return m_studyUIDs;
		}
		/**
		 * @param studyUIDs the studyUIDs to set
		 */
		public void setStudyUIDs(String studyUIDs) {
			this.m_studyUIDs = studyUIDs;
		}
		/**
		 * @return the device
		 */
		public String getDevice() {
			return m_device;
		}
		/**
		 * @param device the device to set
		 */
		public void setDevice(String device) {
			this.m_device = device;
		}
		/**
		 * @return the filename
		 */
		public List<String> getFilename() {
			return m_filename;
		}
		/**
		 * @param filename the filename to set
		 */
		public void setFilename(List<String> filename) {
			this.m_filename = filename;
		}
		/**
		 * @return the isOrder
		 */
		public Boolean getIsOrder() {
			return m_isOrder;
		}
		/**
		 * @param isOrder the isOrder to set
		 */
		public void setIsOrder(Boolean isOrder) {
			this.m_isOrder = isOrder;
		}
		/**
		 * @return the isImage
		 */
		public Boolean getIsImage() {
			return m_isImage;
		}
		/**
		 * @param isImage the isImage to set
		 */
		public void setIsImage(Boolean isImage) {
			this.m_isImage = isImage;
		}
		/**
		 * @return the timeZone
		 */
		public String getTimeZone() {
			return m_timeZone;
		}
		/**
		 * @param timeZone the timeZone to set
		 */
		public void setTimeZone(String timeZone) {
			this.m_timeZone = timeZone;
		}
		/**
		 * @return the modality
		 */
		public String getModality() {
			return m_modality;
		}
		/**
		 * @param modality the modality to set
		 */
		public void setModality(String modality) {
			this.m_modality = modality;
		}
		/**
		 * @return the studyDatePar
		 */
		public String getStudyDatePar() {
			return m_studyDatePar;
		}
		/**
		 * @param studyDatePar the studyDatePar to set
		 */
		public void setStudyDatePar(String studyDatePar) {
			this.m_studyDatePar = studyDatePar;
		}
		/**
		 * @return the originDevice
		 */
		public String getOriginDevice() {
			return m_origDevice;
		}
		/**
		 * @param originDevice the originDevice to set
		 */
		public void setOriginDevice(String originDevice) {
			this.m_origDevice = originDevice;
		}
		/**
		 * @return the tmpDir
		 */
		public String getTmpDir() {
			return m_tmpDir;
		}
		/**
		 * @param tmpDir the tmpDir to set
		 */
		public void setTmpDir(String tmpDir) {
			this.m_tmpDir = tmpDir;
		}
		/**
		 * @return the userId
		 */
		public String getUserId() {
			return m_userId;
		}
		/**
		 * @param userId the userId to set
		 */
		public void setUserId(String userId) {
			this.m_userId = userId;
		}
		/**
		 * @return the docTypeId
		 */
		public String getDocTypeId() {
			return m_docTypeId;
		}
		/**
		 * @param docTypeId the docTypeId to set
		 */
		public void setDocTypeId(String docTypeId) {
			this.m_docTypeId = docTypeId;
		}
		/**
		 * @return the targetDevice
		 */
		public String getTargetDevice() {
			return m_targetDevice;
		}
		/**
		 * @param targetDevice the targetDevice to set
		 */
		public void setTargetDevice(String targetDevice) {
			this.m_targetDevice = targetDevice;
		}
		/**
		 * m_device has no constructor parameter, so it stays null unless setDevice is called.
		 */
		List<String> m_filename;
		String m_studyUIDs;
		String m_device;
		Boolean m_isOrder;
		Boolean m_isImage;
		String m_timeZone;
		String m_modality;
		String m_studyDatePar;
		String m_origDevice;
		String m_tmpDir;
		String m_userId;
		String m_docTypeId;
		String m_targetDevice;
								
		
		/**
		 * The flags are taken as primitives and boxed, so an instance built here starts with
		 * non-null m_isOrder and m_isImage.
		 */
		public Attributes(boolean m_isOrder, boolean m_isImage, String m_studyUIDs, String m_timeZone, String m_modality,
						  String m_studyDatePar, String m_origDevice, List<String> m_filename, String m_tmpDir, String m_userId, 
						  String m_docTypeId, String m_targetDevice) 
		{
			this.m_isOrder = m_isOrder;
			this.m_isImage = m_isImage;
			this.m_studyUIDs = m_studyUIDs;
			this.m_timeZone = m_timeZone;
			this.m_modality = m_modality;
			this.m_studyDatePar = m_studyDatePar;
			this.m_origDevice = m_origDevice;
			this.m_filename = m_filename;
			this.m_tmpDir = m_tmpDir;
			this.m_userId = m_userId;
			this.m_docTypeId = m_docTypeId;
			this.m_targetDevice = m_targetDevice;
			
		}
					
	}
}
