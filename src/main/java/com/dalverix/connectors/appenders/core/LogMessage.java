/*
 * Mutable record of one log line, filled by setters; context keeps string pairs in the order they
 * are put, and the fields are kept in sending order.
 */
package com.dalverix.connectors.appenders.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One log record; LogClient sends its fields in snake case, in this order.
 */
public class LogMessage {

    private String levelName;
    private String channel;
    private String datetime;
    /**
     * Only a getter exists, so callers fill the context map in place; LinkedHashMap keeps
     * insertion order.
     */
    private final Map<String, String> context = new LinkedHashMap<>();
    private String message;

    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public Map<String, String> getContext() {
        return context;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
