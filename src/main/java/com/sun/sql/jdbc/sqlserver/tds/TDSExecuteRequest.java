/*
 * Sends a SQL batch, message type 1, whose body is the SQL text as UCS-2; setSQL must be called
 * before submitRequest.
 */
package com.sun.sql.jdbc.sqlserver.tds;

import com.sun.sql.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.sun.sql.jdbc.sqlserver.SQLServerByteOrderedDataWriter;

import java.sql.SQLException;

/** A SQL batch request. */
public class TDSExecuteRequest extends TDSRequest {
    private static String footprint = "$Revision:   1.0  $";

    private String sql;

    public TDSExecuteRequest(TDSConnection conn, SQLServerByteOrderedDataReader reader,
            SQLServerByteOrderedDataWriter writer) {
        super(conn, reader, writer, 1);
    }

    public void setSQL(String sql) {
        this.sql = sql;
    }

    public void submitRequest() throws SQLException {
        // Only sends the batch; reading the reply is left to the caller.
        send(() -> writer.writeStringAsUCS2(sql));
    }
}
