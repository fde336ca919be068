package com.sun.sql.jdbc.sqlserver;

import com.sun.sql.jdbc.base.BaseData;
import com.sun.sql.jdbc.base.BaseImplConnection;
import com.sun.sql.jdbc.base.BaseImplStatement;
import com.sun.sql.jdbc.sqlserver.tds.TDSConnection;
import com.sun.sql.jdbc.sqlserver.tds.TDSExecuteRequest;
import com.sun.sql.jdbc.sqlserver.tds.TDSLoginRequest;

import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Driver-side SQL Server connection. It reads the connection properties, opens a TDSConnection and
 * logs in. Transaction, isolation and catalog changes are sent as SQL batches on that one
 * connection.
 */
public final class SQLServerImplConnection extends BaseImplConnection {
    private static String footprint = "$Revision:   3.35.1.4  $";

    /** Reference to JDBC SQLServerConnection class */
    SQLServerConnection connection;

    /** Reference to communication connection used by driver */
    TDSConnection conn;

    /**
     *  true if the selectMethod property requests server-side cursors.
     */
    boolean useServerSideCursor;

    /**
     *  Maximum number of characters of column data that will be read.
     *  Defaults to defaultMaxFieldSize.
     */
    int maxFieldSize;

    /**
     * The constructor copies this into maxFieldSize, so a change affects only connections created
     * afterwards.
     */
    public static int defaultMaxFieldSize = Integer.MAX_VALUE;

    /**
     *  Reports the maximum supported precision for decimal/numeric
     *  data types
     */
    int maxPrecision = -1;

    /** RequestWriter instance, used for writing packets */
    public SQLServerByteOrderedDataWriter writer;

    /** ReplyReader instance, used for reading complete Replies */
    public SQLServerByteOrderedDataReader reader;

    /**
     *  Value of the useServerSideUpdatableCursors connection property.
     */
    public boolean useServerSideUpdatableCursors;

    /** Specifies the concurrency control mode of server side cursors. */
    public int lockingModeConcurrency;

    /** Use pessimistic concurrency control mode. */
    public final static int PESSIMISTIC_CONCURRENCY = 0;

    /** Use optimistic concurrency control mode. */
    public final static int OPTIMISTIC_CONCURRENCY = 1;

    /**
     *  true if string parameters are sent to the server as Unicode.
     */
    boolean sendStringParametersAsUnicode;

    /**
     *  Value of the alwaysReportTriggerResults connection property.
     */
    boolean alwaysReportTriggerResults;

    /**
     * Holds NVARCHAR, VARCHAR or DESCRIBE; open() sets it from the receiveStringParameterType
     * property.
     */
    public int receiveStringParameterType;

    static public final int NVARCHAR = 0;

    static public final int VARCHAR = 1;

    static public final int DESCRIBE = 2;

    /**
     *  Create a new JDBC connection to SQLServer.
     *
     *  @param connection Object of type SQLServerConnection.
     */
    public SQLServerImplConnection(SQLServerConnection connection) {
        this.connection = connection;
        // The single quote is the delimiter SQL Server uses for string literals.
        quotingChar = '\'';
        maxFieldSize = defaultMaxFieldSize;
    }

