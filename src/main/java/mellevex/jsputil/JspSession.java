package mellevex.jsputil;

import javax.servlet.http.HttpServletRequest;

import com.calretro.pacs.modules.gwt.session.BrowserInfo;
import com.calretro.pacs.services.usermanager.client.Session;

/**
 * What a page needs while it renders: the request, the user's session and the browser.
 */
public class JspSession {

	public HttpServletRequest m_request;
	public Session m_session;
	public BrowserInfo m_browserInfo;
	public RequestInfo m_requestInfo;

	public JspSession(HttpServletRequest request, Session session) {
		m_request = request;
		m_session = session;
		m_browserInfo = new BrowserInfo();
		m_requestInfo = new RequestInfo(request);
	}

	/** @return the request parameter, or null when it is absent */
	public String getRequestVal(String name) {
		return m_request == null ? null : m_request.getParameter(name);
	}

	public String getUserId() {
		return m_session.getUser().getUserId();
	}

	/** The request's headers as the pages need them. */
	public static class RequestInfo {

		private final HttpServletRequest m_request;

		RequestInfo(HttpServletRequest request) {
			m_request = request;
		}

		/** @return the host the client asked for: the first forwarded host, else the Host header */
		public String getHttpxHost() {
			if (m_request == null)
				return null;
			String host = m_request.getHeader("X-Forwarded-Host");
			if (host == null || host.isEmpty())
				return m_request.getHeader("Host");
			int comma = host.indexOf(',');
			return (comma < 0 ? host : host.substring(0, comma)).trim();
		}
	}
}
