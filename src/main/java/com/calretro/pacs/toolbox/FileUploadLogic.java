package com.calretro.pacs.toolbox;

import com.calretro.pacs.modules.gwt.exception.usermanager.SessionException;
import com.calretro.pacs.services.usermanager.client.Session;
import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMISubstituteCore;
import com.calretro.rmisubstitute.call.singlestudy.FileUploadCall;
import com.calretro.rmisubstitute.param.RmiSessionInfo;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/**
 * Receives the files of a multipart upload for the hub named by targethub, with the attributes of
 * FileUploadCall.Attributes as form fields (isOrder, isImage, studyUIDs, timeZone, modality,
 * studyDate, docTypeId). The files are stored in a folder of their own under TMP; when the hub is
 * another server, a FileUploadCall hands them on toward it (the hub takes them from that folder).
 * Answers like FileUploadServlet.doGet: OK, or a status with an Error header and ERROR: message.
 */
public class FileUploadLogic {

	public static void uploadType(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setHeader("Access-Control-Allow-Origin", "*");
		String targetHub = request.getParameter("targethub");
		if (targetHub == null || targetHub.length() == 0) {
			error(response, "missing targetHub parameter", HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		Session session;
		try {
			session = ServiceContainer.getUserManager().getSessitaSessionNoSessParCheck(request, response);
			if (session == null)
				throw new SessionException("Session is null");
		} catch (SessionException e) {
			error(response, e.getMessage(), HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		File dir = new File(IMEnvBase.getEnv("TMP"), "fileupload/" + UUID.randomUUID());
		List<String> fileNames = new ArrayList<String>();
		for (Part part : request.getParts()) {
			if (part.getSubmittedFileName() == null)
				continue;
			String name = new File(part.getSubmittedFileName()).getName();
			dir.mkdirs();
			try (InputStream in = part.getInputStream()) {
				Files.copy(in, new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			fileNames.add(name);
		}
		if (fileNames.isEmpty()) {
			error(response, "no file uploaded", HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		if (!targetHub.equals(DotcomConfig.selfId())) {
			FileUploadCall.Attributes attributes = new FileUploadCall.Attributes("true".equals(request.getParameter("isOrder")),
					"true".equals(request.getParameter("isImage")), request.getParameter("studyUIDs"),
					request.getParameter("timeZone"), request.getParameter("modality"), request.getParameter("studyDate"),
					DotcomConfig.selfId(), fileNames, dir.getAbsolutePath(), session.getUser().getUserId(),
					request.getParameter("docTypeId"), targetHub);
			RmiSessionInfo sessionInfo = new RmiSessionInfo(session.getSessionId(), session.getUser().getUserId(), null, null, null,
					"ACTIVE", request.getParameter("timeZone"));
			try {
				if (!Boolean.TRUE.equals(RMISubstituteCore.invoke(new RMIContext(sessionInfo), new FileUploadCall(attributes)))) {
					error(response, "upload to " + targetHub + " failed", 422);
					return;
				}
			} catch (Exception e) {
				error(response, e.getMessage(), 422);
				return;
			}
		}
		response.getWriter().println("OK");
	}

	private static void error(HttpServletResponse response, String message, int status) throws IOException {
		Helper.ERRORLOG(message);
		response.setStatus(status);
		response.addHeader("Access-Control-Expose-Headers", "Error");
		response.setHeader("Error", message);
		response.getWriter().println("ERROR: " + message);
	}
}
