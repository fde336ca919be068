package com.sun.sql.jdbc.sqlserver;

import com.sun.sql.util.UtilException;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream over exactly _lenBytes bytes of the reader, with the count taken at construction.
 * Reads never go past that count, and after it they return -1.
 */
class SQLServerByteOrderedDataReaderClosure extends InputStream {
    private int readSoFar;
    private int totalLen;
    private boolean atEnd;
    private final SQLServerByteOrderedDataReader reader;

    SQLServerByteOrderedDataReaderClosure(SQLServerByteOrderedDataReader reader) throws IOException {
        this.reader = reader;
        totalLen = this.reader._lenBytes;
    }

    public int read() throws IOException {
        if (readSoFar < totalLen) {
            try {
                int i = reader.getByte();
                readSoFar++;
                return i & 0xFF;
            } catch (UtilException e) {
                throw new IOException();
            }
        } else {
            if (atEnd)
                return -1;
            else {
                atEnd = true;
                return -1;
            }
        }
    }

    /**
     * A request larger than what remains is cut down to the remainder. Once nothing remains, -1 is
     * returned.
     */
    public int read(byte bytes[], int off, int len) throws IOException {
        int remain = totalLen - readSoFar;
        if (remain >= len) {
            try {
                reader.readBytes(bytes, off, len);
                readSoFar += len;
                return len;
            } catch (UtilException e) {
                throw new IOException();
            }
        } else if (remain > 0) {
            try {
                reader.readBytes(bytes, off, remain);
                readSoFar = totalLen;
                atEnd = true;
                return remain;
            } catch (UtilException e) {
                throw new IOException();
            }
        }
        atEnd = true;
        return -1;
    }

    /**
     * Skips whatever was left unread, so the reader ends up just past this value. Reads after
     * close return -1.
     */
    public void close() throws IOException {
        int remain = totalLen - readSoFar;
        if (remain > 0) {
            try {
                reader.readAndDiscardBytes(remain);
            } catch (UtilException e) {
                throw new IOException();
            }
        }
        readSoFar = totalLen;
        atEnd = true;
    }
}
