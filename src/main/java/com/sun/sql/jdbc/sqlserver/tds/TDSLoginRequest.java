/*
 * Builds the LOGIN7 record in memory, sends it and processes the reply, collecting warnings. The
 * record is a fixed header, then a table of offset and character-length pairs, then the client
 * address, then the UTF-16LE strings in table order.
 */
package com.sun.sql.jdbc.sqlserver.tds;

import com.sun.sql.jdbc.base.BaseWarnings;
import com.sun.sql.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.sun.sql.jdbc.sqlserver.SQLServerByteOrderedDataWriter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/** The LOGIN7 request (TDS 7.1) and its reply. */
public class TDSLoginRequest extends TDSRequest {
    private static String footprint = "$Revision:   1.0  $";

    private final BaseWarnings warnings;

    /** Host name, user, password, program, server, unused, library, language, database. */
    private final String[] strings;

    private final String hostProcess;

    private final String netAddress;

    public TDSLoginRequest(TDSConnection conn, SQLServerByteOrderedDataReader reader,
            SQLServerByteOrderedDataWriter writer, BaseWarnings warnings, String user,
            String password, String database, String programName, String hostProcess,
            String netAddress, String WSID) {
        super(conn, reader, writer, 16);
        this.warnings = warnings;
        this.strings = new String[] {WSID, user, password, programName, conn.serverName, null,
            "SQLServer JDBC", null, database};
        this.hostProcess = hostProcess;
        this.netAddress = netAddress;
    }

    public void submitRequest() throws SQLException {
        byte[][] values = new byte[strings.length][];
        // 86 fixed bytes: 36 bytes of header fields, 9 offset/length pairs of 4 bytes each, 6
        // address bytes, and two more 4-byte pairs.
        int length = 86;
        for (int i = 0; i < strings.length; i++) {
            // Null strings, including the two slots that are always null, become zero-length
            // values.
            values[i] = (strings[i] == null ? "" : strings[i]).getBytes(StandardCharsets.UTF_16LE);
            length += values[i].length;
        }
        // The password bytes are transformed as LOGIN7 requires: the nibbles are swapped, then
        // XORed with 0xA5. For example 0x12 becomes 0x21 ^ 0xA5 = 0x84.
        for (int i = 0; i < values[2].length; i++) {
            int b = values[2][i] & 0xFF;
            values[2][i] = (byte) ((b << 4 | b >>> 4) ^ 0xA5);
        }
        long pid = 0;
        long mac = 0;
        // If hostProcess does not parse, both values stay 0; if only netAddress fails, the process
        // id is kept and the address is 0.
        try {
            pid = Long.parseLong(hostProcess);
            mac = Long.parseLong(netAddress, 16);
        } catch (RuntimeException e) {
        }
        ByteBuffer login = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        login.putInt(length).putInt(0x71000001).putInt(4096).putInt(7).putInt((int) pid)
            .putInt(0).put((byte) 0xE0).put((byte) 0x03).putShort((short) 0).putInt(0).putInt(0x409);
        int offset = 86;
        for (byte[] value : values) {
            // Lengths count characters: 'sa' takes 4 bytes and is written as 2.
            login.putShort((short) offset).putShort((short) (value.length / 2));
            offset += value.length;
        }
        // The 48-bit address goes most significant byte first, so 0A1B2C3D4E5F is written as 0A 1B
        // 2C 3D 4E 5F.
        for (int i = 5; i >= 0; i--) {
            login.put((byte) (mac >> 8 * i));
        }
        // Two trailing pairs point at the end of the strings, each with length zero.
        login.putShort((short) offset).putShort((short) 0).putShort((short) offset).putShort((short) 0);
        for (byte[] value : values) {
            login.put(value);
        }
        send(() -> writer.writeBytes(login.array()));
        processReply(2, warnings);
    }
}
