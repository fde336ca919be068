/*
 * Builds XA connections: each call opens one physical connection with the given credentials, asks
 * the subclass for its XA resource over it, gives that resource the connection's exceptions, opens
 * it and wraps both in a BaseXAConnection.
 */
package com.sun.sql.jdbcx.base;

import com.sun.sql.jdbc.base.BaseConnection;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

/** XADataSource: XA connections over physical connections of the driver. */
public abstract class BaseXADataSource extends BaseDataSource implements XADataSource {
    private static String footprint = "$Revision:   1.0  $";

    public XAConnection getXAConnection() throws SQLException {
        // Uses the user and password stored on this data source.
        return getXAConnection(user, password);
    }

    public XAConnection getXAConnection(String user, String password) throws SQLException {
        BaseConnection cx = connect(user, password);
        BaseImplXAResource impl = createImplXAResource(cx);
        impl.exceptions = cx.getExceptions();
        impl.open();
        return new BaseXAConnection(cx, impl);
    }

    /** The driver's XA resource over the physical connection. */
    protected abstract BaseImplXAResource createImplXAResource(BaseConnection cx);
}
