/*
 * Per-socket listener that keeps the session, the client IP and the current ImageStreamer. Text
 * frames go to EpvJetty9WebSocketImpl.onMessage with this listener as the connector. As connector,
 * it sends streamer output over the session and tracks which streamer is attached. Close and error
 * both discard the session's documents and the streamer.
 */
package com.calretro.epvweb.server;

import mellevex.dcprocessing.ImageStreamer;
import mellevex.util.Helper;

import java.util.StringTokenizer;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.UpgradeRequest;
import org.eclipse.jetty.websocket.api.WebSocketListener;

public class EpvJetty9WebSocketListener implements WebSocketListener, ImageStreamer.ImageStreamConnector
{
    private Session session;
    private String ip = null;
    private ImageStreamer imageStreamer = null;
    
    private static String setIpFromUpgradeRequest(UpgradeRequest request){
    	String ip = request.getHeader("X-Forwarded-For");  
	    if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {  
	        ip = request.getHeader("Proxy-Client-IP");  
	    }  
	    if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {  
	        ip = request.getHeader("WL-Proxy-Client-IP");
	    }
	    if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {  
	        ip = request.getHeader("HTTP_CLIENT_IP");  
	    }
	    if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {  
	        ip = request.getHeader("HTTP_X_FORWARDED_FOR");  
	    }

	    if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {  			
	        return null;
	    } else {  
	        if(Helper.containsOnly(ip,"0..9.")) {
	        	return ip;
	        } else {
		       StringTokenizer stProxies = new StringTokenizer(ip, ",");  
		       while (stProxies.hasMoreTokens()) // first non-private address in the comma delimited list
		       {
		           String ipAddr = stProxies.nextToken().trim(); 
		           if(ipAddr.startsWith("10.") || ipAddr.startsWith("192.168.") || ipAddr.equals("127.0.0.1")) {} //ignore  
		           else return ipAddr;
		       }
		       return null;
	        }
	    }            
    }

    public void onWebSocketConnect(Session session)
    {
    	Helper.DEBUG("onWebSocketConnect");
        this.session = session;
        ip = setIpFromUpgradeRequest(session.getUpgradeRequest());
    	// With no usable header, the socket's own peer address is used.
    	if(ip == null)
    		ip = session.getRemoteAddress().getAddress().getHostAddress();
    	imageStreamer = null;
    }

    public void onWebSocketClose(int statusCode, String reason)
    {
    	Helper.DEBUG("onWebSocketClose " + statusCode + " " + reason);
        if( session != null) {
        	EpvJetty9WebSocketImpl.discardDoc(session);
        	session = null;
        }
        if(imageStreamer != null) {
        	EpvJetty9WebSocketImpl.closeStreamer(imageStreamer.id());
        	imageStreamer = null;
        }
    }

	/**
	 * Only text frames are processed.
	 */
	public void onWebSocketBinary(byte[] payload, int offset, int len){
    	

	}

    public void onWebSocketText(String message)
    {
    	// Passes the current streamer, which associate sets and disassociate clears.
    	EpvJetty9WebSocketImpl.onMessage(session, this, imageStreamer, message);
    }

    public void onWebSocketError(Throwable cause)
    {
    	Helper.DEBUG("onWebSocketError " + cause.getMessage());
        if( session != null) {
        	EpvJetty9WebSocketImpl.discardDoc(session);
        	session = null;
        }
        if(imageStreamer != null) {
        	EpvJetty9WebSocketImpl.closeStreamer(imageStreamer.id());
        	imageStreamer = null;
        }
    	cause.printStackTrace(System.err);
    }

	@Override
	public void send(byte [] buffer, int start, int length) {
		EpvJetty9WebSocketImpl.tryToSendBytes(session, buffer, start, length);
	}

	@Override
	public void send(String text) {
		EpvJetty9WebSocketImpl.tryToSendString(session, text);
	}

	@Override
	public String getIP() {
		return ip;
	}

	@Override
	public void disassociate(ImageStreamer streamer) {
		// Ignores a streamer that is no longer current. The field is cleared before closing, so
		// the close callback does not discard the streamer again.
		if(imageStreamer == streamer) {
			imageStreamer = null;
			if(session != null && session.isOpen()) {
				session.close();
			}
		}
	}

	@Override
	public void associate(ImageStreamer streamer) {
		imageStreamer = streamer;		
	}

}
