package com.calretro.epvweb.client;

import com.calretro.epvlib.erbase.ERArray;
import com.calretro.epvlib.erbase.ERDoc;
import com.calretro.epvlib.erbase.ERSchedulerST;
import com.calretro.epvlib.erbase.ERSeries;
import com.calretro.epvlib.erbase.ERStudy;
import com.calretro.epvlib.jvol.JTextureBlock;
import com.calretro.epvlib.math.JMathUtils;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.Window;
import com.googlecode.gwtgl.array.ArrayBuffer;

public class ERStudyClient extends ERStudy
{
	String m_strPatientDOB;
	String m_strPatientSex;
	String m_strPatientAge;
	String m_strAccn;
	String m_strDescription;
	public String m_strProtocol;
	public String m_strServer;
	public String m_strPort;
	public String m_strParams;
	public String m_strWSPort;
	public String m_strWSSPort;
	public String m_strStreamServerPort = null;
	public String m_strStreamServerSecurePort = null;
	private boolean m_bPushMode = true;
	
	public ERImageScheduler downloadScheduler;
	public ERSchedulerST decompScheduler;
	public ERSchedulerST decompIQScheduler;
	
	/**
	 * The decoder threads would run the CW3 decoder, which is not shipped: the viewer streams raw
	 * images (ERStreamServerConnection.USECW3 = false), so no thread is started and data sent for
	 * decoding is only logged.
	 */
	public native void InitializeDecompThreads(ERStudyClient study)
	/*-{
	}-*/;
	public native void SendDataToDecompThread(String label, ArrayBuffer data, int pos, int size)
	/*-{
		$wnd.console.log("no CW3 decoder for " + label);
	}-*/;
	public native void SendDataToDecompIQThread(String label, ArrayBuffer data, int pos, int size)
	/*-{
		$wnd.console.log("no CW3 decoder for " + label);
	}-*/;

	ERDecompTask taskInDecompThread = null;
	/**
	 * Each thread has only one task slot. Sending a second task before the first is done
	 * overwrites the slot, and the next result is then handed to the newer task.
	 */
	public void DecompImgInThread(ERDecompTask pTask)
	{
		ERImageGLn pImg = pTask.GetImage();

		if(pTask.IsIQ())
		{
			taskInDecompIQThread = pTask;
			SendDataToDecompIQThread("IQ " + pImg.DbgLbl(), pImg.GetIQCmpBuffer(), pImg.needCmpIQSize, pImg.GetImgSizeBytes());
		}
		else
		{
			taskInDecompThread = pTask;
			SendDataToDecompThread("FQ " + pImg.DbgLbl(), (ArrayBuffer)pImg.pCompressed, pImg.fpos, pImg.GetImgSizeBytes());
		}
	}
	
	/**
	 * Must follow a full-quality DecompImgInThread call, otherwise the slot is still null.
	 */
	public void DecompDone(ArrayBuffer rawArrayBuffer)
	{
		taskInDecompThread.GetImage().DecompressInThreadDone(taskInDecompThread, rawArrayBuffer);
	}

	ERDecompTask taskInDecompIQThread = null;
	public void DecompIQDone(ArrayBuffer rawArrayBuffer)
	{
		taskInDecompIQThread.GetImage().DecompressInThreadDone(taskInDecompIQThread, rawArrayBuffer);
	}
	
