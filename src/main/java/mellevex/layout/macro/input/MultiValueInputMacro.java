/*
 * Renders a multi-value field as a hidden input holding the stored value, plus a visible text
 * field or textarea and a button, all wired to a browser-side handler that registerMSH sets up.
 * checkProperties must run before getHtml. It resolves the "content" property into m_field, reads
 * sizes, separators and the uniqueness flag, and turns the "range" property into either a list
 * file name or a composed form input name for a database column. getHtml passes those settings to
 * the script. When not editing, or when the field is not editable, it returns only the
 * HTML-encoded value.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.jsputil.JspSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.EntryLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.StudyDataSource;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

/**
 * Macro class for multi-value inputs, edited in a single line or multiline text field.
 */
public class MultiValueInputMacro extends InputMacro
{
  /**
   * Property keys read in checkProperties; the matching defaults are the field initializers below.
   */
  private static final String VALUESEPARATOR = "valueseparator";
  private static final String DISPLAYSEPARATOR = "displayseparator";
  private static final String ISUNIQUE = "isunique";
  private static final String SELECTMAXSIZE = "selectmaxsize";

  // Field pointer
  protected FieldPointer m_field = null;

  /**
   * Defaults that stay in effect when the matching property is absent or not an integer.
   */
  private int m_iSelectMaxSize = 10;
  /**
   * checkProperties sets only one of these two, depending on whether range starts with "FILE:" or
   * "DB:"; the other stays null.
   */
  private String m_sRangeFile = null;
  private String m_sRangeColid = null;
  private char m_valueSeparator = '\\';
  private char m_displaySeparator = ';';
  private int m_iCols = 35;
  private int m_iRows = 1;
  /**
   * Replaced by checkProperties with true only when the property is exactly "true", so the default
   * does not survive an absent property.
   */
  private boolean m_isUnique = true;

  public MultiValueInputMacro( LayoutPart parent )
  {
    super( parent );
  }

  protected String getValue( JspSession js, LayoutDataSource dataSource )
  {
    return dataSource.getValue( js, m_field );
  }

  public String getFocusID( JspSession js, DBLayoutDataSource dataSource )
  {
    // Matches the id of the visible text field or textarea that getHtml writes, so focus lands on
    // the editable element rather than the hidden input.
    return dataSource.getFormInputName( js, m_field )+"_mviTxt";
  }

  protected String getFieldName()
  {
    // Falls back to the raw field id when no UI name is known for it.
    String result = getFieldUIName( m_field.m_sfieldID );
    if ( result != null )
      return result;
    return m_field.m_sfieldID;
  }

  public FieldPointer getFieldPointer()
  {
    return new FieldPointer( m_field );
  }

  /**
   * Checks if the properties are sufficient / valid and resolves the field names.
   */
  public void checkProperties( JspSession js ) throws IMException
  {
    // Prefixed with a space so error messages read "ClassName id"; empty when the macro has no id.
    String id = getID();
    if ( id == null )
      id = "";
    else
      id = " " + id;

    String dataLink = getProperty( "content" );
    if ( dataLink == null )
      throw new IMException( "Required property \"content\" missing in " + getClass().getName() + " " + id + "!" );
    try
    {
      m_field = new FieldPointer( this, dataLink );
    } catch ( IMException e )
    {
      // If the link cannot be resolved as a pointer, it is split at the first underscore:
      // "patient_name" gives source "patient" and field "name", while a link without an underscore
      // gives an empty source and the whole link as the field.
      String src = "";
      String fld = dataLink;
      int p = dataLink.indexOf( "_" );
      if ( p >= 0 )
      {
        src = dataLink.substring( 0, p );
        fld = dataLink.substring( p + 1 );
      }
      m_field = new FieldPointer( src, fld );
    }

    try
    {
      // parseInt also throws NumberFormatException for null, so an absent property keeps the
      // default, e.g. 35 columns.
      m_iCols = Integer.parseInt( getProperty( "cols" ) );
    } catch ( NumberFormatException e )
    {
      // use default value
    }

    try
    {
      m_iRows = Integer.parseInt( getProperty( "rows" ) );
    } catch ( NumberFormatException e )
    {
      // use default value
    }

    try
    {
      m_iSelectMaxSize = Integer.parseInt( getProperty( SELECTMAXSIZE ) );
    } catch ( NumberFormatException e )
    {
      // use default value
    }

    String valSep = getProperty( MultiValueInputMacro.VALUESEPARATOR );
    if ( valSep != null )
    {
      // A value longer than one character is URL-decoded as UTF-8, so "%3B" becomes ";". After
      // decoding it must be exactly one character; an empty string is not decoded and is rejected
      // here.
      if ( valSep.length() > 1 )
        valSep = Helper.URLDecodeUTF8( valSep );
      if ( valSep.length() != 1 )
        throw new IMException( "Invalid value \"" + getProperty( MultiValueInputMacro.VALUESEPARATOR ) + "\" for property " + MultiValueInputMacro.VALUESEPARATOR + " in " + getClass().getName() + " "
            + id + "!" );
      m_valueSeparator = valSep.charAt( 0 );
    }
    String dispSep = getProperty( MultiValueInputMacro.DISPLAYSEPARATOR );
    if ( dispSep != null )
    {
      if ( dispSep.length() > 1 )
        dispSep = Helper.URLDecodeUTF8( dispSep );
      if ( dispSep.length() != 1 )
        throw new IMException( "Invalid value \"" + getProperty( MultiValueInputMacro.DISPLAYSEPARATOR ) + "\" for property " + MultiValueInputMacro.DISPLAYSEPARATOR + " in " + getClass().getName() + " "
            + id + "!" );
      m_displaySeparator = dispSep.charAt( 0 );
    }

    m_isUnique = "true".equals( getProperty( MultiValueInputMacro.ISUNIQUE ));

    String range = getProperty( "range" );
    if ( range == null || range.length() == 0 )
      throw new IMException( "The required property \"range\" is missing in " + getClass().getName() + id );
    if ( range.startsWith( "FILE:" ) )
    {
      // "FILE:" with nothing after it uses the field id as the file name, and ".lst" is appended
      // when missing, e.g. "FILE:colors" gives "colors.lst".
      m_sRangeFile = range.substring( 5 );
      if ( m_sRangeFile.length() < 1 )
        m_sRangeFile = m_field.m_sfieldID;
      if ( !m_sRangeFile.endsWith( ".lst" ) )
        m_sRangeFile += ".lst";
    }
    else if ( range.startsWith( "DB:" ) )
    {
      // "DB:" alone uses the content field itself; otherwise the text after it is resolved as its
      // own pointer. Either way it is stored as the form input name of that field with instance
      // "x".
      m_sRangeColid = range.substring( 3 );
      FieldPointer rangeFP = m_field;
      if ( m_sRangeColid.length() > 0 )
        rangeFP = new FieldPointer( this, m_sRangeColid, true );
      m_sRangeColid = new FieldInstancePointer( rangeFP, "x" ).composeFormInputName();
    }
    else
      throw new IMException( "The required property \"range\" is malformed (" + range + ") in " + getClass().getName() + id );
  }

