/*
 * Frames outgoing request bytes into fixed-size packets, each beginning with an 8-byte header, and
 * sends them over a socket. The write methods lay out integer and UCS-2 values little-endian and
 * pass them through putByte, putArrayOfBytes and putUCS2String. Those call checkForStartOfPacket
 * whenever the current packet is empty or full, which writes a new header or hands full packets to
 * the socket. Up to numPacketsToBuffer packets build up in requestBuffer before a socket write. A
 * caller sets messageType, performs its writes and finishes with send, which patches the last
 * header, writes everything and resets the counters for the next request.
 */
package com.sun.sql.jdbc.sqlserver;

import com.sun.sql.util.UtilException;
import com.sun.sql.util.UtilPagedTempBuffer;
import com.sun.sql.util.UtilSnoopIndirection;
import com.sun.sql.util.UtilTempBuffer;
import com.sun.sql.util.UtilTransliterator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;

public final class SQLServerByteOrderedDataWriter {
    private static final int DEFAULT_PACKET_SIZE = 4096;
    private Socket socket;
    private OutputStream socketOutputStream;
    /**
     * Copied into the first header byte of every packet, so it must be set before the first write
     * of a request; send also checks it for the values 13 and 6.
     */
    public int messageType;
    /**
     * Total packet length including the 8-byte header, so each packet carries packetSize minus 8
     * payload bytes.
     */
    private int packetSize;
    /**
     * How many full packets requestBuffer holds before checkForStartOfPacket writes them to the
     * socket.
     */
    private int numPacketsToBuffer;
    /**
     * Full packets currently held in requestBuffer ahead of the one being filled.
     */
    private int numPacketsBuffered;
    /**
     * Holds numPacketsToBuffer packets back to back, headers included.
     */
    private byte requestBuffer[];
    /**
     * Next free index in requestBuffer, spanning every buffered packet; reset to 0 after each
     * socket write.
     */
    public int numBytesPlacedInBuffer;
    /**
     * Index of the current header's status byte; the two length bytes follow it, which
     * signalEndOfPacket relies on.
     */
    private int savedStatusFieldPos;
    /**
     * Bytes in the packet being filled, header included; 0 means no header has been written yet,
     * otherwise it runs from 8 up to packetSize.
     */
    private int numBytesInCurrentPacket;
    /**
     * Packets completed in this request; the header's packet-number byte is this plus one,
     * truncated to a byte.
     */
    private int numPacketsInRequest;
    public UtilTransliterator transliterator;
    /**
     * 256-byte scratch array used by writeInt64 and by the stream copy loops as a staging area.
     */
    protected byte staticByteArray[];
    /**
     * Single-element out parameter through which transliterator.encode reports how many bytes of
     * its returned array are valid.
     */
    private int returnedLength[];
    /**
     * Created on the first variable-width encode and reused afterwards.
     */
    private UtilTempBuffer tempBuffer;
    private boolean debuggingSocket;
    /**
     * Staging array for UCS-2 characters, grown to at least packetSize chars.
     */
    private char ucs2Buffer[];
    /**
     * Carries the limit from getOutputStream into the stream it creates.
     */
    int _lenBytes;
    private static String footprint = "$Revision:   3.11.1.1  $";

    public SQLServerByteOrderedDataWriter(Socket socket, UtilTransliterator transliterator, boolean debuggingSocket) {
        this.socket = socket;
        this.debuggingSocket = debuggingSocket;
        this.transliterator = transliterator;
        staticByteArray = new byte[256];
        returnedLength = new int[1];
        try {
            socketOutputStream = this.socket.getOutputStream();
        } catch (Exception exception) {
        }
        // Starts with 4096-byte packets, so the buffer holds four packets (16384 bytes) until
        // setPacketSize changes it.
        setPacketSize(DEFAULT_PACKET_SIZE);
    }

    /**
     * A header or flush is needed only when the packet is empty or full, that is, when the count
     * is a multiple of packetSize; after that the packet has room for the byte.
     */
    public final void writeInt8(int value) throws UtilException {
        if (numBytesInCurrentPacket % packetSize == 0) {
            checkForStartOfPacket();
        }
        requestBuffer[numBytesPlacedInBuffer++] = (byte) value;
        numBytesInCurrentPacket++;
    }