    /**
     *  Opens a physical connection to the database using the
     *  connection properties and logs in.
     *
     *  @exception java.sql.SQLException
     */
    public void open() throws SQLException {

        // set the receiveStringParameterType
        // default is always receiveStringParameterType = NVARCHAR(0)
        String st = connectProps.get("receiveStringParameterType");
        // Matching ignores case. A missing or unrecognised value falls back to NVARCHAR rather
        // than failing the connect.
        if (st == null)
            receiveStringParameterType = NVARCHAR;
        else if (st.equalsIgnoreCase("nvarchar"))
            receiveStringParameterType = NVARCHAR;
        else if (st.equalsIgnoreCase("varchar"))
            receiveStringParameterType = VARCHAR;
        else if (st.equalsIgnoreCase("describe"))
            receiveStringParameterType = DESCRIBE;
        else
            receiveStringParameterType = NVARCHAR;

        String alwaysReportTriggerResults_ =
            connectProps.get("alwaysReportTriggerResults");
        // Only a case-insensitive "true" enables it; any other value, or none, leaves it false.
        if (alwaysReportTriggerResults_ != null
            && alwaysReportTriggerResults_.equalsIgnoreCase("true"))
            alwaysReportTriggerResults = true;
        else
            alwaysReportTriggerResults = false;

        String codePageOverride =
            connectProps.get("codePageOverride");

        String sendStringParametersAsUnicode_ =
            connectProps.get("sendStringParametersAsUnicode");
        // An absent value gives true and "false" gives false. Any other value gives true, unless
        // codePageOverride is non-empty; then warning 7016 is added and the result is false. An
        // explicit "false" together with codePageOverride raises no warning.
        if (sendStringParametersAsUnicode_ == null) {
            sendStringParametersAsUnicode = true;
        } else if (
            sendStringParametersAsUnicode_.equalsIgnoreCase(
                "false")) {
            sendStringParametersAsUnicode = false;
        } else {
            if (codePageOverride == null || codePageOverride.length() == 0) {
                // sendStringParametersAsUnicode defaults to true
                sendStringParametersAsUnicode = true;
            } else {
                // sendStringParametersAsUnicode must be set to false when
                // codePageOverride is used.
                String[] props = {"sendStringParametersAsUnicode" };
                warnings.add(7016, props);
                sendStringParametersAsUnicode = false;
            }
        }

        // Stays 0 when the property is absent or is not an integer; the parse error is dropped.
        int replyBufferSize = 0;

        String replyBufferSizeStr =
            connectProps.get("replyBufferSize");

        if (replyBufferSizeStr != null) {
            try {
                replyBufferSize = Integer.parseInt(replyBufferSizeStr);
            } catch (Exception ex) {
            }
        }

        // The default is 2097152 (2 * 1024 * 1024). An explicit 0 maps back to this default, a
        // negative value passes through unchanged, and an unparsable value keeps the default.
        int longDataCacheSize = 2097152;

        String longDataCacheSizeStr =
            connectProps.get("longDataCacheSize");

        if (longDataCacheSizeStr != null) {
            try {
                longDataCacheSize = Integer.parseInt(longDataCacheSizeStr);
                if (longDataCacheSize == 0)
                    longDataCacheSize = 2097152;
            } catch (Exception ex) {
            }
        }

        // Any value other than a case-insensitive "cursor" selects direct reads.
        useServerSideCursor =
            connectProps.get("selectMethod").equalsIgnoreCase(
                "cursor");

        String useServerSideUpdatableCursors_ =
            connectProps.get("useServerSideUpdatableCursors");

        // When the property is absent the field keeps its current value, which is false on a new
        // object, since open() does not reset it.
        if (useServerSideUpdatableCursors_ != null)
            useServerSideUpdatableCursors =
                useServerSideUpdatableCursors_.equalsIgnoreCase("true");

        Properties socketDebugProperties =
            connectProps.getSocketDebugProperties();

        // Authentication method, if any
        String sspiProperty =
            connectProps.get("authenticationMethod");

        // Every property this constructor takes is resolved above, so the construction must stay
        // after that parsing.
        conn =
            new TDSConnection(
                connectProps.get("serverName"),
                connectProps.get("portNumber"),
                connectProps.get("user"),
                sspiProperty,
                replyBufferSize,
                longDataCacheSize,
                codePageOverride,
                socketDebugProperties,
                warnings,
                exceptions);

        // The login and all later requests share this writer and reader, so both are taken before
        // the login request is built.
        writer = conn.getWriter();
        reader = conn.createReader();

        TDSLoginRequest logon = new TDSLoginRequest(conn,
                                                    reader,
                                                    writer,
                                                    warnings,
                                                    connectProps.get("user"),
                                                    connectProps.get("password"),
                                                    connectProps.get("databaseName"),
                                                    connectProps.get("programName"),
                                                    connectProps.get("hostProcess"),
                                                    connectProps.get("netAddress"),
                                                    connectProps.get("WSID"));

        // cacheMaxPrecision must follow the login, because it sends a query on the logged-in
        // connection.
        logon.submitRequest();

        cacheMaxPrecision();

        /* The default value is PESSIMISTIC_CONCURRENCY */
        lockingModeConcurrency = PESSIMISTIC_CONCURRENCY;
        // Only a case-insensitive "optimistic" selects optimistic mode; any other value keeps
        // pessimistic.
        String lockingModeString =
            connectProps.get("lockingMode");
        if (lockingModeString != null) {
            try {
                if (lockingModeString.equalsIgnoreCase("optimistic"))
                    lockingModeConcurrency = OPTIMISTIC_CONCURRENCY;
            } catch (Exception ex) {
            }
        }
    }

