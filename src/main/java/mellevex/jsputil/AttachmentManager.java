package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;

import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

/**
 * What the scanner's launch file needs: scan settings, new UIDs, and the orders, studies, PACS
 * orders and doc types in the database (tables of schema.sql, section jnlphandler).
 */
public class AttachmentManager {

	/** @return "true" when scan.conf shows the scan interface, else "false" */
	public static String getScanSettings() {
		DualPropsConfigReader scanCfg = new DualPropsConfigReader(
				IMEnvBase.getEnv("CONF") + "/scan.conf", IMEnvBase.getEnv("CASES_HOME") + "/cfg/scan.conf");
		return "true".equals(scanCfg.getProperties().getProperty("ScanInterfaceVisible")) ? "true" : "false";
	}

	/** @return a new series UID under the UUID root 2.25 */
	public static String genSeriesUID() throws IMException {
		return "2.25." + new BigInteger(UUID.randomUUID().toString().replace("-", ""), 16);
	}

	/** @return the study UID proposed by the PACS order, or "" */
	public static String getProposedStudyUIDForPACSOrder(String studyIUID) {
		String uid = query("SELECT PROPOSEDSTUDYIUID FROM AM_PACSORDER WHERE STUDYIUID = ?", studyIUID);
		return uid == null ? "" : uid;
	}

	/** @return the name of the default doc type of the class, or "" */
	public static String getDefaultDoctypeName(String docTypeClass) {
		String name = query("SELECT NAME FROM AM_DOCTYPE WHERE DOCTYPECLASS = ? AND ISDEFAULT = 1", docTypeClass);
		return name == null ? "" : name;
	}

	/** @return the study of the order, or null when the order has no images */
	public static String getStudyIUIDForOrder(String orderId) {
		return query("SELECT STUDYIUID FROM AM_ORDER WHERE ORDERID = ?", orderId);
	}

	/** @return the order's scheduled date (DA), or null */
	public static String getScheduledDateForOrder(String orderId) {
		return query("SELECT SCHEDDATE FROM AM_ORDER WHERE ORDERID = ?", orderId);
	}

	/** @return the order's scheduled time (TM), or null */
	public static String getScheduledTimeForOrder(String orderId) {
		return query("SELECT SCHEDTIME FROM AM_ORDER WHERE ORDERID = ?", orderId);
	}

	/** @return the study's scheduled date and time (DT), or null */
	public static String getScheduledDateTimeForStudy(String studyIUID) {
		return query("SELECT SCHEDDATETIME FROM AM_STUDY WHERE STUDYIUID = ?", studyIUID);
	}

	/** @return the PACS order's scheduled date and time (DT), or null */
	public static String getScheduledDateTimeForPACSOrder(String studyIUID) {
		return query("SELECT SCHEDDATETIME FROM AM_PACSORDER WHERE STUDYIUID = ?", studyIUID);
	}

	/** @return the first column of the first row, or null (also when the database fails) */
	private static String query(String sql, String param) {
		try (PreparedStatement st = IMEnv.getDB().prepareStatement(sql)) {
			st.setString(1, param);
			try (ResultSet rs = st.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (SQLException e) {
			Helper.ERRORLOG("AttachmentManager: " + e.getMessage());
			return null;
		}
	}
}
