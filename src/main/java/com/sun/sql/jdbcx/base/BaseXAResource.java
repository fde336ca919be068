/*
 * Exposes the driver's BaseImplXAResource as a standard XAResource, passing every call, its result
 * and any XAException straight through. BaseXAConnection makes a new instance on each
 * getXAResource call, so several instances may share one implementation and the state it holds.
 */
package com.sun.sql.jdbcx.base;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/** XAResource that hands each call to the driver's BaseImplXAResource. */
public class BaseXAResource implements XAResource {
    private static String footprint = "$Revision:   1.0  $";

    BaseImplXAResource impl;

    BaseXAResource(BaseImplXAResource impl) {
        this.impl = impl;
    }

    public void start(Xid xid, int flags) throws XAException {
        impl.start(xid, flags);
    }

    public void end(Xid xid, int flags) throws XAException {
        impl.end(xid, flags);
    }

    public int prepare(Xid xid) throws XAException {
        return impl.prepare(xid);
    }

    public void commit(Xid xid, boolean onePhase) throws XAException {
        impl.commit(xid, onePhase);
    }

    public void rollback(Xid xid) throws XAException {
        impl.rollback(xid);
    }

    public void forget(Xid xid) throws XAException {
        impl.forget(xid);
    }

    public Xid[] recover(int flags) throws XAException {
        return impl.recover(flags);
    }

    public boolean isSameRM(XAResource other) throws XAException {
        // Two resources count as one resource manager only when both are BaseXAResource and their
        // identification strings are equal; a resource of any other class gives false, and a null
        // identification on this side throws NullPointerException.
        return other instanceof BaseXAResource
            && impl.getRmIdentification().equals(((BaseXAResource) other).impl.getRmIdentification());
    }

    public boolean setTransactionTimeout(int seconds) throws XAException {
        return impl.setTransactionTimeout(seconds);
    }

    public int getTransactionTimeout() throws XAException {
        return impl.getTransactionTimeout();
    }
}
