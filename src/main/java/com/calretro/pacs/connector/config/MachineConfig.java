package com.calretro.pacs.connector.config;

import java.util.ArrayList;
import java.util.List;

/** A machine of the system and its hosts, in document order. */
public class MachineConfig {

    private final List<HostConfig> hosts = new ArrayList<HostConfig>();

    public List<HostConfig> getHosts() {
        return hosts;
    }
}
