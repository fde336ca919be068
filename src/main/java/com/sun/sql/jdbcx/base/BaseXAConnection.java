package com.sun.sql.jdbcx.base;

import com.sun.sql.jdbc.base.BaseConnection;
import com.sun.sql.jdbc.base.BaseProxyHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/** XAConnection: one physical connection, its XA resource, and one user handle at a time. */
public class BaseXAConnection implements XAConnection {
    private static String footprint = "$Revision:   1.0  $";

    BaseConnection physical;
    BaseImplXAResource impl;
    Handle handle;
    List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<>();

    BaseXAConnection(BaseConnection physical, BaseImplXAResource impl) {
        this.physical = physical;
        this.impl = impl;
    }

    /** A new handle, in the local auto-commit mode the resource requires; the previous one is closed. */
    public Connection getConnection() throws SQLException {
        if (handle != null) {
            handle.closed = true;
        }
        handle = new Handle();
        if (impl.requiredLocalAutoCommit == 1) {
            physical.setAutoCommit(true);
        }
        return BaseProxyHandler.create(Connection.class, handle, physical);
    }

    public XAResource getXAResource() {
        return new BaseXAResource(impl);
    }

    /** Closes the XA resource, then the physical connection. */
    public void close() throws SQLException {
        try {
            impl.close();
        } finally {
            physical.close();
        }
    }

    public void addConnectionEventListener(ConnectionEventListener l) {
        listeners.add(l);
    }

    public void removeConnectionEventListener(ConnectionEventListener l) {
        listeners.remove(l);
    }

    public void addStatementEventListener(StatementEventListener l) {
    }

    public void removeStatementEventListener(StatementEventListener l) {
    }

    /** The Connection methods of a handle that come before the physical connection's. */
    public class Handle {
        boolean closed;

        /** Resets the physical connection and tells the listeners. */
        public void close() throws SQLException {
            if (closed) {
                return;
            }
            closed = true;
            physical.reset();
            ConnectionEvent e = new ConnectionEvent(BaseXAConnection.this);
            for (ConnectionEventListener l : listeners) {
                l.connectionClosed(e);
            }
        }
    }
}
