package mellevex.layout.impl;

import com.calretro.pacs.app.broker.table.TableBrokerFacade;
import com.calretro.pacs.app.broker.table.internals.CellImpl;
import com.calretro.pacs.app.broker.table.internals.ColumnImpl;
import com.calretro.pacs.app.broker.table.internals.SimpleHeader;
import com.calretro.pacs.common.interfaces.result.SingleRowResult;
import com.calretro.pacs.common.interfaces.table.Column;
import com.calretro.pacs.common.interfaces.table.FieldManager;
import com.calretro.pacs.common.interfaces.table.TableDescriptor;
import com.calretro.pacs.common.interfaces.table.TableParams;
import com.calretro.pacs.common.interfaces.table.TopCell;
import com.calretro.pacs.connector.Connector;
import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMISubstituteCore;
import com.calretro.rmisubstitute.RmiPeerType;
import com.calretro.rmisubstitute.param.RmiSessionInfo;

import mellevex.dotcom.proliferate.ProliferateEntry;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.jsputil.JspSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.EntryLayoutDataSource;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * The admin page of one layout type: the table of its records (through the table broker), and by
 * the request's cOp the form of a new (New) or existing (Edit) record, the confirmation of a
 * deletion (Delete), or the commit of a posted form or confirmation (Commit), which is logged and
 * proliferated and followed by the table. The record is named by c&lt;ID&gt;, ID being the first
 * required field. A subclass says what is particular to its type.
 */
public abstract class LayoutImpl {

	protected final JspSession m_js;
	protected final String m_layoutType;
	/** The layout of the record form, a template cloned for each rendering. */
	private LayoutPart m_form;

	protected LayoutImpl( final JspSession js, final String layoutType ) {
		m_js = js;
		m_layoutType = layoutType;
	}

	/**
	 * The page of a layout type, its record form being the layout the host page built for the type.
	 *
	 * @throws IMException for a type without an admin page
	 */
	public static LayoutImpl create( JspSession js, String layoutType, LayoutPart form ) throws IMException {
		LayoutImpl impl;
		if ( "practice".equals( layoutType ) )
			impl = new PracticeLayoutImpl( js, layoutType );
		else
			throw new IMException( "No admin page for layout type " + layoutType );
		impl.m_form = form;
		return impl;
	}

	/** The URL of this page. */
	protected String getPage() {
		return m_js.m_request.getRequestURI();
	}

	protected abstract Column getActionColumn( TableDescriptor tdesc );

	/** The toolbar above the table, in order. */
	protected abstract List<TopCell> getTopCells( TableDescriptor tdesc );

	/** The fields read even when not shown; the first is the record's ID. */
	protected abstract String[] getRequiredFields();

	protected abstract String getPageTitle();

	/** The kinds of peer devices a committed record is copied to. */
	protected abstract Set<RmiPeerType> getProliferateTargets();

	/** Whether the table takes the page's full width. */
	protected abstract boolean shouldStretch();

	/** Completes the operation-log fields (0LIN the text, 0LTA the level) of a commit. */
	protected abstract void makeAdditionalLogFields( DBLDSEntry entry, Properties logFields );

	/** The message key of the form's title. */
	protected abstract String getEditPageTitleResource();

	/** The message key of the deletion question. */
	protected abstract String getDeleteMessageResource();

	/** The page the request asks for. */
	public String getHtml() throws IMException, SQLException, IOException {
		String op = m_js.getRequestVal( "cOp" );
		String id = m_js.getRequestVal( "c" + getRequiredFields()[0] );
		if ( "New".equals( op ) )
			return getFormHtml( DBLDSEntry.createNewEntry( m_layoutType ), LayoutPart.CREATE );
		if ( "Edit".equals( op ) )
			return getFormHtml( loadEntry( id ), LayoutPart.EDITING );
		if ( "Delete".equals( op ) )
			return getDeleteHtml( loadEntry( id ) );
		if ( "Commit".equals( op ) )
			commit( id == null ? DBLDSEntry.createNewEntry( m_layoutType ) : loadEntry( id ) );
		return getTableHtml();
	}

