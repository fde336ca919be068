/*
 * Holds one column or parameter value as an Object plus a type code and a null flag, and converts
 * it on demand to whatever type a getter asks for. Setters record the value and its code;
 * getObject turns a held stream or Reader into bytes or a String, replacing the held value, and
 * most getters start from that. Numeric getters go through number, which maps null to 0, booleans
 * to 1 or 0 and strings to BigDecimal, while the date and time getters go through getTimestamp.
 * Conversion failures become SQLException 7002.
 */
package com.sun.sql.jdbc.base;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

/** One value of a column or parameter, with its type code; the getters convert it. */
public class BaseData {
    private static String footprint = "$Revision:   1.0  $";
    /**
     * Type codes kept in type; the setters pick them, and BaseGetters passes them as the type a
     * getter asks for.
     */
    public static final int BOOLEAN = 1, BYTE = 2, SHORT = 3, INTEGER = 4, LONG = 5, FLOAT = 6, DOUBLE = 7,
        BIGDECIMAL = 8, STRING = 9, BYTES = 10, DATE = 11, TIME = 12, TIMESTAMP = 13, BINARYSTREAM = 14,
        ASCIISTREAM = 15, OBJECT = 17, CHARACTERSTREAM = 18, BLOB = 19, CLOB = 20;
    /**
     * Starts true, so a fresh BaseData reads as null until a setter gives it a non-null value.
     */
    public boolean isNull = true;
    public int type;
    public Object value;

    private void set(int t, Object v) {
        type = t;
        value = v;
        // Null-ness follows the value, so setString(null) keeps type STRING but marks the value
        // null.
        isNull = v == null;
    }

    public void setBoolean(boolean v) {
        set(BOOLEAN, v);
    }

    public void setShort(short v) {
        set(SHORT, v);
    }

    public void setInteger(int v) {
        set(INTEGER, v);
    }

    public void setLong(long v) {
        set(LONG, v);
    }

    public void setFloat(float v) {
        set(FLOAT, v);
    }

    public void setDouble(double v) {
        set(DOUBLE, v);
    }

    public void setBigDecimal(BigDecimal v) {
        set(BIGDECIMAL, v);
    }

    public void setString(String v) {
        set(STRING, v);
    }

    public void setBytes(byte[] v) {
        set(BYTES, v);
    }

    public void setDate(Date v) {
        set(DATE, v);
    }

    public void setTime(Time v) {
        set(TIME, v);
    }

    public void setTimestamp(Timestamp v) {
        set(TIMESTAMP, v);
    }

    public void setBinaryStream(InputStream v) {
        set(BINARYSTREAM, v);
    }

    public void setASCIIStream(InputStream v) {
        set(ASCIISTREAM, v);
    }

    public void setCharacterStreamReader(Reader v) {
        set(CHARACTERSTREAM, v);
    }

    public void setBlob(Blob v) {
        set(BLOB, v);
    }

    public void setClob(Clob v) {
        set(CLOB, v);
    }

    /**
     * Keeps the type the null belongs to; populate(null) uses 0.
     */
    public void setNull(int type) {
        set(type, null);
    }

    /** Takes the value of other; null other makes this null. */
    public void populate(BaseData other) {
        if (other == null) {
            setNull(0);
        } else {
            // Copies the reference, so a held stream or Reader is shared with other, and reading
            // it through one side leaves it consumed for the other.
            isNull = other.isNull;
            type = other.type;
            value = other.value;
        }
    }

    public int getIntegerNoConvert() {
        // No conversion: the value must already be a Number, or a ClassCastException follows.
        return ((Number) value).intValue();
    }

    static byte[] read(InputStream in, BaseExceptions ex) throws SQLException {
        try {
            return in.readAllBytes();
        } catch (IOException e) {
            throw ex.getException(1002);
        }
    }

    static String read(Reader r, BaseExceptions ex) throws SQLException {
        StringWriter w = new StringWriter();
        try {
            r.transferTo(w);
        } catch (IOException e) {
            throw ex.getException(1002);
        }
        return w.toString();
    }

    /** The value as held, null if null; a stream or Reader is read out and replaced by its bytes or String. */
    public Object getObject(BaseExceptions ex) throws SQLException {
        if (isNull) {
            return null;
        }
        // Reader is tested before InputStream; afterwards the value is a String or byte[], so a
        // second call reads nothing again.
        if (value instanceof Reader) {
            set(STRING, read((Reader) value, ex));
        } else if (value instanceof InputStream) {
            byte[] b = read((InputStream) value, ex);
            set(type == ASCIISTREAM ? STRING : BYTES, type == ASCIISTREAM ? new String(b, StandardCharsets.ISO_8859_1) : b);
        }
        return value;
    }

    private Number number(BaseExceptions ex) throws SQLException {
        Object v = getObject(ex);
        try {
            // Examples: null gives 0, true gives 1, " 12.5 " gives BigDecimal 12.5; a byte[] or
            // Date fails the String cast and becomes 7002, as does an unparsable String.
            return v == null ? (Number) 0 : v instanceof Boolean ? (Number) ((Boolean) v ? 1 : 0)
                : v instanceof Number ? (Number) v : new BigDecimal(((String) v).trim());
        } catch (RuntimeException e) {
            throw ex.getException(7002);
        }
    }

    public boolean getBoolean(BaseExceptions ex) throws SQLException {
        // Any non-zero number is true, so "0.0" is false, "-1" true, and null false.
        return number(ex).doubleValue() != 0;
    }

