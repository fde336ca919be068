/*
 * Rebuilds a data source from a JNDI Reference: the class the Reference names is created through
 * its public no-argument constructor, the standard settings are copied from the Reference's string
 * addresses through get, and the subclass then reads its own settings in implLoadProperties.
 */
package com.sun.sql.jdbcx.base;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/** Rebuilds a BaseDataSource from its JNDI Reference. */
public abstract class BaseDataSourceFactory implements ObjectFactory {
    private static String footprint = "$Revision:   1.0  $";

    public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable<?, ?> env)
        throws Exception {
        if (!(obj instanceof Reference)) {
            // Returning null tells the naming service that this factory cannot build the object,
            // so other factories may be tried.
            return null;
        }
        Reference ref = (Reference) obj;
        BaseDataSource ds = (BaseDataSource) Class.forName(ref.getClassName()).getConstructor()
            .newInstance();
        ds.serverName = get(ref, "serverName", ds.serverName);
        // Absent addresses keep the constructor's server name and port but set database, user,
        // password and description to null and the timeout to 0; a port or timeout that is not a
        // decimal integer makes parseInt throw.
        ds.portNumber = Integer.parseInt(get(ref, "portNumber", "" + ds.portNumber));
        ds.databaseName = get(ref, "databaseName", null);
        ds.user = get(ref, "user", null);
        ds.password = get(ref, "password", null);
        ds.description = get(ref, "description", null);
        ds.loginTimeout = Integer.parseInt(get(ref, "loginTimeout", "0"));
        implLoadProperties(ref, ds);
        return ds;
    }

    /** The named value of the Reference, or dflt when it has none. */
    static String get(Reference ref, String name, String dflt) {
        RefAddr a = ref.get(name);
        return a == null ? dflt : (String) a.getContent();
    }

    /** Loads the driver's own properties from the Reference. */
    protected abstract void implLoadProperties(Reference ref, BaseDataSource ds);
}
