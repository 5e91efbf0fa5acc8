/*
 * Produces a JNLP descriptor that launches a Swing desktop client in one of three modes (file
 * upload, study upload or scanner), with mode and arguments chosen from request parameters. The
 * task and server parameters are checked first; on failure a one-line error text is written
 * instead of XML. The header, security and resource sections are shared, and each task then
 * appends its own argument elements. The scanner branch gathers defaults from AttachmentManager,
 * scan.conf, a DTMD list, the dotcom hub configuration and debug.cfg before writing its arguments.
 * Request text is passed through xmlEscape before it is embedded, and POST is handled exactly like
 * GET.
 */
package com.calretro.pacs.jnlphandler;

import com.calretro.pacs.app.broker.table.internals.imtables.ConfigFileResultImpl;
import com.calretro.pacs.connector.Connector;
import com.calretro.pacs.modules.gwt.exception.usermanager.IMRedirectedException;
import com.calretro.pacs.modules.gwt.exception.usermanager.SessionException;
import com.calretro.pacs.services.usermanager.client.Session;
import com.calretro.pacs.services.usermanager.client.interfaces.UserManagerFacade;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.AttachmentManager;
import mellevex.types.date.TimeStamp;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;
import mellevex.util.IMPropsConfigReader;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JnlpServlet extends HttpServlet {

	private static final long serialVersionUID = 5731943594195456066L;
	/**
	 * Looked up lazily from the Connector on first use, then reused for every later request to
	 * this servlet instance.
	 */
	private UserManagerFacade userManager;

	private UserManagerFacade getUserManager() {
		if (userManager == null) {
			userManager = (UserManagerFacade) Connector.getInstance().get(UserManagerFacade.Caller);
		}
		return userManager;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Kept unescaped because it is only compared against the three known task names.
		String task = req.getParameter("task");
		// Escaped once here because the value is embedded in many attributes and arguments below.
		String server = xmlEscape(req.getParameter("server"));
		String sessionId = xmlEscape(req.getParameter("session_id"));
		// Debug is on only for the exact value "true"; the scanner branch may override it later
		// from debug.cfg.
		boolean debug = "true".equals(req.getParameter("debug"));
		// A missing or empty title falls back to "No title".
		String title = xmlEscape(getParameterDefault(req, "title", "No title"));

		resp.setContentType("application/x-java-jnlp-file");
		// A fresh random UUID gives each download its own file name, so repeated launches do not
		// reuse a cached file.
		resp.setHeader("Content-Disposition", "attachment;filename=" + UUID.randomUUID() + ".jnlp");
		ServletOutputStream out = resp.getOutputStream();
		// Only these three task names are accepted; any other value, including a missing one, ends
		// the response with an error line.
		if (!"file_upload".equals(task) && !"scanner".equals(task) && !"study_upload".equals(task)) {
			out.print("ERROR! Unknown task: " + task);
			return;
		}
		// The raw parameter is passed rather than the escaped one so that entities such as &amp;
		// do not break the comparison with the real base URL.
		if (!isThisServer(req, req.getParameter("server"))) {
			out.print("ERROR! Unknown server: " + server);
			return;
		}

		out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		// The jar hrefs below are resolved relative to this codebase, server plus "/applets".
		out.println("<jnlp spec=\"1.0+\" codebase=\"" + server + "/applets\">");
		out.println("  <information>");
		out.println("    <title>" + title + "</title>");
		out.println("    <vendor>ERAD</vendor>");
		out.println("  </information>");
		out.println("  <security>");
		out.println("    <all-permissions/>");
		out.println("  </security>");
		out.println("  <resources>");
		out.println("    <j2se version=\"1.5+\" max-heap-size=\"1024m\"/>");
		out.println("    <jar href=\"swingMain.jar\" main=\"true\"> </jar>");
		out.println("    <jar href=\"jai_codec.jar\"> </jar>");
		out.println("    <jar href=\"jai_core.jar\"> </jar>");
		out.println("  </resources>");
		out.println("  <application-desc main-class=\"ep.swing.SwingMain\">");
		out.println("     <argument>title=" + title + "</argument>");
		out.println("    <argument>sessionid=" + sessionId + "</argument>");
		out.println("    <argument>server=" + server + "</argument>");

		if ("file_upload".equals(task)) {
			// Stays empty unless this device is DB-only; a lookup IMException is swallowed and
			// also leaves it empty.
			String hubs = "";
			try {
				DotcomDevice selfDevice = DotcomConfig.selfDevice();
				if (selfDevice != null && selfDevice.isDbOnly()) {
					// Hub names for this device are sorted case-insensitively, then joined with
					// newlines, e.g. {"b","A"} becomes "A\nb".
					String[] hubList = mellevex.util.Helper.sortCaseInSensitive(DotcomConfig.getConfig().getHubs(selfDevice.getId(), selfDevice.getId()).toArray(new String[0]));
					if (hubList != null) {
						for (int i = 0; i < hubList.length; i++) {
							hubs += hubList[i];
							if (i < hubList.length - 1)
								hubs += "\n";
						}
					}
				}
			} catch (IMException e) {
			}

			out.println("    <argument>task=FileUploader</argument>");
			out.println("    <argument>appStartX=400</argument>");
			out.println("    <argument>appStartY=400</argument>");
			out.println("    <argument>appWidth=250</argument>");
			out.println("    <argument>appHeight=120</argument>");
			if (debug)
				out.println("    <argument>debug=true</argument>");
			out.println("    <argument>uploadurl=" + server + "/cases/uploadFile.jsp</argument>");
			out.println("    <argument>uploadurlfiles=" + server + "/cases/uploadAndCreateDicomdir.jsp</argument>");
			// URL-encoding keeps the newline-separated list inside a single argument.
			out.println("    <argument>HUBList=" + mellevex.util.Helper.URLEncodeUTF8(hubs) + "</argument>");
		} else if ("study_upload".equals(task)) {
			out.println("    <argument>task=StudyUploader</argument>");
			out.println("    <argument>appStartX=400</argument>");
			out.println("    <argument>appStartY=400</argument>");
			out.println("    <argument>appWidth=250</argument>");
			out.println("    <argument>appHeight=120</argument>");
			if (debug)
				out.println("    <argument>debug=true</argument>");

			// Each study-upload value is empty when its parameter is missing or empty.
			out.println("    <argument>studydir=" + xmlEscape(getParameterSafe(req, "studydir")) + "</argument>");
			out.println("    <argument>uploadurl=" + server + "/cases/uploadImportStudy.jsp</argument>");
			out.println("    <argument>filenames=" + xmlEscape(getParameterSafe(req, "filenames")) + "</argument>");
			out.println("    <argument>studyuids=" + xmlEscape(getParameterSafe(req, "studyuids")) + "</argument>");
			out.println("    <argument>targethub=" + xmlEscape(getParameterSafe(req, "targethub")) + "</argument>");
		} else if ("scanner".equals(task)) {
			String timezone = getParameterSafe(req, "timezone");
			String scanmode = getParameterDefault(req, "cScanmode", "normal");
			String type = getParameterSafe(req, "type");
			String id = getParameterSafe(req, "id");
			String name = getParameterSafe(req, "name");
			String savename = getParameterSafe(req, "savename");
			String settings = req.getParameter("settings");
			// "AMScan" takes the stored scan setting; after the next check the value is always
			// "true" or "false", so a missing parameter yields "false".
			if ("AMScan".equals(settings)) {
				settings = AttachmentManager.getScanSettings();
			}
			if (!"true".equals(settings))
				settings = "false";
			String admin = getParameterSafe(req, "cAdmin");
			String redir = getParameterSafe(req, "cRedir");
			String uploadPage = getParameterDefault(req, "cUpload", "/scheduler/upload.jsp");
			String PDF = getParameterSafe(req, "cPDF");
			String studyIUID = getParameterSafe(req, "cStudyIUID");
			String seriesUID = getParameterSafe(req, "cSeriesUID");
			// The marker "AMgen" asks for a generated series UID; if generation fails, an empty
			// UID is sent.
			if ("AMgen".equals(seriesUID)) { // generate a new series UID
				try {
					seriesUID = AttachmentManager.genSeriesUID();
				} catch (IMException e) {
					seriesUID = "";
				}
			}
			String proposedStudyUID = getParameterSafe(req, "cProposedStudyUID");
			// The marker "AMgetForPACS" replaces the value with the study UID proposed for the
			// PACS order that studyIUID identifies.
			if ("AMgetForPACS".equals(proposedStudyUID)) { // take the proposed StudyUID from the PACS order
				proposedStudyUID = AttachmentManager.getProposedStudyUIDForPACSOrder(studyIUID);
			}
			boolean isGeneric = "yes".equals(req.getParameter("cGeneric"));
			boolean isPACSorder = "true".equals(req.getParameter("PACSorder"));
			// A request without a type counts as coming from PACS, as does an explicit PACS order.
			boolean fromPACS = isPACSorder || "".equals(type);
			boolean isUID = "true".equals(req.getParameter("isUID"));
			boolean isUploadOnly = "true".equals(req.getParameter("cUploadOnly"));

			String doctypeDefault = getParameterSafe(req, "cDoctypeDefault");
			if ("AMDef_DTQU".equals(doctypeDefault)) {
				doctypeDefault = AttachmentManager.getDefaultDoctypeName("DTQU");
			}

			String refererHost = getParameterSafe(req, "RefererHost");
			String parentSession = getParameterSafe(req, "ParentSession");

			// Each part carries its own leading &amp;, so closeURL ends in "?&amp;RefererHost=..."
			// or just "?" when neither is given.
			String redirPart = "";
			redirPart += "".equals(refererHost) ? "" : "&amp;RefererHost=" + xmlEscape(refererHost);
			redirPart += "".equals(parentSession) ? "" : "&amp;ParentSession=" + xmlEscape(parentSession);

			String demogParams;
			// Demographics are looked up by type and id only for a non-PACS request with a type;
			// otherwise by study and studyIUID.
			if (isPACSorder) {
				demogParams = "cObjType=study&amp;cID=" + xmlEscape(studyIUID);
			} else {
				if (!"".equals(type)) {
					demogParams = "cObjType=" + xmlEscape(type) + "&amp;cID=" + xmlEscape(id);
				} else {
					demogParams = "cObjType=study&amp;cID=" + xmlEscape(studyIUID);
				}
			}


			// Scan settings are read from both the CONF and the CASES_HOME configuration paths.
			DualPropsConfigReader scanCfg = new DualPropsConfigReader(
					IMEnvBase.getEnv("CONF") + "/scan.conf", IMEnvBase.getEnv("CASES_HOME") + "/cfg/scan.conf");
			Properties scanProps = scanCfg.getProperties();
			// JPEG compression defaults to 75 when scan.conf does not set it.
			String comp = scanProps.getProperty("jpgcompression", "75");


			// An explicit cObjType wins; otherwise PACSorder=true gives "PACSorder", an empty type
			// gives "study", and any other request uses its type, e.g. type=order gives "order".
			String objType = getParameterSafe(req, "cObjType");
			if ("".equals(objType)) { // not set by request
				if (fromPACS) {
					if (isPACSorder) {
						objType = "PACSorder";
					} else {
						objType = "study";
					}
				} else {
					objType = type;
				}
			}

			String scheduledDate = "";
			String scheduledTime = "";
			boolean imagesDisabled = false;
			// For orders, images are disabled when no study IUID is linked to the order id, and
			// the scheduled date and time stay empty when not found.
			if ("order".equals(objType)) {
				if (AttachmentManager.getStudyIUIDForOrder(id) == null) {
					imagesDisabled = true;
				}
				String orderDate = AttachmentManager.getScheduledDateForOrder(id);
				if (orderDate != null) {
					scheduledDate = orderDate;
				}
				String orderTime = AttachmentManager.getScheduledTimeForOrder(id);
				if (orderTime != null) {
					scheduledTime = orderTime;
				}
			} else if ("study".equals(objType)) {
				// The study's scheduled timestamp is shifted to the requested timezone when one is
				// given; an invalid timestamp leaves both date and time empty, and time is set
				// only if the stamp has one.
				String studyDateTime = AttachmentManager.getScheduledDateTimeForStudy(studyIUID);
				TimeStamp ts = new TimeStamp(studyDateTime);
				if (ts.isValid()) {
					if (!"".equals(timezone)) {
						ts.convertTo(timezone);
					}
					scheduledDate = ts.getDA();
					if (ts.hasTime()) {
						scheduledTime = ts.getTM();
					}
				}
			} else if ("PACSorder".equals(objType)) {
				// Same derivation as for studies, but the timestamp comes from the PACS order.
				String studyDateTime = AttachmentManager.getScheduledDateTimeForPACSOrder(studyIUID);
				TimeStamp ts = new TimeStamp(studyDateTime);
				if (ts.isValid()) {
					if (!"".equals(timezone)) {
						ts.convertTo(timezone);
					}
					scheduledDate = ts.getDA();
					if (ts.hasTime()) {
						scheduledTime = ts.getTM();
					}
				}
			}

			// Default modality list, used only when the DTMD configuration yields no entries.
			String[] modalities = {
					"CR", "CT", "DX", "ES", "MG", "MR", "NM", "OT", "RF", "RG", "SC", "US", "XA", "PT"
			};
			ConfigFileResultImpl impl = new ConfigFileResultImpl("DTMD", "DTMD.lst", null, true, false);
			Session session = null;
			// A SessionException leaves session null and the lookup below runs with it; a redirect
			// ends output here with the document unfinished.
			try {
				session = getUserManager().getSessitaSession(req, resp);
			} catch (SessionException e) {
				;
			} catch (IMRedirectedException e) {
				return;
			}
			// When the DTMD list has entries, they replace the defaults in the order next()
			// returns them.
			if (impl.countAll(session) > 0) {
				List<String> modLst = new java.util.Vector<>();
				while (impl.next(session)) {
					modLst.add(impl.getValue(session, "DTMD"));
				}
				modalities = modLst.toArray(new String[modLst.size()]);
			}
			// Joined with newlines, e.g. {"CR","CT"} becomes "CR\nCT".
			StringBuilder modalitiesStr = new StringBuilder(modalities[0]);
			for (int i = 1; i < modalities.length; i++) {
				modalitiesStr.append('\n').append(modalities[i]);
			}

			// Same hub list as the file-upload branch; a DB-only device also switches
			// uploadRedirect to "yes".
			String hubs = "";
			String uploadRedirect = "no";
			try {
				DotcomDevice selfDevice = DotcomConfig.selfDevice();
				if (selfDevice != null && selfDevice.isDbOnly()) {
					uploadRedirect = "yes";
					String[] hubList = mellevex.util.Helper.sortCaseInSensitive(DotcomConfig.getConfig().getHubs(selfDevice.getId(), selfDevice.getId()).toArray(new String[0]));
					if (hubList != null) {
						for (int i = 0; i < hubList.length; i++) {
							hubs += hubList[i];
							if (i < hubList.length - 1)
								hubs += '\n';
						}
					}
				}
			} catch (IMException e) {
			}

			// Unless the request says exactly debug=false, the "scan" key of debug.cfg decides
			// debug, so a request with debug=true is still turned off when that key is absent.
			if (!"false".equals(req.getParameter("debug"))) {
				IMPropsConfigReader debugReader = new IMPropsConfigReader(IMEnvBase.getEnv("CONF") + "/debug.cfg");
				debugReader.checkAndLoad();
				debug = "true".equals(debugReader.getConfiguration().getProperties().getProperty("scan", "false"));
			}

			out.println("    <argument>task=Scanner</argument>");

			// The compact modes use a small 200x100 window; otherwise upload-only gets 700x350 and
			// the full scanner 1731x600.
			if ("fast".equals(scanmode) || "source".equals(scanmode) || "defaults".equals(scanmode)) {
				out.println("    <argument>appStartX=400</argument>");
				out.println("    <argument>appStartY=400</argument>");
				out.println("    <argument>appWidth=200</argument>");
				out.println("    <argument>appHeight=100</argument>");
			} else {
				if (isUploadOnly) {
					out.println("    <argument>appStartX=200</argument>");
					out.println("    <argument>appStartY=300</argument>");
					out.println("    <argument>appWidth=700</argument>");
					out.println("    <argument>appHeight=350</argument>");
				} else {
					out.println("    <argument>appStartX=100</argument>");
					out.println("    <argument>appStartY=200</argument>");
					out.println("    <argument>appWidth=1731</argument>");
					out.println("    <argument>appHeight=600</argument>");
				}
			}

			if (debug)
				out.println("    <argument>debug=true</argument>");

			// Written with a tab prefix unlike its neighbours; only whitespace inside the
			// descriptor differs.
			out.println("\t    <argument>dllurl=" + server + "/scheduler/eRADscan.dll</argument>");
			out.println("     <argument>ScanInterfaceVisible=" + settings + "</argument>");
			out.println("     <argument>UploadURL=" + server + xmlEscape(uploadPage) + "</argument>");
			// Empty when no cRedir was given; otherwise the escaped path is appended to the server
			// URL.
			out.println("     <argument>redirURL=" + ("".equals(redir) ? "" : server + xmlEscape(redir)) + "</argument>");
			out.println("     <argument>closeURL=" + server + "/scheduler/refreshandclose.jsp?" + redirPart + "</argument>");
			out.println("     <argument>redirectAtEnd=true</argument>");
			out.println("     <argument>scanmode=" + xmlEscape(scanmode) + "</argument>");
			out.println("     <argument>ModalityList=" + mellevex.util.Helper.URLEncodeUTF8(modalitiesStr.toString()) + "</argument>");
			out.println("     <argument>HUBList=" + mellevex.util.Helper.URLEncodeUTF8(hubs) + "</argument>");


			// A PACS-derived request always asks for study doctypes; otherwise the request's own
			// type is used.
			out.println("     <argument>doctypeURL=" + server + "/scheduler/getdoctypes.jsp?" + (!fromPACS ? "cObjType=" + xmlEscape(type) : "cObjType=study") + "</argument>");
			out.println("     <argument>demogURL=" + server + "/cases/getdemographics.jsp?" + demogParams + "&amp;server=" + server + "&amp;sessionid=" + sessionId + "</argument>");
			out.println("     <argument>checkexistURL=" + server + "/scheduler/checkexist.jsp?type=" + xmlEscape(type) + "&amp;id=" + xmlEscape(id) + "</argument>");
			out.println("     <argument>ImageUploadURL=" + server + "/cases/uploadDicom.jsp</argument>");
			out.println("     <argument>cScheduledDate=" + scheduledDate + "</argument>");
			out.println("     <argument>cScheduledTime=" + scheduledTime + "</argument>");
			// A name is needed for generic or PACS-order requests, while the save button also
			// appears for any PACS-derived request, such as one with an empty type.
			out.println("     <argument>nameNeeded=" + ((isGeneric || isPACSorder) ? "yes" : "no") + "</argument>");
			out.println("     <argument>saveButton=" + ((isGeneric || fromPACS) ? "yes" : "no") + "</argument>");
			out.println("     <argument>cImagesDisabled=" + (imagesDisabled ? "true" : "false") + "</argument>");
			out.println("     <argument>cDoctypeDefault=" + xmlEscape(doctypeDefault) + "</argument>");
			out.println("     <argument>PACSorder=" + (isPACSorder ? "true" : "false") + "</argument>");
			out.println("     <argument>cUploadRedirect=" + uploadRedirect + "</argument>");
			out.println("     <argument>cObjType=" + xmlEscape(objType) + "</argument>");
			out.println("     <argument>cSeriesUID=" + xmlEscape(seriesUID) + "</argument>");
			out.println("     <argument>cUploadOnly=" + (isUploadOnly ? "true" : "false") + "</argument>");
			out.println("     <argument>jpgcompression=" + comp + "</argument>");
			out.println("     <argument>mytype=" + xmlEscape(type) + "</argument>");
			out.println("     <argument>id=" + xmlEscape(id) + "</argument>");
			out.println("     <argument>myname=" + xmlEscape(name) + "</argument>");
			out.println("     <argument>savename=" + xmlEscape(savename) + "</argument>");
			out.println("     <argument>cAdmin=" + xmlEscape(admin) + "</argument>");
			out.println("     <argument>cStudyIUID=" + xmlEscape(studyIUID) + "</argument>");
			out.println("     <argument>cPDF=" + xmlEscape(PDF) + "</argument>");
			out.println("     <argument>isUID=" + (isUID ? "true" : "false") + "</argument>");
			out.println("     <argument>cProposedStudyUID=" + xmlEscape(proposedStudyUID) + "</argument>");
		}

		// Closing tags are shared by all three tasks.
		out.println("  </application-desc>");
		out.println("</jnlp>");
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// POST requests produce the same descriptor as GET.
		doGet(req, resp);
	}

	/**
	 * @return whether server is this server's base URL: as the request reached it, or as the dotcom
	 *         configuration names this device (url, externalurl, secureurl)
	 */
	private static boolean isThisServer(HttpServletRequest req, String server) {
		StringBuffer url = req.getRequestURL();
		List<String> own = new Vector<>();
		own.add(url.substring(0, url.length() - req.getRequestURI().length()));
		// If the dotcom lookup fails or no self device exists, only the request-derived base is
		// checked; null entries from the device are skipped below.
		try {
			DotcomDevice selfDevice = DotcomConfig.selfDevice();
			if (selfDevice != null)
				own.addAll(Arrays.asList(selfDevice.getURL(), selfDevice.getExternalURL(), selfDevice.getSecureURL()));
		} catch (IMException e) {
		}
		for (String base : own) {
			if (server != null && base != null && base.replaceAll("/+$", "").equals(server.replaceAll("/+$", "")))
				return true;
		}
		return false;
	}

	/**
	 * Replaces the five XML-special characters with entities, e.g. a<b&c becomes a&lt;b&amp;c; a
	 * null input is returned as null.
	 */
	private static String xmlEscape(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Missing or empty parameters come back as the empty string, which lets the callers compare
	 * with "".equals.
	 */
	private String getParameterSafe(HttpServletRequest request, String name) {
		return getParameterDefault(request, name, "");
	}

	/**
	 * An empty value is treated the same as a missing one and replaced by def.
	 */
	private String getParameterDefault(HttpServletRequest request, String name, String def) {
		String value = request.getParameter(name);
		if (value == null || "".equals(value)) {
			value = def;
		}
		return value;
	}
}
