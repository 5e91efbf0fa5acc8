/*
 * Checks the user-manager session lookup against usermanager.sql, which is loaded once. Requests
 * are dynamic proxies that answer only the sessionid parameter and the cookies. A session id may
 * come from either source; the tests cover a missing id, an unknown id and a parameter and cookie
 * that name different sessions.
 */
package com.calretro.pacs.services.usermanager.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

import com.calretro.pacs.modules.gwt.exception.EPException;
import com.calretro.pacs.modules.gwt.exception.usermanager.SessionException;
import com.calretro.pacs.services.usermanager.client.interfaces.UserManagerFacade;
import com.calretro.pacs.toolbox.ServiceContainer;

import mellevex.TestDB;

public class SessionLookupTest {

	private static UserManagerFacade um;

	@BeforeClass
	public static void load() throws Exception {
		TestDB.load("mellevex/usermanager.sql");
		um = ServiceContainer.getUserManager();
	}

	/** A request naming the session by parameter, by cookie, or both. */
	private static HttpServletRequest request(String param, String cookie) {
		// Every other request method returns null. The cookie array puts an unrelated cookie
		// first, so the lookup has to find the sessionid cookie by its name.
		return (HttpServletRequest) Proxy.newProxyInstance(SessionLookupTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getParameter":
						return "sessionid".equals(a[0]) ? param : null;
					case "getCookies":
						return cookie == null ? null : new Cookie[] { new Cookie("x", "y"), new Cookie("sessionid", cookie) };
					default:
						return null;
					}
				});
	}

	@Test
	public void sessionByParameterOrCookie() throws Exception {
		Session s = um.getSessitaSessionNoSessParCheck(request("s-anna", null), null);
		assertEquals("anna", s.getUser().getUserId());
		assertEquals("anna", s.getProfileUser().getUserId());
		assertEquals("R7", um.getUserInfo(s.getEnvelope(), "anna").getRadiologistId());
		// Here the id comes only from the cookie: root's session, whose profile user is anna.
		s = um.getSessitaSession(request(null, "s-root"), null);
		assertEquals("Root R", s.getUser().getFullName());
		assertEquals("anna", s.getProfileUser().getUserId());
		assertTrue(s.getRights().hasAdminRight());
		// no session named: null without the check, an exception where one is required
		assertNull(um.getSessitaSessionNoSessParCheck(request(null, null), null));
	}

	@Test
	public void sessionFailures() throws Exception {
		// Each of these fails with SessionException: an unknown id, no id where a session is
		// required, a parameter and cookie naming different sessions, and an envelope with an
		// unknown id.
		expectSessionException(() -> um.getSessitaSessionNoSessParCheck(request("gone", null), null));
		expectSessionException(() -> um.getEnvelopeManagerSession(request(null, null), null));
		expectSessionException(() -> um.getSessitaSession(request("s-root", "s-anna"), null));
		expectSessionException(() -> um.restoreBackup(new Envelope("gone"), "anna", "b1"));
	}

	private interface Call {
		Object run() throws EPException;
	}

	/**
	 * Only SessionException is caught; any other EPException propagates and fails the test.
	 */
	private static void expectSessionException(Call call) throws EPException {
		try {
			call.run();
			fail("no SessionException");
		} catch (SessionException e) {
			// expected
		}
	}
}
