/*
 * Answers JDBC metadata calls by running SQL Server catalog stored procedures through callCatalog.
 * Each call gives an id, the JDBC column names of the result, the procedure name and the
 * procedure's arguments. The arguments follow the procedure's own order, not the JDBC method's:
 * table or procedure name first, then schema, then catalog, then any extra flags.
 * mapODBCTypeToJDBCType converts ODBC type codes to JDBC ones.
 */
package com.sun.sql.jdbc.sqlserver;

import com.sun.sql.jdbc.base.BaseDatabaseMetaData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/** DatabaseMetaData of SQL Server: the catalog procedures. */
public class SQLServerImplDatabaseMetaData extends BaseDatabaseMetaData {
    private static String footprint = "$Revision:   1.0  $";

    /**
     * Shared by getBestRowIdentifier and getVersionColumns, which both call sp_special_columns.
     */
    private static final String SPECIAL_COLUMNS = "SCOPE,COLUMN_NAME,DATA_TYPE,TYPE_NAME,"
        + "COLUMN_SIZE,BUFFER_LENGTH,DECIMAL_DIGITS,PSEUDO_COLUMN";

    SQLServerImplDatabaseMetaData(SQLServerConnection connection) {
        super(connection);
    }

    /** The JDBC type of an ODBC type code. */
    public static short mapODBCTypeToJDBCType(short odbcType) {
        // The ODBC wide character codes -8, -9 and -10 become CHAR, VARCHAR and LONGVARCHAR, and
        // -11 becomes CHAR. The older ODBC date, time and timestamp codes 9 to 11 become the JDBC
        // codes. Every other code is returned unchanged, so it must already match java.sql.Types.
        switch (odbcType) {
        case -8:
        case -11:
            return Types.CHAR;
        case -9:
            return Types.VARCHAR;
        case -10:
            return Types.LONGVARCHAR;
        case 9:
            return Types.DATE;
        case 10:
            return Types.TIME;
        case 11:
            return Types.TIMESTAMP;
        default:
            return odbcType;
        }
    }

    public String getDatabaseProductVersion() throws SQLException {
        // Returns the first column of the first row of select @@version.
        ResultSet rs = connection.createStatement().executeQuery("select @@version");
        rs.next();
        return rs.getString(1);
    }

    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern,
            String[] types) throws SQLException {
        String typeList = null;
        if (types != null) {
            // The types are joined into a quoted list, so {TABLE, VIEW} becomes 'TABLE','VIEW';
            // null types leave typeList null.
            typeList = "'" + String.join("','", types) + "'";
        }
        return callCatalog(1, "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,REMARKS,TYPE_CAT,"
            + "TYPE_SCHEM,TYPE_NAME,SELF_REFERENCING_COL_NAME,REF_GENERATION", "sp_tables",
            tableNamePattern, schemaPattern, catalog, typeList);
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern,
            String columnNamePattern) throws SQLException {
        return callCatalog(2, "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE,TYPE_NAME,"
            + "COLUMN_SIZE,BUFFER_LENGTH,DECIMAL_DIGITS,NUM_PREC_RADIX,NULLABLE,REMARKS,COLUMN_DEF,"
            + "SQL_DATA_TYPE,SQL_DATETIME_SUB,CHAR_OCTET_LENGTH,ORDINAL_POSITION,IS_NULLABLE,"
            + "SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE,IS_AUTOINCREMENT,"
            + "IS_GENERATEDCOLUMN", "sp_columns", tableNamePattern, schemaPattern, catalog,
            columnNamePattern);
    }

    public ResultSet getProcedureColumns(String catalog, String schemaPattern,
            String procedureNamePattern, String columnNamePattern) throws SQLException {
        return callCatalog(6, "PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,COLUMN_NAME,"
            + "COLUMN_TYPE,DATA_TYPE,TYPE_NAME,PRECISION,LENGTH,SCALE,RADIX,NULLABLE,REMARKS,"
            + "COLUMN_DEF,SQL_DATA_TYPE,SQL_DATETIME_SUB,CHAR_OCTET_LENGTH,ORDINAL_POSITION,"
            + "IS_NULLABLE,SPECIFIC_NAME", "sp_sproc_columns", procedureNamePattern,
            schemaPattern, catalog, columnNamePattern);
    }

    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope,
            boolean nullable) throws SQLException {
        // R asks for row identifier columns. Scope bestRowTemporary maps to C and any other scope
        // to T; nullable maps to U, otherwise O.
        return callCatalog(7, SPECIAL_COLUMNS, "sp_special_columns", table, schema, catalog, "R",
            scope == java.sql.DatabaseMetaData.bestRowTemporary ? "C" : "T", nullable ? "U" : "O");
    }

    public ResultSet getVersionColumns(String catalog, String schema, String table)
            throws SQLException {
        // The same procedure with V for version columns and the fixed flags C and U.
        return callCatalog(18, SPECIAL_COLUMNS, "sp_special_columns", table, schema, catalog, "V",
            "C", "U");
    }

    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique,
            boolean approximate) throws SQLException {
        // % is passed as the index name, so every index matches; unique maps to Y or N, and
        // approximate maps to Q or E.
        return callCatalog(13, "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,NON_UNIQUE,INDEX_QUALIFIER,"
            + "INDEX_NAME,TYPE,ORDINAL_POSITION,COLUMN_NAME,ASC_OR_DESC,CARDINALITY,PAGES,"
            + "FILTER_CONDITION", "sp_statistics", table, schema, catalog, "%",
            unique ? "Y" : "N", approximate ? "Q" : "E");
    }

    public ResultSet getSchemas() throws SQLException {
        // Lists schemas with sp_tables, giving an empty table name and catalog, % as the schema
        // pattern and no type list.
        return callCatalog(15, "TABLE_SCHEM,TABLE_CATALOG", "sp_tables", "", "%", "", null);
    }
}
