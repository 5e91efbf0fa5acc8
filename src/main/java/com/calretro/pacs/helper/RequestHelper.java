package com.calretro.pacs.helper;

import javax.servlet.http.HttpServletRequest;

public class RequestHelper {

	/** @return the client's address, or null without a request */
	public static String getIp(HttpServletRequest request) {
		return request == null ? null : request.getRemoteAddr();
	}
}
