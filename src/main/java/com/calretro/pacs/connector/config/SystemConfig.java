/*
 * Reads a machine, host and module tree from XML into plain config objects. load picks the source:
 * a file, the bundled default, or nothing. parse then walks the machine, host and module elements
 * in document order, building one MachineConfig per machine, one HostConfig per host and one
 * ModuleConfig per module.
 */
package com.calretro.pacs.connector.config;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The module configuration of a system: system, machine, host name=, module name=.
 */
public class SystemConfig {

    /** Class-path place of the default file that is installed under .../classes/. */
    static final String DEFAULT_RESOURCE = "com/calretro/pacs/connector/config/xml/modules.xml";

    private final List<MachineConfig> machines = new ArrayList<MachineConfig>();

    /**
     * Returns the live list, which parse fills through this getter.
     */
    public List<MachineConfig> getMachines() {
        return machines;
    }

    /**
     * Reads the file at path. When it is absent, an optional load returns null; a required
     * load reads the default resource instead and never returns null.
     */
    public static SystemConfig load(String path, boolean required) throws ConnectorConfigException {
        File file = new File(path);
        try {
            // A path that is missing or is a directory counts as absent.
            if (file.isFile()) {
                return parse(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file));
            }
            if (!required) {
                return null;
            }
            // Only a required load reaches this class-path fallback.
            InputStream in = SystemConfig.class.getClassLoader().getResourceAsStream(DEFAULT_RESOURCE);
            if (in == null) {
                throw new ConnectorConfigException("No module configuration at " + path + " nor " + DEFAULT_RESOURCE);
            }
            try {
                return parse(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
            } finally {
                // The stream is closed whether parsing succeeds or fails.
                in.close();
            }
        } catch (ConnectorConfigException e) {
            // Rethrown as is, so the generic handler below does not wrap it a second time.
            throw e;
        } catch (Exception e) {
            // Wraps parser setup, XML syntax and I/O failures, adding the path and keeping the
            // original as the cause.
            throw new ConnectorConfigException("Cannot read module configuration " + path + ": " + e.getMessage(), e);
        }
    }

    private static SystemConfig parse(Document doc) {
        SystemConfig config = new SystemConfig();
        NodeList machineNodes = doc.getDocumentElement().getElementsByTagName("machine");
        for (int m = 0; m < machineNodes.getLength(); m++) {
            MachineConfig machine = new MachineConfig();
            // getElementsByTagName matches descendants at any depth, not just direct children.
            NodeList hostNodes = ((Element) machineNodes.item(m)).getElementsByTagName("host");
            for (int h = 0; h < hostNodes.getLength(); h++) {
                Element hostElement = (Element) hostNodes.item(h);
                HostConfig host = new HostConfig(attribute(hostElement, "name"));
                NodeList moduleNodes = hostElement.getElementsByTagName("module");
                for (int i = 0; i < moduleNodes.getLength(); i++) {
                    host.getModules().add(new ModuleConfig(attribute((Element) moduleNodes.item(i), "name")));
                }
                machine.getHosts().add(host);
            }
            config.getMachines().add(machine);
        }
        return config;
    }

    private static String attribute(Element element, String name) {
        // A missing attribute yields null, so a host or module without a name keeps a null name.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}
