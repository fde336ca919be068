package com.sun.sql.jdbc.base;

import com.sun.sql.util.UtilException;

import java.sql.SQLException;

/** Makes the driver's SQLExceptions, their messages prefixed with the driver's name. */
public class BaseExceptions {
    private static String footprint = "$Revision:   1.0  $";
    private final String root;
    private final String prefix;

    public BaseExceptions(String rootName) {
        root = rootName;
        prefix = "[sun][" + rootName + " JDBC Driver]";
    }

    public SQLException getException(UtilException e) {
        return new SQLException(prefix + e.getMessage(), UtilException.getSQLState(e.getNumber()), 0);
    }

    public SQLException getException(int number) {
        return getException(number, null);
    }

    public SQLException getException(int number, String[] args) {
        return new SQLException(getMessage(number, args), UtilException.getSQLState(number), 0);
    }

    /** An error the server reported. */
    public SQLException getServerException(String message, String sqlState, int vendorCode) {
        return new SQLException(getServerMessage(message), sqlState, vendorCode);
    }

    /** The prefixed text of message number. */
    public String getMessage(int number, String[] args) {
        return prefix + UtilException.getLocalizedReason(number, args);
    }

    /** The server's message prefixed with the driver's and the server's name. */
    public String getServerMessage(String message) {
        return prefix + "[" + root + "]" + message;
    }
}