	public ERStudyClient(ERDoc pDoc, String url)
	{
		super(pDoc, url);
		downloadScheduler = new ERImageScheduler();
		decompScheduler = new ERSchedulerST(1);
		decompIQScheduler = new ERSchedulerST(1);
		
		m_strProtocol = "http";
		m_strPort = "80";

		int nProtocolLength = "http".length();
		if (url.indexOf("://") >= nProtocolLength)
		{
			String strServerRelativeURL = url.substring(nProtocolLength, url.length());
			int index = strServerRelativeURL.indexOf("://");
			if (index > 0)
			{
				m_strProtocol += "s";
			}

			strServerRelativeURL = strServerRelativeURL.substring(index + 3);

			index = strServerRelativeURL.indexOf(":");
			int index2 = strServerRelativeURL.indexOf("/");
			// A colon only counts as a port separator when it comes before the first slash. With a
			// colon but no slash, the whole rest, port included, becomes the server and params is
			// "/".
			if (index > 0 && index < index2)
			{
				m_strServer = strServerRelativeURL.substring(0, index);
				m_strPort = strServerRelativeURL.substring(index+1, index2);
				m_strParams = strServerRelativeURL.substring(index2, strServerRelativeURL.length());
			}
			else if(index2 > 0)
			{
				m_strServer = strServerRelativeURL.substring(0, index2);
				m_strParams = strServerRelativeURL.substring(index2, strServerRelativeURL.length());
			}
			else
			{
				m_strServer = strServerRelativeURL;
				m_strParams = "/";
			}
			// When there is a query, params keeps only it, from "?" on. Otherwise the path stays.
			index = m_strParams.indexOf("?");
			if(index > 0)
			{
				m_strParams = m_strParams.substring(index);
			}
		}
	}

	@Override
	public void Release()
	{
		super.Release();
		
		CloseConnectionAndStopSchedulers();
	}

	public boolean InitFromXML(String xml)
	{
		ERStudyXMLParserGWT p = new ERStudyXMLParserGWT(this);
		
		// A failed parse still marks a study with no series as initialized (2), so annotations can
		// be shown, but it returns false.
		if (p.parse(xml) != true)
		{
			//control gets here also when no images are present but should be able to show annos! (or sketch something)
			if(NumSeries() == 0)
				status = 2; //initialized
			
			return false;
		}
		else
		{
			InitAllImages(null); //gwt flavour
			
			StartImageStreaming();
			
			//thumbnails and even the whole priority list is already inited!
			ReadjustImgPriorities(-1,-1);
			
			status = 2; //initialized
			
			return true;
		}
	}//end InitFromXML

	public ERSeries SeriesFactory(int serNum, String UID, String desc, String mod)
	{
		return new ERSeriesClient(serNum,UID,desc,mod);
	}

	@Override
	public void SetStudyParams(String studyUID, String patientID, String patientName, String studyDate, boolean isCWS, String patientDOB, String patientAge, String patientSex, String accn, String desc)
	{
		//Keep base class stuff
		super.SetStudyParams(studyUID, patientID, patientName, studyDate, isCWS, patientDOB, patientAge, patientSex, accn, desc);
		
		// Age is expected as exactly three digits plus a unit letter D, W, M or Y, e.g. "045Y"
		// gives "(45 <years> <old>)". 0 and 1 take the singular. Anything that fails to parse
		// leaves the age empty.
		m_strPatientAge = "";
		if(patientAge != null)
		{
			int number = -1;
			try {
				number = Integer.parseInt(patientAge.substring(0, 3));
			} catch (Exception e) {}
			if(number >= 0 && patientAge.length() == 4 ) {
				String unit = "";
				if(patientAge.charAt(3) == 'Y')
					unit = number > 1 ? ERStringResource.year_plural() : ERStringResource.year();
				if(patientAge.charAt(3) == 'M')
					unit = number > 1 ? ERStringResource.month_plural() : ERStringResource.month();
				if(patientAge.charAt(3) == 'W')
					unit = number > 1 ? ERStringResource.week_plural() : ERStringResource.week();
				if(patientAge.charAt(3) == 'D')
					unit = number > 1 ? ERStringResource.day_plural() : ERStringResource.day();
				if (!unit.isEmpty())
					m_strPatientAge = "(" + Integer.toString(number) + " " + unit + " " + ERStringResource.old() + ")";
			}
		}
		
		m_strPatientSex = "";
		if(patientSex != null && patientSex.compareTo("F") == 0)
		{
			m_strPatientSex = ERStringResource.female();
		}
		if(patientSex != null && patientSex.compareTo("M") == 0)
		{
			m_strPatientSex = ERStringResource.male();
		}
		// Codes other than F and M are still shown, with a "sex:" label. Null or empty gives "".
		if( m_strPatientSex.isEmpty() && patientSex != null && !patientSex.isEmpty() )
			m_strPatientSex = ERStringResource.sex() + ": " + patientSex;
	
	}
	
