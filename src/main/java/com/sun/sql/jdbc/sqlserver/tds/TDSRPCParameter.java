package com.sun.sql.jdbc.sqlserver.tds;

import com.sun.sql.jdbc.base.BaseData;
import com.sun.sql.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import com.sun.sql.util.UtilException;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;
import java.sql.Types;

/** A parameter of an RPC: its name, status, TYPE_INFO and value. */
public class TDSRPCParameter {
    private static String footprint = "$Revision:   1.0  $";

    public BaseData data;

    public boolean isOutput;

    /** Empty, or the name of an sp_executesql value. */
    public String name = "";

    /** The java.sql.Types type of a NULL or OUTPUT value. */
    public int sqlType;

    /** Length of a stream value. */
    public int length;

    /** Character values go as nvarchar/ntext, else as varchar/text. */
    public boolean unicode = true;

    /** The TDS type the value is sent as. */
    private int tdsType(TDSConnection conn) {
        int kind = data.isNull ? kindOfSqlType() : data.type;
        int maxBytesPerChar = unicode ? 2 : conn.nonUnicodeTransliterator.getMaxBytesPerChar();
        switch (kind) {
        case BaseData.BOOLEAN:
            return 0x68;
        case BaseData.BYTE: case BaseData.SHORT: case BaseData.INTEGER: case BaseData.LONG:
            return 0x26;
        case BaseData.FLOAT: case BaseData.DOUBLE:
            return 0x6D;
        case BaseData.BYTES:
            return data.isNull || ((byte[]) data.value).length <= 8000 ? 0xA5 : 0x22;
        case BaseData.BINARYSTREAM:
            return length <= 8000 ? 0xA5 : 0x22;
        case BaseData.ASCIISTREAM: case BaseData.CHARACTERSTREAM:
            return length * maxBytesPerChar <= 8000 ? (unicode ? 0xE7 : 0xA7) : (unicode ? 0x63 : 0x23);
        default:
            int chars = data.isNull ? 0 : String.valueOf(data.value).length();
            return chars * maxBytesPerChar <= 8000 ? (unicode ? 0xE7 : 0xA7) : (unicode ? 0x63 : 0x23);
        }
    }

    private int kindOfSqlType() {
        switch (sqlType) {
        case Types.BIT: case Types.BOOLEAN:
            return BaseData.BOOLEAN;
        case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
            return BaseData.INTEGER;
        case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
            return BaseData.DOUBLE;
        case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
            return BaseData.BYTES;
        default:
            return BaseData.STRING;
        }
    }

    /** The type of the value in an sp_executesql parameter declaration. */
    public String getTypeDeclaration(TDSConnection conn) {
        switch (tdsType(conn)) {
        case 0x68:
            return "bit";
        case 0x26:
            return isLong() ? "bigint" : "int";
        case 0x6D:
            return "float";
        case 0xA5:
            return "varbinary(8000)";
        case 0x22:
            return "image";
        case 0xE7:
            return "nvarchar(4000)";
        case 0xA7:
            return "varchar(8000)";
        case 0x63:
            return "ntext";
        default:
            return "text";
        }
    }

    private boolean isLong() {
        return data.isNull ? sqlType == Types.BIGINT : data.type == BaseData.LONG;
    }

    private static void writeLength(SQLServerByteOrderedDataWriter writer, boolean wide, int length)
            throws UtilException {
        if (wide) {
            writer.writeInt32(length);
        } else {
            writer.writeInt16(length);
        }
    }

    public void write(TDSConnection conn, SQLServerByteOrderedDataWriter writer) throws UtilException {
        int type = tdsType(conn);
        writer.writeInt8(name.length());
        writer.writeStringAsUCS2(name);
        writer.writeInt8(isOutput ? 1 : 0);
        writer.writeInt8(type);
        writer.transliterator = unicode ? conn.unicodeTransliterator : conn.nonUnicodeTransliterator;
        try {
            switch (type) {
            case 0x68:
                writer.writeInt8(1);
                writer.writeInt8(data.isNull ? 0 : 1);
                if (!data.isNull) {
                    writer.writeInt8(data.getBoolean(conn.exceptions) ? 1 : 0);
                }
                break;
            case 0x26:
                int size = isLong() ? 8 : 4;
                writer.writeInt8(size);
                writer.writeInt8(data.isNull ? 0 : size);
                if (!data.isNull && size == 8) {
                    writer.writeInt64(data.getLong(conn.exceptions));
                } else if (!data.isNull) {
                    writer.writeInt32(data.getInteger(conn.exceptions));
                }
                break;
            case 0x6D:
                writer.writeInt8(8);
                writer.writeInt8(data.isNull ? 0 : 8);
                if (!data.isNull) {
                    writer.writeIEEE64BitDouble(data.getDouble(conn.exceptions));
                }
                break;
            default:
                boolean wide = type == 0x22 || type == 0x63 || type == 0x23;
                writeLength(writer, wide, wide ? 0x7FFFFFFF : 8000);
                if (type != 0xA5 && type != 0x22) {
                    writer.writeBytes(conn.collation);
                }
                if (data.isNull) {
                    writeLength(writer, wide, wide ? -1 : 0xFFFF);
                } else if (data.type == BaseData.BINARYSTREAM && wide) {
                    writer.writeStreamWithLength32((InputStream) data.value, length);
                } else if (data.type == BaseData.BINARYSTREAM) {
                    writer.writeStreamWithLength16((InputStream) data.value, length);
                } else if (data.type == BaseData.ASCIISTREAM && wide) {
                    writer.writeAsciiStreamWithLength32((InputStream) data.value, length);
                } else if (data.type == BaseData.ASCIISTREAM) {
                    writer.writeAsciiStreamWithLength16((InputStream) data.value, length);
                } else if (data.type == BaseData.CHARACTERSTREAM && wide) {
                    writer.writeReaderWithLength32((Reader) data.value, length);
                } else if (data.type == BaseData.CHARACTERSTREAM) {
                    writer.writeReaderWithLength16((Reader) data.value, length);
                } else {
                    int[] len = new int[1];
                    byte[] bytes = type == 0xA5 || type == 0x22 ? data.getBytes(conn.exceptions)
                        : writer.transliterator.encode(data.getString(conn.exceptions), len);
                    len[0] = type == 0xA5 || type == 0x22 ? bytes.length : len[0];
                    writeLength(writer, wide, len[0]);
                    writer.writeBytes(bytes, 0, len[0]);
                }
                break;
            }
        } catch (SQLException e) {
            throw new UtilException(7002);
        }
    }
}
