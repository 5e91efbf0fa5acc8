// Stand-in for the table broker service (outside service): see the class comment.
package stubs.tablebroker;

import com.calretro.pacs.app.broker.table.TableBrokerFacade;
import com.calretro.pacs.common.interfaces.result.Result;
import com.calretro.pacs.common.interfaces.result.SingleRowResult;
import com.calretro.pacs.common.interfaces.table.FieldManager;
import com.calretro.pacs.common.interfaces.table.TableDescriptor;
import com.calretro.pacs.common.interfaces.table.TableParams;
import com.calretro.pacs.common.interfaces.table.TableProperties;
import com.calretro.pacs.services.usermanager.client.Session;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Stands in for the table broker service (TableBrokerFacade), which is outside this code: the
 * fields and their UI names come from the table TB_FIELD; the tables it serves are listed in
 * TB_TABLE (name, database table, deleted-flag field), their fields are the database table's
 * columns. Found by Connector through META-INF/services.
 */
public class TableBrokerStandIn implements TableBrokerFacade {

	@Override
	public String getUiName( String fieldID ) {
		try ( PreparedStatement ps = IMEnv.getDB().prepareStatement( "select UINAME from TB_FIELD where FIELDID = ?" ) ) {
			ps.setString( 1, fieldID );
			try ( ResultSet rs = ps.executeQuery() ) {
				return rs.next() ? rs.getString( 1 ) : null;
			}
		} catch ( SQLException e ) {
			Helper.ERRORLOG( "TableBrokerStandIn: " + Helper.throwable2String( e ) );
			return null;
		}
	}

	@Override
	public TableDescriptor getTableDescriptor( String table, TableParams params ) {
		try ( PreparedStatement ps = IMEnv.getDB().prepareStatement( "select DBTABLE, DELFIELD from TB_TABLE where TABLEID = ?" ) ) {
			ps.setString( 1, table );
			try ( ResultSet rs = ps.executeQuery() ) {
				if ( !rs.next() )
					return null;
				Descriptor d = new Descriptor( rs.getString( 1 ), rs.getString( 2 ), params );
				try ( ResultSet cols = IMEnv.getDB().createStatement().executeQuery( "select * from " + d.m_dbTable + " where 1 = 0" ) ) {
					ResultSetMetaData md = cols.getMetaData();
					for ( int i = 1; i <= md.getColumnCount(); i++ )
						d.m_fields.add( md.getColumnLabel( i ) );
				}
				return d;
			}
		} catch ( SQLException e ) {
			Helper.ERRORLOG( "TableBrokerStandIn: " + Helper.throwable2String( e ) );
			return null;
		}
	}

	@Override
	public TableDescriptor getListDescriptor() {
		return getTableDescriptor( "lists", new TableParams() );
	}

	@Override
	public SingleRowResult[] getRows( Session session, TableDescriptor tdesc ) {
		Descriptor d = (Descriptor) tdesc;
		TableParams p = d.m_params;
		StringBuilder where = new StringBuilder( " where 1 = 1" );
		List<Object> values = new ArrayList<>();
		if ( d.m_delField != null && !p.m_seeDeleted )
			where.append( " and coalesce( " ).append( d.m_delField ).append( ", 'no' ) <> 'yes'" );
		for ( String field : p.m_filters.stringPropertyNames() ) {
			if ( d.m_fields.contains( field ) && p.m_filters.getProperty( field ).length() > 0 ) {
				where.append( " and " ).append( field ).append( " like ?" );
				values.add( p.m_filters.getProperty( field ) + "%" );
			}
		}
		String order = d.m_fields.contains( p.m_sort ) ? " order by " + p.m_sort + ( p.m_sortDesc ? " desc" : "" ) : "";
		List<SingleRowResult> rows = new ArrayList<>();
		try {
			try ( ResultSet rs = query( "select count(*) from " + d.m_dbTable + where, values ) ) {
				rs.next();
				p.m_rowCount = rs.getInt( 1 );
			}
			values.add( p.m_pageSize );
			values.add( p.m_page * p.m_pageSize );
			try ( ResultSet rs = query( "select * from " + d.m_dbTable + where + order + " limit ? offset ?", values ) ) {
				ResultSetMetaData md = rs.getMetaData();
				while ( rs.next() ) {
					Properties row = new Properties();
					for ( int i = 1; i <= md.getColumnCount(); i++ ) {
						if ( rs.getString( i ) != null )
							row.setProperty( md.getColumnLabel( i ), rs.getString( i ) );
					}
					rows.add( new Row( row ) );
				}
			}
		} catch ( SQLException e ) {
			Helper.ERRORLOG( "TableBrokerStandIn: " + Helper.throwable2String( e ) );
		}
		return rows.toArray( new SingleRowResult[0] );
	}

	private static ResultSet query( String sql, List<Object> values ) throws SQLException {
		PreparedStatement ps = IMEnv.getDB().prepareStatement( sql );
		for ( int i = 0; i < values.size(); i++ )
			ps.setObject( i + 1, values.get( i ) );
		ps.closeOnCompletion();
		return ps.executeQuery();
	}

	/** A view of a table; values are shown as they are, fields by their UI names. */
	class Descriptor implements TableDescriptor, TableProperties, FieldManager {
		final String m_dbTable;
		final String m_delField;
		final TableParams m_params;
		final List<String> m_fields = new ArrayList<>();

		Descriptor( String dbTable, String delField, TableParams params ) {
			m_dbTable = dbTable;
			m_delField = delField;
			m_params = params;
		}

		@Override
		public TableProperties getTableProperties() {
			return this;
		}

		@Override
		public TableParams getTableParams() {
			return m_params;
		}

		@Override
		public FieldManager getFieldManager() {
			return this;
		}

		@Override
		public List<String> getFields() {
			return m_fields;
		}

		@Override
		public String getDeletedField() {
			return m_delField;
		}

		@Override
		public String getUiName( String fieldID ) {
			String name = TableBrokerStandIn.this.getUiName( fieldID );
			return name == null ? fieldID : name;
		}

		@Override
		public String displayText( Session session, String value, String fieldID, Result row, Properties pars ) {
			return value == null ? "" : value;
		}
	}

	/** A row; its record source is its RSRC, or LOCAL when it has none. */
	static class Row implements SingleRowResult {
		private final Properties m_values;

		Row( Properties values ) {
			m_values = values;
		}

		@Override
		public String getValue( Session session, String field ) {
			return m_values.getProperty( field );
		}

		@Override
		public String getValue( Session session, String field, String def ) {
			return m_values.getProperty( field, def );
		}

		@Override
		public String getRecordSource() {
			return m_values.getProperty( "RSRC", "LOCAL" );
		}
	}
}