	/**
	 * nChunk below -99 is a thumbnail block, decoded as -nChunk-100, so -101 becomes block 1 of
	 * the thumbnail. Other negative values deliver the whole image in one buffer, and -4 targets
	 * the thumbnail. Then every block is marked done (status 2) with no per-block data.
	 */
	public void BlockReceived(int nSeries, int nImage, int nChunk, ArrayBuffer arrayBuffer , String base64)
	{
		ERSeries ser = GetSeries(nSeries);
		if(ser != null)
		{
			ERImageGLn img = (ERImageGLn)ser.GetImage(nImage);
			if(img != null)
			{
				//Flag of a thumbnail block encoded as a negative integer to reduce messages
				if (nChunk < -99)
				{
					img = (ERImageGLn)img.GetThumbnail();
					nChunk = -1*nChunk-100;
				}
				if(nChunk < 0)
				{
					if (nChunk == -4)
						img = (ERImageGLn)img.GetThumbnail();
					
					//whole image
					img.pTexels = (arrayBuffer != null) ? arrayBuffer : base64;
					for(int cBlock = 0; cBlock < img.GetNumBlocks(); cBlock++)
					{
						JTextureBlock tb = img.GetBlockDescriptor(cBlock);
						tb.pData = null;
						tb.pDataFormat = 0;
						tb.status = 2;

						img.BlockDownloaded(tb.ordinal);
					}
				}
				else
				{
					JTextureBlock tb = img.GetBlockDescriptor(nChunk);
					if(tb != null)
					{
						if(arrayBuffer != null)
						{
							tb.pData = arrayBuffer;
							tb.pDataFormat = 0;
						}
						else if(base64 != null)
						{
							tb.pData = base64;
							tb.pDataFormat = 1;
						}
						if(tb.pData != null)
						{
							tb.status = 2;
							img.BlockDownloaded(tb.ordinal);
						}
					}
				}
			}
		}
	}
	
	String pendingMsg = null;
	/**
	 * Returns "o" when nothing is pending. Reading consumes the message. For URL use, commas
	 * become underscores.
	 */
	String GetPendingMsg(boolean bForURLParam)
	{
		String ret = pendingMsg;
		if(ret == null)
			return "o";
		
		if(bForURLParam)
			ret = ret.replace(',', '_');
		
		pendingMsg = null;
		
		return ret;
	}
	
	public static void SocketOpened(ERStudyClient pStudy, JavaScriptObject ws)
	{
		EPVWebViewer.jsConsoleLog("Socket opened!");
		
		pStudy.webSocket = ws;
		
		if(pStudy.pendingMsg != null)
		{
			pStudy.WebSocketSend(ws, pStudy.pendingMsg);
		}
		pStudy.pendingMsg = null;
	}

	/**
	 * testCount belongs to one socket and grows with each error event. Each of the first four
	 * errors starts an HTTP download.
	 */
	public static void SocketError(ERStudyClient pStudy, int testCount) {
		if(testCount <= 4) {
			EPVWebViewer.jsConsoleLog("Streaming over websockets failed.");
			pStudy.StartStreamingHTTP();
		}
		EPVWebViewer.jsConsoleLog("Testcount 4 exceded");
	}

	public native void WebSocketSend(JavaScriptObject socket, String msg)
	/*-{
		socket.send(msg);
	}-*/;

	public native void WebSocketClose(JavaScriptObject socket)
	/*-{
		socket.close();
	}-*/;