    public byte getByte(BaseExceptions ex) throws SQLException {
        // Narrowing keeps the low bits without error, e.g. 300 gives byte 44.
        return number(ex).byteValue();
    }

    public short getShort(BaseExceptions ex) throws SQLException {
        return number(ex).shortValue();
    }

    public int getInteger(BaseExceptions ex) throws SQLException {
        return number(ex).intValue();
    }

    public long getLong(BaseExceptions ex) throws SQLException {
        return number(ex).longValue();
    }

    public float getFloat(BaseExceptions ex) throws SQLException {
        return number(ex).floatValue();
    }

    public double getDouble(BaseExceptions ex) throws SQLException {
        return number(ex).doubleValue();
    }

    public BigDecimal getBigDecimal(BaseExceptions ex) throws SQLException {
        Number n = number(ex);
        // number maps null to 0, so isNull is checked to return null; a non-BigDecimal is rebuilt
        // from its text, so Double 0.1 becomes 0.1 and not its binary expansion.
        return isNull ? null : n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
    }

    /** The value as a String; bytes become upper-case hex. */
    public String getString(BaseExceptions ex) throws SQLException {
        Object v = getObject(ex);
        if (v instanceof byte[] || v instanceof Blob) {
            StringBuilder s = new StringBuilder();
            for (byte b : getBytes(ex)) {
                // OR with 256 forces three hex digits and chars 1 to 3 keep the low two, so byte
                // -1 gives "ff" and 10 gives "0a" before upper-casing.
                s.append(Integer.toHexString(b & 255 | 256), 1, 3);
            }
            return s.toString().toUpperCase();
        }
        if (v instanceof Clob) {
            return ((Clob) v).getSubString(1, (int) ((Clob) v).length());
        }
        // toPlainString keeps BigDecimal out of exponent form, so 1E+3 prints as 1000.
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public byte[] getBytes(BaseExceptions ex) throws SQLException {
        Object v = getObject(ex);
        if (v instanceof Blob) {
            return ((Blob) v).getBytes(1, (int) ((Blob) v).length());
        }
        // null comes back as null; any other type, such as a String, is rejected with 7002.
        if (v == null || v instanceof byte[]) {
            return (byte[]) v;
        }
        throw ex.getException(7002);
    }

    public Date getDate(BaseExceptions ex) throws SQLException {
        Timestamp t = getTimestamp(ex);
        // Taken from the timestamp's local date-time, so the time part is dropped; a time-only
        // String yields the epoch day.
        return t == null ? null : Date.valueOf(t.toLocalDateTime().toLocalDate());
    }

    public Time getTime(BaseExceptions ex) throws SQLException {
        Timestamp t = getTimestamp(ex);
        return t == null ? null : Time.valueOf(t.toLocalDateTime().toLocalTime());
    }

    /** The value as a Timestamp; a String may be a JDBC timestamp, date or time. */
    public Timestamp getTimestamp(BaseExceptions ex) throws SQLException {
        Object v = getObject(ex);
        try {
            if (v instanceof String) {
                String s = ((String) v).trim();
                // No ':' means a date alone, padded to midnight; a ':' without '-' means a time
                // alone, put on the epoch day; otherwise the String must be a full JDBC timestamp,
                // and a bad form becomes 7002.
                return Timestamp.valueOf(s.indexOf(':') < 0 ? s + " 00:00:00" : s.indexOf('-') < 0 ? "1970-01-01 " + s : s);
            }
            // Any java.util.Date, including java.sql.Date and Time, is rebuilt from its
            // milliseconds; other types fail the cast and become 7002.
            return v == null || v instanceof Timestamp ? (Timestamp) v : new Timestamp(((java.util.Date) v).getTime());
        } catch (RuntimeException e) {
            throw ex.getException(7002);
        }
    }

    public InputStream getBinaryStream(BaseExceptions ex) throws SQLException {
        // A stream still held is returned unread; anything else must turn into bytes, so a String
        // value fails with 7002.
        return isNull ? null : value instanceof InputStream ? (InputStream) value : new ByteArrayInputStream(getBytes(ex));
    }

    /** The value as ASCII bytes ('?' for other characters). */
    public InputStream getAsciiStream(BaseExceptions ex) throws SQLException {
        // A held stream is returned as is, whether it was set as ASCII or binary.
        return isNull ? null : value instanceof InputStream ? (InputStream) value
            : new ByteArrayInputStream(getString(ex).getBytes(StandardCharsets.US_ASCII));
    }

    public Reader getCharacterStream(BaseExceptions ex) throws SQLException {
        // A held Reader is returned unread; anything else goes through getString, so bytes come
        // back as hex text.
        return isNull ? null : value instanceof Reader ? (Reader) value : new StringReader(getString(ex));
    }

    public Blob getBlob(BaseExceptions ex) throws SQLException {
        Object v = getObject(ex);
        // A byte[] value is copied into a SerialBlob; a String fails in getBytes with 7002.
        return v == null || v instanceof Blob ? (Blob) v : new SerialBlob(getBytes(ex));
    }

    public Clob getClob(BaseExceptions ex) throws SQLException {
        Object v = getObject(ex);
        // Anything getString accepts becomes a SerialClob, e.g. a number as its text.
        return v == null || v instanceof Clob ? (Clob) v : new SerialClob(getString(ex).toCharArray());
    }
}
