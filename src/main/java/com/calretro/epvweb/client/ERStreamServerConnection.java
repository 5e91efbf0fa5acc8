/*
 * Keeps a GWT websocket link to a stream server that delivers image data for one study. The
 * constructor opens the socket through JSNI, and the socket's open handler calls SocketReady,
 * which sends the opening message. The server's 'C' reply marks the link as connected and starts
 * either a request table (pull mode) or a study descriptor (push mode). A text message starting
 * with 'R' or 'K' is kept as packetHeader, and the next binary message is acknowledged and then
 * cut into per-image byte ranges according to that header. Request tables sit newest first in a
 * list shared under synchronized blocks, and a socket error falls back to HTTP streaming.
 */
package com.calretro.epvweb.client;

import com.calretro.epvlib.erbase.ERImage;
import com.calretro.epvlib.erbase.ERSeries;
import com.google.gwt.core.client.JavaScriptObject;
import com.googlecode.gwtgl.array.ArrayBuffer;

import java.util.LinkedList;
import java.util.ListIterator;

public class ERStreamServerConnection {
	/**
	 * Set by SocketReady when the socket opens and also handed to the study; Send uses it.
	 */
	JavaScriptObject				websocket = null;
	ERStudyClient study = null;
	/**
	 * Set by the 'C' reply; until then binary messages are ignored and 'R'/'K' headers are not
	 * stored.
	 */
	boolean connected = false;
	boolean closed = false;
	/**
	 * Last 'R' or 'K' text message, which describes the layout of the next binary message.
	 */
	String packetHeader;
	/**
	 * Echoed in the acknowledgement of the next binary message, then reset to empty.
	 */
	String lastTimeStamp;
	
	private boolean m_bPushMode = false;
	
	public static boolean USECW3 = true;
	
	int tableIDCounter = 0;
	int rowIDCounter = 0;
	/**
	 * Caps rows per request table, so populate takes at most 32 scheduler tasks.
	 */
	static int TABLESIZE = 32;
	/**
	 * One requested file; prevIdx is the index of the same rowID in the previous table, or -1.
	 */
	class RequestTableRow {
		public RequestTableRow() {}
		public int rowID;
		public int prevIdx;
		public int studyIdx;
		public String fname;
		public int from;
		public int to;
		ERImageGLn img;
	}
	class RequestTable {
		public int tableID;
		public RequestTableRow[] rows = new RequestTableRow[TABLESIZE];
		int numEntries = 0;
		public RequestTable() {}
		/**
		 * Walks the download scheduler from GetFirst through GetNext and stops at TABLESIZE rows
		 * or the first task with no image, then returns the row count.
		 */
		public int populate(ERStudyClient study, RequestTable prevTable) {
			numEntries = 0;
			int idx = 0;
			ERImageTask task = study.downloadScheduler.GetFirst();
			ERImageGLn pImg =  (task==null)?null:task.GetImage(); 
			while ((pImg != null) && (idx < TABLESIZE)) {
				rows[idx] = new RequestTableRow();
				// A thumbnail is requested through its owner image's file, limited to the
				// compressed thumbnail size in the to field.
				if (pImg.IsThumb() && USECW3) {
					pImg = (ERImageGLn) pImg.thumbOwner;
					rows[idx].from = -1;
					rows[idx].to = pImg.GetCmpThumbSize();
				}
				else {
					rows[idx].from = -1;
					rows[idx].to = -1;
				}
				// The rowID is given once per image, so the same image keeps its rowID across
				// later tables.
				if (pImg.rowID < 0) {
					pImg.rowID = rowIDCounter;
					rowIDCounter++;
				}
				// find row in prevTable if it exists
				rows[idx].rowID = pImg.rowID;
				// Linear search of the previous table; -1 means the row is new.
				rows[idx].prevIdx = -1; 		
				if (prevTable != null) {
					for (int i = 0; i < prevTable.numEntries; i++) {
						if (prevTable.rows[i].rowID == pImg.rowID) {
							rows[idx].prevIdx = i;
							break;
						}
					}
				}
				rows[idx].studyIdx = 0;
				// now put in image
				rows[idx].fname = pImg.AssembleFileName(USECW3?(".cw3"):(".raw"));
				rows[idx].img = pImg;
				task = study.downloadScheduler.GetNext();
				pImg =  (task==null)?null:task.GetImage(); 
				idx++;
			}
			// A tableID is used up only by a non-empty table, so the IDs of sent tables run in
			// sequence.
			if (idx > 0) {
				// we have non-zero entries, so assign a tableID
				tableID = tableIDCounter;
				tableIDCounter++;
				numEntries = idx;
			}
			return numEntries;
		}
		/**
		 * Builds "T<tableID>" followed by ":rowID;prevIdx;studyIdx;fname;from;to" for each row,
		 * e.g. "T3:7;-1;0;<fname>;-1;-1" for table 3 with one new full-image row; returns null for
		 * an empty table.
		 */
		String describe() {
			if (numEntries < 1) return null;
			String tableDesc = "T" + tableID; 
			study.GetParentDoc().log("TABLE " + tableID + " BEGIN");
			for (int i = 0; i < numEntries; i++) {
				String tableEntry = ":" + rows[i].rowID + ";" + rows[i].prevIdx + ";"  
						+ rows[i].studyIdx + ";" + rows[i].fname + ";" + rows[i].from
						+ ";" + rows[i].to;
				tableDesc += tableEntry;
				study.GetParentDoc().log("TABLE ENTRY " + rows[i].img.DbgLbl() + " " + tableEntry);
			}
			study.GetParentDoc().log("TABLE " + tableID + " END");
			return tableDesc;
		}
	}
	/**
	 * HandleImagePacket relies on this descending tableID order.
	 */
	LinkedList<RequestTable> tables = new LinkedList<RequestTable>(); // newest table first