	/**
	 * Binary frames of at least 20 bytes start with five int32 values: 0x1234, series, image,
	 * block and a flag. With flag 0 the rest goes on as an Int32Array, otherwise as an Int8Array.
	 * Either one arrives in BlockReceived's string parameter, so it is stored with pDataFormat = 1.
	 * Text frames have no byteLength and are ignored.
	 */
	public native void ConnectToStreamingSocket(com.calretro.epvweb.client.ERStudyClient pStudy, String msg, String url)
	/*-{

		console.log('ConnectToStreamingSocket url:' + url);
		var ws = new WebSocket(url);

		ws.onopen = function(evt)
		{
			$wnd.console.log("ERStudyClient ConnectToStreamingSocket:connection opened");
			ws.send(msg);

			@com.calretro.epvweb.client.ERStudyClient::SocketOpened(Lcom/calretro/epvweb/client/ERStudyClient;Lcom/google/gwt/core/client/JavaScriptObject;)(pStudy, ws);
		};

		var testCount = 0;
		ws.onerror = function(evt)
		{
			$wnd.console.log("ERStudyClient ConnectToStreamingSocket:Error connecting");
			testCount++;
			@com.calretro.epvweb.client.ERStudyClient::SocketError(Lcom/calretro/epvweb/client/ERStudyClient;I)(pStudy, testCount);
		};

		ws.binaryType = "arraybuffer";

		ws.onmessage = function(evt)
		{
			var id = evt.data.slice(0,5);

			var serOrd = -1;
			var imgOrd = -1;
			var blockOrd = -1;
			var data = evt.data;
			var len1 = -1;
			if (evt.data instanceof window.ArrayBuffer) {
				len1 = evt.data.byteLength;
			}

			if (len1 >= (5*4))
			{
				var dataView = new Int32Array(evt.data, 0, 5);
				if(dataView[0] == 0x1234)
				{
					serOrd = dataView[1];
					imgOrd = dataView[2];
					blockOrd = dataView[3];
					if(dataView[4] == 0)
					{
						data = new Int32Array(evt.data, 20, (len1-20)/4);

						pStudy.@com.calretro.epvweb.client.ERStudyClient::BlockReceived(IIILcom/googlecode/gwtgl/array/ArrayBuffer;Ljava/lang/String;)(serOrd, imgOrd, blockOrd,null, data);
					}
					else
					{
						$wnd.console.log("comp size " + (len1-20));
						$wnd.console.log("Initial bytes " + evt.data[0] + " " + evt.data[1]);
						pStudy.@com.calretro.epvweb.client.ERStudyClient::BlockReceived(IIILcom/googlecode/gwtgl/array/ArrayBuffer;Ljava/lang/String;)(serOrd, imgOrd, blockOrd, null, new Int8Array(evt.data, 20, len1-20));
					}
				}
				else
				{
					pStudy.@com.calretro.epvweb.client.ERStudyClient::BlockReceived(IIILcom/googlecode/gwtgl/array/ArrayBuffer;Ljava/lang/String;)(serOrd,imgOrd,blockOrd, null, id.slice(1));
				}
				blockOrd = parseInt(id.slice(1),16);
				ws.send("r");
			}
		};

		ws.onclose = function(evt)
		{
			$wnd.console.log("ERStudyClient ConnectToStreamingSocket:connection closed");
		};
	}-*/;

	public static native int getJettyPort()
	/*-{
		if($wnd.studyData && $wnd.studyData.wsport)
			return parseInt($wnd.studyData.wsport);
			
		return parseInt($wnd.wsport);
	}-*/;
	public static native int getJettyPortSecure()
	/*-{	
		if($wnd.studyData && $wnd.studyData.wsportsecure)
			return parseInt($wnd.studyData.wsportsecure);
				
		return parseInt($wnd.wsportsecure);
	}-*/;

