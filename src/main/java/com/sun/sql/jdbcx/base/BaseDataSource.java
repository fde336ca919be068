/*
 * A JavaBean DataSource that holds server, port, database, credentials, description and login
 * timeout. It opens connections through the driver's Connection class, loaded by name, and exports
 * its settings as a JNDI Reference. Subclasses add their own properties to the connection through
 * implGetPropertyNameValuePairs and to the Reference through implAddProperties. values lists the
 * base settings in NAMES order, and both connect and getReference index that list by position.
 */
package com.sun.sql.jdbcx.base;

import com.sun.sql.jdbc.base.BaseClassUtility;
import com.sun.sql.jdbc.base.BaseConnection;
import com.sun.sql.jdbc.base.BaseConnectionProperties;
import com.sun.sql.jdbc.base.BaseExceptions;
import com.sun.sql.util.UtilDebug;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

/** DataSource of the driver whose root name begins the subclass name. */
public abstract class BaseDataSource implements DataSource, Referenceable, Serializable {
    private static String footprint = "$Revision:   1.0  $";

    /** Base property names; the first five are also connection properties. */
    static final String[] NAMES = {"serverName", "portNumber", "databaseName", "user", "password",
        "description", "loginTimeout"};

    String serverName = "localhost";
    int portNumber;
    String databaseName;
    String user;
    String password;
    String description;
    int loginTimeout;
    /**
     * Transient, so a deserialized data source has no log writer.
     */
    transient PrintWriter logWriter;

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getLoginTimeout() {
        return loginTimeout;
    }

    public void setLoginTimeout(int seconds) {
        loginTimeout = seconds;
    }

    public PrintWriter getLogWriter() {
        return logWriter;
    }

    public void setLogWriter(PrintWriter out) {
        logWriter = out;
    }

    public Connection getConnection() throws SQLException {
        // Uses the user and password stored on this data source.
        return getConnection(user, password);
    }

    public Connection getConnection(String user, String password) throws SQLException {
        // Opens a physical connection and returns its handle.
        return connect(user, password).getHandle();
    }

    /** Opens a physical connection with the base and the driver's properties. */
    BaseConnection connect(String user, String password) throws SQLException {
        BaseConnectionProperties props = new BaseConnectionProperties();
        String[] v = values(user, password);
        // description and loginTimeout are not passed to the connection; an unset port is passed
        // as "0" because numbers are never null.
        for (int i = 0; i < 5; i++) {
            if (v[i] != null) {
                props.put(NAMES[i], v[i]);
            }
        }
        // The driver's own properties are added after the base ones.
        props.putAll(implGetPropertyNameValuePairs());
        // The root name is taken from the subclass name and names the Connection class: root
        // SQLServer loads com.sun.sql.jdbc.sqlserver.SQLServerConnection, which needs a public
        // no-argument constructor.
        String root = BaseClassUtility.getRootName(getClass().getName(), "DataSource");
        BaseConnection cx;
        try {
            cx = (BaseConnection) Class.forName("com.sun.sql.jdbc." + root.toLowerCase() + "." + root
                + "Connection").getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Any reflective failure, such as a missing class, is wrapped in an SQLException.
            throw new SQLException(e);
        }
        // The connection is opened with the collected properties before it is returned.
        cx.open(props, new BaseExceptions(root), new UtilDebug());
        return cx;
    }

    /** Values of the base properties in the order of NAMES; null when unset. */
    String[] values(String user, String password) {
        // The port and login timeout are always strings, "0" when unset, so only the string
        // settings can be null.
        return new String[] {serverName, "" + portNumber, databaseName, user, password, description,
            "" + loginTimeout};
    }

    public Reference getReference() {
        // The factory class name is this class's name with Factory appended.
        Reference ref = new Reference(getClass().getName(), getClass().getName() + "Factory", null);
        String[] v = values(user, password);
        // Unlike connect, this puts all seven settings into the Reference.
        for (int i = 0; i < NAMES.length; i++) {
            if (v[i] != null) {
                ref.add(new StringRefAddr(NAMES[i], v[i]));
            }
        }
        implAddProperties(ref);
        return ref;
    }

    /** Adds the driver's own properties to the Reference. */
    protected abstract void implAddProperties(Reference ref);

    /** The driver's own connection properties as name=value;... */
    protected abstract String implGetPropertyNameValuePairs() throws SQLException;

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Never reports a wrapped interface, in line with unwrap, which always throws.
     */
    public boolean isWrapperFor(Class<?> iface) {
        return false;
    }
}
