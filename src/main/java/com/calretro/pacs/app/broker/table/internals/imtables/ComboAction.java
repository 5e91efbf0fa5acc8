/*
 * Builds, for one table cell, an HTML SCRIPT block that calls a client-side comboWrite function to
 * draw a row's drop-down action menu. The constructor fixes a type code, and getContent dispatches
 * on it. The three batch types need no row and emit a call carrying only the rights string and
 * localized labels. Every other type requires a row Result and goes to a per-type builder, which
 * reads row fields by short codes such as SYUI or LUSR and may consult the database, the lock
 * service, device configuration or list tables. Each builder passes the gathered flags to the
 * client as literal arguments and a JSON label map.
 */
package com.calretro.pacs.app.broker.table.internals.imtables;

import com.calretro.pacs.app.broker.table.TableBrokerFacade;
import com.calretro.pacs.app.broker.table.internals.ActionImpl;
import com.calretro.pacs.app.broker.table.internals.CellImpl;
import com.calretro.pacs.app.broker.table.internals.LinkAction;
import com.calretro.pacs.common.interfaces.AkacFacade;
import com.calretro.pacs.common.interfaces.action.Action;
import com.calretro.pacs.common.interfaces.result.Result;
import com.calretro.pacs.common.interfaces.result.SingleRowResult;
import com.calretro.pacs.common.interfaces.result.WorklistResult;
import com.calretro.pacs.common.interfaces.table.FieldManager;
import com.calretro.pacs.common.interfaces.table.TableDescriptor;
import com.calretro.pacs.connector.Connector;
import com.calretro.pacs.modules.gwt.descriptors.akac.LockDescriptor;
import com.calretro.pacs.modules.gwt.descriptors.list.ListType;
import com.calretro.pacs.modules.gwt.exception.EPException;
import com.calretro.pacs.modules.gwt.exception.LockException;
import com.calretro.pacs.modules.gwt.exception.usermanager.SessionException;
import com.calretro.pacs.services.usermanager.client.Session;
import com.calretro.pacs.toolbox.ListDbToolbox;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.EditToolbox;
import mellevex.jsputil.FolderToolbox;
import mellevex.jsputil.JspSession;
import mellevex.jsputil.PriorToolbox;
import mellevex.jsputil.RedirectToolbox;
import mellevex.repohandler.Repository;
import mellevex.repohandler.RepositoryHandler;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypeCHGD;
import mellevex.util.Helper;
import mellevex.util.IMKey;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

// -----------------------------------------------------------------------
// ComboAction implements a drop-down combo box
// -----------------------------------------------------------------------
public class ComboAction extends ActionImpl
{
    /**
     * Type codes that getContent uses to pick a builder. TYPE_BATCH, TYPE_LIST_BATCH and
     * TYPE_TASK_BATCH render without a row; the normal-worklist constructors always set
     * TYPE_NORMAL, and the other constructors take the code from the caller.
     */
    public static final int TYPE_NORMAL   = 0;
    public static final int TYPE_BATCH    = 1;
    public static final int TYPE_LIST     = 2;
    public static final int TYPE_LIST_BATCH  = 3;
    public static final int TYPE_FOLDER   = 4;
    public static final int TYPE_QR       = 5;  //Move Results, Get Results, Again
    public static final int TYPE_MEDIA    = 6;
    public static final int TYPE_ORDERGROUP = 7;
    public static final int TYPE_TASK     = 8;
    public static final int TYPE_TASK_BATCH   = 9;


    /**
     * Set once by whichever constructor runs and read only by getContent to choose the branch.
     */
    private final int m_type;
    /**
     * Rights letters handed to the client script. addRights appends to it, and getListContent
     * tests it for "G" and appends letters only to a local copy, so the field itself stays
     * unchanged by rendering.
     */
    private String m_rights;
    /**
     * Highest numeric STAT for which a worklist row is reported deletable. Only the
     * normal-worklist constructor sets it, which matches its only reader, getWorkListContent.
     */
    private int m_maxStat;
    /**
     * Assigned only by the normal-worklist constructor; getWorkListContent needs its field manager
     * to format the patient name.
     */
    private TableDescriptor m_tableDescriptor;

    /**
     * Extra parameters, set only by the list/folder constructors. The constructor reads "listType"
     * from it and getOrderGroupContent reads "cBack", so order-group rendering depends on one of
     * those constructors.
     */
    private Properties m_extraPars;
    /**
     * Link shown in place of the combo for rows whose record source is not LOCAL; its templates
     * carry placeholders for the row's RSRC, SYUI and PANM values.
     */
    private Action m_retrieveAction = null;

