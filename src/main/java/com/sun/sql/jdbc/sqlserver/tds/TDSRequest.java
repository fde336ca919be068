package com.sun.sql.jdbc.sqlserver.tds;

import com.sun.sql.jdbc.base.BaseData;
import com.sun.sql.jdbc.base.BaseWarnings;
import com.sun.sql.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.sun.sql.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import com.sun.sql.jdbc.sqlserver.SQLServerColumn;
import com.sun.sql.jdbc.sqlserver.SQLServerImplConnection;
import com.sun.sql.util.UtilException;
import com.sun.sql.util.UtilTransliterator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

/** A TDS request and the reading of its reply's tokens. */
public class TDSRequest {
    private static String footprint = "$Revision:   1.0  $";

    /**
     * Day counts of date values are added to this.
     */
    private static final LocalDateTime BASE_DATE = LocalDateTime.of(1900, 1, 1, 0, 0);

    public TDSConnection conn;

    protected SQLServerByteOrderedDataReader reader;

    protected SQLServerByteOrderedDataWriter writer;

    protected int messageType;

    /** The current result: 0 none, 1 rows, 2 an update count. */
    public int resultType;

    public int updateCount = -1;

    public int returnStatus;

    public boolean returnStatusIsValid;

    /** No more of this request's reply is to be read. */
    boolean replyComplete = true;

    private SQLServerColumn[] columns = new SQLServerColumn[0];

    private boolean inRows;

    /** Columns of the current row read so far. */
    private int columnsRead;

    /** Errors of the reply, thrown when it reaches a DONE. */
    private SQLException error;

    /** Writes the body of a request message. */
    interface Body {
        void write() throws UtilException;
    }

    public TDSRequest(TDSConnection conn, SQLServerByteOrderedDataReader reader,
            SQLServerByteOrderedDataWriter writer, int messageType) {
        this.conn = conn;
        this.reader = reader;
        this.writer = writer;
        this.messageType = messageType;
    }

    /** Moves the rest of the previous reply into memory; reads any attention acknowledgement. */
    public void clearReplyChannel() throws SQLException {
        // An unread reply is copied into memory so the previous request can still return its
        // results while this one uses the connection. Under a pending attention it is drained
        // instead. Errors here belong to the previous request and are ignored.
        TDSRequest previous = conn.activeRequest;
        if (previous != null) {
            try {
                if (conn.attentionPending) {
                    previous.discardReplyBytes();
                } else if (!previous.replyComplete) {
                    previous.reader = previous.reader.copyRestOfReply();
                }
            } catch (SQLException | UtilException e) {
            }
        }
        conn.activeRequest = this;
        try {
            // The acknowledgement is a done token with bit 0x20, which clears attentionPending;
            // the exception it raises is expected and dropped.
            while (conn.attentionPending) {
                reader.receive();
                try {
                    discardReplyBytes();
                } catch (SQLException e) {
                }
            }
        } catch (UtilException e) {
            throw conn.exceptions.getException(e);
        }
        conn.timedOut = false;
        resultType = 0;
        updateCount = -1;
        error = null;
        inRows = false;
        // Marks no row as pending, so nextToken reads no column data for stale metadata.
        columnsRead = columns.length;
    }

    /** Sends the message that body writes and waits for its reply. */
    void send(Body body) throws SQLException {
        clearReplyChannel();
        try {
            // Only writing holds the connection lock; the reply is awaited outside it.
            synchronized (conn) {
                conn.setMessageType(messageType);
                body.write();
                writer.send();
            }
            reader.receive();
        } catch (UtilException e) {
            throw conn.exceptions.getException(e);
        }
    }

    /** Reads the reply: mode 0 up to the next result (true), 2 to its end. */
    public boolean processReply(int mode, BaseWarnings warnings) throws SQLException {
        if (mode == 0) {
            // Mode 0 starts a fresh result; mode 2 leaves the current state as it is.
            resultType = 0;
            updateCount = -1;
        }
        while (!replyComplete) {
            byte token = nextToken();
            // A row met here is skipped: with columnsRead at 0, the next nextToken reads all its
            // columns.
            if (token == (byte) 0xD1) {
                columnsRead = 0;
            } else {
                processReplyToken(token, warnings);
            }
            if (mode == 0 && resultType != 0) {
                return true;
            }
        }
        return false;
    }

    private byte nextToken() throws SQLException {
        // Unread columns of the current row are read first so the reader sits on a token.
        getColumnDataForRow(columns.length, 0);
        try {
            return reader.readInt8();
        } catch (UtilException e) {
            throw broken(e);
        }
    }

    private SQLException broken(UtilException e) {
        // After a read failure the stream position is unknown, so nothing more of this reply is
        // read.
        replyComplete = true;
        return conn.exceptions.getException(e);
    }

