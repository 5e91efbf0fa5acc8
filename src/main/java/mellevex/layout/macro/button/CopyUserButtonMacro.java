/*
 * Extends the copy button for user records. In create mode it renders a drop-down of user IDs read
 * from the table in m_table, limited by the legal-users clause for the session, next to a refresh
 * link. That link passes the chosen ID as an extra argument. Outside create mode it renders a
 * non-breaking space and reports itself as invisible. The parent's checkProperties still supplies
 * m_table.
 */
package mellevex.layout.macro.button;

import com.calretro.pacs.toolbox.MahagoniToolbox;

import mellevex.dotcom.Dotcom;
import mellevex.jsputil.JspSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.MacroInstancePointer;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

import java.util.Properties;
import java.util.Vector;

public class CopyUserButtonMacro extends CopyButtonMacro
{
	public CopyUserButtonMacro(final LayoutPart parent)
	{
		super( parent );
	}

	@Override
	public String getHtml(
		final JspSession js, 
		final String prefix,
		final OperatingMode operatingMode, 
		final LayoutDataSource _dataSource, 
		final String renderID )
	{
		if( !( _dataSource instanceof DBLayoutDataSource ) )
		{
			throw new RuntimeException( "GenericDBInputMacro should be used with a DBLayoutDataSource." );
		}
		Helper.DEBUG( "copyusermacro runs!" );
		final DBLayoutDataSource dataSource = (DBLayoutDataSource)_dataSource;

		// Uses equalsStrict on CREATE, whereas the parent tests EDITING with equals.
		if( operatingMode.equalsStrict( CREATE ) )
		{
			StringBuffer result = new StringBuffer( 1024 );
			result.append( "<TABLE cellspacing=0 cellpadding=0><TR><TD>" );
			result.append( "<SELECT name=\"cTempID\" id=\"cTempID\">" );

			try
			{
  			// The table name comes straight from the configured property.
  			String qUsers = "select USERID from " +m_table;
  			
				// The earlier choice is reselected after a refresh. It is compared with the
				// plain ID, since the browser posts the option's value decoded.
				String prevCopied = js.getRequestVal( "cTempID" );
				String add = MahagoniToolbox.getQueryPartForLegalUsers( js.m_session );
  			// The WHERE clause is added only when the helper returns a non-empty restriction, so
  			// an empty result lists every USERID in the table.
  			if( !"".equals( add ) )
  			{
  				qUsers += " WHERE " +add;
  			}
				Vector<Properties> qresult = Dotcom.executeQuery( js.m_session, qUsers, null, false );
				Properties[] resultUsers = qresult.toArray( new Properties[ 0 ] );
				for( int i = 0; i < resultUsers.length; i++ )
				{
                    final String id = resultUsers[ i ].getProperty( "USERID" );
                    final String encID = Helper.htmlEncode( id );
					// Both the option value and the label are HTML-encoded, while the selection
					// test compares the raw ID with the posted value.
					result.append( "<OPTION value=\"" + encID + "\"" + ( id.equals( prevCopied ) ? " selected " : "" ) + "> " + encID );
				}
			}
			catch( Throwable th )
			{
				Helper.ERRORLOG( "Exception:" + Helper.throwable2String( th ) );
			}
			result.append("</select>&nbsp;&nbsp;</TD><TD>" );
			MacroInstancePointer mip = new MacroInstancePointer( getID(), dataSource.getIDFieldVals( js.m_session, m_table ) );
			// The extra getValue_select('cTempID') argument sends the currently selected user ID
			// along with the refresh.
			result.append( prefix + "<A HREF=\"javascript:refresh(self.document.saveForm,'" + mip.composeID() + "','Refresh','" + "button" + "',getValue_select( 'cTempID') );\" >" );
			result.append( JSHelper.getJsButton( js.m_browserInfo, "copyButton", LocalizedMessage.getSimpleMessage("ALT_TEXT_COPY_FIELDS") ) );
			result.append( "</a></TD></TR></TABLE>\n" );

			return( result.toString() );
		}
		else
		{
			return( "&nbsp;" );
		}
	}

	@Override
	public boolean isVisible( final JspSession js, final OperatingMode operatingMode, final LayoutDataSource dataSource )
	{
		// Matches getHtml, which only renders the control in create mode.
		return( operatingMode.equalsStrict( CREATE ) );
	}

	@Override
    protected LayoutPart createCloneInstance( final LayoutPart parent )
	{
		return( new CopyUserButtonMacro( parent ) );
	}
}
