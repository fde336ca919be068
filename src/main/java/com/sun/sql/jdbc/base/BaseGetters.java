/*
 * Implements the JDBC getters by index once for result sets and callable statements. Each getter
 * asks the subclass's getData for the BaseData at that index, passing the BaseData type code of
 * the getter, then has that BaseData convert itself with the shared exceptions. The BaseData last
 * fetched is kept so wasNull can report on the most recent get.
 */
package com.sun.sql.jdbc.base;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

/** The getters by index that ResultSet and CallableStatement share. */
public abstract class BaseGetters {
    private static String footprint = "$Revision:   1.0  $";

    /**
     * Set by the subclass and passed to every BaseData conversion, which uses it to build errors.
     */
    protected BaseExceptions exceptions;

    /**
     * Null until the first get, so wasNull is false before any value is read; it is set before the
     * conversion, so a get whose conversion fails still updates it.
     */
    private BaseData lastData;

    /** The value at index, read for the getter of type code jdbcType. */
    protected abstract BaseData getData(int index, int jdbcType) throws SQLException;

    /**
     * Every getter in this class goes through here, which keeps lastData on the latest index read.
     */
    private BaseData data(int index, int jdbcType) throws SQLException {
        lastData = getData(index, jdbcType);
        return lastData;
    }

    public boolean wasNull() throws SQLException {
        // Reports on the value, not the getter: getInt on a null column returns 0 and this then
        // returns true.
        return lastData != null && lastData.isNull;
    }

    public String getString(int index) throws SQLException {
        return data(index, BaseData.STRING).getString(exceptions);
    }

    public boolean getBoolean(int index) throws SQLException {
        return data(index, BaseData.BOOLEAN).getBoolean(exceptions);
    }

    public byte getByte(int index) throws SQLException {
        return data(index, BaseData.BYTE).getByte(exceptions);
    }

    public short getShort(int index) throws SQLException {
        return data(index, BaseData.SHORT).getShort(exceptions);
    }

    public int getInt(int index) throws SQLException {
        return data(index, BaseData.INTEGER).getInteger(exceptions);
    }

    public long getLong(int index) throws SQLException {
        return data(index, BaseData.LONG).getLong(exceptions);
    }

    public float getFloat(int index) throws SQLException {
        return data(index, BaseData.FLOAT).getFloat(exceptions);
    }

    public double getDouble(int index) throws SQLException {
        return data(index, BaseData.DOUBLE).getDouble(exceptions);
    }

    public BigDecimal getBigDecimal(int index) throws SQLException {
        return data(index, BaseData.BIGDECIMAL).getBigDecimal(exceptions);
    }

    public byte[] getBytes(int index) throws SQLException {
        return data(index, BaseData.BYTES).getBytes(exceptions);
    }

    public Date getDate(int index) throws SQLException {
        return data(index, BaseData.DATE).getDate(exceptions);
    }

    public Time getTime(int index) throws SQLException {
        return data(index, BaseData.TIME).getTime(exceptions);
    }

    public Timestamp getTimestamp(int index) throws SQLException {
        return data(index, BaseData.TIMESTAMP).getTimestamp(exceptions);
    }

    public Object getObject(int index) throws SQLException {
        return data(index, BaseData.OBJECT).getObject(exceptions);
    }

    public InputStream getBinaryStream(int index) throws SQLException {
        // A stream still held in the BaseData is returned itself, not a copy.
        return data(index, BaseData.BINARYSTREAM).getBinaryStream(exceptions);
    }

    public InputStream getAsciiStream(int index) throws SQLException {
        return data(index, BaseData.ASCIISTREAM).getAsciiStream(exceptions);
    }

    public Reader getCharacterStream(int index) throws SQLException {
        return data(index, BaseData.CHARACTERSTREAM).getCharacterStream(exceptions);
    }

    public Blob getBlob(int index) throws SQLException {
        return data(index, BaseData.BLOB).getBlob(exceptions);
    }

    public Clob getClob(int index) throws SQLException {
        return data(index, BaseData.CLOB).getClob(exceptions);
    }
}
