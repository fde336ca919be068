/*
 * Database-specific half of a result set: subclasses fetch rows and produce column values, and the
 * lookup of columns by name is shared here.
 */
package com.sun.sql.jdbc.base;

import java.sql.SQLException;

/** The database-specific side of a result set. */
public abstract class BaseImplResultSet {
    private static String footprint = "$Revision:   1.0  $";

    public BaseImplStatement implStatement;

    public BaseWarnings warnings;

    public BaseExceptions exceptions;

    public String[] columnNames;

    public void reset() {
        columnNames = null;
    }

    /**
     * Matches ignoring case and returns the 1-based index of the first match, e.g. "id" in
     * {"ID","NAME"} gives 1; no match throws 7003 naming the label.
     */
    public int findColumn(String label) throws SQLException {
        for (int i = 0; i < columnNames.length; i++) {
            if (columnNames[i].equalsIgnoreCase(label)) {
                return i + 1;
            }
        }
        throw exceptions.getException(7003, new String[] {label});
    }

    public abstract boolean fetchAtPosition(int rows) throws SQLException;

    public abstract BaseData getData(int columnIndex, int jdbcType) throws SQLException;

    public abstract void close() throws SQLException;
}