	/**
	 * The POST is synchronous, so the response is parsed before send returns. Each record skips
	 * rawLen = 10 + (msg.length+1)*2 chars, e.g. 52 for a 20-char study UID. Then come a 4-byte
	 * big-endian series, one char each for image and block, a 4-byte size, and the payload at
	 * rawLen+13. The next record starts at index+13+size+rawLen, so after a 1000-byte block that
	 * is index+1065.
	 */
	public native void DownloadOverHTTP2(String url, ERStudyClient pStudy, String msg, int numb)
	/*-{
	
		if(url == null || url.length == 0)
		{
			$wnd.console.log("ERStudyClient DownloadOverHTTP2:url is " + url);
			return;
		}

		console.log('ERStudyClient DownloadOverHTTP2:size is ' + msg);
		
		var xmlhttp=new XMLHttpRequest();
	
		xmlhttp.onreadystatechange=function()
		{
			if (xmlhttp.readyState==4 && xmlhttp.status==200)
			{
				var index = 0;
				do
				{
					var headSize = 13; //size of the chunk headers
					var rawLen = 10 + (msg.length+1)*2; //10 is header file 1234 chuck size and type, then string,then zero-termination
					var serOrd = xmlhttp.responseText.charCodeAt(index+rawLen)<<24 
							| xmlhttp.responseText.charCodeAt(index+rawLen+1)<<16 
							| xmlhttp.responseText.charCodeAt(index+rawLen+2)<<8 
							| xmlhttp.responseText.charCodeAt(index+rawLen+3);
					
					var imgOrd = parseInt(xmlhttp.responseText.charCodeAt(index+rawLen+4));
					var blockOrd = parseInt(xmlhttp.responseText.charCodeAt(index+rawLen+5));
					var blockSize = xmlhttp.responseText.charCodeAt(index+rawLen+6)<<24 
									| xmlhttp.responseText.charCodeAt(index+rawLen+7)<<16 
									| xmlhttp.responseText.charCodeAt(index+rawLen+8)<<8 
									| xmlhttp.responseText.charCodeAt(index+rawLen+9);
					
					if(blockSize > 0)
					{					
						var buff = new Array(blockSize);
						var j = 0;
						for(j = 0; j<blockSize;j++)
						{
							buff[j] = xmlhttp.responseText.charCodeAt(index+headSize+j+rawLen);
						}
						
						pStudy.@com.calretro.epvweb.client.ERStudyClient::BlockReceived(IIILcom/googlecode/gwtgl/array/ArrayBuffer;Ljava/lang/String;)(serOrd,imgOrd,blockOrd,null,buff);
					}
					else if(blockOrd < -3)
					{

						var buff = new Array(blockOrd - 10);
						var j = 0;
						for(j = 0; j < buff.length; j++)
						{
							buff[j] = xmlhttp.responseText.charCodeAt(index+rawLen+headSize+j);
						}
						pStudy.@com.calretro.epvweb.client.ERStudyClient::BlockReceived(IIILcom/googlecode/gwtgl/array/ArrayBuffer;Ljava/lang/String;)(serOrd,imgOrd,blockOrd,null,buff);
							
						blockOrd = 0;
						blockSize = 0;
					}
					else if(serOrd < 0)
						break;

					index += (headSize + blockSize + rawLen);
				}
				while(index < xmlhttp.responseText.length);
			}
		};
	
		try
		{
			xmlhttp.open("POST", url, false);
			xmlhttp.send(msg);
		}
		catch(exp)
		{
			$wnd.console.log("ERStudyClient DownloadOverHTTP2:request failed");
		}
	}-*/;

	public native void DropTomcatDoc(String url)
	/*-{

		if(url == null || url.length == 0)
		{
			return;
		}
		
		var xmlhttp=new XMLHttpRequest();
				
		try
		{
			xmlhttp.open("DELETE", url, true);
			xmlhttp.send(null);
		}
		catch(exp)
		{
			$wnd.console.log("ERStudyClient DropTomcatDoc:request failed");
		}
	}-*/;