    public boolean processReplyToken(byte token, BaseWarnings warnings) throws SQLException {
        try {
            switch (token) {
            case (byte) 0x81:
                readColumnMetaData();
                break;
            case (byte) 0xFD:
            case (byte) 0xFE:
            case (byte) 0xFF:
                processDone(token);
                break;
            case (byte) 0xAA:
            case (byte) 0xAB:
                processMessage(token, warnings);
                break;
            case (byte) 0xE3:
                processEnvChange();
                break;
            case (byte) 0xAD:
                // Length-prefixed; only its second byte is examined.
                byte[] ack = readBytes(reader.readUnsignedInt16());
                conn.tdsVersion = ack[1] == 0x71 ? 2 : 1;
                break;
            case (byte) 0x79:
                returnStatus = reader.readInt32();
                returnStatusIsValid = true;
                break;
            case (byte) 0xA9:
            case (byte) 0xA4:
            case (byte) 0xA5:
                reader.readAndDiscardBytes(reader.readUnsignedInt16());
                break;
            default:
                // An unknown token ends the reply through broken, since its length cannot be
                // known.
                throw new UtilException(7010, Integer.toHexString(token & 0xFF));
            }
            return true;
        } catch (UtilException e) {
            throw broken(e);
        }
    }

    private void processDone(byte token) throws SQLException, UtilException {
        int status = reader.readUnsignedInt16();
        reader.readInt16();
        int count = reader.readInt32();
        // Bit 1 clear ends the reply, except after token 0xFF, where the reply goes on.
        if ((status & 1) == 0 && token != (byte) 0xFF) {
            replyComplete = true;
        }
        // Bit 0x20 acknowledges an attention: the reply ends, collected errors are dropped, and
        // the thrown code depends on timedOut.
        if ((status & 0x20) != 0) {
            conn.attentionPending = false;
            replyComplete = true;
            inRows = false;
            error = null;
            throw conn.exceptions.getException(conn.timedOut ? 7008 : 7007);
        }
        // A done token after rows only ends the rows; a count is a result only when bit 0x10 is
        // set.
        if (inRows) {
            inRows = false;
        } else if ((status & 0x10) != 0) {
            updateCount = count;
            resultType = 2;
        }
        // Held errors are thrown after the state above is updated, so a count set here survives
        // the throw.
        if (error != null) {
            SQLException e = error;
            error = null;
            throw e;
        }
    }

    private void processMessage(byte token, BaseWarnings warnings) throws UtilException {
        reader.readInt16();
        int number = reader.readInt32();
        reader.readInt16();
        String message = readUnicode(reader.readUnsignedInt16());
        readUnicode(reader.readUnsignedInt8());
        readUnicode(reader.readUnsignedInt8());
        reader.readInt16();
        String sqlState = SQLServerImplConnection.mapNativeErrorToSQLState(number);
        // Errors are chained and held until the next done token. Other messages go to warnings,
        // and are dropped when warnings is null, as in discardReplyBytes.
        if (token == (byte) 0xAA) {
            SQLException e = conn.exceptions.getServerException(message, sqlState, number);
            if (error == null) {
                error = e;
            } else {
                error.setNextException(e);
            }
        } else if (warnings != null) {
            warnings.add(message, sqlState, number);
        }
    }

    private void processEnvChange() throws UtilException {
        byte[] b = readBytes(reader.readUnsignedInt16());
        // b[1] is a character count, so 4 characters take 8 bytes from offset 2. Other change
        // types are read and ignored.
        if (b[0] == 1) {
            conn.catalog = conn.unicodeTransliterator.decode(b, 2, 2 * (b[1] & 0xFF));
        } else if (b[0] == 7 && b[1] == 5) {
            conn.collation = new byte[5];
            System.arraycopy(b, 2, conn.collation, 0, 5);
            conn.nonUnicodeTransliterator =
                conn.getTransliteratorForCodePage(conn.mapCollationToCodePage(conn.collation));
        }
    }

    private byte[] readBytes(int len) throws UtilException {
        byte[] b = new byte[len];
        reader.readBytes(b, 0, len);
        return b;
    }

    private String readUnicode(int chars) throws UtilException {
        return conn.unicodeTransliterator.decode(readBytes(2 * chars), 0, 2 * chars);
    }

