/*
 * Jetty WebSocket handler that logs when configured and registers EpvJetty9WebSocketListener, so
 * Jetty creates one listener per accepted socket.
 */
package com.calretro.epvweb.server;

import mellevex.util.Helper;

import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class EpvJetty9WebSocketHandler extends WebSocketHandler
{
	

    @Override
    public void configure(WebSocketServletFactory factory) {
    	Helper.DEBUG("EPVWebSocketHandler.configure");
        factory.register(EpvJetty9WebSocketListener.class);
    }
}
