/*
 * Renders the addendum author as a type-ahead input that queries a matching-radiologists callback,
 * plus a hidden input holding the author's radiologist ID. It always reads the fixed fields
 * addendum.author and addendum.authorid, and checkProperties and init do nothing. When editing an
 * empty author, it prefills the current user's full name and fetches that user's radiologist ID
 * from the user manager service. Outside editing, it returns the author formatted as ordinary
 * person-name text.
 */
package mellevex.layout.macro.input;

import com.calretro.pacs.modules.gwt.exception.usermanager.InsufficientRightsException;
import com.calretro.pacs.modules.gwt.exception.usermanager.NotFoundException;
import com.calretro.pacs.modules.gwt.exception.usermanager.SessionException;
import com.calretro.pacs.services.usermanager.client.interfaces.UserManagerFacade;
import com.calretro.pacs.toolbox.ServiceContainer;

import mellevex.exception.IMException;
import mellevex.jsputil.JspSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

/**
 * This class implements a TypeAhead Input Macro for the author (radiologist) of an addendum,
 * together with a hidden field for the author's radiologist id.
 */
public class RadTypeAheadInputMacro extends CustomTypeAheadInputMacro
{

  /**
   * Fixed pointers; no property changes which fields this macro reads.
   */
  private static final FieldPointer AUTHOR = new FieldPointer("addendum", "author");
  private static final FieldPointer AUTHORID = new FieldPointer("addendum", "authorid"); 
	  
  private static final int DROPDOWNSIZE = 10;
  private static final String CALLBACKURL  = "/scheduler/matchingradiologists.jsp";
  /**
   * Evaluates to "size=10", matching the dropdown size.
   */
  private static final String CALLBACKPARAMS = "size=" + DROPDOWNSIZE;

  public RadTypeAheadInputMacro(LayoutPart parent)
  {
    super(parent);
  }
  
  @Override
  public String getCallbackURL()
  {
    // the callback URL for the ajax call
	  return CALLBACKURL;
  }
  
  @Override
  public String getCallbackParams()
  {
    // the additional parameters for the ajax callback
	  return CALLBACKPARAMS;
  }

  @Override
  public String getDropdownSize()
  {
    // the dropdown should show up to ten entries
	  return String.valueOf(DROPDOWNSIZE);
  }
  
  public String getHtml( JspSession js, String prefix, OperatingMode operatingMode, LayoutDataSource dataSource, String renderID )
  {
	  String author = dataSource.getValue(js, AUTHOR);
	  String authorId = dataSource.getValue(js, AUTHORID);
	  
	  if ( operatingMode.equals( LayoutPart.EDITING ) && dataSource.isEditable( js, AUTHOR))
	  {
		  // Prefilling applies only in edit mode, for a null or empty author; an existing author
		  // and ID are kept as stored.
		  if(author == null || author.equals("")) {
			  // in case of empty author, fill with the current user
			  author = js.m_session.getUser().getFullName();
			  try{
				  UserManagerFacade um = ServiceContainer.getUserManager();
				  // Looks up the current user's record through the session envelope and takes its
				  // radiologist ID.
				  authorId = um.getUserInfo(js.m_session.getEnvelope(), js.getUserId()).getRadiologistId();
			  }catch (InsufficientRightsException   |
	    			  SessionException               |
	    			  NotFoundException e)
	    		{
	    			// Only the three listed exceptions are caught; they print a stack trace and
	    			// leave the ID empty while the name stays prefilled.
	    			e.printStackTrace();
	    			authorId = "";
	    		}
		  }
		  String authIdNotNull = (authorId == null ? "" : authorId);
		  String authorNotNull = (author == null ? "" : author);
		  String authorDisplay = IMTypePN.displayOrdinaryText(js.m_session, author);
		  String formInputName = dataSource.getFormInputName( js, AUTHOR );
		  String jsInit = "radSelectInit(\"" + formInputName + "\", \"" + js.getUserId() + "\", \""
				  + CALLBACKURL + "\", \"" + CALLBACKPARAMS + "\", \"" + JSHelper.jsEncode( authorNotNull ) + "\", \""
				  + JSHelper.jsEncode( authorNotNull ) + "\", \"" + JSHelper.jsEncode( authorDisplay ) + "\" );\n";
		  
		  String result = generateTypeaheadElements(prefix, formInputName, authorDisplay, jsInit);
		  
		  // The hidden ID input is named after the author input plus "_authorID". writeHidden
		  // stores the author text as the "qo_" original value for the same input name.
		  result += prefix + "<input type=\"hidden\" name=\"" + formInputName + "_authorID\" id=\"" + formInputName +"_authorID\" " +
						  "value=\"" + Helper.htmlEncode(authIdNotNull) + "\">" + 
						  "<script language=javascript>\n" + 
						  "  registerInput( \"" + formInputName + "\", \"selectWAID\" );\n" +
						  "  registerHidden( \"" + formInputName + "_authorID\" );\n" +
						  "  writeHidden( \"qo_"+ formInputName + "\", \"" + Helper.htmlEncode( authorNotNull ) + "\" );\n" +
						  "</script>\n";
		  
	      return result.toString();
	  }
	  
	  // A null author is shown as empty text.
	  if ( author == null )
	      author = "";
	  
	  return IMTypePN.displayOrdinaryText(js.m_session, author);
  }
  
  public void checkProperties( JspSession js ) throws IMException
  {
	// so far there is no need of a complete check
  }

  public void init( JspSession js ) throws IMException
  {
	// so far there is no need to initialize
  }
  
  protected String getFieldName()
  {
    return "radiologist";
  }
  
  protected String getValue( JspSession js, LayoutDataSource dataSource )
  {
    return dataSource.getValue( js, AUTHOR);
  }

  public FieldPointer getFieldPointer()
  {
    return new FieldPointer( AUTHOR );
  }

  public String getFocusID( JspSession js, DBLayoutDataSource dataSource )
  {
    // No focus ID is offered for this macro.
    return null;
  }

  @Override
  protected LayoutPart createCloneInstance( LayoutPart parent )
  {
    return new RadTypeAheadInputMacro( parent );
  }
}
