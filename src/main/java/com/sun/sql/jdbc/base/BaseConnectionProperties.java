package com.sun.sql.jdbc.base;

import java.util.Properties;
import java.util.TreeMap;

/** Connection properties by name, case ignored. */
public class BaseConnectionProperties {
    private static String footprint = "$Revision:   1.0  $";
    private final TreeMap<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public String get(String name) {
        return map.get(name);
    }

    public void put(String name, String value) {
        map.put(name, value);
    }

    public BaseConnectionProperties copy() {
        BaseConnectionProperties c = new BaseConnectionProperties();
        c.map.putAll(map);
        return c;
    }

    /** Socket tracing properties: null, as no property turns tracing on. */
    public Properties getSocketDebugProperties() {
        return null;
    }

    /** Puts each name=value of a ';'-separated list. */
    public void putAll(String nameValuePairs) {
        for (String p : nameValuePairs.split(";")) {
            int eq = p.indexOf('=');
            if (eq > 0) {
                put(p.substring(0, eq), p.substring(eq + 1));
            }
        }
    }
}
