/*
 * Resolves the request's user session through the UserManagerFacade obtained from Connector. It
 * sets the request locale from that session and returns the user id. A SessionException resets the
 * locale with null and is rethrown wrapped in EPException.
 */
package com.calretro.epvweb.server;

import com.calretro.pacs.connector.Connector;
import com.calretro.pacs.modules.gwt.exception.EPException;
import com.calretro.pacs.modules.gwt.exception.usermanager.SessionException;
import com.calretro.pacs.services.usermanager.client.Session;
import com.calretro.pacs.services.usermanager.client.interfaces.UserManagerFacade;
import com.calretro.pacs.toolbox.StateForRequest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VersionAdapter80 implements VersionAdapter
{	
	public String checkSession(HttpServletRequest request, HttpServletResponse response) throws EPException
	{
		Session mySession = null;
		UserManagerFacade userManager = (UserManagerFacade)	Connector.getInstance().get(UserManagerFacade.Caller);
		
		try 
		{	
			mySession = userManager.getEnvelopeManagerSession(request, response);
			StateForRequest.SetLocale(mySession);
			return mySession.getUser().getUserId();
				
		} catch (SessionException e){
			StateForRequest.SetLocale(null);	
			throw new EPException(e);
		} 
	}
}