	/**
	 * Populates against the newest table while holding the lock; an empty result leaves the list
	 * unchanged and sends nothing.
	 */
	void SendNewTable() {
		RequestTable newTable = new RequestTable();
		synchronized(tables) {
			RequestTable prevTable = tables.peekFirst();
			if (newTable.populate(study, prevTable) == 0)
				return;
			tables.addFirst(newTable); 
		}
		Send(newTable.describe());
	}
	
	// Z1:studyUID:numSeries:(numImages;modality:(frameNum;sizeX;sizeY;bytesPerVoxel;fileName:)...)...
	void SendDescriptor() {
		// Builds the push-mode descriptor: one "numImages;modality:" group per series, then one
		// entry per image, followed by any pending study message.
		StringBuilder sb = new StringBuilder();
		sb.append("Z1:");
		sb.append(study.GetStudyUID());
		sb.append(":");
		sb.append(study.NumSeries());
		sb.append(":");
		for (int i = 0; i < study.NumSeries(); i++) {
			ERSeries series = study.GetSeries(i);
			sb.append(series.NumImages());
			sb.append(";");
			sb.append(series.GetSeriesModality());
			sb.append(":");
			for (int j = 0; j < series.NumImages(); j++) {
				ERImage img = series.GetImage(j);
			  sb.append(img.GetFrameNum());
			  sb.append(";");
			  sb.append(img.SizeX());
			  sb.append(";");
			  sb.append(img.SizeY());
			  sb.append(";");
			  sb.append(img.BytesPerVoxel());
			  sb.append(";");
			  sb.append(img.GetObjFileName());
			  sb.append(":");
			}
		}
		String desc = sb.toString();
		study.GetParentDoc().log("MOD: " + desc);
		Send(desc);
		if (study.pendingMsg != null)
			Send(study.GetPendingMsg(false));
	}

	public ERStreamServerConnection(ERStudyClient _study, String _wsurl, boolean bPushMode)
	{
		study = _study;
		m_bPushMode = bPushMode;
		ConnectToStreamServer(this, _wsurl);
	}

