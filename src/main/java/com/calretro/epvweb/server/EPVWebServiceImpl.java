/*
 * Serves a study image viewer's servlet requests and RPC calls. doGet dispatches on query
 * parameters: small lookups (light data, ima, settings, hangings, layouts, key-image mode),
 * redirects to another host, first loads that turn study XML into an ERDocServer, and chunked
 * image streaming tied to a connection id. Loaded documents live in the static docs list shared by
 * all requests, while per-user maps keep the last loaded document, its XML and the key-image view
 * id that setImageLimit uses to rebuild it. Idle documents are purged on each AddDoc and every
 * minute by DocPurger. init and destroy start and stop an embedded Jetty server.
 */
package com.calretro.epvweb.server;

import com.calretro.epvweb.client.EPVWebService;
import com.calretro.epvweb.server.ima.ERImaParser;
import com.calretro.epvweb.shared.EPVUserData;
import com.calretro.epvweb.shared.ima.ERIma;
import com.calretro.pacs.connector.Connector;
import com.calretro.pacs.helper.RequestHelper;
import com.calretro.pacs.modules.gwt.exception.usermanager.SessionException;
import com.calretro.pacs.modules.gwt.helper.AckType;
import com.calretro.pacs.services.usermanager.client.Session;
import com.calretro.pacs.services.usermanager.client.interfaces.UserManagerFacade;
import com.google.gwt.user.server.Base64Utils;

