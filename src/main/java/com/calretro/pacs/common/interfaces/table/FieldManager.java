package com.calretro.pacs.common.interfaces.table;

import com.calretro.pacs.common.interfaces.result.Result;
import com.calretro.pacs.services.usermanager.client.Session;

import java.util.Properties;

/**
 * How field values are shown.
 */
public interface FieldManager {

	/** The field's name in the user interface. */
	String getUiName( String fieldID );

	/** The text shown for a value of the field in the row; pars may be null. */
	String displayText( Session session, String value, String fieldID, Result row, Properties pars );
}
