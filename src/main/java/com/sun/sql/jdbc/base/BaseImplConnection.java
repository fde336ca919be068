/*
 * Declares the database-specific half of a connection, which BaseConnection drives. BaseConnection
 * fills the public connectProps, warnings and exceptions fields before calling open, then forwards
 * statement creation and the transaction, savepoint, isolation and catalog calls to the abstract
 * methods here.
 */
package com.sun.sql.jdbc.base;

import java.net.Socket;
import java.sql.SQLException;

/** The database-specific side of a physical connection. */
public abstract class BaseImplConnection {
    private static String footprint = "$Revision:   1.0  $";

    public BaseConnectionProperties connectProps;

    public BaseWarnings warnings;

    public BaseExceptions exceptions;

    public char quotingChar;

    public abstract void open() throws SQLException;

    public abstract void close() throws SQLException;

    /**
     * BaseConnection asks only for forward-only, read-only statements and then sets the
     * statement's connection and warnings itself.
     */
    protected abstract BaseImplStatement createImplStatement(int resultSetType,
            int resultSetConcurrency) throws SQLException;

    protected abstract void startManualTransactionMode() throws SQLException;

    protected abstract void commitTransaction() throws SQLException;

    protected abstract void rollbackTransaction() throws SQLException;

    /**
     * Receives the savepoint's server name, as setSavepoint does.
     */
    protected abstract void rollbackTransaction(String savepointName) throws SQLException;

    protected abstract void setSavepoint(String savepoint) throws SQLException;

    protected abstract void stopManualTransactionMode() throws SQLException;

    protected abstract int getTransactionIsolation() throws SQLException;

    protected abstract void setTransactionIsolation(int level) throws SQLException;

    protected abstract String getCatalog() throws SQLException;

    protected abstract void setCatalog(String catalogName) throws SQLException;

    public abstract void reset() throws SQLException;

    public abstract boolean supportsCancel();

    public abstract boolean supportsQueryTimeout();

    public abstract Socket getQueryTimeoutSocket();
}
