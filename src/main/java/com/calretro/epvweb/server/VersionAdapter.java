package com.calretro.epvweb.server;

import com.calretro.pacs.modules.gwt.exception.EPException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface VersionAdapter
{
	/**
	 * @return the id of the request's user
	 * @throws EPException when the request has no valid session
	 */
	String checkSession(HttpServletRequest request, HttpServletResponse response) throws EPException;
}