    /**
     *  Closes the underlying TDS connection.
     *
     *  @exception java.sql.SQLException
     */
    public void close() throws SQLException {
        conn.close();
    }

    /**
     *  Creates a new statement on this connection.
     *
     *  @param resultSetType     see Statement.createstatement
     *  @param resultSetConcurrency see Statement.createstatement
     */
    protected BaseImplStatement createImplStatement(int resultSetType,
                                                    int resultSetConcurrency)
            throws SQLException {

        return new SQLServerImplStatement(conn,
                                          resultSetType,
                                          resultSetConcurrency,
                                          exceptions);
    }

    public int getEmptyRowInsertSyntax() {
        return 1;
    }

    //------------------------------------------------------------------------

    protected void startManualTransactionMode() throws SQLException {
        // With implicit transactions on, the server opens a transaction at the next qualifying
        // statement and holds it until an explicit commit or rollback.
        TDSExecuteRequest trans =
            new TDSExecuteRequest(conn, reader, writer);
        trans.setSQL("SET IMPLICIT_TRANSACTIONS ON");
        trans.submitRequest();
        trans.processReply(2, warnings);
    }

    /**
     *  Commits the current transaction.
     *
     *  @exception java.sql.SQLException
     */
    protected void commitTransaction() throws SQLException {
        TDSExecuteRequest trans =
            new TDSExecuteRequest(conn, reader, writer);
        // The guard skips the COMMIT when no transaction is open, so this is harmless right after
        // a commit or before any statement. A bare COMMIT would raise a server error in that
        // state.
        trans.setSQL("IF @@TRANCOUNT > 0 COMMIT TRAN");

        trans.submitRequest();
        trans.processReply(2, warnings);
    }

    /**
     *  Rolls back current transaction on this connection.
     *
     *  @exception java.sql.SQLException
     */
    protected void rollbackTransaction() throws SQLException {
        TDSExecuteRequest trans =
            new TDSExecuteRequest(conn, reader, writer);
        // Same guard as in commit: with no open transaction the ROLLBACK is skipped.
        trans.setSQL("IF @@TRANCOUNT > 0 ROLLBACK TRAN");
        trans.submitRequest();
        trans.processReply(2, warnings);
    }

    /**
     *  Rolls back current transaction to the specified save point
     *  on this connection.
     *
     *  @exception java.sql.SQLException
     */
    protected void rollbackTransaction(String savepointName)
            throws SQLException {
        TDSExecuteRequest trans =
            new TDSExecuteRequest(conn, reader, writer);
        // The savepoint name is appended as is, so it must already be a valid identifier.
        trans.setSQL("IF @@TRANCOUNT > 0 ROLLBACK TRAN " + savepointName);
        trans.submitRequest();
        trans.processReply(2, warnings);
    }

    /**
     *  Sets a named save point, starting a transaction if none is active.
     *
     *  @exception java.sql.SQLException
     */
    protected void setSavepoint(String savepoint) throws SQLException {
        TDSExecuteRequest trans =
            new TDSExecuteRequest(conn, reader, writer);
        // SAVE TRAN needs an open transaction, so one is begun first when the count is 0.
        trans.setSQL("IF @@TRANCOUNT = 0 BEGIN TRAN ; SAVE TRAN " + savepoint);
        trans.submitRequest();
        trans.processReply(2, warnings);
    }

