package com.calretro.pacs.app.broker.table;

import com.calretro.pacs.common.interfaces.result.SingleRowResult;
import com.calretro.pacs.common.interfaces.table.TableDescriptor;
import com.calretro.pacs.common.interfaces.table.TableParams;
import com.calretro.pacs.services.usermanager.client.Session;

/**
 * The table broker service: knows the fields of the product's tables (ids such as SYUI) and their
 * names in the user interface, and reads the rows of a table view. Reached with
 * Connector.getInstance().get( Caller ).
 */
public interface TableBrokerFacade {

	Class<TableBrokerFacade> Caller = TableBrokerFacade.class;

	/** The UI name of a field, or null if the field is unknown. */
	String getUiName( String fieldID );

	/** A view of a table ("practice", "worklist", ...) in the state params; null for an unknown table. */
	TableDescriptor getTableDescriptor( String table, TableParams params );

	/** The view of the stored lists. */
	TableDescriptor getListDescriptor();

	/**
	 * The rows of the view's page, filtered and sorted as its params say (rows marked deleted only
	 * if they ask for them); sets the params' row count.
	 */
	SingleRowResult[] getRows( Session session, TableDescriptor tdesc );
}
