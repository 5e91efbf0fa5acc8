/*
 * Renders a listen-dictation control from the addendum soundreference field. Print-friendly mode
 * gets only a non-breaking space, and a null reference gets a plain button with no link. With a
 * reference, legacy mode links straight to the reference in a new window. Otherwise the link
 * toggles a dictation panel and emits script holding the localized panel labels. checkProperties
 * sets the legacy flag, so it must run before getHtml.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.jsputil.JspSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

import java.util.Properties;

public class DictationButtonMacro extends ButtonMacro
{
    private static final String USEMEDIACONTROL = "useMediaControl";
	private boolean m_bIsLegacy = false;

	/**
	 * Each key here is localized and sent to the page as DictationLangResMap for the panel's
	 * labels.
	 */
	private static final String JSLANGRESOURCES[] =
		{ "DICTATION_SKIP_BACK"
        , "DICTATION_HALF_SPEED"
        , "DICTATION_NORMAL_SPEED"
        , "DICTATION_DOUBLE_SPEED"
        , "DICTATION_CLOSE"
         };
	
	private static final FieldPointer SOUNDREFERENCE = new FieldPointer( "addendum", "soundreference" );

	public DictationButtonMacro( final LayoutPart parent )
	{
		super( parent );
	}

	@Override
	public void init( final JspSession js ) throws IMException
	{
	}

	@SuppressWarnings( "boxing" )
    @Override
	public String getHtml( final JspSession js,
                           final String prefix,
                           final OperatingMode operatingMode,
                           final LayoutDataSource dataSource,
                           final String renderID )
	{
		if( operatingMode.equals( PRINTFRIENDLY ) )
		{
			return( "&nbsp;" );
		}
		String soundReference = dataSource.getValue( js.m_session, SOUNDREFERENCE );
		String buttonHtml = "";
		// Only null counts as having no recording; an empty string still takes the link path.
		if( soundReference != null )
		{
			// Chooses between an image button and a localized text button; the no-reference branch
			// below uses a different image and passes true instead of false.
			if( getRoot().preferGraphicButtons() )
			{
				buttonHtml = JSHelper.getJsButton( js.m_browserInfo, "/art/b/play.png", LocalizedMessage.getSimpleMessage("BUTTON_LISTEN_DICTATION") );
			}
			else
			{
				buttonHtml = JSHelper.getJsLocalizedButton( "BUTTON_LISTEN_DICTATION", "BUTTON_LISTEN_DICTATION", false );
			}
			// The legacy branch returns before any .wav rewrite, so it links to the reference
			// exactly as stored.
			if( m_bIsLegacy )
			{
				return( "<A HREF=\"" + Helper.htmlEncode( soundReference ) + "\" onMouseOver=\"window.status='Listen Dictation'; return true\" target=\"_blank\">" + buttonHtml + "</a>" );
			}
			String path = soundReference;
			String query = "";
			// Splits off the query string at the last '?'; a '?' at index 0 is not treated as a
			// split point because of p > 0.
			int p = soundReference.lastIndexOf( '?' );
			if( p > 0 )
			{
				path = soundReference.substring( 0, p );
				query = soundReference.substring( p );
			}
			// Appends rather than replaces the extension, matched case-insensitively. Example:
			// "rec/a.WAV?id=5" gives path "rec/a.WAV" and query "?id=5", which becomes
			// "rec/a.WAV.mp3?id=5".
			if( path.toLowerCase().endsWith( ".wav" ) )
			{
				soundReference = path + ".mp3" + query;
			}
			
			Properties langResPrp = new Properties();
			for( String res : JSLANGRESOURCES )
			{
				langResPrp.setProperty( res, LocalizedMessage.getSimpleMessage( res ) );
			}
			StringBuilder res = new StringBuilder();
			// The same rewritten reference is both the getDictationPanel argument and
			// currentDictationPanelId; addLoadEvent registers the key listener once the page has
			// loaded.
			res.append( "<a href=\"#\" onclick=\"getDictationPanel( " + Helper.htmlEncode( JSHelper.toJSON( soundReference ) ) + " ).togglePanel( event );return false;\" onMouseOver=\"window.status='Listen Dictation'; return true\">" + buttonHtml + "</a>" + "\n" +
	                    "<SCRIPT language=\"JavaScript\">" + "\n" +
                        "var DictationLangResMap = " + JSHelper.toJSON( langResPrp ) + ";\n" +
	                    "var currentDictationPanelId = " + JSHelper.toJSON( soundReference ) + ";\n" +
	                    "addLoadEvent(registerDictationPanelKeyListener);" + "\n" +
	                    "</SCRIPT>" + "\n" + 
			            "" ); 
			
			return res.toString();
		}
		else
		{
			if( getRoot().preferGraphicButtons() )
			{
				buttonHtml = JSHelper.getJsButton( js.m_browserInfo, "/art/b/play.d.png", LocalizedMessage.getSimpleMessage("BUTTON_LISTEN_DICTATION") );
			}
			else
			{
				buttonHtml = JSHelper.getJsLocalizedButton( "BUTTON_LISTEN_DICTATION", "BUTTON_LISTEN_DICTATION", true );
			}
			return( buttonHtml );
		}
	}

	@Override
	public void checkProperties( final JspSession js ) throws IMException
	{
		// Legacy mode turns on only when useMediaControl is "false", ignoring case; a missing or
		// any other value keeps the panel mode.
		m_bIsLegacy = "false".equalsIgnoreCase( getProperty( USEMEDIACONTROL ) );
	}

	@Override
    protected LayoutPart createCloneInstance( final LayoutPart parent )
	{
		return( new DictationButtonMacro( parent ) );
	}
}
