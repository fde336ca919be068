package com.sun.sql.jdbc.base;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.Socket;
import java.net.SocketException;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/** Statement, PreparedStatement and CallableStatement in one; users reach it through a proxy. */
public class BaseStatement extends BaseGetters {
    private static String footprint = "$Revision:   1.0  $";

    private final BaseConnection connection;

    final BaseImplStatement impl;

    private final String sql;

    private final boolean call;

    /** The JDBC proxy the user holds. */
    Statement handle;

    /** JDBC column names of a DatabaseMetaData result, or null. */
    String[] metaDataColumnNames;

    private BaseParameter[] parameters;

    private final List<BaseParameter[]> batch = new ArrayList<BaseParameter[]>();

    private boolean outputPopulated = true;

    private BaseResultSet resultSet;

    private int updateCount = -1;

    private int queryTimeout;

    private boolean closed;

    BaseStatement(BaseConnection connection, BaseImplStatement impl, String sql, boolean call) {
        this.connection = connection;
        this.impl = impl;
        this.exceptions = connection.getExceptions();
        this.sql = sql;
        this.call = call;
        // A statement made without SQL has no parameters; otherwise there is one slot per ?
        // outside single quotes.
        parameters = new BaseParameter[sql == null ? 0 : countMarkers(sql)];
    }