    /**
     * Prefetched lock descriptors keyed by study UID. When non-null it replaces the per-row proxy
     * and lock lookups in getWorkListContent, so it needs an entry for every SYUI rendered.
     */
    private Map<String, LockDescriptor> m_lockDescMap;
    /**
     * Legacy list type code parsed from extraPars for TYPE_LIST, turned into a ListType when
     * getListContent checks for a same-named group list.
     */
    private int listType;

    // constructor for normal worklist
    public ComboAction(TableDescriptor tableDescriptor, String field,
                       String rights, int maxStat, boolean isRefreshing, Map<String, LockDescriptor> lockDescMap)
    {
        super(tableDescriptor.getTableProperties(), field);
        m_type = TYPE_NORMAL;
        m_rights = rights;
        m_maxStat = maxStat;
        m_tableDescriptor = tableDescriptor;
        // The retrieve link points at the archive get page with the row's source and study UID,
        // and uses the patient name in its alt and title text.
        m_retrieveAction = new LinkAction(tableDescriptor, "SYUI",
            "/archive/get.jsp?cDevStudy=$$RSRC$$+$$SYUI$$",
            "<script language=\"JavaScript\">getImage(\"get\", 16, 20, \" alt=\\\"Retrieve $$PANM$$\\\"\");</script>",
            "Retrieve $$PANM$$"
        );
        m_isRefreshing = isRefreshing;
        m_lockDescMap = lockDescMap;
    }
    
    /**
     * Delegates with a null lock map, which makes getWorkListContent look up each row's lock state
     * itself.
     */
    public ComboAction(TableDescriptor tableDescriptor, String field, String rights, int maxStat, boolean isRefreshing){
    	this(tableDescriptor, field, rights, maxStat, isRefreshing, null);
    }

    // constructor for list and folder
    public ComboAction(TableDescriptor tableDescriptor, int type, String rights)
    {
        // An empty Properties works for folders, but for TYPE_LIST it has no "listType", so
        // Integer.parseInt in the delegate would throw NumberFormatException.
        this(tableDescriptor, type, rights, new Properties());
    }


    // constructor for list
    public ComboAction(TableDescriptor tableDescriptor, int type,
                       String rights, Properties extraPars)
    {
        // No field name is passed for list, folder and the other non-worklist types.
        super(tableDescriptor.getTableProperties(), null);

        m_extraPars = extraPars;
        m_type = type;
        m_rights = rights;
        
        if (type == TYPE_LIST) {
        	// Precondition for TYPE_LIST: extraPars must hold "listType" as an integer string,
        	// otherwise NumberFormatException escapes the constructor.
        	listType = Integer.parseInt(extraPars.getProperty("listType"));
        }
    }


    /**
     * Escapes backslashes first, then double quotes, then turns apostrophes into backticks.
     * Backslashes go first so the ones added for quotes are not doubled again: a"b becomes a\"b,
     * and it's becomes it`s.
     */
    private String protect(String val)
    {
        String result;

        result = Helper.replace(val, "\\", "\\\\");
        result = Helper.replace(result, "\"", "\\\"");
        result = Helper.replace(result, "'", "`");
        return result;
    }


