package com.sun.sql.jdbcx.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.sql.jdbc.sqlserver.SQLServerImplDatabaseMetaData;
import com.sun.sql.jdbcx.base.BaseXid;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.SQLServerStandIn;

/** The driver's jobs through SQLServerDataSource, against the stand-in server on a free port. */
class SQLServerDataSourceTest {
    static SQLServerStandIn server;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the OS pick a free port; dataSource reads the bound port back through
        // getPort.
        server = SQLServerStandIn.start(0, "sa", "secret");
    }

    @AfterAll
    static void stopServer() {
        // Closes the listener and then every session still open.
        server.close();
    }

    /**
     * All tests share one server, and a database name keeps its tables across connections.
     * 'results' and 'params' are each used by several tests, so those tests must create tables
     * with different names.
     */
    static SQLServerDataSource dataSource(String database) {
        SQLServerDataSource ds = new SQLServerDataSource();
        ds.setPortNumber(server.getPort());
        ds.setDatabaseName(database);
        ds.setUser("sa");
        ds.setPassword("secret");
        return ds;
    }

    /**
     * Runs each string as its own statement, in order; the first failure stops the rest.
     */
    static void run(Connection c, String... sql) throws SQLException {
        for (String s : sql) {
            c.createStatement().execute(s);
        }
    }

    /**
     * Reads the first column of the first row only; the return value of next is not checked.
     */
    static Object scalar(Connection c, String sql) throws SQLException {
        ResultSet rs = c.createStatement().executeQuery(sql);
        rs.next();
        return rs.getObject(1);
    }

    @Test
    void referenceRebuildsDataSource() throws Exception {
        SQLServerDataSource ds = dataSource("jndi");
        ds.setSelectMethod("cursor");
        ds.setWSID("ws");
        ds.setHostProcess(42);
        // Rebuilds the data source from its Reference alone, so each property checked below must
        // be stored in that reference.
        SQLServerDataSource copy = (SQLServerDataSource)
            new SQLServerDataSourceFactory().getObjectInstance(ds.getReference(), null, null, null);
        assertEquals("jndi", copy.getDatabaseName());
        assertEquals("cursor", copy.getSelectMethod());
        assertEquals("ws", copy.getWSID());
        assertEquals(42, copy.getHostProcess());
    }

    @Test
    void connectsAndRefusesBadLogins() throws Exception {
        Connection c = dataSource("connect").getConnection();
        assertEquals("connect", c.getCatalog());
        // Switching to the requested database at login comes back as a warning, not an error.
        assertTrue(c.getWarnings().getMessage().contains("Changed database context"));
        c.close();
        // Any use of a closed connection must fail.
        assertThrows(SQLException.class, c::createStatement);
        SQLException e = assertThrows(SQLException.class,
            () -> dataSource("connect").getConnection("sa", "wrong"));
        // 28000 is invalid authorization; 18456 is the SQL Server login-failed error number.
        assertEquals("28000", e.getSQLState());
        assertEquals(18456, e.getErrorCode());
        SQLServerDataSource ds = dataSource("connect");
        // Binds a free port and releases it, so nothing is listening there when the connect is
        // tried.
        try (ServerSocket s = new ServerSocket(0)) {
            ds.setPortNumber(s.getLocalPort());
        }
        // 08001: the client could not establish the connection.
        assertEquals("08001", assertThrows(SQLException.class, ds::getConnection).getSQLState());
    }

    @Test
    void runsSqlAndReadsEveryType() throws Exception {
        try (Connection c = dataSource("results").getConnection()) {
            Statement st = c.createStatement();
            // SQLServerStandIn hands the SQL to H2, so the DDL uses H2 types such as uuid.
            st.executeUpdate("create table t(i int primary key, b bigint, d decimal(10,2), bt bit,"
                + " ts datetime, g uuid, s nvarchar(50), v varbinary(50))");
            assertEquals(1, st.executeUpdate("insert into t values(1, 12345678901, -12.34, true,"
                + " '2024-01-02 10:11:12.123', '6f1b2a2c-0d3e-4f5a-8b9c-0123456789ab', 'abc', X'0A0B')"));
            st.executeUpdate("insert into t(i) values(2)");
            // Both rows match, so the count is 2; the ids become 11 and 12.
            assertEquals(2, st.executeUpdate("update t set i = i + 10"));
            ResultSet rs = st.executeQuery("select * from t order by i");
            rs.next();
            assertEquals(11, rs.getInt("i"));
            assertEquals(12345678901L, rs.getLong(2));
            assertEquals(new BigDecimal("-12.34"), rs.getBigDecimal("d"));
            assertTrue(rs.getBoolean("bt"));
            assertEquals(Timestamp.valueOf("2024-01-02 10:11:12.123"), rs.getTimestamp(5));
            assertEquals("6F1B2A2C-0D3E-4F5A-8B9C-0123456789AB", rs.getString("g"));
            assertEquals("abc", rs.getObject(7));
            // Binary read as a string gives upper-case hex: bytes 0x0A, 0x0B give "0A0B".
            assertEquals("0A0B", rs.getString(8));
            rs.next();
            // Row 12 set only i, so columns 2 to 8 are all NULL and every read must set wasNull.
            for (int i = 2; i <= 8; i++) {
                assertNull(rs.getObject(i));
                assertTrue(rs.wasNull());
            }
            // execute positions on the first result, getMoreResults moves to the second, and one
            // more call returns false.
            assertTrue(st.execute("select 1; select 2 as two"));
            assertTrue(st.getMoreResults());
            rs = st.getResultSet();
            rs.next();
            assertEquals(2, rs.getInt("two"));
            assertFalse(st.getMoreResults());
            rs = c.createStatement().executeQuery("select i from t order by i");
            // Runs another query on the same connection while this result set is still open,
            // between reads of rows 11 and 12.
            for (int i = 11; i < 13; i++) {
                assertTrue(rs.next());
                assertEquals(i, scalar(c, "select max(i) from t where i <= " + rs.getInt(1)));
            }
            SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("select * from no_such"));
            // 42S02 is base table not found; SQL Server error 208 is invalid object name.
            assertEquals("42S02", e.getSQLState());
            assertEquals(208, e.getErrorCode());
            // 23000: the duplicate primary key 11 breaks an integrity constraint.
            assertEquals("23000", assertThrows(SQLException.class,
                () -> st.executeUpdate("insert into t(i) values(11)")).getSQLState());
        }
    }

    @Test
    void readsLongDataAcrossPackets() throws Exception {
        // 10,000 characters; the blob below is 5,000 times "CAFE", which is 10,000 bytes.
        String text = "0123456789".repeat(1000);
        try (Connection c = dataSource("results").getConnection()) {
            run(c, "create table l(id int, c clob, n nvarchar(10000), b blob)", "insert into l values(1, '"
                + text + "', '" + text + "', X'" + "CAFE".repeat(5000) + "'), (2, null, null, null)");
            ResultSet rs = c.createStatement().executeQuery("select c, n, b from l order by id");
            rs.next();
            assertEquals(text, rs.getString(1));
            assertEquals(text, rs.getClob("n").getSubString(1, text.length()));
            assertEquals('0', rs.getAsciiStream(1).read());
            assertEquals(10000, rs.getBlob(3).length());
            assertEquals(0xCA, rs.getBinaryStream(3).read());
            rs.next();
            // Row 2 holds NULLs, so getClob gives null rather than an empty Clob.
            assertNull(rs.getClob(2));
        }
    }

    @Test
    void runsParametersAndBatches() throws Exception {
        try (Connection c = dataSource("params").getConnection()) {
            run(c, "create table p(i int, b bigint, d decimal(10,2), f double, bt bit, s nvarchar(20),"
                + " v varbinary(20), ts timestamp, o nvarchar(20))");
            PreparedStatement ps = c.prepareStatement("insert into p values(?,?,?,?,?,?,?,?,?)");
            ps.setInt(1, 1);
            // 1L << 40 = 1,099,511,627,776, beyond the int range, so it must travel as a bigint.
            ps.setLong(2, 1L << 40);
            ps.setBigDecimal(3, new BigDecimal("-3.25"));
            ps.setDouble(4, 2.5);
            ps.setBoolean(5, true);
            // A non-ASCII character, quotes and a ? inside the value must not be taken as SQL text
            // or a parameter marker.
            ps.setString(6, "h\u00e9llo '?'");
            ps.setBytes(7, new byte[] {1, 2});
            ps.setTimestamp(8, Timestamp.valueOf("2024-01-02 03:04:05.5"));
            // An Integer set into an nvarchar column reads back as "7".
            ps.setObject(9, 7);
            assertEquals(1, ps.executeUpdate());
            // Nulls for every column but i; column 7 is varbinary, so it gets VARBINARY and the
            // rest get VARCHAR.
            for (int i = 2; i <= 9; i++) {
                ps.setNull(i, i == 7 ? Types.VARBINARY : Types.VARCHAR);
            }
            assertEquals(1, ps.executeUpdate());
            PreparedStatement q = c.prepareStatement("select * from p where s = ?");
            q.setString(1, "h\u00e9llo '?'");
            ResultSet rs = q.executeQuery();
            rs.next();
            assertEquals(1L << 40, rs.getLong(2));
            assertEquals(new BigDecimal("-3.25"), rs.getBigDecimal(3));
            assertEquals(Timestamp.valueOf("2024-01-02 03:04:05.5"), rs.getTimestamp(8));
            assertEquals("7", rs.getString(9));
            assertEquals(1L, scalar(c, "select count(*) from p where s is null and v is null"));
            // A ? with no value set must fail when executed.
            assertThrows(SQLException.class, () -> c.prepareStatement("select ?").executeQuery());
            PreparedStatement batch = c.prepareStatement("insert into p(i) values(?)");
            for (int i = 10; i < 13; i++) {
                batch.setInt(1, i);
                batch.addBatch();
            }
            assertArrayEquals(new int[] {1, 1, 1}, batch.executeBatch());
            // 10 + 11 + 12 = 33; the two earlier rows have i = 1 and fall outside the filter.
            assertEquals(33L, scalar(c, "select sum(i) from p where i >= 10"));
        }
    }

    @Test
    void sendsLongParametersFromStreams() throws Exception {
        String text = "abcdefghij".repeat(10000);
        // Zeros in the first half and 7s in the second, so a truncated or shifted value fails the
        // comparison.
        byte[] bytes = new byte[100000];
        Arrays.fill(bytes, 50000, 100000, (byte) 7);
        try (Connection c = dataSource("params").getConnection()) {
            run(c, "create table l(c clob, a clob, b blob)");
            PreparedStatement ps = c.prepareStatement("insert into l values(?, ?, ?)");
            ps.setCharacterStream(1, new StringReader(text), text.length());
            ps.setAsciiStream(2, new ByteArrayInputStream(text.getBytes()), text.length());
            ps.setBinaryStream(3, new ByteArrayInputStream(bytes), bytes.length);
            ps.executeUpdate();
            ResultSet rs = c.createStatement().executeQuery("select c, a, b from l");
            rs.next();
            assertEquals(text, rs.getString(1));
            assertEquals(text, rs.getString(2));
            assertArrayEquals(bytes, rs.getBytes(3));
        }
    }

    @Test
    void callsProceduresAndFunctions() throws Exception {
        try (Connection c = dataSource("params").getConnection()) {
            // The aliases are Java methods compiled and run by H2.
            run(c, "create alias plus as 'int plus(int a, int b) { return a + b; }'",
                "create alias shout as 'String shout(String s) { return s + \"!\"; }'");
            // exec form: parameter 1 takes the return value; parameters 2 and 3 are registered as
            // outputs too and must come back unchanged.
            CallableStatement call = c.prepareCall("exec ? = plus ?, ?");
            call.registerOutParameter(1, Types.INTEGER);
            call.registerOutParameter(2, Types.INTEGER);
            call.registerOutParameter(3, Types.INTEGER);
            call.setInt(2, 5);
            call.setInt(3, 7);
            call.execute();
            assertEquals(12, call.getInt(1));
            assertEquals(5, call.getInt(2));
            assertEquals(7, call.getInt(3));
            // JDBC escape syntax for a function call with a return value.
            CallableStatement udf = c.prepareCall("{? = call shout(?)}");
            udf.registerOutParameter(1, Types.VARCHAR);
            udf.setString(2, "hi");
            udf.execute();
            assertEquals("hi!", udf.getString(1));
            assertThrows(SQLException.class, () -> c.prepareCall("{call no_such_proc}").execute());
        }
    }

    @Test
    void commitsRollsBackAndSavepoints() throws Exception {
        // The second connection sees only committed rows.
        try (Connection c = dataSource("tx").getConnection(); Connection other = dataSource("tx").getConnection()) {
            run(c, "create table t(id int)");
            c.setAutoCommit(false);
            run(c, "insert into t values(1)");
            c.rollback();
            assertEquals(0L, scalar(c, "select count(*) from t"));
            run(c, "insert into t values(2)");
            c.commit();
            // Row 1 was rolled back, so only the committed 2 counts.
            assertEquals(2L, scalar(other, "select sum(id) from t"));
            run(c, "insert into t values(3)");
            Savepoint sp = c.setSavepoint();
            run(c, "insert into t values(4)");
            // Undoes only row 4; row 3 stays, so after the commit the sum is 2 + 3 = 5.
            c.rollback(sp);
            c.commit();
            assertEquals(5L, scalar(other, "select sum(id) from t"));
            run(c, "insert into t values(5)");
            // Turning auto-commit back on commits the pending row 5: 5 + 5 = 10.
            c.setAutoCommit(true);
            assertEquals(10L, scalar(other, "select sum(id) from t"));
        }
    }

    @Test
    void setsIsolationAndCatalog() throws Exception {
        try (Connection c = dataSource("iso").getConnection()) {
            assertEquals(Connection.TRANSACTION_READ_COMMITTED, c.getTransactionIsolation());
            c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
            assertEquals(Connection.TRANSACTION_SERIALIZABLE, c.getTransactionIsolation());
            // The other catalog is a separate database, so a table created there is not found
            // after switching back.
            c.setCatalog("other");
            assertEquals("other", c.getCatalog());
            run(c, "create table only_here(x int)");
            c.setCatalog("iso");
            assertEquals(208, assertThrows(SQLException.class,
                () -> scalar(c, "select * from only_here")).getErrorCode());
        }
    }

    @Test
    void runsTwoPhaseCommit() throws Exception {
        SQLServerDataSource ds = dataSource("xa");
        try (Connection c = ds.getConnection()) {
            run(c, "create table x(id int)");
            XAConnection x1 = ds.getXAConnection();
            XAConnection x2 = ds.getXAConnection();
            XAResource r1 = x1.getXAResource();
            XAResource r2 = x2.getXAResource();
            // Both resources reach the same server, so isSameRM is true.
            assertTrue(r1.isSameRM(r2));
            // Same format id 7 but different global and branch ids, so each Xid names its own
            // transaction.
            Xid id1 = new BaseXid(7, new byte[] {1, 2}, new byte[] {3});
            Xid id2 = new BaseXid(7, new byte[] {4}, new byte[] {5, 6});
            r1.start(id1, XAResource.TMNOFLAGS);
            r2.start(id2, XAResource.TMNOFLAGS);
            // Starting a branch that is already active on this resource is a protocol error.
            assertEquals(XAException.XAER_PROTO,
                assertThrows(XAException.class, () -> r1.start(id1, XAResource.TMNOFLAGS)).errorCode);
            run(x1.getConnection(), "insert into x values(1)");
            run(x2.getConnection(), "insert into x values(2)");
            r1.end(id1, XAResource.TMSUCCESS);
            r2.end(id2, XAResource.TMSUCCESS);
            assertEquals(XAResource.XA_OK, r1.prepare(id1));
            assertEquals(XAResource.XA_OK, r2.prepare(id2));
            // One scan with both start and end flags returns all prepared Xids at once, including
            // the one prepared through r2.
            List<Xid> prepared = Arrays.asList(r1.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN));
            assertTrue(prepared.contains(id1) && prepared.contains(id2));
            // One branch commits and the other rolls back, so only row 1 remains and the sum is 1.
            r1.commit(id1, false);
            r2.rollback(id2);
            assertEquals(1L, scalar(c, "select sum(id) from x"));
            Xid id3 = new BaseXid(7, new byte[] {9}, new byte[] {9});
            r1.start(id3, XAResource.TMNOFLAGS);
            run(x1.getConnection(), "insert into x values(10)");
            r1.end(id3, XAResource.TMSUCCESS);
            // true means one-phase commit, allowed without prepare; the sum becomes 1 + 10 = 11.
            r1.commit(id3, true);
            assertEquals(11L, scalar(c, "select sum(id) from x"));
            // id2 is already rolled back, so the resource no longer knows it.
            assertEquals(XAException.XAER_NOTA,
                assertThrows(XAException.class, () -> r1.commit(id2, false)).errorCode);
            // A one-element array lets the anonymous listener store the event.
            ConnectionEvent[] closed = {null};
            x1.addConnectionEventListener(new ConnectionEventListener() {
                public void connectionClosed(ConnectionEvent event) {
                    closed[0] = event;
                }

                public void connectionErrorOccurred(ConnectionEvent event) {
                }
            });
            // Closing the handle must notify listeners with the XAConnection as source, while the
            // physical connection stays usable for the next getConnection.
            x1.getConnection().close();
            assertSame(x1, closed[0].getSource());
            assertEquals(11L, scalar(x1.getConnection(), "select sum(id) from x"));
            x1.close();
            x2.close();
        }
    }

    @Test
    void runsCatalogProcedures() throws Exception {
        try (Connection c = dataSource("meta").getConnection()) {
            run(c, "create table m(id int primary key, name nvarchar(30), ts datetime)",
                "create index m_name on m(name)", "create alias mf as 'int mf(int x) { return x; }'");
            DatabaseMetaData md = c.getMetaData();
            assertTrue(md.getDatabaseProductVersion().contains("stand-in"));
            // Names are upper case because H2 stores unquoted identifiers that way.
            ResultSet rs = md.getTables(null, null, "M", new String[] {"TABLE"});
            rs.next();
            assertEquals("M", rs.getString("TABLE_NAME"));
            assertNull(rs.getString(6));
            rs = md.getColumns(null, null, "M", null);
            rs.next();
            rs.next();
            // The second column, name, is nvarchar; its ODBC type -9 maps to VARCHAR.
            assertEquals(Types.VARCHAR, rs.getInt("DATA_TYPE"));
            rs = md.getIndexInfo(null, null, "M", false, true);
            rs.next();
            assertFalse(rs.getBoolean("NON_UNIQUE"));
            // The first row is the table-statistics row, which names no index column, so its
            // position reads as 0.
            assertEquals(0, rs.getInt("ORDINAL_POSITION"));
            // Unique indexes sort ahead of non-unique ones, so the primary key comes before
            // M_NAME.
            rs.next();
            rs.next();
            assertEquals("M_NAME", rs.getString("INDEX_NAME"));
            rs = md.getBestRowIdentifier(null, null, "M", DatabaseMetaData.bestRowSession, true);
            rs.next();
            assertEquals("ID", rs.getString("COLUMN_NAME"));
            // No version columns: the catalog query returns rows only for col_type 'R'.
            assertFalse(md.getVersionColumns(null, null, "M").next());
            rs = md.getSchemas();
            rs.next();
            // Sorted by name, INFORMATION_SCHEMA comes before PUBLIC.
            rs.next();
            assertEquals("PUBLIC", rs.getString("TABLE_SCHEM"));
            rs = md.getProcedureColumns(null, null, "MF", null);
            rs.next();
            // The first row is @RETURN_VALUE, the second the parameter x.
            rs.next();
            assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
        }
    }

    @Test
    void mapsOdbcTypes() {
        // ODBC codes on the left: -8, -9, -10 wide char, varchar and long varchar; -11 GUID; 9 to
        // 11 the ODBC 2 date and time codes; -4 is already LONGVARBINARY and passes through.
        short[][] pairs = {{-8, Types.CHAR}, {-9, Types.VARCHAR}, {-10, Types.LONGVARCHAR},
            {-11, Types.CHAR}, {9, Types.DATE}, {10, Types.TIME}, {11, Types.TIMESTAMP}, {-4, -4}};
        for (short[] p : pairs) {
            assertEquals(p[1], SQLServerImplDatabaseMetaData.mapODBCTypeToJDBCType(p[0]));
        }
    }

    @Test
    void cancelsAndTimesOut() throws Exception {
        // The cross join has 200,000 × 200,000 = 4e10 rows, so it is still running at the cancel
        // and at the 1-second timeout.
        String longQuery = "select sum(a.x * b.x) from system_range(1, 200000) a, system_range(1, 200000) b";
        try (Connection c = dataSource("cancel").getConnection()) {
            Statement st = c.createStatement();
            // Cancels from another thread after 500 ms while the query runs; exceptions in that
            // thread are dropped.
            new Thread(() -> {
                try {
                    Thread.sleep(500);
                    st.cancel();
                } catch (Exception e) {
                }
            }).start();
            // HY008: operation canceled.
            assertEquals("HY008", assertThrows(SQLException.class, () -> st.executeQuery(longQuery)).getSQLState());
            // The connection stays usable after a cancel.
            assertEquals(1, scalar(c, "select 1"));
            st.setQueryTimeout(1);
            // HYT00: timeout expired.
            assertEquals("HYT00", assertThrows(SQLException.class, () -> st.executeQuery(longQuery)).getSQLState());
            // The statement stays usable after a timeout.
            assertTrue(st.execute("select 2"));
        }
    }
}
