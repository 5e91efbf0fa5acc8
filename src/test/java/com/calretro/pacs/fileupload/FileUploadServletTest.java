/*
 * Runs FileUploadServlet at /fileupload against a hub topology written to a properties file: this
 * server A, hub P as A's parent, and H&K as a child of P. A GET names a target hub and gets an
 * upload address, a redirect or an error; a multipart POST stores the files when the target is A.
 * DOTCOM_CONFIG is set before any request is sent.
 */
package com.calretro.pacs.fileupload;

import static org.junit.Assert.*;

import com.calretro.pacs.DVCom.ServletServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.util.MultiPartContentProvider;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

public class FileUploadServletTest {

    @ClassRule
    public static final ServletServer web = new ServletServer(FileUploadServlet.class, "/fileupload",
            "INSERT INTO UM_USER (USERID) VALUES ('u1')", "INSERT INTO UM_SESSION VALUES ('s1', 'u1')");

    @BeforeClass
    public static void start() throws Exception {
        // A (this server) is db only, under its hub P; hub H&K is a child of P
        File config = new File("target/fileupload-dotcom.properties");
        // self names this server; device.<name>.url is where a hub is reached, and
        // device.<a>.link.<b> says how b stands to a.
        Files.write(config.toPath(), Arrays.asList("self=A", "device.A.url=http://127.0.0.1:8001", "device.A.dbonly=true",
                "device.A.link.P=PARENT", "device.P.url=http://127.0.0.1:8002", "device.P.link.H&K=CHILD",
                "device.H&K.url=http://127.0.0.1:8003"));
        System.setProperty("DOTCOM_CONFIG", config.getPath());
    }

    private static ContentResponse get(String targetHub) throws Exception {
        // Without a hub the parameter is left out entirely, which the servlet answers with 400.
        return web.client.GET(web.base + "/fileupload" + (targetHub == null ? "" : "?targethub=" + targetHub));
    }

    @Test
    public void findsUploadServer() throws Exception {
        ContentResponse r = get("A");
        assertEquals(200, r.getStatus());
        assertEquals("OK", r.getContentAsString().trim());
        // For itself the servlet names A's URL in TargetHost and allows any origin.
        assertEquals("http://127.0.0.1:8001", r.getHeaders().get("TargetHost"));
        assertEquals("*", r.getHeaders().get("Access-Control-Allow-Origin"));
    }

    @Test
    public void redirectDecision() throws Exception {
        // a neighbouring hub is uploaded to directly; one beyond it is asked for at the neighbour
        ContentResponse r = get("P");
        assertEquals(200, r.getStatus());
        // P is A's direct parent, so the upload goes straight to P's URL.
        assertEquals("http://127.0.0.1:8002", r.getHeaders().get("TargetHost"));
        // & must be sent as %26, and the Location keeps that encoding when it forwards the request
        // to P.
        r = get("H%26K");
        assertEquals(302, r.getStatus());
        assertEquals("http://127.0.0.1:8002/fileupload?targethub=H%26K", r.getHeaders().get("Location"));
        // A hub absent from the configuration gets 422 with an Error header.
        r = get("X");
        assertEquals(422, r.getStatus());
        assertNotNull(r.getHeaders().get("Error"));
        r = get(null);
        assertEquals(400, r.getStatus());
        assertEquals("ERROR: missing targetHub parameter", r.getContentAsString().trim());
    }

    private static ContentResponse post(String targetHub) throws Exception {
        MultiPartContentProvider parts = new MultiPartContentProvider();
        // Two file parts share the name "file"; both must be kept.
        parts.addFieldPart("targethub", new StringContentProvider(targetHub), null);
        parts.addFieldPart("sessionid", new StringContentProvider("s1"), null);
        parts.addFilePart("file", "one.txt", new StringContentProvider("first"), null);
        parts.addFilePart("file", "two.txt", new StringContentProvider("second"), null);
        parts.close();
        return web.client.POST(web.base + "/fileupload").content(parts).send();
    }

    @Test
    public void storesUploadedFiles() throws Exception {
        File tmp = Files.createTempDirectory(new File("target").toPath(), "tmp").toFile();
        // TMP points at a new empty folder, so the single entry under fileupload is this upload's
        // folder, holding both files under their own names.
        System.setProperty("TMP", tmp.getPath());
        assertEquals("OK", post("A").getContentAsString().trim());
        File[] stored = new File(tmp, "fileupload").listFiles();
        assertEquals(1, stored.length);
        assertEquals("first", new String(Files.readAllBytes(new File(stored[0], "one.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("second", new String(Files.readAllBytes(new File(stored[0], "two.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void uploadForAnotherHubGoesThroughFileUploadCall() throws Exception {
        // A POST for an unknown hub gets the same 422 as the GET.
        ContentResponse r = post("X");
        assertEquals(422, r.getStatus());
        assertTrue(r.getHeaders().get("Error").contains("could not be found"));
    }
}
