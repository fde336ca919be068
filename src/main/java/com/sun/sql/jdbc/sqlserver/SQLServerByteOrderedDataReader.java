/*
 * Reads a TDS reply packet by packet from the socket stream and hands out its data as
 * little-endian integers and runs of bytes. receive starts a reply. After that each read takes
 * from the current packet buffer and calls nextPacket when the buffer runs dry, until the packet
 * flagged as last has been consumed. A socket read timeout is passed to the connection, which
 * cancels the request while reading goes on. copyRestOfReply moves the unread remainder into an
 * in-memory reader.
 */
package com.sun.sql.jdbc.sqlserver;

import com.sun.sql.jdbc.sqlserver.tds.TDSConnection;
import com.sun.sql.util.UtilException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

/** Reads the packets of a reply as little-endian values. */
public final class SQLServerByteOrderedDataReader {
    private static String footprint = "$Revision:   1.0  $";

    private final TDSConnection conn;

    private final InputStream in;

    /**
     * The 8-byte packet header; only bytes 1 to 3 are read.
     */
    private final byte[] header = new byte[8];

    /**
     * Grows to the largest packet seen and never shrinks; pos to end is the part not yet read.
     */
    private byte[] packet = new byte[4096];

    private int pos;

    private int end;

    /**
     * Set once the packet with status bit 0 set is loaded; any later nextPacket call then throws.
     */
    private boolean lastPacket;

    /** Length of the data that the next closure hands out. */
    int _lenBytes;

    public SQLServerByteOrderedDataReader(TDSConnection conn, InputStream in) {
        this.conn = conn;
        this.in = in;
    }

    /** Waits for the first packet of a reply. */
    public void receive() throws UtilException {
        conn.startReply();
        // Cleared so that nextPacket does not reject the first packet just because the previous
        // reply ended.
        lastPacket = false;
        nextPacket();
    }

    private void nextPacket() throws UtilException {
        if (lastPacket) {
            throw new UtilException(1018, UtilException.getLocalizedReason(1002, (String) null));
        }
        fill(header, 8);
        // The header length is big-endian and counts the header itself: bytes 0x10 0x08 give 4104
        // - 8 = 4096 data bytes.
        int len = ((header[2] & 0xFF) << 8 | (header[3] & 0xFF)) - 8;
        lastPacket = (header[1] & 1) != 0;
        if (packet.length < len) {
            packet = new byte[len];
        }
        fill(packet, len);
        pos = 0;
        end = len;
    }

    private void fill(byte[] b, int len) throws UtilException {
        int n = 0;
        while (n < len) {
            int r;
            try {
                r = in.read(b, n, len - n);
            } catch (SocketTimeoutException e) {
                // On a read timeout the connection turns off the socket timeout and sends an
                // attention; the loop then keeps reading, so the reply that follows is still
                // consumed.
                conn.cancelOnTimeout();
                continue;
            } catch (IOException e) {
                throw new UtilException(1018, e.getMessage());
            }
            // End of stream in the middle of a header or packet is reported as error 1018.
            if (r < 0) {
                throw new UtilException(1018, UtilException.getLocalizedReason(1002, (String) null));
            }
            n += r;
        }
    }

    public byte getByte() throws UtilException {
        // A loop rather than an if, so packets that carry no data are skipped.
        while (pos == end) {
            nextPacket();
        }
        return packet[pos++];
    }

    public byte readInt8() throws UtilException {
        return getByte();
    }

    public short readUnsignedInt8() throws UtilException {
        return (short) (getByte() & 0xFF);
    }

    public short readInt16() throws UtilException {
        // Java evaluates left to right, so the first byte read is the low byte: 0x34 then 0x12
        // gives 0x1234.
        return (short) (readUnsignedInt8() | readUnsignedInt8() << 8);
    }

    public int readUnsignedInt16() throws UtilException {
        return readInt16() & 0xFFFF;
    }

    public int readInt32() throws UtilException {
        return readUnsignedInt16() | readUnsignedInt16() << 16;
    }

    public long readInt64() throws UtilException {
        // The low word is masked so that its sign bit is not extended into the high 32 bits.
        return (readInt32() & 0xFFFFFFFFL) | (long) readInt32() << 32;
    }

    public void readBytes(byte[] b, int off, int len) throws UtilException {
        while (len > 0) {
            while (pos == end) {
                nextPacket();
            }
            int n = Math.min(len, end - pos);
            // A null array only moves past the data, which is how readAndDiscardBytes skips bytes.
            if (b != null) {
                System.arraycopy(packet, pos, b, off, n);
            }
            pos += n;
            off += n;
            len -= n;
        }
    }

    public void readAndDiscardBytes(int len) throws UtilException {
        readBytes(null, 0, len);
    }

    /** A reader over the rest of this reply, which is read into memory now. */
    public SQLServerByteOrderedDataReader copyRestOfReply() throws UtilException {
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        // Copies what is left of the current packet, then each following packet whole, up to and
        // including the last one.
        for (rest.write(packet, pos, end - pos); !lastPacket; rest.write(packet, 0, end)) {
            nextPacket();
        }
        // The original reader is left with nothing unread; since lastPacket is now true, reading
        // from it again throws.
        pos = end;
        // The copy has no stream; it holds one packet flagged as last, so reading past its end
        // throws in nextPacket before the stream is touched.
        SQLServerByteOrderedDataReader copy = new SQLServerByteOrderedDataReader(conn, null);
        copy.packet = rest.toByteArray();
        copy.end = copy.packet.length;
        copy.lastPacket = true;
        return copy;
    }

    /** A stream over the next len bytes of the reply. */
    public InputStream getInputStream(int len) throws IOException {
        // Stored on this reader before the stream object is built, and that object is given only
        // this reader.
        _lenBytes = len;
        return new SQLServerByteOrderedDataReaderClosure(this);
    }
}