	JavaScriptObject webSocket = null;

	void StartStreamingWS()
	{
		String wsurl = "";
		EPVWebViewer.jsConsoleLog("StartStreamingWS m_strURL:" + m_strURL);
		if(m_strURL.equals("dud"))
		{
			int port;
			if(Window.Location.getProtocol().contains("s"))
			{
				wsurl += "wss://";
				port = getJettyPortSecure();
			}
			else
			{
				wsurl += "ws://";
				port = getJettyPort();
			}

			wsurl += Window.Location.getHostName() + ":" + port + "/ws/";
		}
		else
		{
			wsurl = "ws";
			String wsport;
			// "https" is the only protocol longer than four characters that the constructor can
			// set.
			if(m_strProtocol.length() > 4)
			{
				wsurl += "s";
				wsport = m_strWSSPort;
			}
			else
				wsport = m_strWSPort;

			if(wsport == null || wsport.isEmpty())
			{
				wsport = "" + getJettyPort();
			}

			wsurl += "://" + m_strServer + ":" + wsport + "/ws/";
		}
		ConnectToStreamingSocket(this, new String("c") + GetStudyUID(), wsurl);
	}

	ERStreamServerConnection streamServerConnection = null;

	/**
	 * Sets the stream format; "cw3" turns push mode off.
	 */
	public void setStreamFormat(String streamFormat) {
		// Comparison ignores case. null and every other value keep push mode on.
		m_bPushMode = !"cw3".equalsIgnoreCase(streamFormat);
	}

	void StartStreamServerConnection() {
		String wsurl = "";
		if(m_strURL.equals("dud")) {
			if(Window.Location.getProtocol().contains("s")) {
				wsurl += "wss://";
			} else {
				wsurl += "ws://";
			}
			// With the "dud" URL, the stream server is reached on port 8091 of the page host.
			int port = 8091;
			wsurl += Window.Location.getHostName() + ":" + port + "/";
		}
		else {
			wsurl = "ws";
			String wsport;
			if(m_strProtocol.length() > 4) {
				wsurl += "s";
				wsport = m_strStreamServerSecurePort;
			}
			else {
				wsport = m_strStreamServerPort;
			}

			if(wsport != null && !wsport.isEmpty()) {
				wsurl += "://" + m_strServer + ":" + wsport + "/";
			} else {
				wsurl += "://" + m_strServer + "/";
			}
		}

		// Decompression threads are set up before the connection object is created, so they exist
		// before any block can come in through it.
		InitializeDecompThreads(this);
		streamServerConnection = new ERStreamServerConnection(this, wsurl, m_bPushMode);
	}

	/**
	 * Can be called repeatedly: the connection and the plain websocket are closed once, and the
	 * schedulers are stopped on every call.
	 */
	public void CloseConnectionAndStopSchedulers() {
		if (streamServerConnection != null) {
			streamServerConnection.Close();
			streamServerConnection = null;
		}
		if (webSocket != null) {
			WebSocketClose(webSocket);
			webSocket = null;
		}

		decompScheduler.Stop();
		decompIQScheduler.Stop();
	}

	public void DropTomcatDocModel()
	{
		String url = m_strProtocol + "://" + m_strServer;
		// Port 80 is left out for https as well.
		if(!m_strPort.equals("80"))
			url += ":" + m_strPort;
		url += "/";
		url += "EPVWeb/epvweb/epv";
		String param = "?cStudy=" + GetStudyUID();
		String refer = Window.Location.getProtocol() + "//" + Window.Location.getHostName();
		param += "&RefererHost=" + refer;
		// A missing cookie is appended as the text "null".
		param += "&ParentSession=" + Cookies.getCookie("sessionid");

		url += param;

		DropTomcatDoc(url);
	}

