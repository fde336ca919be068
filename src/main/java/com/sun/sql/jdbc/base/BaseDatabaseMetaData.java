package com.sun.sql.jdbc.base;

import java.sql.ResultSet;
import java.sql.SQLException;

/** The common part of DatabaseMetaData; the database's subclass adds the catalog calls. */
public abstract class BaseDatabaseMetaData {
    private static String footprint = "$Revision:   1.0  $";

    protected final BaseConnection connection;

    protected BaseDatabaseMetaData(BaseConnection connection) {
        this.connection = connection;
    }

    /** Calls a catalog procedure; its result is marked with resultSetNumber and has the JDBC names. */
    protected ResultSet callCatalog(int resultSetNumber, String columnNames, String procedure,
            String... args) throws SQLException {
        StringBuilder sql = new StringBuilder("{call ").append(procedure).append('(');
        for (int i = 0; i < args.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        BaseStatement st = connection.newStatement(sql.append(")}").toString(), true);
        st.impl.databaseMetaDataResultSet = resultSetNumber;
        st.metaDataColumnNames = columnNames.split(",");
        for (int i = 0; i < args.length; i++) {
            st.setString(i + 1, args[i]);
        }
        return st.executeQuery();
    }
}