    public final void writeInt16(int value) throws UtilException {
        if (numBytesInCurrentPacket % packetSize == 0) {
            checkForStartOfPacket();
        }
        // The fast path writes both bytes in place, low byte first. If fewer than two bytes
        // remain, the bytes go through putByte one at a time so the value can straddle two
        // packets. Example: with 4096-byte packets and 4095 used, 0x1234 puts 0x34 in the last
        // slot and 0x12 after the next header.
        if (packetSize - numBytesInCurrentPacket >= 2) {
            requestBuffer[numBytesPlacedInBuffer++] = (byte) value;
            requestBuffer[numBytesPlacedInBuffer++] = (byte) (value >> 8);
            numBytesInCurrentPacket += 2;
        } else {
            putByte((byte) value);
            putByte((byte) (value >> 8));
        }
    }

    public final void writeInt32(int value) throws UtilException {
        if (numBytesInCurrentPacket % packetSize == 0) {
            checkForStartOfPacket();
        }
        // Same split as writeInt16, for four bytes with the least significant first.
        if (packetSize - numBytesInCurrentPacket >= 4) {
            requestBuffer[numBytesPlacedInBuffer++] = (byte) value;
            requestBuffer[numBytesPlacedInBuffer++] = (byte) (value >> 8);
            requestBuffer[numBytesPlacedInBuffer++] = (byte) (value >> 16);
            requestBuffer[numBytesPlacedInBuffer++] = (byte) (value >> 24);
            numBytesInCurrentPacket += 4;
        } else {
            putByte((byte) value);
            putByte((byte) (value >> 8));
            putByte((byte) (value >> 16));
            putByte((byte) (value >> 24));
        }
    }

    /**
     * Written as its raw IEEE bit pattern, little-endian.
     */
    public final void writeIEEE32BitFloat(float value) throws UtilException {
        writeInt32(Float.floatToIntBits(value));
    }

    /**
     * Stages the eight bytes, least significant first, in staticByteArray so putArrayOfBytes can
     * split them across packets.
     */
    public final void writeInt64(long value) throws UtilException {
        staticByteArray[0] = (byte) value;
        staticByteArray[1] = (byte) (value >> 8);
        staticByteArray[2] = (byte) (value >> 16);
        staticByteArray[3] = (byte) (value >> 24);
        staticByteArray[4] = (byte) (value >> 32);
        staticByteArray[5] = (byte) (value >> 40);
        staticByteArray[6] = (byte) (value >> 48);
        staticByteArray[7] = (byte) (value >> 56);
        putArrayOfBytes(staticByteArray, 0, 8);
    }

    public final void writeIEEE64BitDouble(double value) throws UtilException {
        writeInt64(Double.doubleToLongBits(value));
    }

    /**
     * A null string writes nothing. The encoded array may be longer than the data, so only the
     * returnedLength[0] bytes reported by the transliterator are copied.
     */
    public final void writeString(String str) throws UtilException {
        if (str == null) {
            return;
        }
        byte bytes[] = transliterator.encode(str, returnedLength);
        putArrayOfBytes(bytes, 0, returnedLength[0]);
    }

    /**
     * The 16-bit prefix counts encoded bytes, not characters, and only its low 16 bits are
     * written; null writes no prefix either.
     */
    public final void writeStringWithLength16(String str) throws UtilException {
        if (str == null) {
            return;
        }
        byte bytes[] = transliterator.encode(str, returnedLength);
        int len = returnedLength[0];
        writeInt16(len);
        putArrayOfBytes(bytes, 0, len);
    }

    public final void writeStringWithLength32(String str) throws UtilException {
        if (str == null) {
            return;
        }
        byte bytes[] = transliterator.encode(str, returnedLength);
        int len = returnedLength[0];
        writeInt32(len);
        putArrayOfBytes(bytes, 0, len);
    }

