/*
 * Routes GET and POST alike to UVPBToolbox when the path info begins with its prefix, and answers
 * 404 otherwise. Failures reported by UVPBToolbox as exceptions are turned into HTTP error codes:
 * 403 for a session problem, 400 for its two request-shape messages, 500 for the rest.
 */
package com.calretro.pacs.DVCom;

import com.calretro.pacs.modules.gwt.exception.EPException;
import com.calretro.pacs.modules.gwt.exception.usermanager.SessionException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hands requests whose path info starts with /uvpb/ to UVPBToolbox; an EPException becomes an
 * HTTP error answer with its message.
 */
public class DVComServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        String pathInfo = request.getPathInfo();
        // getPathInfo is null when the request maps to the servlet path with nothing after it, and
        // that also gets 404.
        if(pathInfo == null || !pathInfo.startsWith(UVPBToolbox.URL_UVPB_PART))
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try
        {
            UVPBToolbox.process(request, response);
        }
        catch(SessionException e)
        {
            // SessionException is caught before EPException so a session failure gets 403 instead
            // of falling into the general case.
            response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
        }
        catch(EPException e)
        {
            // The message text decides the status, so only exact matches of these two constants
            // give 400.
            boolean badRequest = UVPBToolbox.EX_MISSING_PARAM.equals(e.getMessage())
                || UVPBToolbox.EX_UNEXPECTED_COMMAND.equals(e.getMessage());
            response.sendError(badRequest ? HttpServletResponse.SC_BAD_REQUEST
                : HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // POST parameters are read the same way, so both methods share one path.
        doGet(request, response);
    }
}
