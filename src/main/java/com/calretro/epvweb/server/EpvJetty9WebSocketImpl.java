/*
 * Static helpers that implement the server side of the streaming socket protocol for every
 * connection. Listener callbacks pass each text message to onMessage. Its first character selects
 * a command. Some commands drive an ImageStreamer obtained from the shared manager. Others act on
 * the ERDocServer entries in EPVWebServiceImpl.docs that are bound to the session. Replies go
 * through the tryToSend methods, which never throw.
 */
package com.calretro.epvweb.server;

import mellevex.dcprocessing.ImageStreamer;
import mellevex.dcprocessing.ImageStreamerManager;
import mellevex.util.Helper;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.eclipse.jetty.websocket.api.Session;

public class EpvJetty9WebSocketImpl
{
	private static ImageStreamerManager streamManager = new ImageStreamerManager();

		
	public static void sendBytes(Session session, byte[] bytes, int offset, int len) throws IOException {
		ByteBuffer bb = ByteBuffer.wrap(bytes, offset, len);
		// one message at a time per session: a streamer thread and the socket's thread both send
		synchronized(session) {
			session.getRemote().sendBytes(bb);
		}
	}
	
	/**
	 * Only logs when the session is null or closed, and logs rather than rethrows an IOException,
	 * so callers need no error handling.
	 */
	public static void tryToSendBytes(Session session, byte[] bytes, int offset, int len) {
		if(session != null && session.isOpen()){
			try {
				sendBytes(session, bytes, offset, len);
			} catch (IOException e) {
				Helper.DEBUG("ws: Exception sending binary message");
				Helper.DEBUG(e);		
			}			
		} else {
			Helper.DEBUG("ws: trynig to send text on null or closed session");
		}
	}
	/**
	 * Takes the same session lock as sendBytes, so text and binary frames cannot interleave.
	 */
	public static void sendString(Session session, String message) throws IOException {
		synchronized(session) {
			session.getRemote().sendString(message);
		}
	}

	
	public static void tryToSendString(Session session, String message) {
		if(session != null && session.isOpen()){
			try {
				sendString(session, message);
			} catch (IOException e) {
				Helper.DEBUG("ws: Exception sending binary message");
				Helper.DEBUG(e);		
			}			
		} else {
			Helper.DEBUG("ws: trynig to send binary on null or closed session");
		}
	}
	
	/**
	 * Drops every document bound to this session, so documents do not outlive their socket.
	 */
	public static void discardDoc(Session session) {
		for( ERDocServer doc : EPVWebServiceImpl.docs) {
			if( doc.isWSConnected(session) ) {				
				EPVWebServiceImpl.docs.remove(doc);
			}
		}
	}

