package com.calretro.pacs.connector.config;

/** A connector configuration file that cannot be read or parsed. */
public class ConnectorConfigException extends Exception {

    public ConnectorConfigException(String message) {
        super(message);
    }

    public ConnectorConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
