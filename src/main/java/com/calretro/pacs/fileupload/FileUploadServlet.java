/*
 * Decides where a client should send file uploads for a given target hub, and passes the uploads
 * themselves to FileUploadLogic. A GET checks the targethub parameter, asks DotcomConfig which
 * server leads towards that hub, and gets a URL for it from RedirectToolbox. It then either
 * redirects the client or answers OK with the URL in a TargetHost header. Errors go out as an
 * Error header, a log entry, a status and a body line.
 */
package com.calretro.pacs.fileupload;

import com.calretro.pacs.toolbox.FileUploadLogic;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.jsputil.RedirectToolbox;
import mellevex.util.Helper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class FileUploadServlet
 */
@MultipartConfig
public class FileUploadServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Because this is true, debug prints every message to standard output.
	 */
	private static boolean isDebug = true;
	
   
    public FileUploadServlet() {
        super();
       
    }
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	// These CORS headers are set first, so error responses carry them too.
    	resp.setHeader("Access-Control-Allow-Origin", "*"); 
        resp.setHeader("Access-Control-Allow-Methods", "GET, POST,PUT");
    	String targetHub = req.getParameter("targethub");
    	debug("targetHub: " + targetHub);
    	if (targetHub == null || targetHub.length() == 0) {
    		errorHeader(resp, "missing targetHub parameter", HttpServletResponse.SC_BAD_REQUEST);
    		resp.getWriter().println("ERROR: missing targetHub parameter");
    		return;
    	}
    	String deviceName;
    	String redirURL;
    	try {
    		deviceName = DotcomConfig.getConfig().getServerNameTowards(targetHub);
    		redirURL= RedirectToolbox.getURL(deviceName, req.getRemoteAddr(), null);
    	} catch (IMException ime) {
    		// A failed lookup answers with status 422.
    		errorHeader(resp,  ime.getMessage(), 422);
    		resp.getWriter().println("ERROR: " + ime.getMessage());
    		return;
    	}
    	// A redirect happens only when a URL was found and the resolved device is not the hub
    	// itself: for hub "A" and device "B" it goes to redirURL + "/fileupload?targethub=A".
    	if (redirURL != null && !targetHub.equals(deviceName)) {
    		debug("redir to: " + redirURL + "/fileupload?targethub=" + targetHub);
    		resp.sendRedirect(redirURL + "/fileupload?targethub=" + Helper.URLEncodeUTF8(targetHub));
    		return;
    	}
    	debug("return: " + redirURL);
   	    // This is reached when the device is the hub or no URL was found, so redirURL can be null
   	    // here.
   	    setHeader(resp, "TargetHost", redirURL);
   	    resp.getWriter().println("OK");

   	    return;
    }
	public void doPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
		debug("********************** Fileupload debug starts ******************");
		FileUploadLogic.uploadType(request, response);
	    debug("********************** Fileupload debug ends ******************");
	}
	private void debug(String s){
	  	if(isDebug){
	  		System.out.println(s);
	  	}
	}
	 /**
	  * No body is written here, so each caller prints its own error line.
	  */
	 private void errorHeader(HttpServletResponse response, String strError, int status) {
			setHeader(response, "Error", strError);
		    Helper.ERRORLOG(strError);
		    response.setStatus(status);
		}
	 private void setHeader(HttpServletResponse response, String header, String value) {
		    // addHeader is used so that each exposed header name is added to the list instead of
		    // replacing the previous one.
		    response.addHeader("Access-Control-Expose-Headers", header);
		    response.setHeader(header, value);
		}
	  
	
	
	
	
}