    /**
     * Null writes nothing; otherwise each char goes out as two bytes, low byte first, with no
     * length prefix.
     */
    public final void writeStringAsUCS2(String str) throws UtilException {
        if (str == null) {
            return;
        } else {
            putUCS2String(str);
            return;
        }
    }

    public final void writeStringAsUCS2WithLength16(String str) throws UtilException {
        if (str == null) {
            return;
        } else {
            // The prefix is a byte count of two per UTF-16 unit, so "abc" gets 6.
            writeInt16(str.length() * 2);
            putUCS2String(str);
            return;
        }
    }

    public final void writeStringAsUCS2WithLength32(String str) throws UtilException {
        if (str == null) {
            return;
        } else {
            // Same byte count as the 16-bit form, in a 4-byte prefix.
            writeInt32(str.length() * 2);
            putUCS2String(str);
            return;
        }
    }

    public final void writeBytes(byte bytes[]) throws UtilException {
        if (bytes == null) {
            return;
        } else {
            putArrayOfBytes(bytes, 0, bytes.length);
            return;
        }
    }

    public final void writeBytes(byte bytes[], int offset, int len) throws UtilException {
        // Null arrays and non-positive lengths write nothing.
        if (bytes == null || len <= 0) {
            return;
        } else {
            putArrayOfBytes(bytes, offset, len);
            return;
        }
    }

    /**
     * Returns a stream capped at len bytes that feeds writeInt8 and writeBytes, so a
     * transliterator can encode straight into the packets after a size prefix.
     */
    public final OutputStream getOutputStream(int len) throws UtilException {
        // Passed through a field and copied by the stream's initializer, so a later call does not
        // change an existing stream's limit.
        _lenBytes = len;
        // Stream that accepts at most _lenBytes bytes and writes them into the packet buffer
        return new OutputStream() {

            private int totalLen;
            private int writtenSoFar;

            {
                totalLen = _lenBytes;
            }

            // Each byte beyond totalLen raises IOException, and a UtilException from the packet
            // writer becomes an IOException without its message.
            public void write(int i) throws IOException {
                if (writtenSoFar < totalLen) {
                    try {
                        writeInt8(i);
                        writtenSoFar++;
                    } catch (UtilException e) {
                        throw new IOException();
                    }
                } else {
                    throw new IOException();
                }
            }

            public void write(byte bytes[], int off, int len) throws IOException {
                // When more than remain bytes are offered, the first remain bytes are still
                // written and the stream is marked full before IOException is thrown. Example:
                // totalLen 10, 8 written, 5 offered: 2 are written, then the exception.
                int remain = totalLen - writtenSoFar;
                try {
                    if (len > remain) {
                        writeBytes(bytes, off, remain);
                        writtenSoFar = totalLen;
                        throw new IOException();
                    }
                    writeBytes(bytes, off, len);
                    writtenSoFar += len;
                } catch (UtilException e) {
                    throw new IOException();
                }
            }
        };
    }

    /**
     * Writes the 16-bit prefix first, then copies exactly len bytes in chunks of at most 256
     * through staticByteArray. A stream that ends early and any read or write failure all surface
     * as UtilException 1030, and the bytes copied so far stay in the buffer.
     */
    public final void writeStreamWithLength16(InputStream stream, int len) throws UtilException {
        writeInt16(len);
        int lenToWrite = len;

        try {
            int bytesRead;
            for (; lenToWrite > 0; lenToWrite -= bytesRead) {
                int readLen = Math.min(lenToWrite, staticByteArray.length);
                bytesRead = stream.read(staticByteArray, 0, readLen);
                if (bytesRead == -1) {
                    throw new UtilException(1002);
                }
                putArrayOfBytes(staticByteArray, 0, bytesRead);
            }

        } catch (UtilException e) {
            // The 1002 raised for an early end of stream is caught here as well, so callers only
            // see 1030.
            throw new UtilException(1030);
        } catch (IOException ioe) {
            throw new UtilException(1030);
        }
    }

