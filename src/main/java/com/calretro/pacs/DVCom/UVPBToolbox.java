/*
 * Handles a request about a user's backups by resolving the session, taking the command from the
 * path after the "/uvpb/" prefix, reading any required request parameters and passing them to the
 * user manager. For getlist, writeBackupListXml writes directly to the response output stream.
 * Save, delete and restore each print one line, RETURN_OK or RETURN_FAILED. A null session, a
 * missing parameter or an unknown command throws instead of writing a result.
 */
package com.calretro.pacs.DVCom;

import com.calretro.pacs.modules.gwt.exception.EPException;
import com.calretro.pacs.modules.gwt.exception.usermanager.SessionException;
import com.calretro.pacs.services.usermanager.client.Session;
import com.calretro.pacs.services.usermanager.client.interfaces.UserManagerFacade;
import com.calretro.pacs.toolbox.ServiceContainer;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UVPBToolbox
{
    public static final String URL_UVPB_PART = "/uvpb/";

    public static final String EX_MISSING_PARAM = "missing parameter";
    public static final String EX_UNEXPECTED_COMMAND = "unexpected command";
    
    private static final String COMMAND_GETLIST = "getlist";
    private static final String COMMAND_SAVE = "save";
    private static final String COMMAND_DELETE = "delete";
    private static final String COMMAND_RESTORE = "restore";

    private static final String PARAM_BACKUPID = "backupid";
    private static final String PARAM_DESCR = "description";

    public static final String RETURN_OK = "OK";
    public static final String RETURN_FAILED = "FAILED";
    
    /**
     * Only the first value counts, so backupid=a&backupid=b yields "a"; an absent parameter throws
     * EPException with EX_MISSING_PARAM, while an empty value such as backupid= comes back as "".
     */
    private static String getParameter(HttpServletRequest request, String id)
        throws EPException
    {
        String[] values = request.getParameterValues(id);
        
        if(values == null || values.length == 0)
            throw new EPException(EX_MISSING_PARAM);
        
        return values[0];
    }
    
    public static void process(HttpServletRequest request, HttpServletResponse response)
        throws IOException, EPException
    {
        UserManagerFacade userManager = ServiceContainer.getUserManager();
        Session session = userManager.getSessitaSessionNoSessParCheck(request, response);
        
        // Checked before the command is read, so no backup call runs without a user id.
        if(session == null)
            throw new SessionException("Session is null");
        
        String userId = session.getUser().getUserId();
                
        // the command is the part of the path following "/uvpb/"
        String command = request.getPathInfo().substring(URL_UVPB_PART.length());
        
        // Matching is exact and case-sensitive, so "/uvpb/GetList" ends in EX_UNEXPECTED_COMMAND.
        if(COMMAND_GETLIST.equals(command))
            userManager.writeBackupListXml(session.getEnvelope(), userId, response.getOutputStream());
        else if(COMMAND_SAVE.equals(command))
        {
            String backupId = getParameter(request, PARAM_BACKUPID);                
            // Both parameters are read before saving, so a missing description stops the request
            // before the user manager is called.
            String descr = getParameter(request, PARAM_DESCR);
            
            String customBackupId = userManager.saveBackupAsCustom(session.getEnvelope(), userId, backupId, descr);
            // Success depends only on whether an id comes back; the new id itself is not sent to
            // the client.
            response.getWriter().println(customBackupId != null ? RETURN_OK : RETURN_FAILED);
        }
        else if(COMMAND_DELETE.equals(command))
        {
            String backupId = getParameter(request, PARAM_BACKUPID);                

            // The boolean result maps straight to the OK or FAILED line.
            boolean success = userManager.deleteCustomBackup(session.getEnvelope(), userId, backupId);
            response.getWriter().println(success ? RETURN_OK : RETURN_FAILED);
        }
        else if(COMMAND_RESTORE.equals(command))
        {
            String backupId = getParameter(request, PARAM_BACKUPID);
            
            boolean success = userManager.restoreBackup(session.getEnvelope(), userId, backupId);
            response.getWriter().println(success ? RETURN_OK : RETURN_FAILED);
        }
        else
            throw new EPException(EX_UNEXPECTED_COMMAND); 
    }
}
