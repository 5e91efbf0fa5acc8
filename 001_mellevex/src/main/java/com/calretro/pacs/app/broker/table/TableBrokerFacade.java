package com.calretro.pacs.app.broker.table;

/**
 * The table broker service: knows the fields of the product's tables (ids such as SYUI) and their
 * names in the user interface. Reached with Connector.getInstance().get( Caller ).
 */
public interface TableBrokerFacade {

	Class<TableBrokerFacade> Caller = TableBrokerFacade.class;

	/** The UI name of a field, or null if the field is unknown. */
	String getUiName( String fieldID );
}
