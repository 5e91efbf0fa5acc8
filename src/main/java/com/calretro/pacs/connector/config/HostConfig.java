package com.calretro.pacs.connector.config;

import java.util.ArrayList;
import java.util.List;

/** A host of a machine and the modules it runs, in document order. */
public class HostConfig {

    private final String name;
    private final List<ModuleConfig> modules = new ArrayList<ModuleConfig>();

    public HostConfig(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<ModuleConfig> getModules() {
        return modules;
    }
}
