/*
 * Prints, on one line separated by spaces, the lowercased names of modules that may run outside a
 * host named "tomcat". Names are gathered first from a site configuration file and then from a
 * default one. Site entries win because a name is recorded only the first time it is seen.
 */
package com.calretro.pacs.modules;

import com.calretro.pacs.connector.config.ConnectorConfigException;
import com.calretro.pacs.connector.config.HostConfig;
import com.calretro.pacs.connector.config.MachineConfig;
import com.calretro.pacs.connector.config.ModuleConfig;
import com.calretro.pacs.connector.config.SystemConfig;

import java.util.HashMap;
import java.util.Map;

public class ModuleQuery {

    public static void main(String[] args) {

        
        // Keys are lowercased module names. The value is false when the module was first seen
        // under a host named "tomcat".
        Map<String, Boolean> canRun = new HashMap<String, Boolean>();
        
        try {
            SystemConfig config = SystemConfig.load("/home/medsrv/var/conf/modules.xml", false);
            
            if (config != null) {
                
                for (MachineConfig mc : config.getMachines()) {

                    for (HostConfig hc : mc.getHosts()) {

                        for (ModuleConfig moc : hc.getModules()) {
                            // For example, "Foo" and then "foo" both map to key "foo", so only the
                            // first host's placement counts.
                            if (moc.getName() != null && !canRun.containsKey(moc.getName().toLowerCase())) {
                                canRun.put(moc.getName().toLowerCase(), !"tomcat".equals(hc.getName()));
                            }
                        }
                    }
                }
            }

            
            // This file only fills in names that the site file lacked.
            SystemConfig defaultConfig = SystemConfig.load("/home/medsrv/component/classes/com/calretro/pacs/connector/config/xml/modules.xml", true);
            
            for (MachineConfig mc : defaultConfig.getMachines()) {

                for (HostConfig hc : mc.getHosts()) {

                    for (ModuleConfig moc : hc.getModules()) {
                        if (moc.getName() != null && !canRun.containsKey(moc.getName().toLowerCase())) {
                            canRun.put(moc.getName().toLowerCase(), !"tomcat".equals(hc.getName()));
                        }
                    }
                }
            }

            for (Map.Entry<String, Boolean> entry : canRun.entrySet()) {
                // "taskd" is never printed, and the order follows HashMap iteration, so it is not
                // fixed.
                if (!"taskd".equals(entry.getKey()) && entry.getValue().booleanValue()) {
                    System.out.print(entry.getKey() + " ");
                }
            }
            
        } catch (ConnectorConfigException e) {
            // Loading happens before any printing, so on this path the trace goes to stderr and
            // nothing reaches stdout.
            e.printStackTrace();
        }

    }
}
