package mellevex.layout.macro.input;

import com.calretro.pacs.app.broker.table.TableBrokerFacade;
import com.calretro.pacs.connector.Connector;

import mellevex.jsputil.JspSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;

/**
 * A macro that edits one field of the record. With property mandatory=true an empty value is
 * reported by checkMandatory.
 */
public abstract class InputMacro extends Macro {

	public static final String MANDATORY = "mandatory";

	protected InputMacro( LayoutPart parent ) {
		super( parent );
	}

	/** The id of the element to focus, or null if the field cannot get the focus. */
	public abstract String getFocusID( JspSession js, DBLayoutDataSource dataSource );

	protected abstract String getFieldName();

	protected abstract String getValue( JspSession js, LayoutDataSource dataSource );

	public abstract FieldPointer getFieldPointer();

	/** The table broker's UI name of a field, or null if it has none. */
	protected String getFieldUIName( String fieldID ) {
		return ( (TableBrokerFacade) Connector.getInstance().get( TableBrokerFacade.Caller ) ).getUiName( fieldID );
	}

	@Override
	public void checkMandatory( JspSession js, Validator v ) {
		if ( !"true".equals( getProperty( MANDATORY ) ) )
			return;
		String value = getValue( js, v.getDataSource() );
		if ( value == null || value.trim().length() == 0 )
			v.addError( "A mandatory field is empty: " + getFieldName() );
	}
}
