/*
 * Encodes one parameter of a stored-procedure call. tdsType chooses the TDS type from the value's
 * kind and size; getTypeDeclaration names that type for an sp_executesql parameter list; write
 * sends the name, the status byte, the TYPE_INFO and the value. NULL values take their kind from
 * sqlType. Character values go either as Unicode or in the connection's non-Unicode code page, as
 * unicode selects.
 */
package com.sun.sql.jdbc.sqlserver.tds;

import com.sun.sql.jdbc.base.BaseData;
import com.sun.sql.jdbc.base.BaseExceptions;
import com.sun.sql.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import com.sun.sql.util.UtilException;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;
import java.sql.Types;

/** A parameter of an RPC: its name, status, TYPE_INFO and value. */
public class TDSRPCParameter {
    private static String footprint = "$Revision:   1.0  $";

    /** TDS types parameters are sent as, and their names in sp_executesql declarations. */
    private static final int[] TYPES = {0x68, 0x26, 0x6D, 0xA5, 0x22, 0xE7, 0xA7, 0x63, 0x23};

    private static final String[] DECLARATIONS = {"bit", "int", "float", "varbinary(8000)", "image",
        "nvarchar(4000)", "varchar(8000)", "ntext", "text"};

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

    private int tdsType(TDSConnection conn) {
        // Relies on the order of the BaseData constants: every kind from BINARYSTREAM up is a
        // stream sized by length, and the kinds from BYTE to LONG are integers.
        int kind = data.isNull ? kindOfSqlType() : data.type;
        int size = data.isNull ? 0 : kind >= BaseData.BINARYSTREAM ? length
            : kind == BaseData.BYTES ? ((byte[]) data.value).length : String.valueOf(data.value).length();
        if (kind == BaseData.BOOLEAN) {
            return 0x68;
        } else if (kind >= BaseData.BYTE && kind <= BaseData.LONG) {
            return 0x26;
        } else if (kind == BaseData.FLOAT || kind == BaseData.DOUBLE) {
            return 0x6D;
        } else if (kind == BaseData.BYTES || kind == BaseData.BINARYSTREAM) {
            // Binary data up to 8000 bytes is varbinary and longer data is image: 8000 bytes give
            // 0xA5, 8001 give 0x22.
            return size <= 8000 ? 0xA5 : 0x22;
        }
        // Character size is counted in bytes. As Unicode, 4000 characters are 8000 bytes and stay
        // nvarchar, while 4001 are 8002 bytes and go as ntext. Without Unicode the count is scaled
        // by the code page's maximum bytes per character.
        size *= unicode ? 2 : conn.nonUnicodeTransliterator.getMaxBytesPerChar();
        return size <= 8000 ? (unicode ? 0xE7 : 0xA7) : (unicode ? 0x63 : 0x23);
    }

    /** The kind of a NULL or OUTPUT value's type: binary, bigint or a string. */
    private int kindOfSqlType() {
        // Every other SQL type, numbers included, is sent as a string.
        return sqlType == Types.BINARY || sqlType == Types.VARBINARY || sqlType == Types.LONGVARBINARY
            ? BaseData.BYTES : sqlType == Types.BIGINT ? BaseData.LONG : BaseData.STRING;
    }

    private boolean isLong() {
        return (data.isNull ? kindOfSqlType() : data.type) == BaseData.LONG;
    }

    /** The type of the value in an sp_executesql parameter declaration. */
    public String getTypeDeclaration(TDSConnection conn) {
        int type = tdsType(conn);
        // The loop needs no bound because tdsType returns only values listed in TYPES.
        for (int i = 0;; i++) {
            if (TYPES[i] == type) {
                // All integer kinds share type 0x26; a long is declared bigint and the others int.
                return type == 0x26 && isLong() ? "bigint" : DECLARATIONS[i];
            }
        }
    }

    public void write(TDSConnection conn, SQLServerByteOrderedDataWriter writer) throws UtilException {
        int type = tdsType(conn);
        BaseExceptions ex = conn.exceptions;
        // The name's length byte counts characters, so an empty name writes just 0.
        writer.writeInt8(name.length());
        writer.writeStringAsUCS2(name);
        writer.writeInt8(isOutput ? 1 : 0);
        writer.writeInt8(type);
        // Chosen before writing so that the string path below encodes with the matching character
        // set.
        writer.transliterator = unicode ? conn.unicodeTransliterator : conn.nonUnicodeTransliterator;
        try {
            if (type == 0x68 || type == 0x26 || type == 0x6D) {
                // bit is 1 byte, float and long are 8, and other integers are 4. The length is
                // written as the maximum and then the actual size, where an actual size of 0 means
                // NULL.
                int size = type == 0x68 ? 1 : type == 0x6D || isLong() ? 8 : 4;
                writer.writeInt8(size);
                writer.writeInt8(data.isNull ? 0 : size);
                if (data.isNull) {
                    return;
                } else if (type == 0x68) {
                    writer.writeInt8(data.getBoolean(ex) ? 1 : 0);
                } else if (type == 0x6D) {
                    writer.writeIEEE64BitDouble(data.getDouble(ex));
                } else if (size == 8) {
                    writer.writeInt64(data.getLong(ex));
                } else {
                    writer.writeInt32(data.getInteger(ex));
                }
                return;
            }
            boolean wide = type == 0x22 || type == 0x63 || type == 0x23;
            boolean binary = type == 0xA5 || type == 0x22;
            // The wide types image, ntext and text use 32-bit lengths with maximum 0x7FFFFFFF; the
            // others use 16-bit lengths with maximum 8000.
            writeLength(writer, wide, wide ? 0x7FFFFFFF : 8000);
            if (!binary) {
                // The collation follows the maximum length only for character types.
                writer.writeBytes(conn.collation);
            }
            if (data.isNull) {
                // NULL is sent as a length of -1 for wide types and 0xFFFF for the others.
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
                // encode reports the byte count in len, and only len[0] bytes of the returned
                // array are sent.
                int[] len = new int[1];
                byte[] bytes = binary ? data.getBytes(ex) : writer.transliterator.encode(data.getString(ex), len);
                len[0] = binary ? bytes.length : len[0];
                writeLength(writer, wide, len[0]);
                writer.writeBytes(bytes, 0, len[0]);
            }
        } catch (SQLException e) {
            // Conversion failures from the data getters are reported as error 7002, and the
            // SQLException is not kept.
            throw new UtilException(7002);
        }
    }

    private static void writeLength(SQLServerByteOrderedDataWriter writer, boolean wide, int length)
            throws UtilException {
        if (wide) {
            writer.writeInt32(length);
        } else {
            writer.writeInt16(length);
        }
    }
}
