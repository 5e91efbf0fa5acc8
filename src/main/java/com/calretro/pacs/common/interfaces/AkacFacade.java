package com.calretro.pacs.common.interfaces;

import com.calretro.pacs.connector.Connector;
import com.calretro.pacs.modules.gwt.descriptors.akac.LockDescriptor;
import com.calretro.pacs.modules.gwt.exception.EPException;
import com.calretro.pacs.services.usermanager.client.Session;

/**
 * The study lock service, outside this code; reached through Connector.
 */
public interface AkacFacade {

	Class<AkacFacade> Caller = AkacFacade.class;

	/** The lock of a study; a study nobody locked gives an unlocked descriptor. */
	LockDescriptor getLock( Session session, String studyUID ) throws EPException;

	static LockDescriptor getLockInfo( Session session, String studyUID ) throws EPException {
		return ( (AkacFacade) Connector.getInstance().get( Caller ) ).getLock( session, studyUID );
	}
}