    private void readColumnMetaData() throws UtilException {
        int count = reader.readUnsignedInt16();
        // 0xFFFF carries no metadata; the previous columns and result state stay in place.
        if (count == 0xFFFF) {
            return;
        }
        columns = new SQLServerColumn[count];
        for (int i = 0; i < count; i++) {
            SQLServerColumn c = columns[i] = new SQLServerColumn();
            // Four bytes are skipped before the type.
            reader.readInt32();
            c.TDSType = reader.readInt8();
            c.nonUnicodeCharTransliterator = conn.nonUnicodeTransliterator;
            switch (c.TDSType) {
            case 36: case 38: case 104: case 109: case 110: case 111:
                c.length = reader.readUnsignedInt8();
                break;
            case 106: case 108:
                c.length = reader.readUnsignedInt8();
                c.precision = reader.readUnsignedInt8();
                c.scale = reader.readUnsignedInt8();
                break;
            case -91: case -83: case -89: case -81: case -25: case -17:
                c.length = reader.readUnsignedInt16();
                break;
            case 34: case 35: case 99:
                c.length = reader.readInt32();
                break;
            case 48: case 50: case 52: case 56: case 58: case 59: case 60: case 61: case 62:
            case 122: case 127:
                break;
            default:
                throw new UtilException(7005, getNameOfUnhandledDataType(c.TDSType));
            }
            // Collation bytes follow only under TDS version 2. For some types they set the
            // column's transliterator; for others they are skipped.
            switch (conn.getTDSVersion() == 2 ? c.TDSType : 0) {
            case -89: case -81: case 35:
                c.nonUnicodeCharTransliterator =
                    conn.getTransliteratorForCodePage(conn.mapCollationToCodePage(readBytes(5)));
                break;
            case -25: case -17: case 99:
                reader.readAndDiscardBytes(5);
                break;
            default:
                break;
            }
            // Long columns carry a table name of that many 2-byte characters, which is skipped.
            if (c.isLongColumn()) {
                reader.readAndDiscardBytes(2 * reader.readUnsignedInt16());
            }
            c.name = readUnicode(reader.readUnsignedInt8());
        }
        // No row is pending until a row token resets this to 0.
        columnsRead = count;
        inRows = true;
        resultType = 1;
    }

    /** Moves to the next row of the current rows; false at their end. */
    public boolean getRow(BaseWarnings warnings) throws SQLException {
        while (inRows && !replyComplete) {
            byte token = nextToken();
            if (token == (byte) 0xD1) {
                columnsRead = 0;
                for (SQLServerColumn c : columns) {
                    if (c.resetLongDataAtNextFetch) {
                        c.resetLongData();
                    }
                }
                return true;
            }
            // Any other token is handled in place; a done token ends the rows and so the loop.
            processReplyToken(token, warnings);
        }
        return false;
    }

    /** Reads the current row's columns up to column; earlier ones stay readable. */
    public void getColumnDataForRow(int column, int jdbcType) throws SQLException {
        try {
            // Columns are read forward only; those below columnsRead already hold their data. A
            // column past the end is clamped.
            while (columnsRead < Math.min(column, columns.length)) {
                SQLServerColumn c = columns[columnsRead++];
                // After the increment columnsRead is c's 1-based number, which the long-value case
                // indexes by.
                getReturnedValue(c.data, c.TDSType, c.nonUnicodeCharTransliterator, c.precision,
                    c.scale, true, columnsRead);
            }
        } catch (UtilException e) {
            throw broken(e);
        }
    }

    public SQLServerColumn getColumn(int column) {
        return columns[column - 1];
    }

    public int getColumnCount() {
        return columns.length;
    }

    public boolean hasLongColumns() {
        for (SQLServerColumn c : columns) {
            if (c.isLongColumn()) {
                return true;
            }
        }
        return false;
    }

    /** Skips the rest of the current rows. */
    public void completeRowProcessing(BaseWarnings warnings) throws SQLException {
        while (getRow(warnings)) {
        }
    }

    /** Reads the reply to its end; throws its first error. */
    public void discardReplyBytes() throws SQLException {
        SQLException first = null;
        // Keeps reading after errors so the reply is consumed; a read failure ends it through
        // broken.
        while (!replyComplete) {
            try {
                processReply(2, null);
            } catch (SQLException e) {
                first = first == null ? e : first;
            }
        }
        if (first != null) {
            throw first;
        }
    }