	/**
	 * The first character of data is the command and the rest is its argument, so data must be
	 * non-empty. Unknown letters are ignored. The imageStreamer argument may be null. Streamer
	 * commands other than C and N then do nothing.
	 */
	public static void onMessage(Session session, ImageStreamer.ImageStreamConnector connector, ImageStreamer imageStreamer, String data) {
		switch(data.charAt(0)){
		case 'A':
			// "Axyz" is echoed as "Bxyz", and a bare "A" as "B ".
			tryToSendString(session, "B" + (data.length() > 1 ? data.substring(1) : " "));
			return;
		case 'B':
			if(imageStreamer != null)
				imageStreamer.PingReturned(data.substring(1));
			return; 
		case 'C':		
			imageStreamer = streamManager.attachToStreamer(connector, data.substring(1));
			if(imageStreamer != null)
				tryToSendString(session, "C" + imageStreamer.id());
			return;
		case 'I':
			if(imageStreamer != null){
				tryToSendString(session, imageStreamer.GetStatistics());
			}
			return;
		case 'K':
			if(imageStreamer != null) {
				// Stays 0.1 when the argument is missing or not a number, as in "K" or "Kx".
				float factor = 0.1f;
				try {
					factor = Float.valueOf(data.substring(1));
				} catch (Throwable e){
					
				}		
				imageStreamer.ScaleBandwidth(factor);
			}
			return;

		case 'N':
			// "Nname" starts the metric fresh. "Nname;2.5" seeds it with 2.5. "Nname;V2;SP"
			// enables packed packets and appends ";SP" to the reply.
			String params[] = data.substring(1).split(";");
			if(params.length < 1)
				return;
			imageStreamer = streamManager.newStreamer(connector, params[0]);
			if(imageStreamer != null){
				String response = "N" + imageStreamer.id();
				float initBW = -1.0f;
				if(params.length == 2){
					try {					
						initBW = Float.valueOf(params[1]);					
					} catch (Exception e){
						initBW = -1.0f;
					}
				}
				else if(params.length > 2 && "V2".equals(params[1]) && "SP".equals(params[2])){
					imageStreamer.enablePackedPackets();
					response += ";SP";
				}
				tryToSendString(session, response);
	
				// A zero, negative or unparsable bandwidth leaves -1 here, so startMetric is used.
				if(initBW > 0.0f){
					imageStreamer.initMetric(initBW);
				} else
					imageStreamer.startMetric();
			}
			return;
		case 'P':
			if(imageStreamer != null){
				tryToSendString(session, imageStreamer.SetParameters(data.substring(1)));
			}
			return;
		case 'Q':
			if(imageStreamer != null){
				imageStreamer.setStop();				
				if(data.length() > 1){
					// Waits up to 500 polls of 10 ms, about five seconds, before loading the study
					// table given as the argument.
					int tryCnt = 500;
					while(imageStreamer.isRunning() && tryCnt > 0){
						try {
							Thread.sleep(10);
						} catch (Throwable e) {}
						tryCnt--;
					}
					if(imageStreamer.isRunning()){
						Helper.ERRORLOG("WEBSOCKET", "(msg Q) Failed to stop streamer on new study message");
						// On timeout the argument is echoed back after "EQ" and no table is
						// loaded.
						tryToSendString(session, "EQ" + data.substring(1));
					}
					else {
						imageStreamer.initStudyTable(data.substring(1));
					}
				}
			}
			return;
		case 'T':
			if(imageStreamer != null && data.length() > 1 ) {
				if(!imageStreamer.newTable(data.substring(1))) {
					tryToSendString(session, "ET" + data.substring(1));
				}
			}
			return;
		case 'b':
			tryToSendBytes(session, ImageStreamer.rndBuff, 0, 4096);
			return;		
		case 'r':
			// Acts only on the first document bound to this session, and removes it once its
			// schedule is empty.
			for(ERDocServer doc2 : EPVWebServiceImpl.docs) {
				if( doc2.isWSConnected(session) ) {
					doc2.sch.ScratchOne();
					doc2.timeStamp.Update();	
					if(doc2.sch.IsEmpty()){	
						EPVWebServiceImpl.docs.remove(doc2);
					}					
					return;
				}
			}
			return;
		case 'g':
		case 'i':		
		case 's':
			for(ERDocServer doc2 : EPVWebServiceImpl.docs) {
				if( doc2.isWSConnected(session) ) {					
					doc2.PriorityMod(data, ',');
					return;
				}
			}
			return;
		case 'c':
			String uid = data.substring(1);
			for(ERDocServer doc2 : EPVWebServiceImpl.docs) {				
				// Binds this session to the first unconnected document whose first study has this
				// UID, then starts its next task.
				if( doc2.GetStudy(0).GetStudyUID().compareTo(uid) == 0 ){
					if ( doc2.isUnconnected() ){
						doc2.setWebSocketSession(session);
						doc2.sch.StartNextTask();
						doc2.timeStamp.Update();	
						return;
					}
				}
			}			
			return;
		case 't':
			tryToSendString(session, "pong!");
			return;
			
		}
		
		
	}

	public static void closeStreamer(String id) {
		streamManager.discardStreamer(id);
	}

}
