package com.sun.sql.jdbc.base;

import com.sun.sql.util.UtilException;

import java.sql.SQLWarning;

/** The chain of warnings of a connection, statement or result set. */
public class BaseWarnings {
    private static String footprint = "$Revision:   1.0  $";
    private final BaseExceptions exceptions;
    private SQLWarning first;

    public BaseWarnings(BaseExceptions ex) {
        exceptions = ex;
    }

    public void add(int number, String[] args) {
        add(new SQLWarning(exceptions.getMessage(number, args), UtilException.getSQLState(number), 0));
    }

    /** Adds a server's INFO message. */
    public void add(String serverMessage, String sqlState, int vendorCode) {
        add(new SQLWarning(exceptions.getServerMessage(serverMessage), sqlState, vendorCode));
    }

    private void add(SQLWarning w) {
        if (first == null) {
            first = w;
        } else {
            first.setNextWarning(w);
        }
    }

    /** The chain, or null. */
    public SQLWarning getWarnings() {
        return first;
    }

    public void clear() {
        first = null;
    }
}
