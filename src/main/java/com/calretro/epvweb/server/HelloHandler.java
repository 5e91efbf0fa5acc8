/*
 * Jetty handler that picks its reply by URI suffix. "/wstest.html" gets a diagnostic page.
 * "/wsdud.html" gets a one-line script. Anything else gets a Hello World heading. The diagnostic
 * page opens a socket to the same host and sends "t". On any reply it reports success and goes
 * back two history entries.
 */
package com.calretro.epvweb.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

class HelloHandler extends AbstractHandler
{
	
	/**
	 * Uses wss when the page was loaded over https, so the socket matches the page's scheme. The
	 * "t" it sends is answered with "pong!" by onMessage.
	 */
	String strWSTest = 
			  "<html><head><title>streaming socket diagnostics</title></head>" +  
			  "<body>testing streaming socket...<script type=\"text/javascript\">" + 
			  "\tif (!window.WebSocket)" + 
			  "\t\talert('WebSocket not supported by this browser');" +  
			  "\tvar _ws = null;" + 
			  "\tvar wsUrl;" + 
			  "\tif(window.location.protocol=='https:')" + 
			  "\t\twsUrl = 'wss:' + '//' + window.location.host;" + 
			  "\telse " + 
			  "\t\twsUrl = 'ws:' + '//' + window.location.host;" + 
			  "\tfunction _connect(wsurl) {" +
			  "\t\t_ws = new WebSocket(wsurl);" +
			  "\t\t_ws.binaryType = 'arraybuffer';" +
			  "\t\t_ws.onopen = _onopen;" +
			  "\t\t_ws.onmessage = _onmessage;" +
			  "\t\t_ws.onclose = _onclose;" +
			  "\t\t_ws.onerror = _onerror;" +
			  "\t}" +	
			  "\tfunction _onopen () {" +			    		
			  "\t\t\t\t\t_send('t');" +
			  "\t}" +
			  "\tfunction _onmessage(m) {" +
			  "\t\talert('Streaming socket connection successful.\\nPlease try opening the Webviewer again.');" +
			  "   history.go(-2);" +  
			  "\t}" +	
			  "\tfunction _onclose(m) {" +  	
			  "\t\tthis._ws = null;" +   
			  "\t}" +
  	  		  "\tfunction _onerror(e) {" +		
  	  		  "\t\talert(e.message);" + 
		 	  "\t}" +  
		 	  "\tfunction _send(message) {" +			 	  		 		 		
		 	  "\t\tif (_ws)" +			 	  		 		 			
		 	  "\t\t\tthis._ws.send(message);" + 
		 	  "\t}" +  
		 	  "\t_connect(wsUrl);" +				 
			  "</script></body></html>";
	String strScriptDud = "var ws_dud='ws_dud';";	

    public void handle(String target,Request baseRequest,HttpServletRequest request,HttpServletResponse response) 
        throws IOException, ServletException
    {
        response.setContentType("text/html;charset=utf-8");
        response.setStatus(HttpServletResponse.SC_OK);
        // Marks the request handled so later Jetty handlers do not write to it.
        baseRequest.setHandled(true);
        // Every branch replies 200 with a text/html type, including the script body.
        if(request.getRequestURI().endsWith("/wstest.html"))
        	response.getWriter().println(strWSTest);
        else if (request.getRequestURI().endsWith("/wsdud.html"))
        	response.getWriter().println(strScriptDud);
        else
        	response.getWriter().println("<h1>Hello World</h1>");
    }
}
