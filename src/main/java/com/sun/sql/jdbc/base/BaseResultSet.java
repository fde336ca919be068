package com.sun.sql.jdbc.base;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;

/** A forward-only result set; users reach it through a java.sql.ResultSet proxy. */
public class BaseResultSet {
    private static String footprint = "$Revision:   1.0  $";

    private final BaseStatement statement;

    final BaseImplResultSet impl;

    private final BaseExceptions exceptions;

    /** The JDBC proxy the user holds. */
    final ResultSet handle;

    private BaseData lastData;

    private boolean onRow;

    private boolean closed;

    BaseResultSet(BaseStatement statement, BaseImplResultSet impl) {
        this.statement = statement;
        this.impl = impl;
        this.exceptions = impl.exceptions;
        handle = BaseProxyHandler.create(ResultSet.class, this);
    }

    public boolean next() throws SQLException {
        checkOpen();
        onRow = impl.fetchAtPosition(1);
        return onRow;
    }

    public boolean wasNull() throws SQLException {
        checkOpen();
        return lastData != null && lastData.isNull;
    }

    public int findColumn(String label) throws SQLException {
        checkOpen();
        return impl.findColumn(label);
    }

    public Statement getStatement() throws SQLException {
        checkOpen();
        return statement.handle;
    }

    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        return impl.warnings.getWarnings();
    }

    public void close() throws SQLException {
        if (!closed) {
            closed = true;
            impl.close();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    private void checkOpen() throws SQLException {
        if (closed) {
            throw exceptions.getException(7006);
        }
    }

    private BaseData data(int column, int jdbcType) throws SQLException {
        checkOpen();
        if (!onRow || column < 1 || column > impl.columnNames.length) {
            throw exceptions.getException(7004, new String[] {String.valueOf(column)});
        }
        lastData = impl.getData(column, jdbcType);
        return lastData;
    }

    public String getString(int column) throws SQLException {
        return data(column, BaseData.STRING).getString(exceptions);
    }

    public String getString(String label) throws SQLException {
        return getString(findColumn(label));
    }

    public boolean getBoolean(int column) throws SQLException {
        return data(column, BaseData.BOOLEAN).getBoolean(exceptions);
    }

    public boolean getBoolean(String label) throws SQLException {
        return getBoolean(findColumn(label));
    }

    public byte getByte(int column) throws SQLException {
        return data(column, BaseData.BYTE).getByte(exceptions);
    }

    public byte getByte(String label) throws SQLException {
        return getByte(findColumn(label));
    }

    public short getShort(int column) throws SQLException {
        return data(column, BaseData.SHORT).getShort(exceptions);
    }

    public short getShort(String label) throws SQLException {
        return getShort(findColumn(label));
    }

    public int getInt(int column) throws SQLException {
        return data(column, BaseData.INTEGER).getInteger(exceptions);
    }

    public int getInt(String label) throws SQLException {
        return getInt(findColumn(label));
    }

    public long getLong(int column) throws SQLException {
        return data(column, BaseData.LONG).getLong(exceptions);
    }

    public long getLong(String label) throws SQLException {
        return getLong(findColumn(label));
    }

    public float getFloat(int column) throws SQLException {
        return data(column, BaseData.FLOAT).getFloat(exceptions);
    }

    public float getFloat(String label) throws SQLException {
        return getFloat(findColumn(label));
    }

    public double getDouble(int column) throws SQLException {
        return data(column, BaseData.DOUBLE).getDouble(exceptions);
    }

    public double getDouble(String label) throws SQLException {
        return getDouble(findColumn(label));
    }

    public BigDecimal getBigDecimal(int column) throws SQLException {
        return data(column, BaseData.BIGDECIMAL).getBigDecimal(exceptions);
    }

    public BigDecimal getBigDecimal(String label) throws SQLException {
        return getBigDecimal(findColumn(label));
    }

    public byte[] getBytes(int column) throws SQLException {
        return data(column, BaseData.BYTES).getBytes(exceptions);
    }

    public byte[] getBytes(String label) throws SQLException {
        return getBytes(findColumn(label));
    }

    public Date getDate(int column) throws SQLException {
        return data(column, BaseData.DATE).getDate(exceptions);
    }

    public Date getDate(String label) throws SQLException {
        return getDate(findColumn(label));
    }

    public Time getTime(int column) throws SQLException {
        return data(column, BaseData.TIME).getTime(exceptions);
    }

    public Time getTime(String label) throws SQLException {
        return getTime(findColumn(label));
    }

    public Timestamp getTimestamp(int column) throws SQLException {
        return data(column, BaseData.TIMESTAMP).getTimestamp(exceptions);
    }

    public Timestamp getTimestamp(String label) throws SQLException {
        return getTimestamp(findColumn(label));
    }

    public Object getObject(int column) throws SQLException {
        return data(column, BaseData.OBJECT).getObject(exceptions);
    }

    public Object getObject(String label) throws SQLException {
        return getObject(findColumn(label));
    }

    public InputStream getBinaryStream(int column) throws SQLException {
        return data(column, BaseData.BINARYSTREAM).getBinaryStream(exceptions);
    }

    public InputStream getBinaryStream(String label) throws SQLException {
        return getBinaryStream(findColumn(label));
    }

    public InputStream getAsciiStream(int column) throws SQLException {
        return data(column, BaseData.ASCIISTREAM).getAsciiStream(exceptions);
    }

    public InputStream getAsciiStream(String label) throws SQLException {
        return getAsciiStream(findColumn(label));
    }

    public Reader getCharacterStream(int column) throws SQLException {
        return data(column, BaseData.CHARACTERSTREAM).getCharacterStream(exceptions);
    }

    public Reader getCharacterStream(String label) throws SQLException {
        return getCharacterStream(findColumn(label));
    }

    public Blob getBlob(int column) throws SQLException {
        return data(column, BaseData.BLOB).getBlob(exceptions);
    }

    public Blob getBlob(String label) throws SQLException {
        return getBlob(findColumn(label));
    }

    public Clob getClob(int column) throws SQLException {
        return data(column, BaseData.CLOB).getClob(exceptions);
    }

    public Clob getClob(String label) throws SQLException {
        return getClob(findColumn(label));
    }
}
