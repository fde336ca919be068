/*
 * Physical SQL Server connection that builds its implementation connection and its metadata
 * object, pools released result-set implementations for reuse, and creates transaction-manager
 * requests on the implementation connection's socket, reader and writer.
 */
package com.sun.sql.jdbc.sqlserver;

import com.sun.sql.jdbc.base.BaseConnection;
import com.sun.sql.jdbc.base.BaseDatabaseMetaData;
import com.sun.sql.jdbc.sqlserver.tds.TDSDTCRequest;

import java.util.ArrayList;
import java.util.List;

/** A physical connection to SQL Server. */
public class SQLServerConnection extends BaseConnection {
    private static String footprint = "$Revision:   1.0  $";

    /** Closed result sets kept for reuse. */
    private final List<SQLServerImplResultSet> implResultSets = new ArrayList<SQLServerImplResultSet>();

    public SQLServerConnection() {
        implConnection = new SQLServerImplConnection(this);
    }

    protected BaseDatabaseMetaData createDatabaseMetaData() {
        return new SQLServerImplDatabaseMetaData(this);
    }

    synchronized void putImplResultSet(SQLServerImplResultSet resultSet) {
        implResultSets.add(resultSet);
    }

    /**
     * Takes the most recently returned result set, or makes a new one when the pool is empty; both
     * pool methods lock this connection, so the size check and the remove happen together.
     */
    synchronized SQLServerImplResultSet getImplResultSet() {
        int n = implResultSets.size();
        return n == 0 ? new SQLServerImplResultSet() : implResultSets.remove(n - 1);
    }

    /** A transaction-manager request on this connection's session. */
    public TDSDTCRequest createTDSDTCRequest() {
        // The request shares the implementation's connection, reader and writer rather than
        // opening its own.
        SQLServerImplConnection impl = (SQLServerImplConnection) implConnection;
        return new TDSDTCRequest(impl.conn, impl.reader, impl.writer);
    }
}
