/*
 * Declares the driver's own XA operations behind the XAResource that BaseXAResource exposes.
 * BaseXADataSource creates one per physical connection, sets exceptions from that connection and
 * calls open before handing it to BaseXAConnection, which calls close before closing the physical
 * connection. A requiredLocalAutoCommit of 1 makes BaseXAConnection switch the physical connection
 * to auto-commit each time it gives out a new handle.
 */
package com.sun.sql.jdbcx.base;

import com.sun.sql.jdbc.base.BaseConnection;
import com.sun.sql.jdbc.base.BaseExceptions;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/** The driver's side of an XAResource. */
public abstract class BaseImplXAResource {
    private static String footprint = "$Revision:   1.0  $";

    public BaseConnection connection;
    public int requiredLocalAutoCommit;
    public BaseExceptions exceptions;

    protected abstract void open() throws SQLException;

    protected abstract void close() throws SQLException;

    protected abstract void start(Xid xid, int flags) throws XAException;

    protected abstract void end(Xid xid, int flags) throws XAException;

    protected abstract int prepare(Xid xid) throws XAException;

    protected abstract void commit(Xid xid, boolean onePhase) throws XAException;

    protected abstract void rollback(Xid xid) throws XAException;

    protected abstract void forget(Xid xid) throws XAException;

    protected abstract Xid[] recover(int flags) throws XAException;

    protected abstract boolean setTransactionTimeout(int timeout) throws XAException;

    protected abstract int getTransactionTimeout() throws XAException;

    /** Names the resource manager: equal names are the same one. */
    protected abstract String getRmIdentification() throws XAException;

    protected abstract boolean recoverReturnsAllXidsAtOnce();
}
