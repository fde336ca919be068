package com.sun.sql.jdbc.sqlserver;

import com.sun.sql.jdbc.base.BaseData;
import com.sun.sql.jdbc.base.BaseExceptions;
import com.sun.sql.jdbc.base.BaseImplResultSet;
import com.sun.sql.jdbc.base.BaseImplStatement;
import com.sun.sql.jdbc.base.BaseParameter;
import com.sun.sql.jdbc.sqlserver.tds.TDSConnection;
import com.sun.sql.jdbc.sqlserver.tds.TDSExecuteRequest;
import com.sun.sql.jdbc.sqlserver.tds.TDSRPCParameter;
import com.sun.sql.jdbc.sqlserver.tds.TDSRPCRequest;
import com.sun.sql.jdbc.sqlserver.tds.TDSRequest;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs SQL as batches, parameterized SQL through sp_executesql and calls as RPCs. */
public class SQLServerImplStatement extends BaseImplStatement {
    private static String footprint = "$Revision:   1.0  $";

    /** {? = call name(...)}, exec ? = name ..., {call name(...)}, exec name ... */
    private static final Pattern CALL = Pattern.compile(
        "\\s*\\{?\\s*(\\?\\s*=\\s*)?(?:call|exec|execute)\\s+(\\?\\s*=\\s*)?([^\\s(}]+).*",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public TDSConnection conn;

    private final BaseExceptions exceptions;

    private TDSRequest request;

    private TDSRPCRequest rpc;

    private boolean hasReturn;

    public SQLServerImplStatement(TDSConnection conn, int type, int concurrency,
            BaseExceptions exceptions) {
        this.conn = conn;
        this.exceptions = exceptions;
    }

    public void execute(String sql, BaseParameter[][] parameterSets, boolean call)
            throws SQLException {
        SQLServerImplConnection ic = (SQLServerImplConnection) implConnection;
        // Unparameterized non-calls go as a plain batch. Checking set 0 is enough since addBatch
        // keeps every set the same length.
        if (parameterSets == null || !call && parameterSets[0].length == 0) {
            TDSExecuteRequest batch = new TDSExecuteRequest(conn, ic.reader, ic.writer);
            batch.setSQL(sql);
            batch.submitRequest();
            request = batch;
            return;
        }
        rpc = new TDSRPCRequest(conn, ic.reader, ic.writer);
        request = rpc;
        // Frees the connection from the previous request's reply before the RPC is built.
        rpc.clearReplyChannel();
        for (int i = 0; i < parameterSets.length; i++) {
            if (call) {
                addCall(sql, parameterSets[i], ic);
            } else {
                addExecuteSql(sql, parameterSets[i], ic);
            }
            // A single set is not passed to encodeRPCCall; with several, every set is, the first
            // with true.
            if (i > 0 || parameterSets.length > 1) {
                rpc.encodeRPCCall(i == 0);
            }
        }
        rpc.submitRequest();
    }

    private void addCall(String sql, BaseParameter[] parameters, SQLServerImplConnection ic)
            throws SQLException {
        Matcher m = CALL.matcher(sql);
        if (!m.matches()) {
            throw exceptions.getException(7011, new String[] {sql});
        }
        // The return marker may stand before or after call/exec. Its value is parameters[0], which
        // is not sent: {? = call dbo.p(?, ?)} gives name dbo.p and sends only parameters 2 and 3.
        hasReturn = m.group(1) != null || m.group(2) != null;
        rpc.addRPCToBatch(m.group(3), 0);
        // Holds only the current set's parameters.
        rpc.userParameters.removeAllElements();
        for (int i = hasReturn ? 1 : 0; i < parameters.length; i++) {
            TDSRPCParameter p = parameter(parameters[i], ic);
            rpc.userParameters.addElement(p);
            rpc.addRPCParameter(p);
        }
    }

    private void addExecuteSql(String sql, BaseParameter[] parameters, SQLServerImplConnection ic) {
        StringBuilder text = new StringBuilder();
        int n = 0;
        boolean quoted = false;
        for (char c : sql.toCharArray()) {
            // Uses the same quote rule as BaseStatement.countMarkers, so n ends equal to
            // parameters.length. where a = ? and b = '?' becomes where a = @P1 and b = '?'.
            quoted ^= c == '\'';
            if (c == '?' && !quoted) {
                text.append("@P").append(++n);
            } else {
                text.append(c);
            }
        }
        StringBuilder declarations = new StringBuilder();
        TDSRPCParameter[] values = new TDSRPCParameter[parameters.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = parameter(parameters[i], ic);
            values[i].name = "@P" + (i + 1);
            // This builds @P1 <type>,@P2 <type> and so on.
            declarations.append(i == 0 ? "" : ",").append(values[i].name).append(' ')
                .append(values[i].getTypeDeclaration(conn));
        }
        rpc.addRPCToBatch("sp_executesql", 0);
        rpc.addRPCParameter(unicodeString(text.toString()));
        rpc.addRPCParameter(unicodeString(declarations.toString()));
        for (TDSRPCParameter value : values) {
            rpc.addRPCParameter(value);
        }
    }

    private static TDSRPCParameter unicodeString(String s) {
        TDSRPCParameter p = new TDSRPCParameter();
        p.data = new BaseData();
        p.data.setString(s);
        return p;
    }

    /** The RPC parameter over a statement parameter's value. */
    private static TDSRPCParameter parameter(BaseParameter bp, SQLServerImplConnection ic) {
        TDSRPCParameter p = new TDSRPCParameter();
        // Shares the statement parameter's BaseData object rather than copying it.
        p.data = bp.data;
        p.isOutput = bp.isOutput;
        p.sqlType = bp.registeredType;
        p.length = bp.length;
        // Output strings are unicode unless the connection receives them as VARCHAR; inputs follow
        // sendStringParametersAsUnicode.
        p.unicode = bp.isOutput ? ic.receiveStringParameterType != SQLServerImplConnection.VARCHAR
            : ic.sendStringParametersAsUnicode;
        return p;
    }

    public int nextResult() throws SQLException {
        request.processReply(0, warnings);
        return request.resultType;
    }

    public int getUpdateCount() {
        return request.updateCount;
    }

    public BaseImplResultSet getResultSet() {
        SQLServerImplResultSet rs =
            ((SQLServerImplConnection) implConnection).connection.getImplResultSet();
        rs.implStatement = this;
        rs.warnings = warnings;
        rs.exceptions = exceptions;
        rs.initialize(request);
        rs.columnNames = new String[request.getColumnCount()];
        for (int i = 0; i < rs.columnNames.length; i++) {
            rs.columnNames[i] = request.getColumn(i + 1).name;
        }
        return rs;
    }

    public void populateOutputParameters(BaseParameter[] parameters) throws SQLException {
        // Reads the rest of the reply before any output value is taken.
        rpc.processReply(2, warnings);
        int n = 0;
        for (int i = 0; i < parameters.length; i++) {
            if (i == 0 && hasReturn) {
                rpc.populateReturnParam(parameters[0]);
            } else if (parameters[i].isOutput) {
                // Output values are numbered from 1 in order among output parameters, not counting
                // the return value.
                rpc.populateOutputParam(parameters[i], ++n);
            }
        }
    }

    public void cancel() throws SQLException {
        if (implConnection.supportsCancel()) {
            conn.cancel();
        }
    }

    /**
     * Reads what is left of the reply so the connection is free. Errors are dropped since close
     * declares none.
     */
    public void close() {
        try {
            if (request != null) {
                request.discardReplyBytes();
            }
        } catch (SQLException e) {
        }
    }
}