    private static String jsString(String val)
    {
        if (val == null)
            return null;
        StringBuilder sb = new StringBuilder(val.length() + 16);
        for (int i = 0; i < val.length(); i++) {
            char c = val.charAt(i);
            if (c == '\\' || c == '"' || c == '\'') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>' || c == '&'
                       || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }


    /**
     * Appends letters to the rights string, or adopts the argument when no rights were set yet.
     * For example, "rw" plus "d" gives "rwd".
     */
    public void addRights(String rights)
    {
        if (m_rights == null)
            m_rights = rights;
        else
            m_rights += rights;
    }
    

    /**
     * Batch types are handled before the null-result check because they render a header-level menu
     * with no row; every other type needs a non-null result.
     */
    public String getContent(JspSession js, Result result, String cellID) throws IOException
    {
        if (m_type == TYPE_BATCH)
        {
            // Localized labels go to the client as a JSON object; the key names are what the
            // client function reads.
            Map<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("strOpenSelectedStudies", LocalizedMessage.getSimpleMessage("CASES_WORKLIST_OPEN_SELECTED_STUDIES"));
            paramMap.put("strDeleteSelectedStudies", LocalizedMessage.getSimpleMessage("CASES_WORKLIST_DELETE_SELECTED_STUDIES"));
            paramMap.put("strForwardExportSelectedStudies", LocalizedMessage.getSimpleMessage("CASES_WORKLIST_FORWARD_EXPORT_SELECTED_STUDIES"));
            paramMap.put("strMergeSelectedStudies", LocalizedMessage.getSimpleMessage("CASES_WORKLIST_MERGE_SELECTED_STUDIES"));
            paramMap.put("strBatchApproveSelectedStudies", LocalizedMessage.getSimpleMessage("CASES_WORKLIST_BATCH_APPROVE_SELECTED_STUDIES"));
            paramMap.put("strBatchEditSelectedStudies", LocalizedMessage.getSimpleMessage("CASES_WORKLIST_BATCH_EDIT_SELECTED_STUDIES"));
            
			return("<SCRIPT>" 
					+ "comboWriteBatch(\"" 
					+ m_rights 
					+ "\", " 
					+ JSHelper.toJSON(paramMap) 
					+ " );" 
					+ "</SCRIPT>\n");
        }

        else if (m_type == TYPE_LIST_BATCH){
            Map<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("strDeleteSelectedLists", LocalizedMessage.getSimpleMessage("CASES_LISTS_DELETE_SELECTED_LISTS"));
            paramMap.put("strMergeSelectedLists", LocalizedMessage.getSimpleMessage("CASES_LISTS_MERGE_SELECTED_LISTS"));
        	
			return("<SCRIPT>" 
					+ "comboWriteListBatch(\"" 
					+ m_rights 
					+ "\", " 
					+ JSHelper.toJSON(paramMap) 
					+ ");" 
					+ "</SCRIPT>\n");
        }
        else if(m_type == TYPE_TASK_BATCH)
        {
            Map<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("strEditSelectedTasks", LocalizedMessage.getSimpleMessage("IMADMIN_JOBS_EDIT_SELECTED_TASKS"));
            paramMap.put("strScheduleSelectedTasks", LocalizedMessage.getSimpleMessage("IMADMIN_JOBS_SCHEDULE_SELECTED_TASKS"));
            paramMap.put("strDeleteSelectedTasks", LocalizedMessage.getSimpleMessage("IMADMIN_JOBS_DELETE_SELECTED_TASKS"));
            paramMap.put("strSuspendSelectedTasks", LocalizedMessage.getSimpleMessage("IMADMIN_JOBS_SUSPEND_SELECTED_TASKS"));
			return "<SCRIPT>" 
							+ "comboWriteTaskBatch(\"" 
							+ m_rights 
							+ "\", " 
							+ JSHelper.toJSON(paramMap) 
							+ ");" 
							+ "</SCRIPT>\n";
        }
        
        // Every non-batch type reads row fields, so a missing row is fatal here.
        if (result == null)
        {
            throw new RuntimeException(
                        "ComboAction::null result in non-Batch printContentPage()");
        }

        if (m_type == TYPE_LIST){
            return(getListContent(js.m_session, result));
        } else if (m_type == TYPE_FOLDER){
            return(getFolderContent(js.m_session, result));
        } else if (m_type == TYPE_TASK){
        	return(getTaskContent(js.m_session, result));
        } else if (m_type == TYPE_QR){
        	return(getQRContent(js.m_session, result));
        } else if (m_type == TYPE_MEDIA){
        	return(getMediaContent(js.m_session, result));
        } else if (m_type == TYPE_ORDERGROUP){
        	return(getOrderGroupContent(js.m_session, result));
        } else if (m_type == TYPE_NORMAL){
        	// An empty folder string is passed, which getWorkListContent converts to null before
        	// it goes into the JSON map.
        	return getWorkListContent(js, result, "", cellID);
        } else {
            // Any type code outside the known constants ends here, including ones only meaningful
            // elsewhere.
            throw new RuntimeException("ComboAction:Unhandled type: " + m_type);
        }
    }

    /**
     * For a LOCAL row, gathers image and source counts, change state, edit and lock state, and the
     * redirect decision, then emits a single comboWrite2Node call with all of them as one JSON
     * object.
     */
    private String getWorkListContent(JspSession js, Result result, String folder, String cellID) throws IOException {
        // Only a record source of exactly "LOCAL" gets the combo; any other source, including
        // null, returns the retrieve link and skips the rest of the method.
        boolean isLocal = "LOCAL".equals(result.getRecordSource());
        if (!isLocal)
            return m_retrieveAction.getContent(js, result);

        String nimg = result.getValue(js.m_session,"NIMG", "0");
        String changed = result.getValue(js.m_session, "CHGD");
        String numSrc = result.getValue(js.m_session,"NSRC", "1");
        String orderNum="";

        // The displayed, HTML-encoded status text is what the change test compares with
        // "Unviewed", not the raw STAT value.
        String dispStat = Helper.htmlEncode(IMType.getTypeFor("STAT").displayFieldText(js.m_session,result.getValue(js.m_session, "STAT"), "STAT", null));

        // isChanged starts true unless the status text is "Unviewed". In "anyChange" mode it also
        // needs CHGD to differ from CHANGEDSTATES[0]; in "newOnly" mode CHGD must equal
        // CHANGEDSTATES[2]; any other mode forces it to false.
        String changedIndicationMode = IMTypeCHGD.getChangedPresentation();
        boolean isChanged = !"Unviewed".equals(dispStat);
        if("anyChange".equals(changedIndicationMode)) {
            isChanged &= (!IMTypeCHGD.CHANGEDSTATES[0].equals(changed));
        } else if("newOnly".equals(changedIndicationMode)) {
            isChanged &= IMTypeCHGD.CHANGEDSTATES[2].equals(changed);            
        } else {
            isChanged = false;
        }

        // A missing or non-numeric NIMG leaves nImages at 0; catching Throwable also covers a null
        // value.
        int nImages = 0;
        try
        {
            nImages = Integer.parseInt(nimg);
        }
        catch (Throwable th){ }
        
        TableBrokerFacade tb = (TableBrokerFacade) Connector.getInstance().get(TableBrokerFacade.Caller);
    
        boolean enforceGroupOpen = false;
		// For an expanded group row with no images of its own, expands its child rows and sets
		// enforceGroupOpen as soon as one child has a positive NIMG; the loop stops at the first
		// such child.
		if (nImages == 0 && result instanceof WorklistResult && ((WorklistResult)result).isExpanded()){
		    	SingleRowResult[] srra = ((WorklistResult) result).expandRow(true, tb.getListDescriptor());
		    	for (SingleRowResult srr: srra) {
    	            String srrNimg = srr.getValue(js.m_session,"NIMG", "0");
    	            int srrnImages = 0;
    	            try
    	            {
    	                srrnImages = Integer.parseInt(srrNimg);
    	            }
    	            catch (Throwable th){}
    	            if (srrnImages > 0) {	     
           	         enforceGroupOpen = true;	 
           		     break;
           	        }
	            }
		    }
		
        // Defaults to one source when NSRC is missing or unparsable.
        int nSources = 1;
        try
        {
            nSources = Integer.parseInt(numSrc);
        }
        catch (Throwable th){};

        FieldManager fm = m_tableDescriptor.getFieldManager();

        // The patient name is escaped twice, so the text stays escaped after one round of
        // unescaping on the client: a"b becomes a\"b after the first pass and a\\\"b after the
        // second.
        String dispnam = protect(
                        protect(
                                        fm.displayText(js.m_session, result.getValue(js.m_session, "PANM"), "PANM", result, null)
                                        ));
        String syui = result.getValue(js.m_session, "SYUI");
        String sourceStudy = result.getValue(js.m_session, "SSUI");

        // A row is a shortcut when its study UID differs from its source study UID; SYUI must be
        // present because equals is called on it.
        boolean isShortcut = !syui.equals(sourceStudy);

        // The "--" default cannot be parsed, so a missing status leaves stat at 0.
        String status = result.getValue(js.m_session, "STAT","--");
        int stat = 0;
        try
        {
            stat = Integer.parseInt(status);
        }
        catch (Throwable th){}

        // Editability is decided only by whether isStudyEditable throws IMGeneralException; other
        // exception types propagate out of the method.
        boolean editable = false;
        try {
            EditToolbox.isStudyEditable(js.m_session, syui, "", "");
            editable = true;
        } catch(IMGeneralException ex) {
            editable = false;
        }

        // isLockKnown starts true and becomes false only when getProxyID returns a proxy; if that
        // call throws, it stays true. Lock info is fetched only while the lock is known, and
        // locker ends null for unlocked studies and for any of the three caught exceptions.
        boolean isLockKnown = true;
        String locker = null;
        if(m_lockDescMap == null){
            try {
                isLockKnown = Dotcom.getProxyID(sourceStudy, false) == null;
            } catch (IMException e) {
                Helper.DEBUG("ComboAction.getContent", Helper.throwable2String(e));
            } catch (SQLException e) {
                Helper.ERRORLOG("ComboAction.getContent", Helper.throwable2String(e));
            }
            if(isLockKnown ) {
                try
                {
                    LockDescriptor lockDesc = AkacFacade.getLockInfo(js.m_session, syui);
                    locker = lockDesc.getLockOwner();
                    if(!lockDesc.isLocked()) {
                        locker = null;
                    }
                } catch(SessionException ex) {
                    locker = null;
                } catch(LockException ex) {
                    locker = null;
                } catch(EPException ex) {
                    Helper.defaultCatch(ex);
                    locker = null;
                }
            }
        } else {
            // With a prefetched map the owner is taken directly, without checking the descriptor's
            // locked flag as the lookup branch does.
            locker = m_lockDescMap.get(syui).getLockOwner();
        }

        // A null locker compares unequal to the user ID, so unlocked rows report ownlock false.
        boolean isOwnLock = js.m_session.getUser().getUserId().equals(locker);
        // Turning the empty string into null makes the JSON carry null rather than an empty folder
        // name.
        if("".equals(folder)) folder = null;
        
        String redirectHost = null;
        boolean needRedirect = false;
        String serverID = "";
        StringBuffer debugInfo = new StringBuffer();
        try {
            DotcomDevice selfDevice = DotcomConfig.selfDevice();
            serverID = Helper.URLEncodeUTF8(selfDevice.getId());

            /**
             * If current server is DB-only and the order is not available - redirect
             */
            needRedirect = selfDevice.isDbOnly() &&
                           !(new File(RepositoryHandler.getLocation(Repository.DICOM, syui) + "/.info/order").exists());

            // debugInfo records the redirect decision so the debug log below shows how far the step got
            // before a failure. Any failure leaves needRedirect and redirectHost as they were at
            // that point.
            debugInfo.append("needRedirect = " + needRedirect + "\n");
            
            // A redirect is kept only when a closest host is found; with no host, needRedirect is
            // cleared so the client is not told to redirect nowhere.
            if(needRedirect) {
                redirectHost = RedirectToolbox.getClosestRedirectForStudy(js.m_session, syui);
                if(redirectHost == null) {
                    needRedirect = false;
                }
            }
            

            
        } catch (Throwable th) {
            // Failures here are only logged; the row still renders with whatever serverID,
            // needRedirect and redirectHost held when the failure happened.
            Helper.DEBUG("ComboAction.getContent", debugInfo + ": " + Helper.throwable2String(th));
        }

        String sid = js.m_session.getSessionId();

        if (stat >= 0)
        {
            orderNum = "";
        }

        // Deletable when stat does not exceed m_maxStat: with m_maxStat 2, stat 3 is not deletable
        // and stat 1 is; an unparsable status counts as 0.
        boolean deletable = (stat <= m_maxStat);
        StringBuffer content = new StringBuffer(256);
        content.append("<SCRIPT>");

        // The cell ID is checked only after the value lookups, so a missing cellID still costs the
        // lock and redirect work before failing.
        if (cellID == null)
        {
            throw new RuntimeException("ComboAction called without cellID.");
        }
        
        // The study key combines the study UID with the current session ID, so it is tied to this
        // session.
        String key = IMKey.genStudyKey(syui, js.m_session.getSessionId());

        // Every entry becomes a property of the single JSON argument to comboWrite2Node; the key
        // names form the contract with the client script.
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("node",cellID);
        paramMap.put("syui",syui);
        paramMap.put("key",key);
        paramMap.put("rights",m_rights);
        paramMap.put("dispnam",dispnam);
        // The row number is derived from the cell ID, so the cell ID must follow the format
        // CellImpl.id2Row expects.
        paramMap.put("rowNum",CellImpl.id2Row(cellID));
        paramMap.put("nimg",nImages);
        paramMap.put("nSrc",nSources);
        paramMap.put("deletable",deletable);
        paramMap.put("editable",editable);
        paramMap.put("locker",locker);
        paramMap.put("isLockKnown",isLockKnown);
        paramMap.put("needRedirect",needRedirect);
        paramMap.put("redirectHost",redirectHost);
        paramMap.put("serverName",js.m_requestInfo.getHttpxHost());
        paramMap.put("serverID",serverID);
        paramMap.put("sid",sid);
        paramMap.put("isChanged",isChanged);
        paramMap.put("ownlock",isOwnLock);
        paramMap.put("orderNum",orderNum);
        paramMap.put("isShortcut",isShortcut);
        paramMap.put("folder", folder);
        paramMap.put("enforceGroupOpen", enforceGroupOpen);
        paramMap.put("ssui", sourceStudy);
        
        paramMap.put("strNotLocked", LocalizedMessage.getSimpleMessage("STUDY_NOT_LOCKED"));
        paramMap.put("strLockedByYou", LocalizedMessage.getSimpleMessage("LOCKED_BY_YOU"));
        paramMap.put("strLockedBy", LocalizedMessage.getSimpleMessage("LOCKED_BY"));
        paramMap.put("strOpenGroup", LocalizedMessage.getSimpleMessage("ALT_TEXT_OPEN_GROUP"));
        paramMap.put("strQuickView", LocalizedMessage.getSimpleMessage("ALT_TEXT_QUICK_VIEW"));
        paramMap.put("strOpenPatientFolder", LocalizedMessage.getSimpleMessage("PATIENTFOLDER_OPEN"));
        paramMap.put("strEdit", LocalizedMessage.getSimpleMessage("GENERIC_EDIT"));
        paramMap.put("strOpen", LocalizedMessage.getSimpleMessage("BUTTON_OPEN"));
        paramMap.put("strCancel", LocalizedMessage.getSimpleMessage("ALT_TEXT_CANCEL"));
        paramMap.put("strDelete", LocalizedMessage.getSimpleMessage("OPER_DELETE"));
        paramMap.put("strForwardExport", LocalizedMessage.getSimpleMessage("RIGHTS_FORWARD_EXPORT_RIGHT"));
        paramMap.put("strPriorStudiesFor", LocalizedMessage.getSimpleMessage("ALT_TEXT_PRIOR_STUDIES_FOR"));
        paramMap.put("strMakeCopyFromShortcut", LocalizedMessage.getSimpleMessage("ALT_TEXT_MAKE_COPY_FROM_SHORTCUT_TO"));
        paramMap.put("strStudyExistsMultipleHubServers", LocalizedMessage.getSimpleMessage("ALT_TEXT_STUDY_EXISTS_MULTIPLE_HUB_SERVERS"));
        paramMap.put("strEditOnOwnerDevice", LocalizedMessage.getSimpleMessage("ALT_TEXT_EDIT_ON_OWNER_DEVICE"));
        paramMap.put("strDetachShortcutOf", LocalizedMessage.getSimpleMessage("ALT_TEXT_DETACH_SHORTCUT_OF"));
        paramMap.put("isGetPbsServlet", true);
        
        content.append("comboWrite2Node(" + JSHelper.toJSON(paramMap) + ");");
        content.append("</SCRIPT>\n");

        return content.toString();
    }

    /**
     * Emits the order-grouping menu for a row, passing the parent study UID only when the row has
     * at least two orders.
     */
    private String getOrderGroupContent(Session session, Result result) {
        String pstyiuid = result.getValue(session,"PSYU");

        // Comes from the extra parameters, so this builder needs a constructor that sets
        // m_extraPars.
        String cBack    = m_extraPars.getProperty("cBack");
        String nord = result.getValue(session,"ONUM", "0");

        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("strViewElementsGroup", LocalizedMessage.getSimpleMessage("CASES_WORKLIST_VIEW_ELEMENTS_GROUP"));
        
        int nOrders = 0;
        try
        {
            nOrders = Integer.parseInt(nord);
        }
        catch (Throwable th){}
        // With ONUM "1", or a missing or unparsable ONUM (treated as 0), the UID is blanked so the
        // client gets an empty string.
        if (nOrders < 2){
            pstyiuid = "";
        }

		return "<SCRIPT>" 
						+ "comboWriteOrderGrouping(\"" 
						+ jsString(pstyiuid) 
						+ "\", \""
						+ jsString(cBack) 
						+ "\", " 
						+ JSHelper.toJSON(paramMap) 
						+ ");" 
						+ "</SCRIPT>\n";
    }

    /**
     * Emits the media menu for a row, telling the client whether the study UID already has a row
     * in the study table.
     */
    private String getMediaContent(Session session, Result result) {
        String syui = result.getValue(session,"SYUI");
        String panm = result.getValue(session,"PANM");
        String query = "select STYIUID from " + IMEnvBase.getEnv("STUDYTBL")
        				+ " where STYIUID=?";
        
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("strAddTo", LocalizedMessage.getSimpleMessage("GENERIC_ADDTO"));
        paramMap.put("strGet", LocalizedMessage.getSimpleMessage("GENERIC_GET"));
        
        boolean present = false;

        // The statement is closed by try-with-resources; any failure, query errors included,
        // leaves present false and is only logged.
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(query))
        {
            ps.setString(1, syui);
            ResultSet rs = ps.executeQuery();
            present = rs.first();
        }
        catch (Throwable th)
        {
            Helper.DEBUG("ComboAction.getContent", query + ": " + Helper.throwable2String(th));
        }

		return "<SCRIPT>" 
						+ "comboWriteMedia(\"" 
						+ m_rights 
						+ "\", \"" 
						+ jsString(syui) 
						+ "\", \"" 
						+ jsString(panm) 
						+ "\", " 
						+ present 
						+ ", " 
						+ JSHelper.toJSON(paramMap) 
						+ ");" 
						+ "</SCRIPT>\n";
    }

