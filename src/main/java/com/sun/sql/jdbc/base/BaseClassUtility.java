package com.sun.sql.jdbc.base;

/** Helpers on class names. */
public class BaseClassUtility {
    private static String footprint = "$Revision:   1.0  $";

    /** The simple class name in a class name or toString() with suffix cut off its end. */
    public static String getRootName(String classNameOrToString, String suffix) {
        String s = classNameOrToString.split("@")[0];
        s = s.substring(s.lastIndexOf('.') + 1);
        return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
    }
}
