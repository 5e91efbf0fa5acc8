/*
 * Checks the launch-file servlet through an embedded server that the class rule starts and seeds
 * with order, study, PACS-order and doctype rows before any test runs. Each test requests
 * /jnlphandler with query parameters, and jnlp parses the returned launch XML into its name=value
 * arguments for the assertions. The routing configuration path is set as a system property before
 * the tests run, and the hub list checked in the uploader test depends on it.
 */
package com.calretro.pacs.jnlphandler;

import static org.junit.Assert.*;

import com.calretro.pacs.DVCom.ServletServer;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.client.api.ContentResponse;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.w3c.dom.NodeList;

public class JnlpServletTest {

    /**
     * O2 carries a NULL study UID and time, and the images-disabled case relies on that; the
     * AM_PACSORDER row has no time column, which is why the PACS-order launch gets an empty
     * cScheduledTime.
     */
    @ClassRule
    public static final ServletServer web = new ServletServer(JnlpServlet.class, "/jnlphandler",
            "INSERT INTO AM_ORDER VALUES ('O1', '1.2.9', '20261224', '093000'), ('O2', NULL, '20261225', NULL)",
            "INSERT INTO AM_STUDY VALUES ('1.2.9', '20261201143000')", "INSERT INTO AM_PACSORDER VALUES ('1.2.8', '1.2.8.1', '20261202')",
            "INSERT INTO AM_DOCTYPE VALUES ('d1', 'DTQU', 'Questionnaire', 1)");

    @BeforeClass
    public static void start() {
        // this server A is db only; the hubs it reaches are P, H and K
        System.setProperty("DOTCOM_CONFIG", "src/test/resources/mellevex/dotcom/route.properties");
    }

    /** @return the arguments of the well-formed launch file, by name */
    private static Map<String, String> jnlp(String query) throws Exception {
        // The server parameter is this server's own base, because the uploader test shows that any
        // other server is answered with "Unknown server" text instead of a launch file.
        ContentResponse r = web.client.GET(web.base + "/jnlphandler?server=" + web.base + "&" + query);
        // Checking the media type first makes an error text fail here with a clear message, rather
        // than later inside the XML parser.
        assertEquals("application/x-java-jnlp-file", r.getMediaType());
        NodeList args = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(r.getContent())).getElementsByTagName("argument");
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < args.getLength(); i++) {
            String[] kv = args.item(i).getTextContent().split("=", 2);
            // If two arguments share a name, the later one replaces the earlier.
            map.put(kv[0], kv[1]);
        }
        return map;
    }

    @Test
    public void uploaderLaunchFiles() throws Exception {
        Map<String, String> a = jnlp("task=file_upload&session_id=s1");
        assertEquals("FileUploader", a.get("task"));
        assertEquals("s1", a.get("sessionid"));
        // The hubs P, H and K from the route configuration come back in alphabetical order, joined
        // by URL-encoded newlines.
        assertEquals("H%0AK%0AP", a.get("HUBList"));
        a = jnlp("task=study_upload&targethub=K&studyuids=1.2.3");
        assertEquals("StudyUploader", a.get("task"));
        assertEquals("K", a.get("targethub"));
        // An unknown task gets plain error text, not a launch file, so the body is read as a
        // string instead of through jnlp.
        assertEquals("ERROR! Unknown task: x", web.client.GET(web.base + "/jnlphandler?task=x").getContentAsString());
        // the launched tool takes its code and the session only from this server: as reached, or as configured (device A)
        assertEquals("ERROR! Unknown server: http://s", web.client.GET(web.base + "/jnlphandler?task=file_upload&server=http://s&session_id=s1").getContentAsString());
        // This address is accepted as device A's configured server, so the launch file lists the
        // tool's jar.
        assertTrue(web.client.GET(web.base + "/jnlphandler?task=file_upload&server=http://127.0.0.1:8001/").getContentAsString()
                .contains("<jar href=\"swingMain.jar\""));
    }

    @Test
    public void scannerForOrder() throws Exception {
        // O1 supplies the scheduled date and time from AM_ORDER, AMgen asks for a generated series
        // UID, and AMDef_DTQU is resolved through the DTQU doctype row to its name Questionnaire.
        Map<String, String> a = jnlp("task=scanner&type=order&id=O1&cSeriesUID=AMgen&settings=AMScan"
                + "&cDoctypeDefault=AMDef_DTQU&RefererHost=h&ParentSession=p");
        assertEquals("Scanner", a.get("task"));
        assertEquals("order", a.get("cObjType"));
        assertEquals("20261224", a.get("cScheduledDate"));
        assertEquals("093000", a.get("cScheduledTime"));
        assertEquals("false", a.get("cImagesDisabled"));
        // A generated UID is "2.25." followed by digits only.
        assertTrue(a.get("cSeriesUID").matches("2\\.25\\.\\d+"));
        assertEquals("true", a.get("ScanInterfaceVisible"));
        assertEquals("Questionnaire", a.get("cDoctypeDefault"));
        assertEquals("CR%0ACT%0ADX%0AMR%0AUS%0AOT", a.get("ModalityList"));
        assertEquals("yes", a.get("cUploadRedirect"));
        // The RefererHost and ParentSession parameters are appended after "?&" to this server's
        // own refresh-and-close page.
        assertEquals(web.base + "/scheduler/refreshandclose.jsp?&RefererHost=h&ParentSession=p", a.get("closeURL"));
    }

    @Test
    public void scannerObjectType() throws Exception {
        // O2 has a NULL study UID, and the launch then disables images.
        assertEquals("true", jnlp("task=scanner&type=order&id=O2").get("cImagesDisabled"));
        // Without a type, cStudyIUID selects a study: the AM_STUDY stamp 20261201143000 splits
        // into the date 20261201 and the time 143000.
        Map<String, String> a = jnlp("task=scanner&cStudyIUID=1.2.9");
        assertEquals("study", a.get("cObjType"));
        assertEquals("20261201", a.get("cScheduledDate"));
        assertEquals("143000", a.get("cScheduledTime"));
        a = jnlp("task=scanner&PACSorder=true&cStudyIUID=1.2.8&cProposedStudyUID=AMgetForPACS");
        assertEquals("PACSorder", a.get("cObjType"));
        assertEquals("1.2.8.1", a.get("cProposedStudyUID"));
        assertEquals("20261202", a.get("cScheduledDate"));
        assertEquals("", a.get("cScheduledTime"));
        // No row exists for patient 7, yet the object type is still passed through.
        assertEquals("patient", jnlp("task=scanner&type=patient&id=7").get("cObjType"));
    }

    @Test
    public void scannerWindowSizeByMode() throws Exception {
        // The window width follows the mode: fast scan gives 200, upload-only gives 700, and
        // anything else gives 1731.
        assertEquals("200", jnlp("task=scanner&cScanmode=fast").get("appWidth"));
        assertEquals("700", jnlp("task=scanner&cUploadOnly=true").get("appWidth"));
        assertEquals("1731", jnlp("task=scanner").get("appWidth"));
    }
}