	/**
	 * The server is expected to reply to this opening message with 'C'.
	 */
	public void SocketReady(JavaScriptObject ws)
	{
		websocket = ws;
		study.webSocket = websocket;
		study.DropTomcatDocModel();
		Send ("N-;SP;C3");
	}

	/**
	 * Called from the socket's error handler.
	 */
	public void SocketError()
	{
		// websocket failed, fall back to HTTP streaming
		EPVWebViewer.jsConsoleLog("ERROR streamserver websocket");
		study.StartStreamingHTTP();
	}

	public void Send(String msg)
	{
		WebsocketSend(websocket, msg);
	}

	public void Close()
	{
		// The closed flag makes both message handlers return at once.
		closed = true;
		WebsocketClose(websocket);
		tables.clear();
	}
	
	void ConsoleLog(String msg) {
		if (study != null)
			study.GetParentDoc().log(msg);
	}
	
	/**
	 * Splits on one character, skipping leading delimiters and treating runs of delimiters as one,
	 * so "a;;b" yields "a" and "b"; a null or empty string has no tokens.
	 */
	class MyTokenizer {
		String _data;
		char _delim;
		int _pos;
		int _length;
		public MyTokenizer(String data, char delim) {
			this._data = data;
			this._delim = delim;
			if ( (data == null) || ( _data.isEmpty() )) {
				_pos = -1;
				_length = -1;
			}
			else {
				_pos = 0;
				_length = _data.length();
				// skip over delim at start of string
				while ((_pos < _length) && (_data.charAt(_pos) == _delim))
					_pos++;
			}
		}
		public boolean hasMoreTokens() {
			return (_pos < _length); 			
		}
		/**
		 * Counts the token boundaries without moving the position; "a;;b" gives 2.
		 */
		public int countTokens() {
			if (_pos >= _length) return 0;
			boolean intok = true; int count = 0;
			for (int i = _pos; i < _length; i++) {
				if (_data.charAt(i) == _delim) {
					if (intok) {
						count++;
						intok = false;
					}
				}
				else if (!intok) {
					intok = true;
				}
			}
			if (intok) count++;
			return count;
		}
		/**
		 * Expects hasMoreTokens to be true; the position moves past the delimiters that follow the
		 * token.
		 */
		public String nextToken() {
			int _end = _data.indexOf(_delim, _pos);
			String ret;
			if (_end < 0) {
				ret = _data.substring(_pos);
				_pos = _length;
			}
			else {
				ret = _data.substring(_pos, _end);
				_pos = _end + 1;
				while ((_pos < _length) && (_data.charAt(_pos) == _delim))
					_pos++;
			}
			return ret;
		}
	}

	/**
	 * Dispatches on the first character and does nothing once the connection is closed.
	 */
	public void HandleTextMessage(String msg)
	{
		if (closed)
			return;
		
		switch (msg.charAt(0)) {
		  case 'N':
		      ConsoleLog("WS:N");
			  break;			      
		  case 'A': // echo back with 'B' prefix
			  Send("B" + msg.substring(1));
			  break;
		  case 'C':
			  ConsoleLog("WS:C");
			  connected = true;
			  // Pull mode asks for the study and sends the first request table; push mode sends
			  // the descriptor.
			  if (!m_bPushMode) {
				  Send ("Q" + study.GetStudyUID());
				  SendNewTable();  
			  }
			  else {
				  SendDescriptor();
			  }
			  break;
		  case 'M': // log the warning and reply with "C-"
			  ConsoleLog("WS:M " +msg.substring(1));
			  Send("C-");
			  break;
		  case 'K':
			  if (connected) 
				  packetHeader = msg;
			  // The timestamp is the text after the last ';', or the whole message if there is
			  // none.
			  int indexOfCol = msg.lastIndexOf(';');
			  lastTimeStamp = msg.substring(indexOfCol+1);
			  break;
		  // The server asks for the next request table.
		  case 'D': { 
			  SendNewTable(); 
			  break;
		  }
		  case 'R': {
			  if (connected) 
				  packetHeader = msg;
			  // Only the last 'R' entry is read; its sixth field is the timestamp. For
			  // "R3;7;1000;0;1000;ts9;cw3" the fields give "ts9"; fewer than six fields give "".
			  int indexOfR = msg.lastIndexOf('R');// find last entry
			  String lastEntry = msg.substring(indexOfR+1); 
			  MyTokenizer fields = new MyTokenizer(lastEntry, ';');
			  int idx = 0;
			  while ((idx < 6) && fields.hasMoreTokens()) {
				  lastTimeStamp = fields.nextToken();
				  idx++;
			  }
			  if (idx != 6) 
                  lastTimeStamp = "";
			  break;
		  }
  		default:
  			break;
        }
	}
	
