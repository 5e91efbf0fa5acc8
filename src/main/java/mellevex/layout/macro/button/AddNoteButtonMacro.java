/*
 * Renders an add-note button for the current study, but only when the worklist result reports that
 * study as accessible. check() must succeed first: it requires the iframe property and requires it
 * to name an Iframe part in the layout tree. getHtml then puts that same iframe ID into both the
 * onclick call and the page-level noteFrameID variable.
 */
package mellevex.layout.macro.button;

import com.calretro.pacs.common.interfaces.result.WorklistResult;

import mellevex.exception.IMException;
import mellevex.jsputil.JspSession;
import mellevex.jsputil.WorklistToolbox;
import mellevex.layout.Iframe;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.EntryLayoutFactory;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

/**
 *  Button that opens the note editor in the configured iframe to add a new note to the current study.
 */
public class AddNoteButtonMacro extends ButtonMacro
{

    public AddNoteButtonMacro(final LayoutPart parent)
    {
        super(parent);
    }

    @Override
    public void init(final JspSession js) throws IMException
    {
    }

    @Override
    public void check(final JspSession js) throws IMException
    {
        // The base checks run before this macro's own iframe checks.
        super.check(js);
        final String iframeID = getProperty("iframe", "");
        if ("".equals(iframeID))
            {
                throw new IMException("A required property is not filled: iframe");
            }

        // The lookup starts from the layout root, so the iframe may sit anywhere in the tree, not
        // only among this macro's siblings.
        final LayoutPart iframe = getRoot().getDescendant(iframeID);
        if (iframe == null || !(iframe instanceof Iframe))
            {
                throw new IMException("Invalid Iframe reference: " + iframeID);
            }
    }

    @Override
    public String getHtml(final JspSession js,
                          final String prefix,
                          final OperatingMode operatingMode,
                          final LayoutDataSource dataSource,
                          final String renderID)
    {

        final StringBuilder result = new StringBuilder();
        // The study UID comes from the SYUI field of the study table and serves both for the
        // access check and as the showNote argument.
        final String study = dataSource.getValue(js.m_session, new FieldPointer(EntryLayoutFactory.studyTable, "SYUI"));

        WorklistResult wlr = WorklistToolbox.staticGetWLR(js.m_session, study);
        boolean isAccessible = wlr.isInAccessList(study);

        // An inaccessible study yields an empty string, so no button and no noteFrameID script are
        // emitted.
        if (!isAccessible)
            {
                return "";
            }

        final String id = "addNote";
        final String text = LocalizedMessage.getSimpleMessage("PATIENTFOLDER_ADD_NOTE");
        result.append(" <button id=\"" + id + "\"");
        // The study ID is JSON-encoded for the script call and then HTML-encoded for the
        // attribute; 'new' selects the add mode of showNote.
        result.append(" onclick=\"showNote( " + Helper.htmlEncode(JSHelper.toJSON(study)) + ", 'new', '" + getProperty("iframe", "") + "')\""
                      + " alt=\"" + text + "\" title=\"" + text + "\">"
                      + "<div class='addNoteButton'></div>"
                      + "</button>");
        // Publishes the iframe ID as a global for page scripts that work with the note frame.
        result.append( "<SCRIPT language=\"JavaScript\">var noteFrameID='" + getProperty("iframe","") + "';</SCRIPT>\n" );
        return result.toString();
    }

    @Override
    public void checkProperties(final JspSession js) throws IMException
    {
    }

    @Override
    protected AddNoteButtonMacro createCloneInstance(final LayoutPart parent)
    {
        return new AddNoteButtonMacro(parent);
    }
}
