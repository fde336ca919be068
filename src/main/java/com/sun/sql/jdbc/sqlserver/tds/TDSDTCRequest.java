/*
 * Sends a transaction-manager message of type 14 and then reads its reply. With a cookie it
 * enlists the session in a distributed transaction; with an empty cookie it takes the session out
 * of it.
 */
package com.sun.sql.jdbc.sqlserver.tds;

import com.sun.sql.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.sun.sql.jdbc.sqlserver.SQLServerByteOrderedDataWriter;

import java.sql.SQLException;

/** A transaction-manager request: puts the session into a DTC transaction or takes it out. */
public class TDSDTCRequest extends TDSRequest {
    private static String footprint = "$Revision:   1.0  $";

    public TDSDTCRequest(TDSConnection conn, SQLServerByteOrderedDataReader reader,
            SQLServerByteOrderedDataWriter writer) {
        super(conn, reader, writer, 14);
    }

    public void enlistConnection(byte[] cookie) throws SQLException {
        propagate(cookie);
    }

    public void unenlistConnection() throws SQLException {
        propagate(new byte[0]);
    }

    private void propagate(byte[] cookie) throws SQLException {
        send(() -> {
            // Request type 1, then a 16-bit cookie length; an empty cookie writes length 0 and no
            // bytes.
            writer.writeInt16(1);
            writer.writeInt16(cookie.length);
            writer.writeBytes(cookie);
        });
        processReply(2, null);
    }
}
