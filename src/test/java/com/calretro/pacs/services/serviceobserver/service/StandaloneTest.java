/*
 * Starts Standalone in a child JVM that writes its output to a temporary file, waits for it to
 * report "ok", checks that it keeps running, then sends SIGTERM and expects a clean shutdown with
 * exact log text. The finally block kills the child, so it never outlives a failed assertion.
 */
package com.calretro.pacs.services.serviceobserver.service;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StandaloneTest {

    @Test
    public void staysUpUntilSigterm() throws Exception {
        File log = File.createTempFile("standalone", ".out", new File("target"));
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), Standalone.class.getName())
                .redirectErrorStream(true).redirectOutput(log).start();
        try {
            // 100 polls of 100 ms give the start about ten seconds.
            for (int i = 0; i < 100 && !new String(Files.readAllBytes(log.toPath())).contains("ok"); i++) {
                Thread.sleep(100);
            }
            assertFalse("exited on its own", p.waitFor(2, TimeUnit.SECONDS));
            p.destroy(); // SIGTERM
            assertTrue("did not stop", p.waitFor(10, TimeUnit.SECONDS));
            // The exact text proves that the shutdown step ran after SIGTERM.
            assertEquals("Creating ServiceObserver ... ok\nStopping ...ok\n", new String(Files.readAllBytes(log.toPath())));
        } finally {
            p.destroyForcibly();
        }
    }
}
