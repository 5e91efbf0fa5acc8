package mellevex.layout.macro.input;

import com.calretro.pacs.app.broker.table.TableBrokerFacade;
import com.calretro.pacs.connector.Connector;

import mellevex.exception.IMException;
import mellevex.jsputil.JspSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.date.IMTypeTM;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Edits a date field and a time field together as one date/time control.
 */
public class DateTimeInputMacro extends InputMacro {

	public DateTimeInputMacro( LayoutPart parent ) {
		super( parent );
	}

	protected static final Map<String, Object> PROPERTYMAP = new HashMap<>();

	private FieldPointer m_dateField;
	private FieldPointer m_timeField;

	/**
	 * Checks whether this macro has all necessary properties set. For this macro it is only the "content"-property.
	 * 
	 * @param js The JspSession of the current client.
	 * @throws mellevex.exception.IMException In case any required parameters are missing or contain garbage.
	 */
	@Override
	public void checkProperties( JspSession js ) throws IMException {
		String id = getID();
		if ( id == null )
			id = "";
		else
			id = " " + id;

		String datalink = getProperty( "content" );
		if ( datalink == null )
			throw new IMException( "Required property \"content\" missing in DateTimeInputMacro" + id + "!" );

		// Format of "content": an optional table prefix before the first "_", then the date and
		// time fields split at the first "+". "t_d+h" gives prefix "t", date "d" and time "h".
		// "d+h" gives an empty prefix. A value without "+" is rejected.
		String tablePrefix = "";
		String fields = datalink;
		int p = datalink.indexOf( "_" );
		if ( p >= 0 ) {
			tablePrefix = datalink.substring( 0, p );
			fields = datalink.substring( p + 1 );
		}

		p = fields.indexOf( "+" );
		if ( p < 0 )
			throw new IMException( "Property \"content\" is malformed in DateTimeInputMacro" + id + ": " + datalink );

		String dateFld = fields.substring( 0, p );
		String timeFld = fields.substring( p + 1 );

		m_dateField = new FieldPointer( tablePrefix, dateFld );
		m_timeField = new FieldPointer( tablePrefix, timeFld );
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
	public String getHtml( JspSession js, String prefix, OperatingMode operationMode, LayoutDataSource dataSource, String renderID ) {
		// The date defaults to "". The time may be null, in which case no "_" part is appended to
		// the combined value.
		String recDate = dataSource.getValue( js.m_session, m_dateField, "" );
		String recTime = dataSource.getValue( js.m_session, m_timeField );

		// Make sure we have a proper canonical form:
		String date = IMType.getTypeFor( "DA" ).canonize( recDate );
		if ( recTime != null )
			date = date + "_" + IMType.getTypeFor( "TM" ).canonize( recTime );

		// now edit/display as appropriate:
		if ( operationMode.equals( EDITING ) && !operationMode.equalsStrict( BATCHAPPROVING ) && dataSource.isEditable( js.m_session, m_dateField ) ) {
			StringBuilder result = new StringBuilder();

			try {
				String format = "mm/dd/yyyy hh:mm";

				result.append( "&nbsp;" );

				// Element 0 is the date part and element 1 the time part.
				String[] datetime = IMTypeDA_TM.parseDateTime( date );
				result.append( prefix + "<a alt=\"" + format + "\" title=\"" + format + "\">" );

				// we have to use directly the types here so we can have finer grain in the input ids:
				result.append( ( (IMTypeDA) IMType.getTypeFor( "DA" ) ).inputShort( dataSource.getFormInputName( js.m_session, m_dateField ), datetime[0], false, null ) +
						"&nbsp;" + IMTypeTM.getReportTimeInput( dataSource.getFormInputName( js.m_session, m_timeField ), datetime[1] ) );

				result.append( prefix + "</a>" );

				// We must register these inputs too, so they get properly validated:
				result.append( "<script language=javascript>registerInput(\"" + dataSource.getFormInputName( js.m_session, m_dateField ) + "\",\"DA\");" +
						"registerInput(\"" + dataSource.getFormInputName( js.m_session, m_timeField ) + "\",\"TM\");</script>" );

				return result.toString();
			} catch ( IOException e ) {
				/* ignored */
			}
		}

		return IMType.getTypeFor( "DA_TM" ).displayReport( js.m_session, date );
	}

	@Override
	public String getFocusID( JspSession js, DBLayoutDataSource dataSource ) {
		// Focus goes to the date input. The time input is never the focus target.
		if ( dataSource.isEditable( js.m_session, m_dateField ) )
			return ( (IMTypeDA) IMType.getTypeFor( "DA" ) ).getInputFocusID( dataSource.getFormInputName( js.m_session, m_dateField ) );
		return null;
	}

	@Override
	protected String getFieldName() {
		TableBrokerFacade tb = (TableBrokerFacade) Connector.getInstance().get( TableBrokerFacade.Caller );
		return tb.getUiName( m_dateField.m_sfieldID );
	}

	@Override
	protected String getValue( JspSession js, LayoutDataSource dataSource ) {
		// The values are joined with no separator. A null value appears as the text "null".
		return dataSource.getValue( js.m_session, m_dateField ) + "" + dataSource.getValue( js.m_session, m_timeField );
	}

	@Override
	public FieldPointer getFieldPointer() {
		// Only the date field is exposed, and as a new pointer copied from it.
		return new FieldPointer( m_dateField );
	}

	@Override
	protected LayoutPart createCloneInstance( LayoutPart parent ) {
		return new DateTimeInputMacro( parent );
	}

}
