package com.calretro.pacs.common.interfaces.result;

import com.calretro.pacs.services.usermanager.client.Session;

/**
 * One row of a table: its field values by field id.
 */
public interface Result {

	/** The value of a field, null if the row has none. */
	String getValue( Session session, String field );

	String getValue( Session session, String field, String def );

	/** Where the row comes from: "LOCAL" for this device's own rows, else the source. */
	String getRecordSource();
}