    /** Decodes a value of a return value or a row; long values go to their column's cache. */
    public void getReturnedValue(BaseData data, byte type, UtilTransliterator transliterator,
            int precision, short scale, boolean inRow, int column) throws UtilException {
        int len;
        switch (type) {
        case 48:
            data.setInteger(reader.readUnsignedInt8());
            break;
        case 50:
            data.setBoolean(reader.readInt8() != 0);
            break;
        case 52:
            data.setInteger(reader.readInt16());
            break;
        case 56:
            data.setInteger(reader.readInt32());
            break;
        case 127:
            data.setLong(reader.readInt64());
            break;
        case 59:
            data.setFloat(Float.intBitsToFloat(reader.readInt32()));
            break;
        case 62:
            data.setDouble(Double.longBitsToDouble(reader.readInt64()));
            break;
        case 58:
            // Unsigned days and minutes: days 1 and minutes 90 give 1900-01-02 01:30.
            data.setTimestamp(Timestamp.valueOf(BASE_DATE.plusDays(reader.readUnsignedInt16())
                .plusMinutes(reader.readUnsignedInt16())));
            break;
        case 61:
            // Signed days, then ticks of 1/300 s rounded to milliseconds: 300 ticks give 1000 ms,
            // 1 tick gives 3 ms.
            data.setTimestamp(Timestamp.valueOf(BASE_DATE.plusDays(reader.readInt32())
                .plusNanos(Math.round(reader.readInt32() * 10 / 3.0) * 1000000L)));
            break;
        case 60:
            // High word signed, low word masked to stay unsigned, scale 4: high 0 and low
            // 0xFFFFFFFF give 429496.7295.
            data.setBigDecimal(BigDecimal.valueOf((long) reader.readInt32() << 32
                | (reader.readInt32() & 0xFFFFFFFFL), 4));
            break;
        case 122:
            // 12345 gives 1.2345.
            data.setBigDecimal(BigDecimal.valueOf(reader.readInt32(), 4));
            break;
        case 36: case 38: case 104: case 109: case 110: case 111:
            len = reader.readUnsignedInt8();
            // Length 0 is NULL for these nullable types; otherwise the length picks the fixed
            // type.
            if (len == 0) {
                data.setNull(0);
            } else if (type == 36) {
                byte[] b = readBytes(16);
                // The first three groups are byte-swapped; the last eight bytes keep their order.
                data.setString(String.format("%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-"
                    + "%02X%02X%02X%02X%02X%02X", b[3], b[2], b[1], b[0], b[5], b[4], b[7], b[6],
                    b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]));
            } else {
                getReturnedValue(data, fixedType(type, len), transliterator, precision, scale,
                    inRow, column);
            }
            break;
        case 106: case 108:
            len = reader.readUnsignedInt8();
            if (len == 0) {
                data.setNull(0);
                break;
            }
            // len counts the sign byte, and a nonzero sign byte means positive. Magnitude bytes
            // arrive least significant first: len 5, sign 1, bytes 39 30 00 00 hex and scale 2
            // give 123.45.
            boolean positive = reader.readInt8() != 0;
            byte[] magnitude = new byte[len - 1];
            for (int i = len - 2; i >= 0; i--) {
                magnitude[i] = reader.readInt8();
            }
            BigDecimal d = new BigDecimal(new BigInteger(1, magnitude), scale);
            data.setBigDecimal(positive ? d : d.negate());
            break;
        case -91: case -83: case -89: case -81: case -25: case -17:
            len = reader.readUnsignedInt16();
            // 0xFFFF marks NULL; a zero length is an empty value.
            if (len == 0xFFFF) {
                data.setNull(0);
            } else if (type == -91 || type == -83) {
                data.setBytes(readBytes(len));
            } else {
                // Unicode types ignore the given transliterator; others fall back to the
                // connection's when none is given.
                UtilTransliterator t = type == -25 || type == -17 ? conn.unicodeTransliterator
                    : transliterator != null ? transliterator : conn.nonUnicodeTransliterator;
                data.setString(t.decode(readBytes(len), 0, len));
            }
            break;
        case 34: case 35: case 99:
            // column is 1-based into this request's columns. The cache is cleared before any value
            // or NULL is stored.
            SQLServerColumn c = columns[column - 1];
            c.resetLongData();
            len = reader.readUnsignedInt8();
            if (len == 0) {
                data.setNull(0);
                break;
            }
            // Skips a text pointer of len bytes and 8 more before the 4-byte value length.
            reader.readAndDiscardBytes(len + 8);
            try {
                InputStream in = reader.getInputStream(reader.readInt32());
                OutputStream out = c.getLongData().getOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0;) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                throw new UtilException(1018, e.getMessage());
            }
            break;
        default:
            throw new UtilException(7005, getNameOfUnhandledDataType(type));
        }
    }

    /** The fixed-length type of a nullable type's value of len bytes. */
    private static byte fixedType(byte type, int len) {
        // For example, 38 with 2 bytes gives 52 and with 8 gives 127; 109 with 4 bytes gives 59.
        return (byte) (type == 38 ? (len == 1 ? 48 : len == 2 ? 52 : len == 4 ? 56 : 127)
            : type == 104 ? 50 : type == 109 ? (len == 4 ? 59 : 62)
            : type == 110 ? (len == 4 ? 122 : 60) : len == 4 ? 58 : 61);
    }

    public String getNameOfUnhandledDataType(byte type) {
        // Other codes print unsigned: -91 gives TDS type 165.
        return type == 34 ? "image" : type == 35 ? "text" : type == 99 ? "ntext"
            : type == 98 ? "sql_variant" : "TDS type " + (type & 0xFF);
    }
}
