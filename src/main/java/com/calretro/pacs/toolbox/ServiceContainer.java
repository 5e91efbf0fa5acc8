/*
 * Asks the Connector singleton for the user manager on every call and casts the result; nothing is
 * cached here.
 */
package com.calretro.pacs.toolbox;

import com.calretro.pacs.connector.Connector;
import com.calretro.pacs.services.usermanager.client.interfaces.UserManagerFacade;

public class ServiceContainer {

	public static UserManagerFacade getUserManager() {
		return (UserManagerFacade) Connector.getInstance().get(UserManagerFacade.Caller);
	}
}