	void StartStreamingHTTP()
	{
		String port = Window.Location.getPort();
		if(port != null && !port.isEmpty())
		{
			port = ":" + port;
		}

		String url = m_strProtocol + "://" + m_strServer;
		if(!m_strPort.equals("80"))
			url += ":" + m_strPort;
		url += "/";
		url += "EPVWeb/epvweb/epv";
		String param = "?cStudy=" + GetStudyUID();
		String refer = Window.Location.getProtocol() + "//" + Window.Location.getHostName();
		param += "&RefererHost=" + refer;
		// Prefers the secure session cookie and falls back to the plain one.
		String sessionid_secure = Cookies.getCookie("sessionid_secure");
		if(sessionid_secure == null)
			sessionid_secure = Cookies.getCookie("sessionid");
		param += "&ParentSession=" + sessionid_secure;

		url += param;

		DownloadOverHTTP2(url, this, GetStudyUID(), -1);
	}

	/**
	 * Only errors thrown while setting up fall back to HTTP here. Later socket errors arrive
	 * through SocketError.
	 */
	public void StartImageStreaming()
	{
		if(ERHostCaps.SupportWebsocket())
		{
			try
			{
				if(m_strStreamServerPort != null && !m_strStreamServerPort.isEmpty()) {
					StartStreamServerConnection();
				} else {
					StartStreamingWS();
				}
			}
			catch(Exception e)
			{
				EPVWebViewer.jsConsoleLog("Error while trying to stream through websocket, switching to http.");
				StartStreamingHTTP();
			}
		}
		else
		{
			StartStreamingHTTP();
		}
	}
	public void SelectorViewPriorities(int nStart, int nEnd)
	{
		// Push mode sends "s<ordinal>|start,end", e.g. "s2|0,5". Otherwise every series drops to
		// priority -1, then thumbnails in [max(0,start), min(end,NumSeries)) go to 0 and the table
		// is resent.
		if (m_bPushMode) {
			if (webSocket != null)
				{
					WebSocketSend(webSocket, new String("s")+ nOrdinal + "|" + nStart + "," + nEnd);
				}
				else
				{
					// Only the latest unsent request is kept, and SocketOpened sends it once the
					// socket opens.
					pendingMsg = "s"+ nOrdinal + "|" + nStart + "," + nEnd;
				}
		} else {
			//Set all to bottom
			for(int i = 0; i < NumSeries(); i++) {
				GetSeries(i).ReadjustImgPriorities(-1);
			}

			//Set thumbs up first
			for(int i = JMathUtils.JMax(0, nStart); i < JMathUtils.JMin(nEnd, NumSeries()); i++) {
				GetSeries(i).ReadjustThumbPriorities(0);
			}

			if(streamServerConnection != null) {
				streamServerConnection.SendNewTable();
			}
		}
	}
	
	@Deprecated
	public void ImageViewPriorities(int nSeries, int nImage)
	{
		if (webSocket != null)
		{
			WebSocketSend(webSocket, new String("i")+ nSeries + "," + nImage);
		}
		else
		{
			pendingMsg = "i" + nSeries + "," + nImage;
		}
	}

	@Override
    public void CombinedViewPriorities(ERArray<int[]> data) {
		if (m_bPushMode)
		{
			// Pairs are flattened, so [[1,3],[2,0]] for ordinal 0 gives "g0|1,3,2,0". Empty data
			// gives "g0|".
			String msg = "g" + nOrdinal + "|";
			for(int i = 0; i < data.size(); i++)
			{
				msg += data.get(i)[0] + "," + data.get(i)[1];
			if(i != data.size()-1)
				msg += ",";
			}

			if (webSocket != null)
			{
				WebSocketSend(webSocket, msg);
			}
			else
			{
				pendingMsg = msg;
			}
		} else {
			super.CombinedViewPriorities(data);

			if(streamServerConnection != null) {
				streamServerConnection.SendNewTable();
			}
		}
    }
}//EOF ERStudyClient
