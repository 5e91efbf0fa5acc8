package com.calretro.pacs.connector.config;

/** One module of a host, as named in modules.xml. */
public class ModuleConfig {

    private final String name;

    public ModuleConfig(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