    private static int countMarkers(String sql) {
        int n = 0;
        boolean quoted = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            // Each single quote flips the state, so an escaped '' flips twice and leaves it
            // unchanged. SQLServerImplStatement rewrites markers by the same rule, so the two
            // counts agree.
            if (c == '\'') {
                quoted = !quoted;
            } else if (c == '?' && !quoted) {
                n++;
            }
        }
        return n;
    }

    public boolean execute(String sql) throws SQLException {
        return run(sql, null);
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        run(sql, null);
        return getResultSet();
    }

    public int executeUpdate(String sql) throws SQLException {
        run(sql, null);
        // The count is -1 when the first result is rows, so a query returns 0 here.
        return Math.max(updateCount, 0);
    }

    private boolean run(String text, BaseParameter[][] sets) throws SQLException {
        checkOpen();
        closeResultSet();
        impl.warnings.clear();
        Socket socket = null;
        // Without server-side timeouts the socket read timeout is used instead; 30 seconds becomes
        // 30000 ms.
        if (queryTimeout > 0 && !impl.implConnection.supportsQueryTimeout()) {
            socket = impl.implConnection.getQueryTimeoutSocket();
            setSocketTimeout(socket, queryTimeout * 1000);
        }
        try {
            impl.execute(text, sets, call);
            // Set only after execute succeeds; a call's output parameters are read on the first
            // getData.
            outputPopulated = !call;
            return nextResult();
        } finally {
            // Reset in finally so later reads on the same connection do not time out.
            if (socket != null) {
                setSocketTimeout(socket, 0);
            }
        }
    }

    private void setSocketTimeout(Socket socket, int millis) throws SQLException {
        try {
            socket.setSoTimeout(millis);
        } catch (SocketException e) {
            throw exceptions.getException(1018, new String[] {e.getMessage()});
        }
    }

    private boolean nextResult() throws SQLException {
        int kind = impl.nextResult();
        // Rows and the end of results both leave -1; a false return with -1 marks the end.
        updateCount = kind == 2 ? impl.getUpdateCount() : -1;
        if (kind == 1) {
            resultSet = new BaseResultSet(impl.getResultSet());
            // Metadata results report JDBC column names instead of the server's.
            if (metaDataColumnNames != null) {
                resultSet.impl.columnNames = metaDataColumnNames;
            }
        }
        return kind == 1;
    }

    private void closeResultSet() throws SQLException {
        if (resultSet != null) {
            resultSet.close();
            resultSet = null;
        }
    }

    public ResultSet getResultSet() throws SQLException {
        return resultSet == null ? null : resultSet.handle;
    }

    public int getUpdateCount() throws SQLException {
        return updateCount;
    }

    public boolean getMoreResults() throws SQLException {
        // The reply is read in order, so the current rows are closed before moving past them.
        closeResultSet();
        return nextResult();
    }

    public void cancel() throws SQLException {
        impl.cancel();
    }

    public void setQueryTimeout(int seconds) throws SQLException {
        queryTimeout = seconds;
    }

    public SQLWarning getWarnings() throws SQLException {
        return impl.warnings.getWarnings();
    }

    public void close() throws SQLException {
        if (!closed) {
            // If this throws, closed stays false and impl is not closed.
            closeResultSet();
            closed = true;
            impl.close();
        }
    }

    private void checkOpen() throws SQLException {
        connection.checkOpen();
        if (closed) {
            throw exceptions.getException(7006);
        }
    }

    public boolean execute() throws SQLException {
        return run(sql, new BaseParameter[][] {checkedParameters()});
    }

    public ResultSet executeQuery() throws SQLException {
        execute();
        return getResultSet();
    }

    public int executeUpdate() throws SQLException {
        execute();
        return Math.max(updateCount, 0);
    }

    private BaseParameter[] checkedParameters() throws SQLException {
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i] == null) {
                throw exceptions.getException(7009, new String[] {String.valueOf(i + 1)});
            }
        }
        return parameters;
    }

    public void addBatch() throws SQLException {
        // The array is copied and replaced, so later setters create new BaseParameter objects
        // instead of changing batched ones. Every parameter must be set again before the next
        // addBatch or execute.
        batch.add(checkedParameters().clone());
        parameters = new BaseParameter[parameters.length];
    }

    public int[] executeBatch() throws SQLException {
        int[] counts = new int[batch.size()];
        if (counts.length > 0) {
            BaseParameter[][] sets = batch.toArray(new BaseParameter[counts.length][]);
            // Cleared before running, so the batch is dropped even when run throws.
            batch.clear();
            boolean rows = run(sql, sets);
            // Row results are skipped and update counts fill the slots in order. Extra counts are
            // ignored and unreached slots stay 0. The loop ends at a result that is neither rows
            // nor a count.
            for (int n = 0; rows || updateCount != -1; rows = getMoreResults()) {
                if (!rows && n < counts.length) {
                    counts[n++] = updateCount;
                }
            }
        }
        return counts;
    }

    private BaseParameter parameter(int index) throws SQLException {
        // Indexes are 1-based; a parameter object is made on first use.
        if (index < 1 || index > parameters.length) {
            throw exceptions.getException(7004, new String[] {String.valueOf(index)});
        }
        if (parameters[index - 1] == null) {
            parameters[index - 1] = new BaseParameter();
        }
        return parameters[index - 1];
    }

    private BaseData in(int index) throws SQLException {
        return parameter(index).data;
    }

    public void setNull(int index, int sqlType) throws SQLException {
        BaseParameter p = parameter(index);
        p.data.setNull(0);
        // An output parameter keeps the type given to registerOutParameter.
        if (!p.isOutput) {
            p.registeredType = sqlType;
        }
    }

    public void setBoolean(int index, boolean x) throws SQLException {
        in(index).setBoolean(x);
    }

    public void setByte(int index, byte x) throws SQLException {
        in(index).setInteger(x);
    }

    public void setShort(int index, short x) throws SQLException {
        in(index).setShort(x);
    }

    public void setInt(int index, int x) throws SQLException {
        in(index).setInteger(x);
    }

    public void setLong(int index, long x) throws SQLException {
        in(index).setLong(x);
    }

    public void setFloat(int index, float x) throws SQLException {
        in(index).setFloat(x);
    }

    public void setDouble(int index, double x) throws SQLException {
        in(index).setDouble(x);
    }

    public void setBigDecimal(int index, BigDecimal x) throws SQLException {
        in(index).setBigDecimal(x);
    }

    public void setString(int index, String x) throws SQLException {
        in(index).setString(x);
    }

    public void setBytes(int index, byte[] x) throws SQLException {
        in(index).setBytes(x);
    }

    public void setDate(int index, Date x) throws SQLException {
        in(index).setDate(x);
    }

    public void setTime(int index, Time x) throws SQLException {
        in(index).setTime(x);
    }

    public void setTimestamp(int index, Timestamp x) throws SQLException {
        in(index).setTimestamp(x);
    }

    public void setAsciiStream(int index, InputStream x, int length) throws SQLException {
        // The length is kept on the parameter, not on its data, and is passed on to the RPC
        // parameter.
        parameter(index).length = length;
        in(index).setASCIIStream(x);
    }

    public void setBinaryStream(int index, InputStream x, int length) throws SQLException {
        parameter(index).length = length;
        in(index).setBinaryStream(x);
    }

    public void setCharacterStream(int index, Reader x, int length) throws SQLException {
        parameter(index).length = length;
        in(index).setCharacterStreamReader(x);
    }

    public void setObject(int index, Object x) throws SQLException {
        BaseData d = in(index);
        if (x == null) {
            // A null is sent as a VARCHAR NULL.
            setNull(index, Types.VARCHAR);
        } else if (x instanceof Boolean) {
            d.setBoolean((Boolean) x);
        } else if (x instanceof Integer || x instanceof Short || x instanceof Byte) {
            d.setInteger(((Number) x).intValue());
        } else if (x instanceof Long) {
            d.setLong((Long) x);
        } else if (x instanceof Float || x instanceof Double) {
            // Floats are widened to double.
            d.setDouble(((Number) x).doubleValue());
        } else if (x instanceof BigDecimal) {
            d.setBigDecimal((BigDecimal) x);
        } else if (x instanceof byte[]) {
            d.setBytes((byte[]) x);
        } else if (x instanceof Timestamp) {
            d.setTimestamp((Timestamp) x);
        } else if (x instanceof Date) {
            d.setDate((Date) x);
        } else if (x instanceof Time) {
            d.setTime((Time) x);
        } else {
            // Any other type is sent as its toString text.
            d.setString(x.toString());
        }
    }

    public void registerOutParameter(int index, int sqlType) throws SQLException {
        BaseParameter p = parameter(index);
        p.isOutput = true;
        p.registeredType = sqlType;
    }

    protected BaseData getData(int index, int jdbcType) throws SQLException {
        BaseParameter p = parameter(index);
        // Done once, on the first output read. It reads the reply to its end, so results not yet
        // fetched are consumed.
        if (!outputPopulated) {
            outputPopulated = true;
            impl.populateOutputParameters(parameters);
        }
        return p.data;
    }
}