    /**
     * Emits the query/retrieve menu: resolves which device owns the retrieve AE title, reports a
     * problem text when that is ambiguous or unknown, and says whether the study is already
     * present or being staged.
     */
    private String getQRContent(Session session, Result result) throws IOException {
        String syui = result.getValue(session,"SYUI");
        String panm = result.getValue(session,"PANM");
        String host = result.getValue(session,"RSRC");
        String retrieveAE = result.getValue(session,"REAE");

        String myDevID;
        String origDevID;
        
    	String strProblem = "";

        // RSRC has the form "orig@mydev": "PACS1@HUB" gives origDevID PACS1 and myDevID HUB.
        // Without "@", origDevID is the whole host and myDevID stays this server's own ID, as it
        // also does for a trailing "@".
        if (retrieveAE != null && host != null){

            myDevID = DotcomConfig.selfId();
            origDevID = host;
            int atIndex = host.indexOf("@");
            if (atIndex != -1)
            	origDevID = host.substring(0, atIndex);

            if (atIndex != -1 && host.length() > atIndex + 1)
            	myDevID = host.substring(atIndex + 1);

            Helper.DEBUG("myDevID:" + myDevID);
            DotcomDevice myDev = DotcomConfig.getConfig().getDevice(myDevID);
            if (myDev != null ){
                // No owner devices gives QR_NODEVICE; several give QR_MULTIPLEDEVICE unless one
                // equals origDevID; exactly one non-null device rewrites host to that device "@"
                // myDevID. A null array or unknown device changes nothing.
                String []ownerDevices = myDev.getDevicesForAETitle(retrieveAE);
                if (ownerDevices != null){
                    if (ownerDevices.length == 0){
                        strProblem = LocalizedMessage.getSimpleMessage("QR_NODEVICE");
                    } else if (ownerDevices.length != 1){
                        strProblem = LocalizedMessage.getSimpleMessage("QR_MULTIPLEDEVICE");
                        for (int i = 0; i < ownerDevices.length; i++) {
                            if (origDevID.equals(ownerDevices[i])){
                                strProblem = "";
                                break;
                            }
                        }
                    } else if(ownerDevices[0] != null){
                        host = ownerDevices[0] + "@" + myDevID;
                        Helper.DEBUG("new host:" + host);
                    }
                }
            }
        }
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("strMove", LocalizedMessage.getSimpleMessage("BUTTON_MOVE"));
        paramMap.put("strGet", LocalizedMessage.getSimpleMessage("GENERIC_GET"));
        paramMap.put("strAgain", LocalizedMessage.getSimpleMessage("GENERIC_AGAIN"));
        paramMap.put("strIsRetrieving", LocalizedMessage.getSimpleMessage("GENERIC_ISRETRIEVING"));
        paramMap.put("strProblem", strProblem);
        
        // A null host becomes an empty string before encoding, so the client argument is never the
        // text "null".
        host = Helper.URLEncodeUTF8(host == null ? "" : host);

        // Counts the study as present only when its row exists and Dcstudy_D is 'no'.
        String query = "select STYIUID from " + IMEnvBase.getEnv("STUDYTBL")
                        + " where STYIUID=? AND Dcstudy_D='no'";

        boolean present = false;

        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(query))
        {
            ps.setString(1, syui);
            ResultSet rs = ps.executeQuery();
            present = rs.first();
        }
        catch (Throwable th)
        {
            Helper.DEBUG("ComboAction.getContent", query + ": " + Helper.throwable2String(th));
        }