  /**
   * Initializes the macro; nothing to do here.
   */
  public void init( JspSession js ) throws IMException
  {

  }

  public String getHtml( JspSession js, String prefix, OperatingMode operatingMode, LayoutDataSource dataSource, String renderID )
  {
    // Edit markup is produced only when both conditions hold; any other combination falls through
    // to plain text.
    if ( operatingMode.equals( EDITING ) && dataSource.isEditable( js, m_field ) )
    {
      StringBuilder result = new StringBuilder();
      String inputID = dataSource.getFormInputName( js, m_field );
      // Only the hidden input's name gets the "qe_" prefix for a StudyDataSource; its id stays
      // unprefixed, so the script and getFocusID still find it by inputID.
      String inputNamePrefix = ( dataSource instanceof StudyDataSource ) ? "qe_" : "";

      result.append( "<nobr><input type=hidden name='" + inputNamePrefix + inputID + "' value='" + Helper.htmlEncode( getValue( js, dataSource ) ) + "' id='" + inputID + "'>\n" );
      // original value of the field
      String origValue = getValue( js, dataSource );
      if ( dataSource instanceof EntryLayoutDataSource )
      {
        origValue = ( ( EntryLayoutDataSource )dataSource ).getOriginalValue( js, m_field );
        if ( origValue == null )
          origValue = "";
      }
      result.append( "<input type=hidden name='qo_" + inputID + "' value='" + Helper.htmlEncode( origValue ) + "'>\n" );

      // The visible field starts empty; on change it calls the handler registered under inputID so
      // the handler can update the hidden value.
      String onChangePart = " onchange=\"multiSelectHandlers['" + JSHelper.jsEncode( inputID ) + "'].updateHidden(event)\"";
      if ( m_iRows == 1 )
        result.append( "<input type=text size='" + m_iCols + "' value='' id='" + inputID + "_mviTxt'" + onChangePart + ">\n" );
      else
        result.append( "<textarea cols='" + m_iCols + "' rows='" + m_iRows + "' id='" + inputID + "_mviTxt'" + onChangePart + "></textarea>\n" );

      result.append( Button.getJsImage( js.m_browserInfo, "dotdot", 18, 18, JSHelper.jsEncode( " align=top title=\"" + LocalizedMessage.getSimpleMessage( "SELECT_VALUES" )
          + "\" onclick=\"multiSelectHandlers['" + JSHelper.jsEncode( inputID ) + "'].showPopup(event)\"" ) ) );
      // Arguments are passed in this order: input id, range file, range column, value separator,
      // display separator, uniqueness and maximum select size.
      result.append( "</nobr><SCRIPT language=\"JavaScript\">registerMSH( " + JSHelper.toJSON( inputID ) + ", " + JSHelper.toJSON( m_sRangeFile ) + ", " + JSHelper.toJSON( m_sRangeColid ) + ", "
          + JSHelper.toJSON( m_valueSeparator ) + ", " + JSHelper.toJSON( m_displaySeparator ) + ", " + m_isUnique + ", " + m_iSelectMaxSize + ");" + "</SCRIPT>\n" );
      return result.toString();
    }
    return Helper.htmlEncode( getValue( js, dataSource ) );
  }

  @Override
  protected LayoutPart createCloneInstance( LayoutPart parent )
  {
    // The clone factory creates a fresh instance under the new parent without running
    // checkProperties.
    return new MultiValueInputMacro( parent );
  }
}
