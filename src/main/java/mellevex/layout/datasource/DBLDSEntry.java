package mellevex.layout.datasource;

import com.calretro.pacs.services.usermanager.client.Session;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.layout.datasource.pointer.RecordPointer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * One record of a layout type: a row of the root table and, per further table, the row whose link
 * column holds the root's first ID. Loaded from and committed to the database.
 */
public class DBLDSEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String m_layoutType;
	private final Map<String, Record> m_records = new LinkedHashMap<>();
	private transient DBLayoutDataSource m_dataSource;

	private DBLDSEntry( String layoutType, Connection con ) throws IMException, SQLException {
		m_layoutType = layoutType;
		for ( EntryLayoutFactory.TableDef def : EntryLayoutFactory.getTables( layoutType ) ) {
			Record record = new Record( def );
			// an empty select gives the columns of a record not found
			record.load( con, def.m_idColumns.subList( 0, 1 ), new String[] { null } );
			m_records.put( def.m_alias, record );
		}
	}

	/** A new record with empty fields. */
	public static DBLDSEntry createNewEntry( String layoutType ) throws IMException, SQLException {
		return new DBLDSEntry( layoutType, IMEnv.getDB() );
	}

	/** The record of the root row with the given IDs; IMException if there is none. */
	public static DBLDSEntry createEntryFromDB( Session session, String layoutType, String[] rowIDs ) throws IMException, SQLException {
		Connection con = IMEnv.getDB();
		DBLDSEntry entry = new DBLDSEntry( layoutType, con );
		Record root = entry.getRootRecord();
		if ( rowIDs == null || !root.load( con, root.m_def.m_idColumns, rowIDs ) )
			throw new IMException( "No " + layoutType + " record " + Arrays.toString( rowIDs ) );
		for ( Record record : entry.m_records.values() ) {
			if ( record != root && record.m_def.m_linkColumn != null )
				record.load( con, Arrays.asList( record.m_def.m_linkColumn ), new String[] { rowIDs[0] } );
		}
		return entry;
	}

	public String getLayoutType() {
		return m_layoutType;
	}

	public DBLayoutDataSource getDataSource() {
		return m_dataSource;
	}

	public void setDataSource( DBLayoutDataSource dataSource ) {
		m_dataSource = dataSource;
	}

	public Record getRootRecord() {
		return m_records.values().iterator().next();
	}

	/** The record of a table alias ("" for the root), null if the layout type has no such table. */
	public Record getRecord( String alias ) {
		return alias.length() == 0 ? getRootRecord() : m_records.get( alias );
	}

	/**
	 * Writes the changed fields: inserts the records not yet in the database (the root first, as the
	 * others link to it), updates the others.
	 */
	public void commit( Session session ) throws IMException, SQLException {
		if ( m_dataSource == null )
			throw new IMException( "The " + m_layoutType + " record has no data source" );
		Connection con = IMEnv.getDB();
		for ( Record record : m_records.values() )
			record.commit( con, getRootRecord().m_rowIDs );
	}

	/** The row of one table: current values, the values as loaded, and the row's IDs. */
	public static class Record implements Serializable {
		private static final long serialVersionUID = 1L;
		private final EntryLayoutFactory.TableDef m_def;
		private final Set<String> m_columns = new LinkedHashSet<>();
		private Properties m_current = new Properties();
		private Properties m_original = new Properties();
		private String[] m_rowIDs;
		/** received from another device: all values are written, inserted if the row is not here */
		private transient boolean m_received;

		Record( EntryLayoutFactory.TableDef def ) {
			m_def = def;
		}

		public String getCurrentValue( String field, String def ) {
			return m_current.getProperty( field, def );
		}

		public String getOriginalValue( String field ) {
			return m_original.getProperty( field );
		}

		/** Sets a column of the table; null empties it. Other names are ignored. */
		public void setCurrentValue( String field, String value ) {
			if ( !m_columns.contains( field ) )
				return;
			if ( value == null )
				m_current.remove( field );
			else
				m_current.setProperty( field, value );
		}

		public String[] getRowIDs() {
			return m_rowIDs;
		}

		public RecordPointer getRecPointer() {
			return new RecordPointer( m_def.m_alias, m_rowIDs );
		}

		private boolean load( Connection con, List<String> keys, String[] values ) throws SQLException {
			StringBuilder sql = new StringBuilder( "select * from " + m_def.m_table + " where " );
			for ( int i = 0; i < keys.size(); i++ )
				sql.append( i > 0 ? " and " : "" ).append( keys.get( i ) ).append( " = ?" );
			try ( PreparedStatement ps = con.prepareStatement( sql.toString() ) ) {
				for ( int i = 0; i < keys.size(); i++ )
					ps.setString( i + 1, values[i] );
				try ( ResultSet rs = ps.executeQuery() ) {
					ResultSetMetaData md = rs.getMetaData();
					for ( int i = 1; i <= md.getColumnCount(); i++ )
						m_columns.add( md.getColumnLabel( i ) );
					if ( !rs.next() )
						return false;
					for ( int i = 1; i <= md.getColumnCount(); i++ ) {
						String v = rs.getString( i );
						if ( v != null )
							m_current.setProperty( md.getColumnLabel( i ), v );
					}
				}
			}
			m_original = (Properties) m_current.clone();
			m_rowIDs = idValues();
			return true;
		}

		private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			m_original = new Properties();
			m_received = true;
		}

		private String[] idValues() {
			String[] ids = new String[m_def.m_idColumns.size()];
			for ( int i = 0; i < ids.length; i++ )
				ids[i] = m_current.getProperty( m_def.m_idColumns.get( i ) );
			return ids;
		}

		private void commit( Connection con, String[] rootIDs ) throws SQLException {
			if ( m_def.m_linkColumn != null && rootIDs != null && m_current.getProperty( m_def.m_linkColumn ) == null && m_current.size() > 0 )
				m_current.setProperty( m_def.m_linkColumn, rootIDs[0] );
			List<String> changed = new ArrayList<>();
			for ( String col : m_columns ) {
				String now = m_current.getProperty( col );
				if ( now == null ? m_original.getProperty( col ) != null : !now.equals( m_original.getProperty( col ) ) )
					changed.add( col );
			}
			if ( changed.isEmpty() )
				return;
			String sql;
			if ( m_rowIDs == null )
				sql = "insert into " + m_def.m_table + " (" + String.join( ", ", changed ) + ") values (" + String.join( ", ", java.util.Collections.nCopies( changed.size(), "?" ) ) + ")";
			else
				sql = "update " + m_def.m_table + " set " + String.join( " = ?, ", changed ) + " = ? where " + String.join( " = ? and ", m_def.m_idColumns ) + " = ?";
			try ( PreparedStatement ps = con.prepareStatement( sql, Statement.RETURN_GENERATED_KEYS ) ) {
				int n = 0;
				for ( String col : changed )
					ps.setString( ++n, m_current.getProperty( col ) );
				if ( m_rowIDs != null )
					for ( String id : m_rowIDs )
						ps.setString( ++n, id );
				if ( ps.executeUpdate() == 0 && m_received && m_rowIDs != null ) {
					m_rowIDs = null;
					commit( con, rootIDs );
					return;
				}
				if ( m_rowIDs == null && m_current.getProperty( m_def.m_idColumns.get( 0 ) ) == null ) {
					try ( ResultSet keys = ps.getGeneratedKeys() ) {
						if ( keys.next() )
							m_current.setProperty( m_def.m_idColumns.get( 0 ), keys.getString( 1 ) );
					}
				}
			}
			m_original = (Properties) m_current.clone();
			m_rowIDs = idValues();
		}
	}
}