    /**
     * Same copy loop as writeStreamWithLength16, with a 4-byte prefix.
     */
    public final void writeStreamWithLength32(InputStream stream, int len) throws UtilException {
        writeInt32(len);
        int lenToWrite = len;

        try {
            int bytesRead;
            for (; lenToWrite > 0; lenToWrite -= bytesRead) {
                int readLen = Math.min(lenToWrite, staticByteArray.length);
                bytesRead = stream.read(staticByteArray, 0, readLen);
                if (bytesRead == -1) {
                    throw new UtilException(1002);
                }
                putArrayOfBytes(staticByteArray, 0, bytesRead);
            }

        } catch (UtilException e) {
            throw new UtilException(1030);
        } catch (IOException ioe) {
            throw new UtilException(1030);
        }
    }

    /**
     * For variable-width encodings the byte count is unknown until encoding ends, so the text is
     * encoded into tempBuffer first, its size written as the prefix and the bytes copied; truncate
     * empties the buffer for the next use. For fixed widths the prefix is len times the maximum
     * bytes per char (10 chars at 2 bytes gives 20), and encoding goes straight into a stream
     * capped at that size.
     */
    public final void writeAsciiStreamWithLength16(InputStream stream, int len) throws UtilException {
        try {
            if (!transliterator.isFixedBytesPerChar()) {
                if (tempBuffer == null)
                    tempBuffer = new UtilPagedTempBuffer();
                transliterator.encode(stream, len, tempBuffer.getOutputStream());
                writeStreamWithLength16(tempBuffer.getInputStream(), (int) tempBuffer.getSize());
                tempBuffer.truncate();
            } else {
                int neededSize = len * transliterator.getMaxBytesPerChar();
                writeInt16(neededSize);
                transliterator.encode(stream, len, getOutputStream(neededSize));
            }
        } catch (UtilException e) {
            throw new UtilException(1030);
        }
    }

    /**
     * Same as the 16-bit form, with a 4-byte prefix.
     */
    public final void writeAsciiStreamWithLength32(InputStream stream, int len) throws UtilException {
        try {
            if (!transliterator.isFixedBytesPerChar()) {
                if (tempBuffer == null)
                    tempBuffer = new UtilPagedTempBuffer();
                transliterator.encode(stream, len, tempBuffer.getOutputStream());
                writeStreamWithLength32(tempBuffer.getInputStream(), (int) tempBuffer.getSize());
                tempBuffer.truncate();
            } else {
                int neededSize = len * transliterator.getMaxBytesPerChar();
                writeInt32(neededSize);
                transliterator.encode(stream, len, getOutputStream(neededSize));
            }
        } catch (UtilException e) {
            throw new UtilException(1030);
        }
    }

    /**
     * Same two strategies as writeAsciiStreamWithLength16, reading chars from a Reader.
     */
    public final void writeReaderWithLength16(Reader reader, int len) throws UtilException {
        try {
            if (!transliterator.isFixedBytesPerChar()) {
                if (tempBuffer == null)
                    tempBuffer = new UtilPagedTempBuffer();
                transliterator.encode(reader, len, tempBuffer.getOutputStream());
                writeStreamWithLength16(tempBuffer.getInputStream(), (int) tempBuffer.getSize());
                tempBuffer.truncate();
            } else {
                int neededSize = len * transliterator.getMaxBytesPerChar();
                writeInt16(neededSize);
                transliterator.encode(reader, len, getOutputStream(neededSize));
            }
        } catch (UtilException e) {
            throw new UtilException(1030);
        }
    }

    /**
     * Counterpart of writeReaderWithLength16 with a 4-byte prefix.
     */
    public final void writeReaderWithLength32(Reader reader, int len) throws UtilException {
        try {
            if (!transliterator.isFixedBytesPerChar()) {
                if (tempBuffer == null)
                    tempBuffer = new UtilPagedTempBuffer();
                transliterator.encode(reader, len, tempBuffer.getOutputStream());
                writeStreamWithLength32(tempBuffer.getInputStream(), (int) tempBuffer.getSize());
                tempBuffer.truncate();
            } else {
                int neededSize = len * transliterator.getMaxBytesPerChar();
                writeInt32(neededSize);
                transliterator.encode(reader, len, getOutputStream(neededSize));
            }
        } catch (UtilException e) {
            throw new UtilException(1030);
        }
    }

