/*
 * Configures the list and edit pages for practice records on top of LayoutImpl. Each override
 * supplies one piece of configuration: the per-row action column, the cells shown above the table,
 * the required fields, the page titles and message keys, and extra operation-log fields. The row
 * actions and the New button all lead back to the page from getPage(). The cOp parameter tells the
 * actions apart, and row actions also pass the row's PIID as cPIID.
 */
package mellevex.layout.impl;

import com.calretro.pacs.app.broker.table.internals.ActionCell;
import com.calretro.pacs.app.broker.table.internals.ColumnImpl;
import com.calretro.pacs.app.broker.table.internals.ConditionalLinkAction;
import com.calretro.pacs.app.broker.table.internals.FieldsTopCell;
import com.calretro.pacs.app.broker.table.internals.FiltersTopCell;
import com.calretro.pacs.app.broker.table.internals.LinkAction;
import com.calretro.pacs.app.broker.table.internals.MultiAction;
import com.calretro.pacs.app.broker.table.internals.PageTopCell;
import com.calretro.pacs.app.broker.table.internals.SeparatorTopCell;
import com.calretro.pacs.app.broker.table.internals.SimpleHeader;
import com.calretro.pacs.app.broker.table.internals.SimpleTopCell;
import com.calretro.pacs.app.broker.table.internals.SortsTopCell;
import com.calretro.pacs.app.broker.table.internals.TitleTopCell;
import com.calretro.pacs.app.broker.table.internals.imtables.ListsTopCell;
import com.calretro.pacs.app.broker.table.internals.imtables.SeeDeletedTopCell;
import com.calretro.pacs.common.interfaces.action.Action;
import com.calretro.pacs.common.interfaces.result.Result;
import com.calretro.pacs.common.interfaces.table.Column;
import com.calretro.pacs.common.interfaces.table.TableDescriptor;
import com.calretro.pacs.common.interfaces.table.TableProperties;
import com.calretro.pacs.common.interfaces.table.TopCell;
import com.calretro.pacs.modules.gwt.descriptors.list.ListType;
import com.calretro.pacs.modules.gwt.session.BrowserInfo;
import com.calretro.pacs.services.usermanager.client.Session;
import com.calretro.rmisubstitute.RmiPeerType;

