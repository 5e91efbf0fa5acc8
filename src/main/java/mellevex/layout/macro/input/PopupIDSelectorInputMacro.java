/*
 * Renders a foreign ID column as a read-only display box and a hidden input holding the ID, with a
 * button that opens a value selector popup page. The table, column and flag settings come from the
 * ForeignIDInputMacro superclass, and the three-argument constructor installs the given properties
 * and validates them at once. Only a DBLayoutDataSource is accepted. Outside editing, the display
 * text for the ID is looked up through getDispVals and HTML-encoded.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.jsputil.JspSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

import java.util.List;
import java.util.Properties;

/**
 * Macro class for selector inputs for 'ID' columns.
 */
public class PopupIDSelectorInputMacro extends ForeignIDInputMacro
{
  /**
   * Prefix for the id of the read-only display box, followed by the short field name.
   */
  public static final String FORMFIELDDISPPREFIX = "_FFDP_";

  public static final String STARTWITHFILTER = "startwithfilter";

  public PopupIDSelectorInputMacro( LayoutPart parent )
  {
    super( parent );
  }

  public PopupIDSelectorInputMacro( JspSession js, LayoutPart parent, Properties props ) throws IMException
  {
    super( parent );
    m_properties = props;
    checkProperties( js );
  }

  public String getHtml( JspSession js, String prefix, OperatingMode operatingMode, LayoutDataSource dataSource, String renderID )
  {
    if ( !( dataSource instanceof DBLayoutDataSource ) )
      throw new RuntimeException( "PopupIDSelectorInputMacro should be used with a DBLayoutDataSource." );
    String value = dataSource.getValue( js, new FieldPointer( m_sIDTableName, m_sIDColid ) );
    if ( operatingMode.equals( EDITING ) && dataSource.isEditable( js, new FieldPointer( m_sIDTableName, m_sIDColid ) ) )
    {
      String fieldName = dataSource.getFormInputName( js, new FieldPointer( m_sIDTableName, m_sIDColid ) );
      String origFieldName = fieldName;
      // Drops the first five characters, the length of "_FFP_", so "_FFP_xy" gives "xy". That
      // short name is used for the display box id and the popup's cInputID.
      String shortFieldName = fieldName.substring( "_FFP_".length() );
      fieldName = "qe_" + fieldName;
      String displayName = FORMFIELDDISPPREFIX + shortFieldName;
      String initDisp = "";
      if ( value == null )
        value = "";
      else if ( value.length() > 0 )
      {
        List<String[]> dvList = getDispVals( js.m_session, value, ( DBLayoutDataSource )dataSource );
        if ( dvList.size() > 0 )
          initDisp = dvList.get( 0 )[ m_bdisplayAll ? 1 : 2 ];
      }
  
      StringBuffer result = new StringBuffer();
      result.append( "<table cellpadding=0 cellspacing=0><tr>\n" );
      result.append( "<td><input type=text id=" + displayName + " readonly=true value=\"" + Helper.htmlEncode( initDisp ) + "\"></td>\n" );
      result.append( "<td>&nbsp;&nbsp;<input type=hidden name=\"" + fieldName + "\" id=\"" + fieldName + "\" value=\"" + Helper.htmlEncode( value ) + "\">\n");
  
      // Display tables are joined with ";", e.g. "a" and "b" give "a;b". The list must have at
      // least one entry for get(0).
      StringBuffer cTablePart = new StringBuffer( m_lDispTableNames.get( 0 ) );
      for ( int i = 1; i < m_lDispTableNames.size(); i++ )
        cTablePart.append( ";" + m_lDispTableNames.get( i ) );
      // The input ID is URL-encoded twice, as is cAdjustQuery below.
      StringBuffer link = new StringBuffer( "void IMpopupIfNotRefresh('/scheduler/valueSelectorPopupTable.jsp?cTable=" + Helper.URLEncodeUTF8( cTablePart.toString() ) + "&cIDField=" + m_sDispIDColid
          + "&cInputID=" + Helper.URLEncodeUTF8( Helper.URLEncodeUTF8( shortFieldName ) ) );
      for ( int i = 0; i < m_lDispColids.size(); i++ )
        link.append( "&cDispField=" + m_lDispColids.get( i ) );
      if ( m_bshouldRefresh )
        link.append( "&cDoRefresh=true" );
      // Start-with filters are on unless the property is exactly "false".
      if ( !"false".equals( getProperty( STARTWITHFILTER ) ))
        link.append( "&cStartWithFilters=true" );
      if ( m_bdisplayAll )
        link.append( "&cDisplayAll=true" );
      if ( m_lAdjustColids != null && m_lAdjustColids.size() > 0 )
        link.append( "&cAdjustQuery=" + Helper.URLEncodeUTF8( Helper.URLEncodeUTF8( getqueryURL( js.m_session, dataSource ) ) ) );
      String joinPath = getProperty( "joinpath" );
      if ( joinPath != null && joinPath.length() > 0 )
        link.append( "&cJoinPath=" + joinPath );
      // The popup size defaults to 800 by 400 when the properties are absent.
      String width = getProperty( "width", "800" );
      String height = getProperty( "height", "400" );
      link.append( "', 'Value_selector', " + width + ", " + height + ")" );
      result.append( JSHelper.getJsButtonLink( js.m_browserInfo, link.toString(), "dotdotButton", 0, 0, LocalizedMessage.getSimpleMessage( "LAYOUT_MACRO_INPUT_POPUP_SELECTOR" ) ) );
      result.append( "</td>\n" );
      result.append( checkForAddNew( js, operatingMode, dataSource, fieldName ) );
      
      result.append( "</tr></table>\n" );
      // Registered under the unprefixed form input name, not the "qe_" name used for the hidden
      // input.
      result.append( "<script language=javascript>registerInput(\"" + origFieldName + "\",\"simpleQE\");</script>\n" );
  
      return result.toString();
    }
    else
    {
      // A null value, or a lookup with no rows, shows a non-breaking space so the cell is not
      // empty.
      if ( value == null )
        return "&nbsp;";
      List<String[]> disp = getDispVals( js.m_session, value, ( DBLayoutDataSource )dataSource );
      if ( disp == null || disp.size() == 0 )
        return "&nbsp;";
      // we assume: if displayAll then disp.get(0)[ 1 ] contains the combined string of all strings..
      if ( m_bdisplayAll )
        return Helper.htmlEncode( disp.get( 0 )[ 1 ] );
      return Helper.htmlEncode( disp.get( 0 )[ 2 ] );
    }
  }

  @Override
  protected LayoutPart createCloneInstance( LayoutPart parent )
  {
    return new PopupIDSelectorInputMacro( parent );
  }
}