    /**
     * Acts only at the edges of a packet. An empty packet gets its header; a full one is either
     * kept in requestBuffer or, once numPacketsToBuffer packets are held, the whole buffer is
     * written to the socket and reset. Example with four-packet buffering: the first three full
     * packets only raise numPacketsBuffered to 3, and the fourth triggers a 16384-byte write.
     * Either way the next header follows at once, and counts strictly between 0 and packetSize do
     * nothing.
     */
    private final void checkForStartOfPacket() throws UtilException {
        if (numBytesInCurrentPacket == 0)
            signalStartOfPacket();
        else if (numBytesInCurrentPacket == packetSize) {
            if (numPacketsBuffered < numPacketsToBuffer - 1)
                numPacketsBuffered++;
            else {
                try {
                    socketOutputStream.write(requestBuffer, 0, numBytesPlacedInBuffer);
                } catch (InterruptedIOException e) {
                    // An interrupted or timed-out write is reported as 1018 with the localized
                    // 1033 reason; other IO errors carry their own message.
                    String errorMsg = UtilException.getLocalizedReason(1033, (String) null);
                    throw new UtilException(1018, errorMsg);
                } catch (IOException e) {
                    throw new UtilException(1018, e.getMessage());
                }
                numPacketsBuffered = 0;
                numBytesPlacedInBuffer = 0;
            }
            numPacketsInRequest++;
            numBytesInCurrentPacket = 0;
            signalStartOfPacket();
        }
    }

    /**
     * Packets larger than 16384 bytes are buffered one at a time; smaller sizes fill up to 16384
     * bytes, for example 512 gives 32 packets and 5000 gives 3 (15000 bytes). The array is
     * replaced only when too small, so a smaller size keeps the larger array.
     */
    public final void setPacketSize(int pSize) {
        packetSize = pSize;
        if (packetSize > 16384)
            numPacketsToBuffer = 1;
        else
            numPacketsToBuffer = 16384 / packetSize;
        if (requestBuffer == null || requestBuffer.length < packetSize * numPacketsToBuffer)
            requestBuffer = new byte[packetSize * numPacketsToBuffer];
    }

    // Writes the 8-byte packet header; status and length are patched in signalEndOfPacket
    private final void signalStartOfPacket() throws UtilException {
        if (debuggingSocket)
            UtilSnoopIndirection.addTextToSendStream(socket, numBytesPlacedInBuffer, "Start of Packet", true);
        // Header layout: type, status 4, packetSize high byte first, two zero bytes, packet
        // number, zero. Packets that fill completely are sent with these initial values.
        requestBuffer[numBytesPlacedInBuffer++] = (byte) messageType;
        savedStatusFieldPos = numBytesPlacedInBuffer;
        requestBuffer[numBytesPlacedInBuffer++] = 4;
        requestBuffer[numBytesPlacedInBuffer++] = (byte) (packetSize >> 8);
        requestBuffer[numBytesPlacedInBuffer++] = (byte) packetSize;
        requestBuffer[numBytesPlacedInBuffer++] = 0;
        requestBuffer[numBytesPlacedInBuffer++] = 0;
        requestBuffer[numBytesPlacedInBuffer++] = (byte) (numPacketsInRequest + 1);
        requestBuffer[numBytesPlacedInBuffer++] = 0;
        numBytesInCurrentPacket += 8;
    }

    private final void signalEndOfPacket() throws UtilException {
        // Marks the current packet as the last with status 1 and replaces the length with its real
        // size, header included, high byte first: 8 header bytes plus 30 payload bytes give 0x00
        // 0x26.
        requestBuffer[savedStatusFieldPos] = 1;
        requestBuffer[savedStatusFieldPos + 1] = (byte) (numBytesInCurrentPacket >> 8);
        requestBuffer[savedStatusFieldPos + 2] = (byte) numBytesInCurrentPacket;
    }

