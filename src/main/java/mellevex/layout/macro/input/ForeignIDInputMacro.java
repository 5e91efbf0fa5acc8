package mellevex.layout.macro.input;

import com.calretro.pacs.services.usermanager.client.Session;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.jsputil.JspSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of macros that edit a field holding the ID of a row of another table and show that row's
 * display columns.
 * <p>
 * Properties: content (table_field of the ID in the record), disptables (display tables, comma
 * separated, at least one), dispid (their ID column), dispcols (display columns, comma separated),
 * adjustcols (optional: record fields whose values narrow the choice), displayall and refresh
 * ("true"), addnew (optional: page that adds a row to the display table).
 */
public abstract class ForeignIDInputMacro extends InputMacro {

	protected String m_sIDTableName;
	protected String m_sIDColid;
	protected String m_sDispIDColid;
	protected List<String> m_lDispTableNames;
	protected List<String> m_lDispColids;
	protected List<String> m_lAdjustColids;
	protected boolean m_bdisplayAll;
	protected boolean m_bshouldRefresh;

	protected ForeignIDInputMacro( LayoutPart parent ) {
		super( parent );
	}

	@Override
	public void checkProperties( JspSession js ) throws IMException {
		String content = getProperty( "content" );
		if ( content == null )
			throw new IMException( "Required property \"content\" missing in " + getClass().getName() + "!" );
		FieldPointer fp = new FieldPointer( this, content );
		m_sIDTableName = fp.m_stable;
		m_sIDColid = fp.m_sfieldID;
		m_lDispTableNames = getList( "disptables", true );
		m_lDispColids = getList( "dispcols", true );
		m_sDispIDColid = getProperty( "dispid" );
		if ( m_sDispIDColid == null )
			throw new IMException( "Required property \"dispid\" missing in " + getClass().getName() + "!" );
		m_lAdjustColids = getList( "adjustcols", false );
		m_bdisplayAll = "true".equals( getProperty( "displayall" ) );
		m_bshouldRefresh = "true".equals( getProperty( "refresh" ) );
	}

	private List<String> getList( String property, boolean required ) throws IMException {
		String value = getProperty( property );
		if ( value == null || value.trim().length() == 0 ) {
			if ( required )
				throw new IMException( "Required property \"" + property + "\" missing in " + getClass().getName() + "!" );
			return null;
		}
		return Arrays.asList( value.trim().split( "\\s*,\\s*" ) );
	}

	@Override
	public void init( JspSession js ) throws IMException {
		return;
	}

	/**
	 * The display rows of the given ID: [0] the ID, [1] all display columns joined by a space, [2]
	 * the first display column.
	 */
	public List<String[]> getDispVals( Session session, String idValue, DBLayoutDataSource ds ) {
		List<String[]> result = new ArrayList<>();
		String sql = "select " + m_sDispIDColid + ", " + String.join( ", ", m_lDispColids ) + " from " + String.join( ", ", m_lDispTableNames ) + " where "
				+ m_sDispIDColid + " = ?";
		try ( PreparedStatement ps = IMEnv.getDB().prepareStatement( sql ) ) {
			ps.setString( 1, idValue );
			try ( ResultSet rs = ps.executeQuery() ) {
				while ( rs.next() ) {
					StringBuilder all = new StringBuilder();
					for ( int i = 2; i <= m_lDispColids.size() + 1; i++ ) {
						String v = rs.getString( i );
						if ( v != null )
							all.append( all.length() > 0 ? " " : "" ).append( v );
					}
					String first = rs.getString( 2 );
					result.add( new String[] { rs.getString( 1 ), all.toString(), first == null ? "" : first } );
				}
			}
		} catch ( SQLException e ) {
			Helper.ERRORLOG( "ForeignIDInputMacro: " + sql + ": " + Helper.throwable2String( e ) );
		}
		return result;
	}

	/** The adjust columns with the record's values, as URL query parameters. */
	public String getqueryURL( Session session, LayoutDataSource ds ) {
		StringBuilder query = new StringBuilder();
		for ( String col : m_lAdjustColids ) {
			String v = ds.getValue( session, new FieldPointer( m_sIDTableName, col ) );
			query.append( query.length() > 0 ? "&" : "" ).append( col ).append( "=" ).append( Helper.URLEncodeUTF8( v == null ? "" : v ) );
		}
		return query.toString();
	}

	/** A cell with a button that opens the "addnew" page while editing, or "". */
	public String checkForAddNew( JspSession js, OperatingMode operatingMode, LayoutDataSource ds, String fieldName ) {
		String page = getProperty( "addnew" );
		if ( page == null || !operatingMode.equals( EDITING ) )
			return "";
		return "<td>&nbsp;" + JSHelper.getJsButtonLink( js.m_browserInfo, "void IMpopupIfNotRefresh('" + page + "?cInputID=" + Helper.URLEncodeUTF8( fieldName )
				+ "', 'Add_new', 800, 400)", "newButton", 0, 0, "+" ) + "</td>\n";
	}

	@Override
	public String getFocusID( JspSession js, DBLayoutDataSource dataSource ) {
		return null;
	}

	@Override
	protected String getFieldName() {
		String name = getFieldUIName( m_sIDColid );
		return name != null ? name : m_sIDColid;
	}

	@Override
	protected String getValue( JspSession js, LayoutDataSource dataSource ) {
		return dataSource.getValue( js, getFieldPointer() );
	}

	@Override
	public FieldPointer getFieldPointer() {
		return new FieldPointer( m_sIDTableName, m_sIDColid );
	}
}