        // coming tells the client a retrieval for this study is already staged, and isAdmin lets
        // it offer administrator-only entries.
        boolean coming = PriorToolbox.isStagedQR(syui);
        boolean isAdmin = session.getRights().hasAdminRight();

		// The host is URL-encoded rather than JavaScript-escaped, while syui and panm go through
		// jsString.
		return "<SCRIPT>"
						+ "comboWriteQR(\""
						+ m_rights 
						+ "\", \"" 
						+ host 
						+ "\", \""
						+ jsString(syui) 
						+ "\", \"" 
						+ jsString(panm) 
						+ "\", " 
						+ present 
						+ ", "
						+ coming 
						+ ", "
						+ isAdmin 
						+ ", " 
						+ JSHelper.toJSON(paramMap) 
						+ ");" 
						+ "</SCRIPT>\n";
    }

    /**
     * Emits the task menu, passing the row's TSKF file name URL-encoded, or an empty string when
     * absent.
     */
    private String getTaskContent(Session session, Result result) {
        String fileName = Helper.URLEncodeUTF8(result.getValue(session, "TSKF",""));
        
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("strDelete", LocalizedMessage.getSimpleMessage("OPER_DELETE"));
        paramMap.put("strEdit", LocalizedMessage.getSimpleMessage("GENERIC_EDIT"));
        paramMap.put("strSuspend", LocalizedMessage.getSimpleMessage("GENERIC_SUSPEND"));
        paramMap.put("strReschedule", LocalizedMessage.getSimpleMessage("GENERIC_RESCHEDULE"));
        

		return "<SCRIPT>" 
						+ "comboWriteTask(\"" 
						+ m_rights 
						+ "\", \"" 
						+ fileName 
						+ "\", " 
						+ JSHelper.toJSON(paramMap) 
						+ ");" 
						+ "</SCRIPT>\n";
    }

    /**
     * Emits the folder menu with the URL-encoded owner and the folder's own name, taken as element
     * 1 of decomposeFolderName's result, so that result must have at least two elements.
     */
    private String getFolderContent(Session session, Result result) {
        String folderUser = Helper.URLEncodeUTF8(result.getValue(session, "LUSR",""));
        String folder = result.getValue(session, "FLDR","");

        String folderParts[] = FolderToolbox.decomposeFolderName(folder);

        String folderName = Helper.URLEncodeUTF8(folderParts[1]);
        
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("strDelete", LocalizedMessage.getSimpleMessage("OPER_DELETE"));
        paramMap.put("strRename", LocalizedMessage.getSimpleMessage("OPER_RENAME"));
        

		return "<SCRIPT>" 
						+ "comboWriteFolder(\"" 
						+ m_rights 
						+ "\", \"" 
						+ folderUser 
						+ "\", \"" 
						+ folderName 
						+ "\", "
						+ JSHelper.toJSON(paramMap)
						+ ");" 
						+ "</SCRIPT>\n";
    }

    /**
     * Emits the list menu. It derives a per-row rights string from m_rights, the list owner and
     * the owner's access group, and reports the list as deletable unless ListDbToolbox says it is
     * contained.
     */
    private String getListContent(Session session, Result result) {
        String listUsrNoURL = Helper.URLDecodeUTF8(
            Helper.URLDecodeUTF8(
               Helper.URLEncodeUTF8(
            		   result.getValue(session, "LUSR",""))));
        // The owner is URL-encoded twice before being passed to the client.
        String listUser = Helper.URLEncodeUTF8(
            Helper.URLEncodeUTF8(result.getValue(session, "LUSR","")));
        String listNameEnc = Helper.encodeByRty(result.getValue(
                session, "LLST",""));
        String listName = result.getValue(session, "LLST","");
        
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("strDelete", LocalizedMessage.getSimpleMessage("OPER_DELETE"));
        paramMap.put("strRename", LocalizedMessage.getSimpleMessage("OPER_RENAME"));
        paramMap.put("strOverride", LocalizedMessage.getSimpleMessage("OPER_OVERRIDE"));
        paramMap.put("strSemLocked", LocalizedMessage.getSimpleMessage("OPER_SEMLOCKED"));
        
        boolean isDeletable = true;
        try {
			// An EPException leaves isDeletable true.
			isDeletable = !ListDbToolbox.isContained(listUsrNoURL,listName);
		} catch (EPException e) {
		}
       
		// Work on a copy so per-row additions never accumulate in m_rights across rows.
		String rightsTemp = m_rights;
		// Group lists have owners starting with "#". Without a "G" right the rights become just
		// "w"; with it, "w" is appended only when the profile user's AGROUP matches the owner,
		// e.g. owner "#radiology" and AGROUP "radiology".
		if(listUsrNoURL.startsWith("#")){ // Group Lists
			
			if(m_rights.indexOf("G") == -1){
				rightsTemp = "w";
			} else {
				String stmnt = "SELECT AGROUP FROM " + IMEnvBase.getEnv("ACCESSTBL") 
				+ " WHERE USERID=?";
				
				try (PreparedStatement ps = IMEnv.getDB().prepareStatement(stmnt)) {
					 
					ps.setString(1, session.getProfileUser().getUserId());
					ResultSet rs =  ps.executeQuery();
					// Only the first AGROUP row for the user is considered.
					if(rs.next()){	
						if(listUsrNoURL.equals("#" + rs.getString("AGROUP"))){
							rightsTemp += "w";							
						}						
					}
				
				} catch (SQLException e) {					
					Helper.defaultCatch(e);
				}					
		          
			}
			
		} 
		
		// View lists: look up the owner's access group and append "o" when that group has no list
		// of the same type and name; SQL and lookup errors are logged and leave the rights
		// unchanged.
		if(!listUsrNoURL.startsWith("#")){ // View Lists
			String stmnt = "SELECT AGROUP FROM " + IMEnvBase.getEnv("ACCESSTBL") 
					   + " WHERE USERID=?";
			try (PreparedStatement ps = IMEnv.getDB().prepareStatement(stmnt)) {
				
			  ps.setString(1, listUsrNoURL);
			  ResultSet rs =  ps.executeQuery();
			  if(rs.next()){
				  try {
					if(!ListDbToolbox.existsList(ListType.getForLegacyType(listType), "#" + rs.getString("AGROUP"), listName)){
					 rightsTemp += "o";
					}
				   } catch (Exception e) {
					Helper.defaultCatch(e);
				}
			  }
			  
			} catch(SQLException e) {
				 Helper.defaultCatch(e);
			}
		}
        
		// The rights go in raw and the owner URL-encoded, while both list-name forms go through
		// jsString.
		return "<SCRIPT>" 
						+ "comboWriteList(\"" 
						+ rightsTemp
						+ "\", \"" 
						+ listUser 
						+ "\", \"" 
						+ jsString(listName) 
						+ "\", \"" 
						+ jsString(listNameEnc) 
						+ "\", " 
						+ isDeletable
						+ ", " 
						+ JSHelper.toJSON(paramMap)
						+ " );" 
						+ "</SCRIPT>\n";
    }
}