import mellevex.exception.IMAcknowledgeException;
import mellevex.exception.IMException;
import mellevex.jsputil.RedirectToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.StdErrLog;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class EPVWebServiceImpl extends EPVHangingServiceImpl  implements EPVWebService {
	/**
	 * Source of connection ids handed to documents on their first chunk; they count up from 0, so
	 * they stay apart from the negative connid request codes until the int wraps.
	 */
	static final AtomicInteger next_xhttp_conn_id = new AtomicInteger();
	
	//Handles viewer requests passed back to the backend
    public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
    {
    	//Allow the referring host for cross-origin requests
    	String refer = request.getParameter("RefererHost");
    	// The decoded RefererHost value is echoed as the allowed origin, so the viewer page on
    	// that host can read the response.
    	if(refer != null)
    	{
    		refer = Helper.URLDecodeUTF8(refer);
    		response.addHeader("Access-Control-Allow-Origin", refer);
    	}
    		
    	UserManagerFacade userManager = (UserManagerFacade)Connector.getInstance().get(UserManagerFacade.Caller);
    	Session session = null;
    	Session currentSession = null;
    	String regid = null;
    	try {
    		// A SessionException ends the request with only the No-Session header and an empty
    		// body.
    		session = userManager.getSessitaSessionNoSessParCheck(request, response);
    	} catch(SessionException e) {
			Helper.ERRORLOG(e.getMessage());
			e.printStackTrace();
			response.addHeader("No-Session", "true");
			return;
    	}
    	if(session != null)
    	{
    		currentSession = session;
    		regid = session.getUser().getUserId();
    	}
    	else
    	{
	    	// Without a session from the request, the base class's current session and user id are
	    	// used instead.
	    	currentSession = getCurrentSession();
	        regid = getCurrentUserId();
    	}
    	
    	// An expiry date in the past plus no-cache headers stop caching of every response below,
    	// including image chunks.
    	response.addHeader("Expires", "Sat, 1 Jan 2005 00:00:00 GMT");
    	response.addHeader("Cache-Control", "no-cache, must-revalidate");
    	response.addHeader("Pragma", "no-cache");

    	//get houndsfield data light request
    	String hounsrequest=request.getParameter("houns");
    	// The lookups below are tried in a fixed order and each returns at once, so a request
    	// carrying both houns and ima is answered for houns only.
    	if(hounsrequest != null)
    	{
    		response.getWriter().write(getImageLightDataUrl(hounsrequest));
    		return;
    	}
    	//get ima for DMG display    	
    	String imarequest=request.getParameter("ima");
    	if(imarequest != null)
    	{
    		response.getWriter().write(ERImaParser.getImaUrl(imarequest));
    		return;
    	}
    	//get APP settings
    	String settingsrequest=request.getParameter("settings");
    	if(settingsrequest != null)
    	{
    		Helper.DEBUG("APP settings parameter not null:"+settingsrequest);
    		response.getWriter().write(loadSettingsUrl(currentSession.getUser().getUserId(),currentSession.getUser().getPrimaryGroupId(),settingsrequest));
    		return;
    	}
    	//get APP hanging
    	String hangingrequest=request.getParameter("hanging");
    	if(hangingrequest != null)
    	{
    		Helper.DEBUG("APP hanging parameter not null:"+hangingrequest);
    		response.getWriter().write(getLayoutApp(regid,hangingrequest));
    		return;
    	}
    	//get APP layouts
    	String layoutsrequest=request.getParameter("layouts");
    	if(layoutsrequest != null)
    	{
    		Helper.DEBUG("APP layouts parameter not null:"+layoutsrequest);
    		response.getWriter().write(getLayoutsListApp(regid));
    		return;
    	}
    	//set latest / image refreshment for key images
    	String keyimage=request.getParameter("cKI");
    	String resume=request.getParameter("cKC");
    	// cKC switches or leaves key-image mode without loading anything; the id is the part after
    	// the first dot, so "1.2.3" gives "2.3", and an id without a dot is kept whole because
    	// indexOf returns -1.
    	if(resume!=null)
    	{
    		if(keyimage!=null){
    			Helper.DEBUG("switching to another keyimage");
    			setImageLimit(regid,keyimage.substring(keyimage.indexOf(".")+1));
    		}
    		else
    			setImageLimit(regid,null);
			response.getWriter().write("keyimagemodeoff");
			return;
    	}
    	    	
    	String userip = RequestHelper.getIp(request);
    	String sessionid = currentSession == null ? null : currentSession.getSessionId();
    	String studyid=request.getParameter("cStudy");
    	if(studyid != null)
    	{
			try {
				// A non-null URL means the study is served elsewhere: the client gets TargetURL
				// (with this request's URI, query and, if missing, ParentSession appended) and a
				// <REDIRECT/> body instead of data.
				String redirURL = RedirectToolbox.getRedirectForStudy(currentSession,studyid,request.isSecure());
	    		if(redirURL != null)
	    		{
		    		redirURL += request.getRequestURI()+"?"+request.getQueryString();
		    		if(request.getParameter("ParentSession") == null)
		    			redirURL += "&ParentSession="+sessionid;
	    			response.addHeader("TargetURL", redirURL);
	    			response.addHeader("Access-Control-Expose-Headers", "TargetURL");
	    			response.getOutputStream().print("<REDIRECT/>");
		    		return;
	    		}
			} catch (IMException e) {
				// An IMException ends the request after logging, with nothing written.
				Helper.defaultCatch(e);
				return;
			}
    	}
    	    	
    	String connid = request.getParameter("connid");
    	String textonly = request.getParameter("textonly");
    	String primod = request.getParameter("primod");
        Helper.DEBUG("doGet request parameter cKI:" +keyimage );
    	// Every request that reaches here sets key-image mode again, so a chunk request without
    	// cKI also leaves key-image mode through setImageLimit(regid,null).
    	if(keyimage!=null)
    	{
    		ERImaParser.getIma(studyid+"/"+keyimage);
            keyimage=keyimage.substring(keyimage.indexOf(".")+1);
			setImageLimit(regid,keyimage);
    	} else {
			setImageLimit(regid,null);
    	}
    	
    	//If no connection # we first try to load the patient here
    	if(connid == null)
    	{
    		// Without connid this is a first load, which needs both a session id and a study id;
    		// if either is missing only a log line is written and the body stays empty.
    		if(sessionid == null)
    		{
    			Helper.ERRORLOG("SessionID is null");
    			return;
    		}
    		if(studyid == null)
    		{
    			Helper.ERRORLOG("StudyUID is null");
    			return;
    		}
    		
    		String studyxml = null;
    		String userid = null;
    		try {
    			userid = currentSession.getUser().getUserId();
    			if(userid != null)
    			{
	    			studyxml = StudyToolbox.getStudyDescriptionXML(currentSession, studyid, userip, request.getParameter("cKey"));
	    			// An empty but non-null XML is only logged; it still goes on to
	    			// AddStudyFromXML below.
	    			if(studyxml == null || studyxml.length() == 0)
	    				Helper.ERRORLOG("Empty XML generated for ("+studyid+", "+userip+", "+userid+")");
	    			response.addHeader("ThisUrl", request.getRequestURL().toString());
	    			if(request.getParameter("ParentSession") != null)
	    				response.addHeader("ParentSession", currentSession.getSessionId());
	    			response.addHeader("Access-Control-Expose-Headers", "ThisUrl, ParentSession");
    			}
    			else
    				Helper.ERRORLOG("Userid is null for session "+sessionid);
    		} catch(Throwable th) {
    			Helper.ERRORLOG(Helper.toString(th));
    		}
    		// A null XML (no user id or an exception above) ends the request with an empty body.
    		if(studyxml == null)
    			return;
    		try {
    			AddStudyFromXML(regid,studyxml);
    			response.getWriter().write( studyxml );
    			response.getWriter().flush();
    		} catch(Throwable th)
    		{
    			Helper.defaultCatch(th);
    		}
	        return;
    	}
    	
    	//expose the headers used by the streaming client
    	response.addHeader("Access-Control-Expose-Headers", "*, connid, imgparams, error, lastchunk");

    	int id = -2;
    	try {
    		// A connid that is not an integer is answered with an empty body, which the client
    		// treats like an unknown document.
    		id = Integer.parseInt(connid);
    	} catch(Exception e)
    	{
	    	Helper.ERRORLOG("Error while parsing connid ("+connid+"): "+Helper.throwable2String(e));
    		response.getWriter().write( "" );
    		return;
    	}
		//Client wants to initiate a new doc:
    	//find an unconnected doc by study UID and give it an id
    	if(id < 0) {
    		for(ERDocServer doc:docs)
    		{
    			if(doc.GetStudy(0).GetStudyUID().compareTo(studyid) == 0 && doc.isUnconnected()) {
    				if(id == -666) {
    					docs.remove(doc);
    					response.getWriter().write( "doc model dropped" );
    					return;
    				}
    				// Giving the document a fresh id marks it connected, so later chunk requests
    				// find it through isXHttpConnected and no other first-chunk request can take
    				// it.
    				doc.SetXHttpConnection(next_xhttp_conn_id.getAndIncrement());
    				doc.sch.StartNextTask();
    				doc.timeStamp.Update();
    				response.addHeader("connid", Integer.toString(doc.GetXHttpConnection()));
    				String header = doc.OutBuffer.GetHeader();
    				byte[] data = doc.OutBuffer.GetData();
    				int length = doc.OutBuffer.GetLength();

    				// Client side needs this
    				header += ","+Integer.toString(length);

    				// A header starting with 'e' marks an error: imgparams gets the header without
    				// that letter and no image bytes are sent.
    				if(header.startsWith("e")) {
    			    	response.addHeader( "error", "sorry" );
    			    	response.addHeader( "imgparams", header.substring(1) );
    				} else {
    					response.addHeader( "imgparams", header );
    					if(textonly == null)
    						// normal image data
    						response.getOutputStream().write(data);
    					else {
    						// base64 image data
    						String enc64 = Base64Utils.toBase64(data).replace('$', '+').replace('_', '/');
    						response.getWriter().write( enc64 );
    					}
    				}

    				// The chunk is consumed only after it is written; primod then adjusts the
    				// document's image priorities for the next chunks.
    				doc.sch.ScratchOne();
    				doc.PriorityMod(primod,'_');

    				return;
    			}
    		}
    	} else {
    		// This code will try to get data from a stream
	    	for(ERDocServer doc:docs)
	    	{
	    		// A non-negative id streams the next chunk of the document connected under that
	    		// id; its header is sent without the length suffix.
	    		if(doc.isXHttpConnected(id)) {
    				String header = doc.OutBuffer.GetHeader();
    				byte[] data = doc.OutBuffer.GetData();
    				int length = doc.OutBuffer.GetLength();

    				response.addHeader("connid", Integer.toString(doc.GetXHttpConnection()));
    				// A length below -1000 marks the last chunk
    				if(length < -1000) {
    					response.addHeader( "lastchunk", "true" );
    					docs.remove(doc);
    				}
    				//error header
    				if(header.startsWith("e")) {
    			    	response.addHeader( "error", "sorry" );
    			    	response.addHeader( "imgparams", header.substring(1) );
    				} else {
    					//image data
    					response.addHeader( "imgparams", header );
    					if(textonly == null)
    						// normal image data
    						response.getOutputStream().write(data);
    					else {
    						// base64 image data
    						String enc64 = Base64Utils.toBase64(data).replace('$', '+').replace('_', '/');
    						response.getWriter().write( enc64 );
    					}
    				}

    				doc.timeStamp.Update();
    				doc.sch.ScratchOne();
    				doc.PriorityMod(primod,'_');
    				return;
	    		}
	    	}
    	}
    	// message to client doc not found
    	response.getWriter().write( "" );
    }

	@Override
	public String getStudyDescriptor(String studyid, String studyKey)
	{
    	String userip = RequestHelper.getIp(getThreadLocalRequest());
    	// The study id "ping" returns the caller's IP without loading a study.
    	if(studyid.compareTo("ping") == 0)
    		return userip;
    	
    	String studyxml = null;
    	try {
    		studyxml = StudyToolbox.getStudyDescriptionXML(getCurrentSession(), studyid, userip, studyKey);
    	} catch(Throwable th) {
			Helper.ERRORLOG(Helper.toString(th));
    	}

		// Like a first load in doGet, the XML is registered as a document, here under the current
		// user's id.
		if(studyxml != null)
			AddStudyFromXML(studyxml);
		return(studyxml);
	}
	
	// the document each user loaded last, and its XML
	private static final Map<String, ERDocServer> myDocs = Collections.synchronizedMap(new HashMap<String, ERDocServer>());
	/**
	 * Keyed by user id; each new load replaces the user's entry, so setImageLimit rebuilds only
	 * the document loaded most recently.
	 */
	private static final Map<String, String> myXMLs = Collections.synchronizedMap(new HashMap<String, String>());

	public void AddStudyFromXML(String studyXML)
	{
		AddStudyFromXML(getCurrentUserId(),studyXML);
	}
	
	/**
	 * Both maps are updated even when InitFromXML fails, but only a document that parses joins
	 * docs and gets its images, built for the user's current view id.
	 */
	public void AddStudyFromXML(String uid,String studyXML)
	{
		ERDocServer doc = new ERDocServer();
		myDocs.put(uid, doc);
		myXMLs.put(uid, studyXML);
		if(doc.InitFromXML(studyXML,"dud")) {
			AddDoc(doc);
			doc.InitAllImages(getImageViewID(uid));
			doc.ReadjustImgPriorities(-1,-1,-1);
		}
	}
	
	/**
	 * Shared by all servlet instances; set by startWebSocketServer and stopped by
	 * stopWebSocketServer.
	 */
	static org.eclipse.jetty.server.Server server = null;
	
	//Global doc list shared by all requests
	static final List<ERDocServer> docs = new CopyOnWriteArrayList<ERDocServer>();

    /**
     * Synchronized so only one purge runs at a time; each pass removes the first document whose
     * elapsed value exceeds 60000, then rescans until a whole pass removes nothing.
     */
    static synchronized void PurgeOldDocs()
    {
    	boolean b_purge;
    	do
    	{
    		b_purge = false;
	    	for(Iterator<ERDocServer> it=docs.iterator();it.hasNext();)
	    	{
	    		ERDocServer doc = it.next();
	    		if(doc.timeStamp.Elapsed() > 60000)
	    		{
	    			docs.remove(doc);
	    			b_purge = true;
	    			break;
	    		}
	    	}
    	} while(b_purge);
    }

    static void AddDoc(ERDocServer newDoc)
    {
    	// Purging before the add keeps the new document from being compared against its own fresh
    	// timestamp needlessly and trims the list on each load.
    	if(newDoc == null)
    		throw new RuntimeException("Tried to add null doc...");
    	
    	PurgeOldDocs();
    	docs.add( newDoc );
    }
    
    /**
     * Runs PurgeOldDocs on its own named timer thread; field initializers run before the
     * constructor body, so the timer exists when the task schedules itself.
     */
    public static class DocPurger extends TimerTask
    {
        @Override public void run()
        {
        	PurgeOldDocs();
        }
        Timer docPurgeTimer = new Timer("docPurgeTimer");
		long purgeInterval = 60000;
        public DocPurger()
        {
         	// The first purge comes after 60000 ms, then every 60000 ms.
         	docPurgeTimer.schedule(this,purgeInterval,purgeInterval);
        }
        /**
         * Cancelling also stops the timer thread, which would otherwise keep running after the
         * server stops.
         */
        @Override public boolean cancel() {
    		boolean result = super.cancel();
    		docPurgeTimer.cancel();
    		return result;
        }
    }
    
    /**
     * Created along with the server in startWebSocketServer and cancelled in stopWebSocketServer.
     */
    static DocPurger purger = null;
    
    /**
     * Servlet lifecycle hooks: the embedded server runs for as long as this servlet is loaded.
     */
    public void init() { startWebSocketServer(); }
    
    public void destroy() { stopWebSocketServer(); }

    // The client's DropTomcatDoc drops the unconnected doc of cStudy, as connid=-666 does
    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
    {
    	// The wrapper makes getParameter("connid") return "-666", so doGet takes its drop branch
    	// for the unconnected document of cStudy; other parameters pass through.
    	doGet(new HttpServletRequestWrapper(request) {
    		@Override public String getParameter(String name) {
    			return "connid".equals(name) ? "-666" : super.getParameter(name);
    		}
    	}, response);
    }

    public static void startWebSocketServer() {
        Log.setLog(new StdErrLog());
    	
		// 8081 and 8083 are used when the environment value is missing or not a number; the parse
		// error is swallowed.
		int jettyPort = 8081;
		try {
			jettyPort = Integer.parseInt(mellevex.imsession.IMEnvBase.getEnv("JETTY_PORT"));
		} catch (Throwable ex) {
		}
		
		int jettySecurePort = 8083;
		try {
			jettySecurePort = Integer.parseInt(mellevex.imsession.IMEnvBase.getEnv("JETTY_PORT_SECURE"));
		} catch (Throwable ex) {
		}
		
		try {
			// The keystore is expected as ".keystore" under the OPENSSL_VAR directory.
			String keystoreFilePath = mellevex.imsession.IMEnvBase.getEnv("OPENSSL_VAR")+"/.keystore";
			
			server = new org.eclipse.jetty.server.Server();
			// A new purger is started on each call, alongside the new server.
			purger = new DocPurger();
			
			// HTTP Configuration
			HttpConfiguration http_config = new HttpConfiguration();
			
			 // HTTP connector
			ServerConnector http = new ServerConnector(server,
					new ConnectionFactory[]{new HttpConnectionFactory(http_config)});
			
			http.setPort(jettyPort);
			http.setHost(mellevex.imsession.IMEnvBase.getEnv("JETTY_HOST"));
			
			// SSL Context Factory for HTTPS
            SslContextFactory sslContextFactory = new SslContextFactory();
            sslContextFactory.setKeyStorePath(keystoreFilePath);
            sslContextFactory.setKeyStorePassword("KEYSTORE_PASSWORD_PLACEHOLDER");
            // SSLv3 is excluded from the protocols the HTTPS connector accepts.
            sslContextFactory.addExcludeProtocols(new String[]{"SSLv3"});
            

			// HTTPS Configuration
            HttpConfiguration https_config  = new HttpConfiguration();
            
            // Marks requests on the HTTPS connector as secure, with the secure port reported as
            // jettySecurePort.
            https_config.setSecureScheme("https");
            https_config.setSecurePort(jettySecurePort);
            
            // HTTPS connector
            ServerConnector https = new ServerConnector(server,
					new ConnectionFactory[]{new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
					new HttpConnectionFactory(https_config)});

            https.setPort(jettySecurePort);
            https.setHost(mellevex.imsession.IMEnvBase.getEnv("JETTY_HOST"));
			
			server.setConnectors(new org.eclipse.jetty.server.Connector[] { http, https });
			// HTTPS only with a keystore, so that the HTTP connector does not depend on it
			if (!new java.io.File(keystoreFilePath).isFile())
				server.removeConnector(https);
			
			// HelloHandler is the inner handler wrapped by the WebSocket handler, which becomes
			// the server's only top-level handler.
			EpvJetty9WebSocketHandler handler = new EpvJetty9WebSocketHandler();
			handler.setHandler(new HelloHandler());
			server.setHandler(handler);

			server.start();
		} catch (Throwable ex) {
			// A startup failure is only printed; the servlet keeps serving without the embedded
			// server.
			ex.printStackTrace();
		}
    }
    
    public static void stopWebSocketServer(){
    	// If server.stop throws, the purger is not cancelled.
    	if (server != null)
			try {
				server.stop();
				purger.cancel();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

    }

    private void logme(String message)
    {
    }
    
	private String getImageLightDataUrl(String url)
	{
		//(image+"|"+StudyUID+"|"+x1+"|"+y1+"|"+z1+"|"+x2+"|"+y2+"|"+z2);
		String img=url.substring(0,url.indexOf("|"));
		url=url.substring(url.indexOf("|")+1);
		String studyid=url.substring(0,url.indexOf("|"));
		url=url.substring(url.indexOf("|")+1);
		float x1=Float.parseFloat(url.substring(0,url.indexOf("|")));
		url=url.substring(url.indexOf("|")+1);
		float y1=Float.parseFloat(url.substring(0,url.indexOf("|")));
		url=url.substring(url.indexOf("|")+1);
		float z1=Float.parseFloat(url.substring(0,url.indexOf("|")));
		url=url.substring(url.indexOf("|")+1);
		float x2=Float.parseFloat(url.substring(0,url.indexOf("|")));
		url=url.substring(url.indexOf("|")+1);
		float y2=Float.parseFloat(url.substring(0,url.indexOf("|")));
		url=url.substring(url.indexOf("|")+1);
		float z2=Float.parseFloat(url);
    	float[] in = this.getImageLightData(img, studyid, new float[]{x1,y1,z1,x2,y2,z2});
    	// Only the first two values of the result are returned, joined by '|'.
    	return in[0]+"|"+in[1];
	}
    
	@Override
	public float[] getImageLightData(String img, String studyid, float[] ellipse)
	{
		return StudyToolbox.getImageLightDataStatic(getCurrentSession(), img, studyid, ellipse);
	}

	/**
	 * Per-user key-image view id; null means all images are shown.
	 */
	private Map KeyImageMode = Collections.synchronizedMap(new HashMap());
	private String imageViewID=null;
	public String getImageViewID(String uid) {
		return (String)KeyImageMode.get(uid);
	}
	public String getImageViewID() { return getImageViewID(getCurrentUserId()); }

	public void setImageViewID(String id) { setImageViewID(getCurrentUserId(),id); }
	public void setImageViewID(String uid,String id) { KeyImageMode.put(uid, id); }
	
	@Override
	public void setImageLimit(String ImageID) { setImageLimit(getCurrentUserId(),ImageID); }	
	/**
	 * Current "A" and null clears the id and rebuilds with all images; current null and "B" only
	 * records "B"; "A" then "B" records "B" and rebuilds with it; "A" then "A" changes nothing.
	 */
	public void setImageLimit(String uid,String ImageID)
	{
		ERDocServer myDoc = myDocs.get(uid);
		String myXML = myXMLs.get(uid);
		//leaving key image mode: clear the view id and reload all images
		if(getImageViewID(uid) != null && ImageID == null){
			setImageViewID(uid,null);
			if(myDoc != null) {
				if(myDoc.InitFromXML(myXML,"dud"))
				{
					myDoc.InitAllImages(null);
					myDoc.ReadjustImgPriorities(-1,-1,-1);
				}
			}
		}
		if(getImageViewID(uid)==null && ImageID==null){
			//do nothing
		} else if(getImageViewID(uid)!=null && ImageID!=null && !ImageID.equals(getImageViewID(uid))){
			setImageViewID(uid,ImageID);
			
			if(myDoc != null) {
				if(myDoc.InitFromXML(myXML,"dud")) {
					myDoc.InitAllImages(ImageID);
					myDoc.ReadjustImgPriorities(-1,-1,-1);
				}
			}
		}
		// Entering key-image mode from none only records the id; the images follow when the next
		// document is built.
		if(getImageViewID(uid) == null && ImageID != null) {
			setImageViewID(uid,ImageID);
		}
	}

	@Override
	public ArrayList<ERIma> getIma(String ImageID)
	{
		return ERImaParser.getIma(ImageID);
	}

	@Override
	public void test(String HTML1, String HTML2, String jsessionid)
	{
	}
	
	@Override
	public EPVUserData getUserData(String browser)
	{
		EPVUserData ret = new EPVUserData();
		Session session = getCurrentSession();
		String user = session.getUser().getUserId();
		Helper.DEBUG("Loading web viewer settings for user:"+user);
		// Settings, monitor setup, layout list and the default hanging are gathered in one call,
		// with the user's own defaults for settings and the computer default for the hanging.
		ret.settings=this.loadSettings(user,session.getUser().getPrimaryGroupId(),"USER_DEFAULT");
		ret.monitors=this.getSetup(browser);
		ret.list=this.getLayoutsList(user);
		ret.hanging=this.getLayout(user,"COMPUTER_DEFAULT");
		return ret;
	}
	
	@Override
	public String getAcknowledgeMessage() {
		String ret = null;
		try {
			// Any exception is logged and null is returned instead of a message.
			ret = IMAcknowledgeException.getAcknowledgeMessage(getCurrentUserId(), AckType.WEBVIEWER);
		} catch(Exception th) {
			Helper.defaultCatch(th);
		}
		return ret;
	}
	
	@Override
	public void acknowledgeUser() {
		try {
			// Failures are logged and not passed back to the client.
			IMAcknowledgeException.doAcknowledge(getCurrentSession(), getCurrentUserId(), AckType.WEBVIEWER);
		}
		catch (Exception th) { 
			Helper.defaultCatch(th); 
		}
    }

}