import mellevex.jsputil.JspSession;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;
import mellevex.util.OperLogEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class PracticeLayoutImpl extends LayoutImpl
{
    protected PracticeLayoutImpl( final JspSession js, final String layoutType )
    {
        super( js, layoutType );
    }

    @Override
    protected Column getActionColumn( final TableDescriptor tdesc )
    {
        // Edit and the conditional Delete are collected here and then wrapped into one
        // MultiAction, so both icons share a single cell.
        final List<Action> act = new ArrayList<Action>();
        // PIID is named as the action's field, and the $$PIID$$ token in the URL template carries
        // that row value into cPIID.
        act.add( new LinkAction( tdesc
                               , "PIID"
                               , "javascript:redirPage_b(\"" + getPage() + "?cPIID=$$PIID$$&cOp=" + "Edit" + "\")"
                               , "<script language=\"JavaScript\">getImage('edit', 18, 20, ' alt=\"" + LocalizedMessage.getSimpleMessage("EDIT_PRACTICE") + "\" title=\"" + LocalizedMessage.getSimpleMessage("EDIT_PRACTICE") + "\"');</script>"
                               , LocalizedMessage.getSimpleMessage("EDIT_PRACTICE")
                                )
               );
        // Delete differs from Edit only by cOp=Delete and by the per-row test in isButtonThere.
        act.add( new ConditionalLinkAction( tdesc
                                          , "PIID"
                                          , "javascript:redirPage_b(\"" + getPage() + "?cPIID=$$PIID$$&cOp=" + "Delete" + "\")"
                                          , "delete"
                                          , "18"
                                          , "20"
                                          , LocalizedMessage.getSimpleMessage("DELETE_PRACTICE")
                                          , LocalizedMessage.getSimpleMessage("DELETE_PRACTICE")
                                           )
                        {
                            @Override
                            public boolean isButtonThere( final Session _is, final Result result )
                            {
                                // Reads PIDD through m_js.m_session rather than the passed
                                // session. A missing PIDD defaults to "no", so such rows show the
                                // button; any other value, such as "yes", hides it.
                                return "no".equals( result.getValue( m_js.m_session, "PIDD", "no" ) );
                            }
                        }
               );

        // The non-breaking-space header leaves the action column untitled while keeping the header
        // cell rendered.
        return new ColumnImpl(
            new SimpleHeader( "&nbsp;" )
          , new ActionCell( "PIID", new Action[] { new MultiAction( tdesc.getTableProperties(), act.toArray( new Action[ 0 ] ) ) } )
          , "PIID"
        );
    }

    @Override
    protected List<TopCell> getTopCells( final TableDescriptor tdesc )
    {
        final TableProperties tprop = tdesc.getTableProperties();
        // Cells are appended in a fixed order: title, lists, New button, separator,
        // field/filter/sort controls, separator, deleted-rows toggle, paging, back link.
        final List<TopCell> res = new Vector<TopCell>();
        TitleTopCell title = new TitleTopCell( tprop, LocalizedMessage.getSimpleMessage("tabPractice") );
        title.clearWidth();
        res.add( title );
        // The saved-lists cell is scoped to the practice list type and to the logged-in user's ID.
        res.add( new ListsTopCell( ListType.PRACTICE.getLegacyType(), tdesc, m_js.m_session.getProfileUser().getUserId(), true ) );
        // The New button sends cOp=New without cPIID, unlike the row actions.
        res.add( new SimpleTopCell(
            tprop, JSHelper.getJsButtonSLink( new BrowserInfo(),
                "javascript:redirPage_b('" + getPage() + "?cOp=" + "New" + "')",
                "newButton", 0, 0, LocalizedMessage.getSimpleMessage("NEW_PRACTICE") ) ) );
        res.add( new SeparatorTopCell( tprop, 4 ) );
        res.add( new FieldsTopCell( tdesc, null, true ) );
        res.add( new FiltersTopCell( tdesc, null, false, new String[] {}, true ) );
        res.add( new SortsTopCell( tdesc, null, false, true ) );
        res.add( new SeparatorTopCell( tprop, 4 ) );
        res.add( new SeeDeletedTopCell( tdesc ) );
        res.add( new PageTopCell( tprop, tdesc.getTableParams() ) );
        // The align=right property is handed to the last SimpleTopCell so the back button sits at
        // the right edge.
        Properties backCellPrp = new Properties();
        backCellPrp.setProperty( "align", "right" );
        res.add( new SimpleTopCell( tprop, "<a href=\"/imadmin/dicomsrv.jsp\"><script language=\"JavaScript\">getButtonFull(\"backButton\", 24, 24, \"\");</script></a>", backCellPrp ) );
        return res;
    }

    @Override
    protected String[] getRequiredFields()
    {
        // PIID is required because both row actions and the column key depend on it.
        return new String[] { "PIID" };
    }

    @Override
    protected String getPageTitle()
    {
        return LocalizedMessage.getSimpleMessage("tabPractice");
    }

    @Override
    protected Set<RmiPeerType> getProliferateTargets()
    {
        return RmiPeerType.PCB;
    }

    @Override
    protected boolean shouldStretch()
    {
        return false;
    }

    @Override
    protected void makeAdditionalLogFields( final DBLDSEntry entry, final Properties logFields )
    {
        // Keeps any 0LIN text already present, placed under a new first line. Example: existing
        // "x" and PIUD 42 give "Practice ID: 42\nx"; an empty 0LIN gives just "Practice ID: 42".
        String info = logFields.getProperty( "0LIN", "" );
        if( info.length() > 0 )
        {
            info = "\n" + info;
        }
        // The ID is read from PIUD on the root record; a missing value leaves "Practice ID: " with
        // nothing after it.
        logFields.setProperty( "0LIN", "Practice ID: " + entry.getRootRecord().getCurrentValue( "PIUD", "" ) + info );
        // Tags the log entry with the practice level name.
        logFields.setProperty( "0LTA", OperLogEntry.LEVEL.PRACTICE.getName() );
    }

    @Override
    protected String getEditPageTitleResource()
    {
        // A resource key, not display text.
        return "PRACTICE";
    }

    @Override
    protected String getDeleteMessageResource()
    {
        // A resource key for the delete confirmation text.
        return "PRACTICE_DELETE_MSG";
    }
}
