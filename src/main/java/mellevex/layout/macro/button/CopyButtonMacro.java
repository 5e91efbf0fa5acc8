/*
 * Renders, in editing mode only, a link that asks the page to refresh for this macro instance. The
 * instance is identified by a MacroInstancePointer built from the macro ID and the record's ID
 * field values in the configured table. In every other mode it renders a non-breaking space and
 * reports itself as invisible. checkProperties must run before getHtml, because getHtml relies on
 * m_table.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.jsputil.JspSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.MacroInstancePointer;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

public class CopyButtonMacro extends ButtonMacro
{
    public CopyButtonMacro( final LayoutPart parent )
    {
        super( parent );
    }

    public static final String TABLE = "table";

    /**
     * Set by checkProperties from the table property and also used by CopyUserButtonMacro.
     */
    public String m_table;

    @Override
    public void checkProperties( final JspSession js ) throws IMException
    {
        m_table = getProperty( TABLE );
        // Only an absent property fails here; an empty string is accepted.
        if( m_table == null )
        {
            throw new IMException( "Required property \"" + TABLE + "\" missing in CopyButtonMacro" + getID() + "!" );
        }
    }

    @Override
    public String getHtml( final JspSession js
                         , final String prefix
                         , final OperatingMode operatingMode
                         , final LayoutDataSource _dataSource
                         , final String renderID )
    {
        // The ID field values needed for the pointer are only available from a DBLayoutDataSource.
        if( !( _dataSource instanceof DBLayoutDataSource ) )
        {
            throw new RuntimeException( "GenericDBInputMacro should be used with a DBLayoutDataSource." );
        }
        final DBLayoutDataSource dataSource = (DBLayoutDataSource)_dataSource;

        if( operatingMode.equals( EDITING ) )
        {
            StringBuffer result = new StringBuffer( 1024 );

            // The composed pointer ID is what refresh receives, telling the server which macro and
            // record the copy request targets.
            MacroInstancePointer mip = new MacroInstancePointer( getID(), dataSource.getIDFieldVals( js.m_session, m_table ) );

            // The prefix goes before the anchor, and "button" is passed as the refresh kind.
            result.append( prefix + "<A HREF=\"javascript:refresh(self.document.saveForm,'" + mip.composeID() + "','Refresh','" + "button" + "');\" >" );
            result.append( JSHelper.getJsButton( js.m_browserInfo, "copyButton", LocalizedMessage.getSimpleMessage("ALT_TEXT_COPY_FIELDS") ) );
            result.append( "</a>\n" );

            return( result.toString() );
        }
        else
        {
            return( "&nbsp;" );
        }
    }

    @Override
    public void init( final JspSession js ) throws IMException
    {
    }

    @Override
    public boolean isVisible( final JspSession js
                            , final OperatingMode operatingMode
                            , final LayoutDataSource dataSource )
    {
        // Matches getHtml, which only produces the link in editing mode.
        return( operatingMode.equals( EDITING ) );
    }

    @Override
    protected LayoutPart createCloneInstance( final LayoutPart parent )
    {
        return( new CopyButtonMacro( parent ) );
    }
}