	/**
	 * The header is split on 'R' into entries of the form
	 * tableID;rowID;flength;from;bytes;timeStamp;ext, whose data sit one after another in the
	 * buffer.
	 */
	void HandleImagePacket(ArrayBuffer buffer, int size){
   		int bufferPos = 0;
   		MyTokenizer entries = new MyTokenizer(packetHeader, 'R');
   		while (entries.hasMoreTokens()) {
   			String entry = entries.nextToken();
   			MyTokenizer fields = new MyTokenizer(entry, ';');
   			// extract fields from entry
   			int tableID = -1, rowID = -1, flength = -1, from = -1, bytes = -1;
   			String timeStamp = "", ext = "";
			// An entry that is skipped here or fails parsing does not move bufferPos.
			if (fields.countTokens() < 7) continue;
   			try {
   	   			tableID = Integer.parseInt(fields.nextToken());
   	   			rowID = Integer.parseInt(fields.nextToken());
   	   			flength = Integer.parseInt(fields.nextToken());
   	   			from = Integer.parseInt(fields.nextToken());
   	   			bytes = Integer.parseInt(fields.nextToken());
   	   			timeStamp = fields.nextToken();
   	   			ext = fields.nextToken();
   			}
   			catch (Exception e) {
   				tableID = -1;
   			}
   			if (tableID < 0) {
   				continue;
   			}
			// each entry's bytes follow the previous entry's, whether or not they are used
			int pos = bufferPos;
			bufferPos += bytes;
   			RequestTable table = null;
   			// find matching table, and dispose of old tables
   			synchronized(tables) {
   				// The list is sorted newest first, so the scan stops at the first lower ID; an ID
   				// that is missing gives null.
   				ListIterator<RequestTable> it = tables.listIterator();
   				while (it.hasNext()) {
   					table = it.next();
   					if (table.tableID == tableID) break;
   					if (table.tableID < tableID) {
   						table = null;
   						break;
   					}
   				}
   				if (table != null && table.tableID != tableID)
   					table = null;
   				// Tables older than the received ID are dropped from the tail. With [5,4,3] and ID
   				// 4, table 4 matches and the list becomes [5,4].
   				RequestTable t = tables.peekLast();
   				while ((t != null) && (t.tableID < tableID)) {
   					tables.removeLast();
   					t = tables.peekLast();
   				}   				
   			}
			if (table == null) {  // received an old responseTable
				continue;
			}
			// find rowID
			int idx = 0;
			// A rowID missing from the table leaves its bytes unused, but bufferPos has already
			// moved past them.
			while (idx < table.numEntries) {
				if (rowID == table.rows[idx].rowID) {
   	   	            table.rows[idx].img.AppendData(flength, from, bytes, buffer, pos);
   	   	            break;					
				}
				idx++;
			}
		}		
	}

