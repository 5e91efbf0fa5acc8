package com.calretro.pacs.DVCom;

import static org.junit.Assert.*;

import java.sql.ResultSet;

import mellevex.imsession.IMEnv;

import org.eclipse.jetty.client.api.ContentResponse;
import org.junit.ClassRule;
import org.junit.Test;

public class DVComServletTest {

    @ClassRule
    public static final ServletServer web = new ServletServer(DVComServlet.class, "/DVCom/*",
            "INSERT INTO UM_USER (USERID, FULLNAME) VALUES ('u1', 'User One')", "INSERT INTO UM_SESSION VALUES ('s1', 'u1')",
            "INSERT INTO UM_BACKUP (BACKUPID, USERID, DESCRIPTION) VALUES ('b1', 'u1', 'automatic')");

    private static ContentResponse get(String pathAndQuery) throws Exception {
        return web.client.GET(web.base + "/DVCom/uvpb/" + pathAndQuery);
    }

    @Test
    public void backupCommands() throws Exception {
        assertTrue(get("getlist?sessionid=s1").getContentAsString().contains("b1"));
        assertEquals("OK", get("save?sessionid=s1&backupid=b1&description=mine").getContentAsString().trim());
        // save copies b1 under the description "mine" into a row with CUSTOM=1; the answer is only
        // OK, so its id is read from the database.
        String custom;
        try (ResultSet rs = IMEnv.getDB().createStatement().executeQuery("SELECT BACKUPID FROM UM_BACKUP WHERE CUSTOM=1")) {
            assertTrue(rs.next());
            custom = rs.getString(1);
        }
        assertTrue(get("getlist?sessionid=s1").getContentAsString().contains("mine"));
        assertEquals("OK", get("restore?sessionid=s1&backupid=" + custom).getContentAsString().trim());
        assertEquals("OK", get("delete?sessionid=s1&backupid=" + custom).getContentAsString().trim());
        // A backup already deleted cannot be deleted again.
        assertEquals("FAILED", get("delete?sessionid=s1&backupid=" + custom).getContentAsString().trim());
    }

    @Test
    public void errorsBecomeHttpAnswers() throws Exception {
        // Without a description, save is refused with 400.
        ContentResponse r = get("save?sessionid=s1&backupid=b1");
        assertEquals(400, r.getStatus());
        assertTrue(r.getContentAsString().contains("missing parameter"));
        // Command names are case-sensitive: Getlist is not getlist.
        r = get("Getlist?sessionid=s1");
        assertEquals(400, r.getStatus());
        assertTrue(r.getContentAsString().contains("unexpected command"));
        // No sessionid gives 403; a path outside uvpb gives 404.
        assertEquals(403, get("getlist").getStatus());
        assertEquals(404, web.client.GET(web.base + "/DVCom/other").getStatus());
    }
}
