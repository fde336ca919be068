/*
 * Wraps a database-specific BaseImplConnection and exposes the JDBC connection calls, which the
 * user reaches through the proxy from getHandle. open hands the properties, the exceptions and a
 * fresh warnings list to implConnection, opens it and caches its isolation level; most later calls
 * go straight to implConnection. Statements come from newStatement, which pairs an impl statement
 * with a proxy whose interface matches the kind asked for. The subclass must set implConnection
 * before open, and open must run before the other calls.
 */
package com.sun.sql.jdbc.base;

import com.sun.sql.util.UtilDebug;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;

/** A physical connection; users reach it through a java.sql.Connection proxy. */
public abstract class BaseConnection {
    private static String footprint = "$Revision:   1.0  $";

    /** Set by the subclass to its database's implementation. */
    protected BaseImplConnection implConnection;

    private BaseConnectionProperties connectProps;

    private BaseExceptions exceptions;

    private boolean closed;

    private boolean autoCommit = true;

    private int transactionIsolation;

    private int savepointCount;

    public void open(BaseConnectionProperties props, BaseExceptions exceptions, UtilDebug debug)
            throws SQLException {
        connectProps = props;
        this.exceptions = exceptions;
        implConnection.connectProps = props;
        implConnection.exceptions = exceptions;
        implConnection.warnings = new BaseWarnings(exceptions);
        try {
            implConnection.open();
        } catch (SQLException e) {
            // A failed open still closes the impl, and any error from that close is swallowed so
            // the caller gets the original SQLException.
            try {
                implConnection.close();
            } catch (Exception ignored) {
            }
            throw e;
        }
        // Cached so getTransactionIsolation answers without calling implConnection; it starts as
        // the server's level.
        transactionIsolation = implConnection.getTransactionIsolation();
    }

    /** The database's DatabaseMetaData object. */
    protected abstract BaseDatabaseMetaData createDatabaseMetaData();

    public BaseConnectionProperties getConnectProperties() {
        return connectProps;
    }

    public BaseExceptions getExceptions() {
        return exceptions;
    }

    /** Readies the connection for its next pooled user. */
    public void reset() throws SQLException {
        implConnection.reset();
    }

    public Connection getHandle() {
        return BaseProxyHandler.create(Connection.class, this);
    }

    /** A statement of this connection; sql is null for a plain Statement. */
    BaseStatement newStatement(String sql, boolean call) throws SQLException {
        checkOpen();
        // Every statement made here is forward-only and read-only.
        BaseImplStatement impl = implConnection.createImplStatement(ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY);
        // Each statement gets the shared impl connection and its own warnings list built on the
        // shared exceptions.
        impl.implConnection = implConnection;
        impl.warnings = new BaseWarnings(exceptions);
        BaseStatement st = new BaseStatement(this, impl, sql, call);
        // call wins over sql: prepareCall gets CallableStatement, a non-null sql without call gets
        // PreparedStatement, and createStatement's null sql a plain Statement, so its proxy offers
        // only Statement methods.
        Class<? extends Statement> type = call ? CallableStatement.class
                : sql != null ? PreparedStatement.class : Statement.class;
        st.handle = BaseProxyHandler.create(type, st);
        return st;
    }

    public Statement createStatement() throws SQLException {
        return newStatement(null, false).handle;
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return (PreparedStatement) newStatement(sql, false).handle;
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        return (CallableStatement) newStatement(sql, true).handle;
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return BaseProxyHandler.create(DatabaseMetaData.class, createDatabaseMetaData());
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // Only a change reaches the server; setting the current mode again does nothing, and the
        // mode starts as auto-commit.
        if (autoCommit != this.autoCommit) {
            if (autoCommit) {
                implConnection.stopManualTransactionMode();
            } else {
                implConnection.startManualTransactionMode();
            }
            this.autoCommit = autoCommit;
        }
    }

    public void commit() throws SQLException {
        implConnection.commitTransaction();
    }

    public void rollback() throws SQLException {
        implConnection.rollbackTransaction();
    }

    public Savepoint setSavepoint() throws SQLException {
        // Named and unnamed savepoints share one counter per connection, e.g. setSavepoint() then
        // setSavepoint("a") get ids 1 and 2.
        return setSavepoint(++savepointCount, null);
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        return setSavepoint(++savepointCount, name);
    }

    private Savepoint setSavepoint(int id, String name) throws SQLException {
        BaseSavepoint savepoint = new BaseSavepoint(id, name);
        // The server savepoint is set before the object is returned, so if this throws no
        // Savepoint is handed out.
        implConnection.setSavepoint(savepoint.serverName());
        return savepoint;
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        // Only savepoints made by this class work here; any other Savepoint type fails the cast.
        implConnection.rollbackTransaction(((BaseSavepoint) savepoint).serverName());
    }

    /** Only the four JDBC levels reach the server; others are remembered only. */
    public void setTransactionIsolation(int level) throws SQLException {
        // For example TRANSACTION_NONE (0) is stored but never sent, so getTransactionIsolation
        // returns 0 afterwards.
        switch (level) {
        case Connection.TRANSACTION_READ_UNCOMMITTED:
        case Connection.TRANSACTION_READ_COMMITTED:
        case Connection.TRANSACTION_REPEATABLE_READ:
        case Connection.TRANSACTION_SERIALIZABLE:
            implConnection.setTransactionIsolation(level);
            break;
        default:
            break;
        }
        transactionIsolation = level;
    }

    public int getTransactionIsolation() throws SQLException {
        return transactionIsolation;
    }

    public void setCatalog(String catalog) throws SQLException {
        implConnection.setCatalog(catalog);
    }

    public String getCatalog() throws SQLException {
        return implConnection.getCatalog();
    }

    public SQLWarning getWarnings() throws SQLException {
        return implConnection.warnings.getWarnings();
    }

    public void close() throws SQLException {
        if (!closed) {
            // Marked closed before the impl close, so a second close does nothing even if the
            // first one threw.
            closed = true;
            implConnection.close();
        }
    }

    /**
     * Called by newStatement before any impl statement is made, so a closed connection gives
     * exception 7006 instead of a statement.
     */
    void checkOpen() throws SQLException {
        if (closed) {
            throw exceptions.getException(7006);
        }
    }
}