    public final void putByte(byte value) throws UtilException {
        if (numBytesInCurrentPacket % packetSize == 0)
            checkForStartOfPacket();
        requestBuffer[numBytesPlacedInBuffer++] = value;
        numBytesInCurrentPacket++;
    }

    /**
     * Fills each packet with as many whole chars as fit, two bytes each, low byte first. When one
     * byte remains, the next char's low byte ends this packet and putByte opens the next for its
     * high byte; when none remains, putByte starts the next packet. An empty string writes no
     * chars but, at a packet edge, still starts a new header.
     */
    public final void putUCS2String(String value) throws UtilException {
        int numChars = value.length();
        int offset = 0;
        if (numBytesInCurrentPacket % packetSize == 0)
            checkForStartOfPacket();
        // At most (packetSize - 8) / 2 chars are staged per pass, so packetSize chars is more than
        // enough.
        if (ucs2Buffer == null || ucs2Buffer.length < packetSize)
            ucs2Buffer = new char[packetSize];
        do {
            int numCharsToPut = Math.min(numChars - offset, (packetSize - numBytesInCurrentPacket) / 2);
            value.getChars(offset, offset + numCharsToPut, ucs2Buffer, 0);
            for (int i = 0; i < numCharsToPut; i++) {
                requestBuffer[numBytesPlacedInBuffer++] = (byte) ucs2Buffer[i];
                requestBuffer[numBytesPlacedInBuffer++] = (byte) (ucs2Buffer[i] >>> 8);
            }

            offset += numCharsToPut;
            numBytesInCurrentPacket += numCharsToPut * 2;
            if (offset == numChars)
                return;
            // A character split across packets is written byte by byte
            char ch = value.charAt(offset);
            putByte((byte) ch);
            putByte((byte) (ch >>> 8));
            offset++;
        } while (true);
    }

    /**
     * Copies in slices of whatever space the current packet has left, checking for a new packet
     * before each slice. Example: packetSize 4096, 4090 used, 20 bytes: 6 fill this packet, then
     * the other 14 follow the new header at offset 8.
     */
    public final void putArrayOfBytes(byte value[], int offset, int len) throws UtilException {
        if (len <= 0)
            return;
        int bytesLeft = len;
        do {
            if (bytesLeft == 0)
                break;
            checkForStartOfPacket();
            int spaceLeft = packetSize - numBytesInCurrentPacket;
            int tempRequestSz = bytesLeft <= spaceLeft ? bytesLeft : spaceLeft;
            int valueIndex = offset + (len - bytesLeft);
            // Slices under 15 bytes are copied by a loop instead of System.arraycopy.
            if (tempRequestSz < 15) {
                for (int i = tempRequestSz - 1; i >= 0; i--)
                    requestBuffer[numBytesPlacedInBuffer + i] = value[valueIndex + i];

            } else
                System.arraycopy(value, valueIndex, requestBuffer, numBytesPlacedInBuffer, tempRequestSz);
            bytesLeft -= tempRequestSz;
            numBytesInCurrentPacket += tempRequestSz;
            numBytesPlacedInBuffer += tempRequestSz;
        } while (true);
    }

    /**
     * Message types 13 and 6 get a header written here, so when nothing has been written they
     * still go out as one 8-byte packet. The last packet is then patched as final, and the whole
     * buffer, including packets held back, is written and flushed.
     */
    public final void send() throws UtilException {
        if (messageType == 13 || messageType == 6)
            signalStartOfPacket();
        if (numBytesInCurrentPacket > 0)
            signalEndOfPacket();
        try {
            socketOutputStream.write(requestBuffer, 0, numBytesPlacedInBuffer);
            socketOutputStream.flush();
        } catch (InterruptedIOException e) {
            String errorMsg = UtilException.getLocalizedReason(1033, (String) null);
            throw new UtilException(1018, errorMsg);
        } catch (IOException e) {
            throw new UtilException(1018, e.getMessage());
        }
        // Clearing every counter lets the next request start with packet number 1 in an empty
        // buffer.
        numBytesPlacedInBuffer = 0;
        numPacketsInRequest = 0;
        numBytesInCurrentPacket = 0;
        numPacketsBuffered = 0;
    }
}
