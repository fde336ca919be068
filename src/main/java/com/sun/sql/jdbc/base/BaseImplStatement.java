package com.sun.sql.jdbc.base;

import java.sql.SQLException;

/** The database-specific side of a statement. */
public abstract class BaseImplStatement {
    private static String footprint = "$Revision:   1.0  $";

    /**
     * Read to learn whether the connection supports server-side query timeouts and to reach the
     * socket used otherwise.
     */
    public BaseImplConnection implConnection;

    /** Number of the DatabaseMetaData method whose result this statement produces, 0 if none. */
    public int databaseMetaDataResultSet;

    public BaseWarnings warnings;

    /** Sends sql, once per parameter set if there are any; call: it is a procedure call. */
    public abstract void execute(String sql, BaseParameter[][] parameterSets, boolean call)
            throws SQLException;

    /** Moves to the next result: 1 rows, 2 an update count, 0 no more results. */
    public abstract int nextResult() throws SQLException;

    /**
     * Meaningful only after nextResult returned 2.
     */
    public abstract int getUpdateCount();

    public abstract BaseImplResultSet getResultSet() throws SQLException;

    /** Reads the rest of the reply and fills the return and OUTPUT parameters. */
    public abstract void populateOutputParameters(BaseParameter[] parameters) throws SQLException;

    public abstract void cancel() throws SQLException;

    /**
     * Declares no exception; BaseStatement.close calls it only once, after marking itself closed.
     */
    public abstract void close();
}