	// Each entry format: seriesIdx;imageIdx;chunk;from;bytes
	void HandleBlockPacket(ArrayBuffer buffer, int size) {
		int bufferPos = 0;
		MyTokenizer entries = new MyTokenizer(packetHeader, 'K');			
		while (entries.hasMoreTokens()) {
			String entry = entries.nextToken();
			MyTokenizer fields = new MyTokenizer(entry, ';');
			int nSeries = -1, nImage = -1, nChunk = -1, from = -1, bytes = -1;
			if (fields.countTokens() < 5) continue;

			try {
				nSeries = Integer.parseInt(fields.nextToken());
				nImage  = Integer.parseInt(fields.nextToken());
				nChunk  = Integer.parseInt(fields.nextToken());
				from    = Integer.parseInt(fields.nextToken());
				bytes   = Integer.parseInt(fields.nextToken());
			}
			catch (Exception e) {
				nSeries = -1;
			}
			if (nSeries < 0) continue;
			// each entry's bytes follow the previous entry's, whether or not they are used
			int pos = bufferPos;
			bufferPos += bytes;
			
			ERSeries ser = study.GetSeries(nSeries);
			// An unknown series or image is skipped after bufferPos has moved past its bytes.
			if (ser == null) continue;
			ERImageGLn img = (ERImageGLn) ser.GetImage(nImage);
			if (img == null) continue;
			
			//change very smallest block IDs to select the thumbnail child img of img
			if (nChunk < -99) {
				img = (ERImageGLn) img.GetThumbnail();
				// A chunk of -100 or less selects the thumbnail: -100 maps to chunk 0 and -103 to
				// chunk 3.
				nChunk = -1*nChunk - 100;
				if (img == null) continue;
			}
			img.AppendBlockData(nChunk, from, bytes, buffer, pos);
		}
	}


	public void HandleBinaryMessage(ArrayBuffer buffer, int size)
	{
		if (!connected || closed)
			return;
		
		// Each accepted binary message is acknowledged before it is parsed, even when no header is
		// stored.
		Send("B42" + ";" + size + ";" + lastTimeStamp);
		
		// Cleared so a timestamp is acknowledged only once.
		lastTimeStamp = "";
		if ((packetHeader == null) || (packetHeader.isEmpty()))
			return;

		if ('R' == packetHeader.charAt(0)) {
			HandleImagePacket(buffer, size);
		} else if ('K' == packetHeader.charAt(0)) {		
			HandleBlockPacket(buffer, size);
		} 
	}

	/**
	 * Closes the given websocket.
	 * @param ws Socket to close
	 */
	native void WebsocketClose(JavaScriptObject ws) /*-{
		ws.close();
	}-*/;
	
	/**
	 * Sends a text message over the given websocket.
	 * @param ws Socket by which to send message
	 * @param msg Details to send
	 */
	native void WebsocketSend(JavaScriptObject ws, String msg) /*-{
		ws.send(msg);
	}-*/;
	
	/**
	 * binaryType 'arraybuffer' makes binary messages arrive as ArrayBuffer with byteLength, while
	 * string data goes to HandleTextMessage.
	 */
	public native void ConnectToStreamServer(ERStreamServerConnection connection, String wsurl) /*-{
	    console.log("ConnectToStreamServer ENTER: wsurl=" + wsurl);
    	var ws = new $wnd.WebSocket(wsurl);
    	ws.binaryType = 'arraybuffer';    	
		
    	ws.onopen = function() {
    	   connection.@com.calretro.epvweb.client.ERStreamServerConnection::SocketReady(Lcom/google/gwt/core/client/JavaScriptObject;)(ws);
    	}
    	ws.onmessage = function (e) {
    	    if (typeof e.data == "string") {
    			connection.@com.calretro.epvweb.client.ERStreamServerConnection::HandleTextMessage(Ljava/lang/String;)(e.data);
    		}
    	    else
    	    {
    			connection.@com.calretro.epvweb.client.ERStreamServerConnection::HandleBinaryMessage(Lcom/googlecode/gwtgl/array/ArrayBuffer;I)(e.data, e.data.byteLength);
    		}
        }
    	ws.onerror = function(e) {
       	    console.log("_ws->ERROR ", e);
       	    connection.@com.calretro.epvweb.client.ERStreamServerConnection::SocketError()();
       	}
        ws.onclose = function(s) {
        }
	}-*/;
}