	private DBLDSEntry loadEntry( String id ) throws IMException, SQLException {
		return DBLDSEntry.createEntryFromDB( m_js.m_session, m_layoutType, new String[] { id } );
	}

	private TableDescriptor getDescriptor( TableParams params ) throws IMException {
		TableDescriptor tdesc = getBroker().getTableDescriptor( m_layoutType, params );
		if ( tdesc == null )
			throw new IMException( "The table broker has no table " + m_layoutType );
		return tdesc;
	}

	private static TableBrokerFacade getBroker() {
		return (TableBrokerFacade) Connector.getInstance().get( TableBrokerFacade.Caller );
	}

	/** The table in the state the request gives: cFields, cSort, cSortDesc, cFilter_&lt;field&gt;, cSeeDeleted, cPage. */
	private String getTableHtml() throws IMException, IOException {
		TableParams params = new TableParams();
		String val = m_js.getRequestVal( "cFields" );
		if ( val != null && val.length() > 0 ) {
			params.m_fields.addAll( Arrays.asList( val.split( "," ) ) );
			for ( String field : getRequiredFields() )
				if ( !params.m_fields.contains( field ) )
					params.m_fields.add( field );
		}
		params.m_sort = m_js.getRequestVal( "cSort" );
		params.m_sortDesc = "yes".equals( m_js.getRequestVal( "cSortDesc" ) );
		params.m_seeDeleted = "yes".equals( m_js.getRequestVal( "cSeeDeleted" ) );
		val = m_js.getRequestVal( "cPage" );
		params.m_page = val == null ? 0 : Integer.parseInt( val );
		for ( String name : Collections.list( m_js.m_request.getParameterNames() ) )
			if ( name.startsWith( "cFilter_" ) )
				params.m_filters.setProperty( name.substring( 8 ), m_js.getRequestVal( name ) );
		TableDescriptor tdesc = getDescriptor( params );
		SingleRowResult[] rows = getBroker().getRows( m_js.m_session, tdesc );

		List<Column> columns = new ArrayList<>();
		columns.add( getActionColumn( tdesc ) );
		FieldManager fm = tdesc.getFieldManager();
		for ( String field : params.m_fields.isEmpty() ? tdesc.getTableProperties().getFields() : params.m_fields )
			columns.add( new ColumnImpl( new SimpleHeader( Helper.htmlEncode( fm.getUiName( field ) ) ), new CellImpl( field ), field ) );

		StringBuilder sb = new StringBuilder( "<form name=\"tableForm\" method=\"post\" action=\"" + getPage() + "\">\n<table><tr>" );
		for ( TopCell cell : getTopCells( tdesc ) )
			sb.append( cell.getHtml( m_js ) );
		sb.append( "</tr></table>\n<table class=\"table\"" ).append( shouldStretch() ? " width=\"100%\"" : "" ).append( ">\n<tr>" );
		for ( Column column : columns )
			sb.append( column.getHeaderHtml() );
		sb.append( "</tr>\n" );
		for ( int r = 0; r < rows.length; r++ ) {
			sb.append( "<tr>" );
			for ( int c = 0; c < columns.size(); c++ )
				sb.append( columns.get( c ).getCellHtml( m_js, fm, rows[r], CellImpl.makeID( r, c ) ) );
			sb.append( "</tr>\n" );
		}
		return page( getPageTitle(), sb.append( "</table>\n</form>\n" ).toString() );
	}

	private String getFormHtml( DBLDSEntry entry, OperatingMode mode ) throws IMException {
		EntryLayoutDataSource ds = new EntryLayoutDataSource( entry );
		LayoutPart form = m_form.clone( null );
		form.check( m_js );
		form.init( m_js );
		return page( LocalizedMessage.getSimpleMessage( getEditPageTitleResource() ),
				startForm( entry ) + form.getHtml( m_js, "", mode, ds, "r1" ) + endForm() );
	}

