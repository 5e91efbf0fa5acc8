/*
 * Runs ModuleQuery in a separate JVM and turns its space-terminated output into a set of module
 * names, and it also checks how SystemConfig.load handles absent and malformed files. A directory
 * put ahead of the class path holds its own modules.xml at the same resource path, so that file is
 * found instead of the packaged default.
 */
package com.calretro.pacs.modules;

import static org.junit.Assert.*;

import com.calretro.pacs.connector.config.ConnectorConfigException;
import com.calretro.pacs.connector.config.SystemConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ModuleQueryTest {

    /** Runs ModuleQuery in a new JVM, with dir (if any) ahead of the class path, and returns the printed names. */
    private static Set<String> run(File dir) throws Exception {
        String cp = (dir == null ? "" : dir + File.pathSeparator) + System.getProperty("java.class.path");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
                ModuleQuery.class.getName()).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe while the
        // test waits for it.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        assertTrue("each name ends with a space: [" + out + "]", out.isEmpty() || out.endsWith(" "));
        // trim removes the final space; empty output becomes a set holding one empty string.
        return new HashSet<String>(Arrays.asList(out.trim().split(" ")));
    }

    @Test
    public void printsRunnableModulesOfDefaultFile() throws Exception {
        assertEquals(new HashSet<String>(Arrays.asList("serviceobserver")), run(null));
    }

    @Test
    public void firstHostDecidesAndTomcatAndTaskdAreLeftOut() throws Exception {
        // The temporary directory is created under target, next to the other build output.
        File dir = Files.createTempDirectory(new File("target").toPath(), "modules").toFile();
        File xml = new File(dir, "com/calretro/pacs/connector/config/xml/modules.xml");
        xml.getParentFile().mkdirs();
        Files.write(xml.toPath(), ("<system><machine><host name='svc'><module name='Alpha'/><module name='taskd'/></host>"
                + "<host name='tomcat'><module name='alpha'/><module name='Web'/></host></machine>"
                + "<machine><host name='other'><module name='web'/><module name='Beta'/></host></machine></system>")
                .getBytes(StandardCharsets.UTF_8));
        // Names are lowercased, and the first host listing a name decides: alpha is kept from svc
        // even though tomcat lists it too, web is dropped because it first appears on tomcat,
        // taskd is dropped, and beta is kept.
        assertEquals(new HashSet<String>(Arrays.asList("alpha", "beta")), run(dir));
    }

    @Test
    public void optionalAndRequiredLoadAndMalformedFile() throws Exception {
        String absent = "target/no-such-modules.xml";
        // An absent file gives null when it is optional, and a configuration with machines when it
        // is required.
        assertNull(SystemConfig.load(absent, false));
        assertFalse(SystemConfig.load(absent, true).getMachines().isEmpty());

        File bad = File.createTempFile("modules", ".xml", new File("target"));
        Files.write(bad.toPath(), "<system><machine>".getBytes(StandardCharsets.UTF_8));
        // A truncated document must throw ConnectorConfigException in both modes, never return a
        // partial configuration.
        for (boolean required : new boolean[] {false, true}) {
            try {
                SystemConfig.load(bad.getPath(), required);
                fail("malformed file loaded, required=" + required);
            } catch (ConnectorConfigException expected) {
            }
        }
    }
}
