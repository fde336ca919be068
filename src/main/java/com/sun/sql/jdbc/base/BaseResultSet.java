/*
 * A forward-only result set over a BaseImplResultSet. next moves the impl one row on and records
 * whether a row is current; each get then checks that the set is open, a row is current and the
 * column is in range before asking the impl for the value. Label getters resolve the name with
 * findColumn and reuse the index getters from BaseGetters. The constructor builds the user's
 * proxy, so this object and its handle come into being together.
 */
package com.sun.sql.jdbc.base;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

/** A forward-only result set; users reach it through a java.sql.ResultSet proxy. */
public class BaseResultSet extends BaseGetters {
    private static String footprint = "$Revision:   1.0  $";

    final BaseImplResultSet impl;

    /** The JDBC proxy the user holds. */
    final ResultSet handle;

    /**
     * False before the first next and after next returns false, so any get then fails with 7004.
     */
    private boolean onRow;

    private boolean closed;

    BaseResultSet(BaseImplResultSet impl) {
        this.impl = impl;
        // The exceptions BaseGetters hands to each BaseData conversion.
        this.exceptions = impl.exceptions;
        handle = BaseProxyHandler.create(ResultSet.class, this);
    }

    public boolean next() throws SQLException {
        checkOpen();
        // Always asks for the next row with 1, the only step this class uses.
        onRow = impl.fetchAtPosition(1);
        return onRow;
    }

    public int findColumn(String label) throws SQLException {
        return impl.findColumn(label);
    }

    public void close() throws SQLException {
        if (!closed) {
            // Marked closed first, so a repeat close does nothing even if impl.close threw.
            closed = true;
            impl.close();
        }
    }

    private void checkOpen() throws SQLException {
        if (closed) {
            throw exceptions.getException(7006);
        }
    }

    protected BaseData getData(int column, int jdbcType) throws SQLException {
        checkOpen();
        // Columns count from 1: with three columns, 0 and 4 are rejected and 3 is accepted; the
        // error names the column number.
        if (!onRow || column < 1 || column > impl.columnNames.length) {
            throw exceptions.getException(7004, new String[] {String.valueOf(column)});
        }
        return impl.getData(column, jdbcType);
    }

    /**
     * Each label getter looks up the column first, so an unknown name fails with 7003 before the
     * open and row checks.
     */
    public String getString(String label) throws SQLException {
        return getString(findColumn(label));
    }

    public boolean getBoolean(String label) throws SQLException {
        return getBoolean(findColumn(label));
    }

    public byte getByte(String label) throws SQLException {
        return getByte(findColumn(label));
    }

    public short getShort(String label) throws SQLException {
        return getShort(findColumn(label));
    }

    public int getInt(String label) throws SQLException {
        return getInt(findColumn(label));
    }

    public long getLong(String label) throws SQLException {
        return getLong(findColumn(label));
    }

    public float getFloat(String label) throws SQLException {
        return getFloat(findColumn(label));
    }

    public double getDouble(String label) throws SQLException {
        return getDouble(findColumn(label));
    }

    public BigDecimal getBigDecimal(String label) throws SQLException {
        return getBigDecimal(findColumn(label));
    }

    public byte[] getBytes(String label) throws SQLException {
        return getBytes(findColumn(label));
    }

    public Date getDate(String label) throws SQLException {
        return getDate(findColumn(label));
    }

    public Time getTime(String label) throws SQLException {
        return getTime(findColumn(label));
    }

    public Timestamp getTimestamp(String label) throws SQLException {
        return getTimestamp(findColumn(label));
    }

    public Object getObject(String label) throws SQLException {
        return getObject(findColumn(label));
    }

    public InputStream getBinaryStream(String label) throws SQLException {
        return getBinaryStream(findColumn(label));
    }

    public InputStream getAsciiStream(String label) throws SQLException {
        return getAsciiStream(findColumn(label));
    }

    public Reader getCharacterStream(String label) throws SQLException {
        return getCharacterStream(findColumn(label));
    }

    public Blob getBlob(String label) throws SQLException {
        return getBlob(findColumn(label));
    }

    public Clob getClob(String label) throws SQLException {
        return getClob(findColumn(label));
    }
}
