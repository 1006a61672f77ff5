package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.json.JSONObject;

/**
 * Basic internal logging config
 */
public class RuntimeLoggingConfiguration {
    public String level;

    /**
     * Reads the "level" key (a log level name such as "WARN"); null when absent.
     */
    public static RuntimeLoggingConfiguration fromJSONObject(JSONObject obj) {
        RuntimeLoggingConfiguration config = new RuntimeLoggingConfiguration();
        config.level = obj.optString("level", null);
        return config;
    }
}
