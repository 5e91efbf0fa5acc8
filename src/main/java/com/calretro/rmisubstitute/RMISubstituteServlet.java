/*
 * Both handlers first rebuild the call context from the context header through receive, which adds
 * this device to the path and refuses a request that already passed here. doPost reads the call
 * through the PEER_CLASSES filter, attaches a session unless the call is sessionless, and runs it
 * with RMISubstituteCore.invoke. Any failure is written back as the result object with the result
 * header set, which invokeThere turns into a thrown exception. doGet decodes the FileResource
 * header and leaves the transfer to RmiFileTransfer.
 */
package com.calretro.rmisubstitute;

import com.calretro.rmisubstitute.call.RmiSubstituteCall;
import com.calretro.rmisubstitute.call.proliferate.ProliferateItem;
import com.calretro.rmisubstitute.iface.RmiHelper;
import com.calretro.rmisubstitute.param.FileResource;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Receives what RMISubstituteCore sends from a neighbour: POST /call/* (a serialized call; the
 * reply is its serialized result or exception) and GET /resource (a zip stream of the resource).
 */
public class RMISubstituteServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final RmiHelper HELPER = RmiSubstituteStub.getHelper();

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
		if (req.getPathInfo() == null || !req.getPathInfo().startsWith("/call/")) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		Object rv;
		try {
			RMIContext ctx = receive(req);
			ObjectInputStream in = new ObjectInputStream(req.getInputStream());
			in.setObjectInputFilter(RMIContext.PEER_CLASSES);
			RmiSubstituteCall<?> call = (RmiSubstituteCall<?>) in.readObject();
			if (!call.sessionless()) {
				if (ctx.getSessionInfo() == null)
					throw new LocalException("Call " + call.getCallName() + " needs a session");
				ctx.setSession(HELPER.getSession(ctx.getSessionInfo()));
			}
			rv = RMISubstituteCore.invoke(ctx, call);
		}
		catch (Throwable t) {
			// Only LocalException and RMIException pass as they are; any other throwable is
			// wrapped, so the caller gets just its text and stack trace.
			if (!(t instanceof LocalException || t instanceof RMIException))
				t = new RMIException(t);
			// Set before the body is written; invokeThere reads this header to tell a thrown
			// exception from a normal result.
			res.setHeader(RMISubstituteCore.RESULT_HEADER, RMISubstituteCore.RESULT_EXCEPTION);
			rv = t;
		}
		res.setContentType("application/x-java-serialized-object");
		ObjectOutputStream oos = new ObjectOutputStream(res.getOutputStream());
		oos.writeObject((Serializable) rv);
		oos.close();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
		if (!"/resource".equals(req.getPathInfo())) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try {
			RMIContext ctx = receive(req);
			FileResource fr = FileResource.decodeResource(ProliferateItem.URLDecodeUTF8(req.getHeader(RMISubstituteCore.RESOURCE_HEADER)));
			RmiFileTransfer.sendResource(ctx, fr, req, res);
		}
		catch (Exception e) {
			HELPER.ERRORLOG("RMISubstituteServlet", "sending resource failed: " + HELPER.toString(e));
			// Once the transfer has started sending, the status can no longer change, so the error
			// is only logged.
			if (!res.isCommitted())
				res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e));
		}
	}

	/** the context the request carries, with this device added to its path */
	private static RMIContext receive(HttpServletRequest req) throws Exception {
		String h = req.getHeader(RMISubstituteCore.CONTEXT_HEADER);
		if (h == null)
			throw new LocalException("Request without context");
		RMIContext ctx = RMIContext.decodeContext(ProliferateItem.URLDecodeUTF8(h));
		String self = RmiSubstituteStub.getDotcomHelper().getSelfDeviceID();
		// A false return means this device is already on the path, so the request would loop.
		if (!ctx.addDevID(self))
			throw new LocalException("Request came back to " + self + " in " + ctx);
		ctx.setRequest(req);
		return ctx;
	}
}