	/** The question, and a form that commits the record marked deleted. */
	private String getDeleteHtml( DBLDSEntry entry ) throws IMException {
		EntryLayoutDataSource ds = new EntryLayoutDataSource( entry );
		FieldPointer deleted = new FieldPointer( "", getDescriptor( new TableParams() ).getTableProperties().getDeletedField() );
		String name = ds.getFormInputName( m_js.m_session, deleted );
		return page( LocalizedMessage.getSimpleMessage( getEditPageTitleResource() ),
				"<p>" + Helper.htmlEncode( LocalizedMessage.getSimpleMessage( getDeleteMessageResource() ) ) + "</p>\n" + startForm( entry )
						+ hidden( "qe_" + name, "yes" ) + hidden( "qo_" + name, ds.getValue( m_js.m_session, deleted ) ) + endForm() );
	}

	private String startForm( DBLDSEntry entry ) {
		String[] ids = entry.getRootRecord().getRowIDs();
		return "<form name=\"saveForm\" method=\"post\" action=\"" + getPage() + "\">\n" + hidden( "cOp", "Commit" )
				+ ( ids == null ? "" : hidden( "c" + getRequiredFields()[0], ids[0] ) );
	}

	private static String endForm() {
		return "<input type=\"submit\" value=\"OK\">\n</form>\n";
	}

	private static String hidden( String name, String value ) {
		return "<input type=\"hidden\" name=\"" + Helper.htmlEncode( name ) + "\" value=\"" + Helper.htmlEncode( value ) + "\">\n";
	}

	private static String page( String title, String body ) {
		return "<html><head><title>" + Helper.htmlEncode( title ) + "</title></head><body>\n<h2>" + Helper.htmlEncode( title ) + "</h2>\n" + body
				+ "</body></html>\n";
	}

	/**
	 * Takes the posted current values (qe_&lt;form input name&gt;) into the record, commits it, logs
	 * the changed fields and sends the record to the peer devices.
	 */
	private void commit( DBLDSEntry entry ) throws IMException, SQLException {
		new EntryLayoutDataSource( entry );
		StringBuilder changes = new StringBuilder();
		for ( String name : Collections.list( m_js.m_request.getParameterNames() ) ) {
			// a form posts the current value as qe_<name>, or (MultiValueInputMacro on an entry) as <name>
			FieldInstancePointer fip = name.startsWith( "qo_" ) ? null : FieldInstancePointer.decode( name );
			DBLDSEntry.Record record = fip == null ? null : entry.getRecord( fip.m_field.m_stable );
			String value = m_js.getRequestVal( name );
			if ( record == null || value.equals( record.getCurrentValue( fip.m_field.m_sfieldID, "" ) ) )
				continue;
			record.setCurrentValue( fip.m_field.m_sfieldID, value );
			changes.append( changes.length() > 0 ? "\n" : "" ).append( fip.m_field.m_sfieldID ).append( ": " ).append( value );
		}
		entry.commit( m_js.m_session );

		Properties logFields = new Properties();
		logFields.setProperty( "0LIN", changes.toString() );
		logFields.setProperty( "0LTA", m_layoutType );
		makeAdditionalLogFields( entry, logFields );
		try ( PreparedStatement ps = IMEnv.getDB().prepareStatement( "insert into OPERLOG (USERID, LAYOUTTYPE, LOGINFO, LOGLEVEL) values (?, ?, ?, ?)" ) ) {
			ps.setString( 1, m_js.getUserId() );
			ps.setString( 2, m_layoutType );
			ps.setString( 3, logFields.getProperty( "0LIN" ) );
			ps.setString( 4, logFields.getProperty( "0LTA" ) );
			ps.executeUpdate();
		}

		RMIContext ctx = new RMIContext( new RmiSessionInfo( m_js.m_session.getSessionId(), m_js.getUserId(), null, null, null, "ACTIVE", null ) );
		ctx.setSession( m_js.m_session );
		try {
			RMISubstituteCore.invoke( ctx, new ProliferateEntry( entry, getProliferateTargets() ) );
		} catch ( Exception e ) {
			// the record stands here; the peers miss this change
			Helper.ERRORLOG( "LayoutImpl.commit", Helper.throwable2String( e ) );
		}
	}
}