    /**
     *  Stops manual transaction mode caused by autoCommit=false.
     *
     *  @exception java.sql.SQLException
     */
    protected void stopManualTransactionMode() throws SQLException {
        TDSExecuteRequest trans =
            new TDSExecuteRequest(conn, reader, writer);
        // Pending work is committed before implicit transactions are switched off, so leaving
        // manual mode keeps outstanding changes.
        trans.setSQL("IF @@TRANCOUNT > 0 COMMIT TRAN SET IMPLICIT_TRANSACTIONS OFF");
        trans.submitRequest();
        trans.processReply(2, warnings);
    }

    //------------------------------------------------------------------------

    /**
     *  Returns this connection's transaction isolation level.
     *
     *  @return Integer corresponding to one of the constants in
     *  Connection.TRANSACTION_* of java.sql.Connection.
     *  @exception java.sql.SQLException
     */
    protected int getTransactionIsolation() throws SQLException {
        // This is a fixed value; the server is not queried.
        return Connection.TRANSACTION_READ_COMMITTED;
    }

    /**
     *  Sets this connection's transaction isolation level.
     *
     *  @param  level value Connection.TRANSACTION_* of java.sql.Connection.
     *  @exception  java.sql.SQLException
     */
    protected void setTransactionIsolation(int level) throws SQLException {

        String sql = "SET TRANSACTION ISOLATION LEVEL ";

        switch (level) {

        case Connection.TRANSACTION_READ_UNCOMMITTED:
            sql = sql + "READ UNCOMMITTED";
            break;

        case Connection.TRANSACTION_READ_COMMITTED:
            sql = sql + "READ COMMITTED";
            break;

        case Connection.TRANSACTION_REPEATABLE_READ:
            sql = sql + "REPEATABLE READ";
            break;

        case Connection.TRANSACTION_SERIALIZABLE:
            sql = sql + "SERIALIZABLE";
            break;

        default:
            break;

        }

        TDSExecuteRequest trans =
            new TDSExecuteRequest(conn, reader, writer);
        trans.setSQL(sql);
        trans.submitRequest();
        trans.processReply(2, warnings);
        // Drops whatever is left of the reply once it has been processed.
        trans.discardReplyBytes();
    }

    //------------------------------------------------------------------------

    /**
     *  Gets current default catalog/database for new statements
     *  created for this connection.
     *
     *  @return database name as string.
     *  @exception java.sql.SQLException
     */
    protected String getCatalog() throws SQLException {
        return conn.getCatalog();
    }

    /**
     *  Sets default catalog/database name of this connection.
     *
     *  @exception java.sql.SQLException
     */
    protected void setCatalog(String catalogName) throws SQLException {
        TDSExecuteRequest trans =
            new TDSExecuteRequest(conn, reader, writer);
        // The name is appended unquoted, so it must be usable as is after USE.
        String dbName =
            "USE " + catalogName; // make sure a space follows USE
        trans.setSQL(dbName);
        trans.submitRequest();
        trans.processReply(2, warnings);
        trans.discardReplyBytes();
    }

    /**
     *  Queries the server's maximum decimal precision once and caches it,
     *  falling back to 28 if the query fails.
     */
    private void cacheMaxPrecision() {
        // The query runs only while no value is cached, marked by a negative value. An
        // SQLException stores 28 instead; other exceptions propagate out of open().
        if (maxPrecision < 0) {
            try {
                TDSExecuteRequest trans =
                    new TDSExecuteRequest(conn, reader, writer);
                trans.setSQL("select @@MAX_PRECISION");
                trans.submitRequest();
                trans.processReply(0, null);
                // The reply holds one row with one integer column, and reading column 1 as INTEGER
                // gives the precision.
                trans.getRow(null);
                trans.getColumnDataForRow(1, BaseData.INTEGER);
                maxPrecision = trans.getColumn(1).data.getIntegerNoConvert();
                // The rest of the reply is discarded before the connection serves the next
                // request.
                trans.discardReplyBytes();
            } catch (SQLException ex) {
                maxPrecision = 28;
            }
        }
    }
    //------------------------------------------------------------------------

