package com.sun.sql.util;

/** The debug context handed to a connection. */
public class UtilDebug {
    private static String footprint = "$Revision:   1.0  $";
}
