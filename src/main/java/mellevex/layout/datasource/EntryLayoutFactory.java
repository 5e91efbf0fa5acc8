package mellevex.layout.datasource;

import mellevex.exception.IMException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The layout types whose records are kept in database tables, read from the resource
 * mellevex/layout/layouttypes.properties:
 * <pre>
 * &lt;type&gt;=&lt;alias&gt; &lt;alias&gt; ...   (the first alias is the root table)
 * &lt;type&gt;.&lt;alias&gt;=&lt;table&gt;,&lt;ID column&gt;[+&lt;ID column&gt;...][,&lt;column holding the root's first ID&gt;]
 * </pre>
 */
public class EntryLayoutFactory {

	/** The alias of the study table, and the layout type of study pages. */
	public static final String studyTable = "study";

	private static final Properties TYPES = new Properties();

	static {
		try ( InputStream in = EntryLayoutFactory.class.getResourceAsStream( "/mellevex/layout/layouttypes.properties" ) ) {
			if ( in != null )
				TYPES.load( in );
		} catch ( IOException e ) {
			throw new IllegalStateException( e );
		}
	}

	/** One table of a layout type. */
	public static class TableDef implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
		public final String m_alias;
		public final String m_table;
		public final List<String> m_idColumns;
		public final String m_linkColumn;

		TableDef( String alias, String[] def ) {
			m_alias = alias;
			m_table = def[0].trim();
			m_idColumns = Arrays.asList( def[1].trim().split( "\\+" ) );
			m_linkColumn = def.length > 2 ? def[2].trim() : null;
		}
	}

	public static DBLayoutDataSource getDefaultDBLDS( String layoutType ) throws IMException {
		return new DBLayoutDataSource( layoutType );
	}

	static List<TableDef> getTables( String layoutType ) throws IMException {
		String aliases = TYPES.getProperty( layoutType );
		if ( aliases == null )
			throw new IMException( "Unknown layout type: " + layoutType );
		List<TableDef> tables = new ArrayList<>();
		for ( String alias : aliases.trim().split( "\\s+" ) ) {
			String def = TYPES.getProperty( layoutType + "." + alias );
			if ( def == null || def.split( "," ).length < 2 )
				throw new IMException( "Layout type " + layoutType + ": table " + alias + " is not defined" );
			tables.add( new TableDef( alias, def.split( "," ) ) );
		}
		return tables;
	}

	/** The table of an alias; "" is the root table. */
	static TableDef find( List<TableDef> tables, String alias ) {
		if ( alias.length() == 0 )
			return tables.get( 0 );
		for ( TableDef def : tables )
			if ( def.m_alias.equals( alias ) )
				return def;
		return null;
	}
}