    /**
     *  Translates a native error code from the server to an X/Open
     *  SQLState.
     *
     *  @param err native error code from the server.
     *  @return a five character SQLState corresponding to the
     *  error code, or HY000 if there is no mapping.
     */
    public static String mapNativeErrorToSQLState(int err) {
        // Codes are grouped by target SQLState. A code may appear only once, because Java rejects
        // duplicate case labels. Any code not listed, including 0 and negatives, yields HY000.
        switch(err) {
            case 109:
            case 110:
            case 213:
                return "21S01";
            case 120:
            case 121:
                return "07008";
            case 168:
            case 220:
            case 232:
            case 236:
            case 237:
            case 238:
            case 240:
            case 244:
            case 246:
            case 248:
            case 535:
            case 1007:
                return "22003";
            case 206:
            case 235:
            case 245:
            case 247:
            case 249:
            case 256:
            case 305:
            case 409:
            case 518:
            case 529:
                return "22018";
            case 207:
                return "42S22";
            case 208:
            case 239:
            case 267:
            case 1906:
            case 2501:
            case 2706:
            case 3701:
            case 4401:
            case 4701:
            case 4902:
            case 4924:
                return "42S02";
            case 210:
            case 211:
            case 241:
            case 242:
            case 295:
            case 296:
            case 517:
                return "22007";
            case 221:
            case 233:
            case 234:
            case 272:
            case 273:
            case 544:
            case 547:
            case 1505:
            case 1508:
            case 2601:
            case 2615:
            case 2627:
            case 3604:
            case 3605:
            case 8101:
                return "23000";
            case 229:
            case 230:
                return "42000";
            case 266:
            case 628:
            case 3902:
            case 3903:
            case 3906:
            case 3908:
            case 6401:
                return "25000";
            case 310:
                return "22025";
            case 512:
                return "21000";
            case 550:
                return "44000";
            case 911:
            case 916:
            case 2740:
            case 4017:
            case 4019:
            case 17809:
            case 18450:
            case 18458:
                return "08004";
            case 919:
            case 926:
            case 3606:
            case 3607:
            case 3622:
            case 5701:
            case 5703:
                return "01000";
            case 1010:
                return "22019";
            case 1205:
            case 1211:
            case 7112:
                return "40001";
            case 1913:
                return "42S11";
            case 2705:
            case 2727:
            case 4506:
                return "42S21";
            case 2714:
                return "42S01";
            case 3718:
                return "42S12";
            case 4002:
            case 18456:
            case 18459:
                return "28000";
            case 4409:
            case 4501:
            case 4502:
                return "21S02";
            case 8115:
            case 8152:
                return "22001";
            case 8134:
                return "22012";
            case 8153:
                return "01003";
            case 16902:
                return "HY109";
            case 16916:
                return "34000";
            case 16930:
            case 16931:
                return "24000";
            case 16934:
            case 16947:
                return "01001";
        }

        return "HY000";
    }

    /**
     *  Checks if this implementation of connection supports cancel.
     *
     *  @return true if implementation supports it, false otherwise.
     */
    public boolean supportsCancel() {
        return true;
    }

    public boolean supportsQueryTimeout() {
        return false;
    }

    public boolean supportsIntegratedSecurity() {
        return true;
    }

    protected boolean enableXlobOnLongVarX() {
        return true;
    }

    /**
     * Return the TDS version of this connection.
     * @return TDS version
     */

    public int getTDSVersion() {
        return conn.getTDSVersion();
    }

    /**
     *  Reset the class to be reused in connection pooling.
     */
    public void reset() throws SQLException {
        // Only the transliterator pool is reset here. This method does not touch the transaction
        // mode, catalog or isolation level set on the server.
        conn.resetTransliteratorPool();
    }

    /**
     * Returns the socket of the underlying TDS connection.
     * @return the connection's socket
     */
    public Socket getQueryTimeoutSocket() {
        return conn.socket;
    }

}
