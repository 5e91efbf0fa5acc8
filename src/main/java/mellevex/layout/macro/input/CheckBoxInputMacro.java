/*
 * Binds a yes/no field, named by the "content" property, to a checkbox. checkProperties builds the
 * field pointer that getHtml, getValue, getFieldName, getFocusID and getFieldPointer all read. In
 * editing mode with an editable field, the value is carried in a hidden "qe_" input next to a
 * "qo_" input holding the original value, and the visible checkbox is wired to them by script. In
 * any other case the plain text "yes" or "no" is returned.
 */
package mellevex.layout.macro.input;

import com.calretro.pacs.app.broker.table.TableBrokerFacade;
import com.calretro.pacs.connector.Connector;

import mellevex.exception.IMException;
import mellevex.jsputil.JspSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.EntryLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

public class CheckBoxInputMacro extends InputMacro {

	public CheckBoxInputMacro( LayoutPart parent ) {
		super( parent );
	}

	/**
	 * Stays null until checkProperties has run.
	 */
	public FieldPointer m_field;

	/**
	 * Checks whether this macro has all necessary properties set. For this macro it is only the "content"-property.
	 * 
	 * @param js The JspSession of the current client.
	 * @throws mellevex.exception.IMException In case any required parameters are missing or contain garbage.
	 */
	@Override
	public void checkProperties( JspSession js ) throws IMException {
		// A present ID gets a leading space, so the error text ends "...CheckBoxInputMacro myId!"
		// with an ID and "...CheckBoxInputMacro!" without one.
		String id = getID();
		if ( id == null )
			id = "";
		else
			id = " " + id;

		String datalink = getProperty( "content" );

		if ( datalink == null )
			throw new IMException( "Required property \"content\" missing in CheckBoxInputMacro" + id + "!" );

		m_field = new FieldPointer( this, datalink );
	}

	@Override
	public String getFocusID( JspSession js, DBLayoutDataSource dataSource ) {
		// The focus target is the visible checkbox, whose id is the "qe_" form name plus "_CB". A
		// non-editable field yields null.
		return dataSource.isEditable( js.m_session, m_field ) ? "qe_" + dataSource.getFormInputName( js.m_session, m_field ) + "_CB" : null;
	}

	/**
	 * Normally nothing needs to be done here. For the case something needs to be initialized override this method
	 * 
	 * @param js The JspSession of the current client.
	 * @throws mellevex.exception.IMException In case something unexpected happened
	 */
	@Override
	public void init( JspSession js ) throws IMException {
		return;
	}

	@Override
	protected String getFieldName() {
		TableBrokerFacade tb = (TableBrokerFacade) Connector.getInstance().get( TableBrokerFacade.Caller );
		return tb.getUiName( m_field.m_sfieldID );
	}

	@Override
	protected String getValue( JspSession js, LayoutDataSource dataSource ) {
		return dataSource.getValue( js.m_session, m_field );
	}

	@Override
	public FieldPointer getFieldPointer() {
		return m_field;
	}

	@Override
	protected LayoutPart createCloneInstance( LayoutPart parent ) {
		return new CheckBoxInputMacro( parent );
	}

	@Override
	public String getHtml( JspSession js, String prefix, OperatingMode operationMode, LayoutDataSource dataSource, String renderID ) {
		// Only the exact string "yes" counts as checked. "Yes", empty or null all become "no".
		boolean checked = "yes".equals( dataSource.getValue( js.m_session, m_field ) );
		String value = checked ? "yes" : "no";

		String origValue = value;
		// For entry data sources the stored original is used, with null mapped to empty. Other
		// sources reuse the normalized value.
		if ( dataSource instanceof EntryLayoutDataSource ) {
			origValue = ( (EntryLayoutDataSource) dataSource ).getOriginalValue( js.m_session, m_field );
			if ( origValue == null )
				origValue = "";
		}

		String formName = "qe_" + dataSource.getFormInputName( js.m_session, m_field );
		String origFormName = "qo_" + dataSource.getFormInputName( js.m_session, m_field );

		if ( EDITING.equals( operationMode ) && dataSource.isEditable( js.m_session, m_field ) ) {
			// The value here is always "yes" or "no", so it needs no HTML encoding, unlike the
			// original value below.
			StringBuffer result = new StringBuffer( "<input type=hidden name=\"" + formName + "\" " +
					"id=\"" + formName + "\" value=\"" + value + "\">" );
			result.append( "<input type=hidden name=\"" + origFormName + "\" " +
					"id=\"" + origFormName + "\" value=\"" + Helper.htmlEncode( origValue ) + "\">" );

			// The checkbox has an empty name, so the browser does not submit it itself. Its change
			// handler is given the hidden input's name, plus true only when the "refresh" property
			// is exactly "true".
			result.append(
					"<input " +
							( checked ? "checked=\"checked\" " : "" ) +
							"type=checkbox id=\"" + formName + "_CB\" name=\"\"" +
							"onChange=\"adjustCBState(this, '" + formName + "', " + ( "true".equals( getProperty( "refresh" ) ) ) + ")\">" +
							"<SCRIPT language=\"JavaScript\">" +
							"registerInput('" + formName + "', 'checkboxYN');" +
							"</SCRIPT>\n" );
			return result.toString();
		}
		// Outside editing, or for a non-editable field, the normalized text is returned with no
		// prefix.
		return value;
	}

}
