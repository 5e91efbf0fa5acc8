package com.calretro.pacs.toolbox;

import com.calretro.pacs.services.usermanager.client.Rights;
import com.calretro.pacs.services.usermanager.client.Session;

/**
 * Rules on the users a session may see in the user table (UM_USER).
 */
public class MahagoniToolbox {

	/**
	 * A WHERE condition on the user table for the users the session may take over settings from:
	 * "" (all) for an administrator, else the users without the admin right (RIGHTS is a comma
	 * separated list).
	 */
	public static String getQueryPartForLegalUsers( Session session ) {
		if ( session.getRights().hasAdminRight() )
			return "";
		return "concat(',', RIGHTS, ',') not like '%," + Rights.ADMIN + ",%'";
	}
}
