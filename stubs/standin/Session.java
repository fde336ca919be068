// Stand-in for SQL Server (not the real server) that hands the SQL to H2: one client's TDS 7.1 session.
package standin;

import static java.nio.charset.StandardCharsets.*;
import static java.sql.Types.*;

import java.io.*;
import java.math.*;
import java.net.Socket;
import java.nio.*;
import java.nio.charset.Charset;
import java.sql.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

/** Reads the client's packets on its own thread and answers its messages in order on a worker thread. */
class Session implements Runnable {
    static final byte[] COLL = {9, 4, (byte) 0xD0, 0, 0x34};
    static final Charset CP = Charset.forName("windows-1252");
    static final Map<Integer, Integer> FIX = Map.of(TINYINT, 0x126, SMALLINT, 0x226, INTEGER, 0x426, BIGINT, 0x826,
        BOOLEAN, 0x168, BIT, 0x168, REAL, 0x86D, FLOAT, 0x86D, DOUBLE, 0x86D);
    static final Map<String, Integer> NUM = Map.of("42S02", 208, "42S03", 208, "42S04", 208, "42S22", 207, "23505", 2627,
        "23502", 515, "22012", 8134, "42000", 102, "42001", 102);
    static final Pattern TR = Pattern.compile("(?:IF @@TRANCOUNT [>=] 0 )?(COMMIT|ROLLBACK|BEGIN|SAVE) TRAN\\b ?(.*)"),
        USE = Pattern.compile("(?i)USE\\s+\\[?([^\\]\\s;]+)\\]?"),
        STMT = Pattern.compile("\\s*+((?:'[^']*'|\"[^\"]*\"|\\[[^\\]]*]|[^;'\"\\[])++)");
    final SQLServerStandIn srv;
    final Socket so;
    final ExecutorService ex = Executors.newSingleThreadExecutor(SQLServerStandIn::daemon);
    final Buf out = new Buf();
    final Map<String, Savepoint> sp = new HashMap<>();
    volatile boolean attn;
    volatile Statement cur;
    OutputStream os;
    Connection c, own;
    Tx tx;
    String db;
    boolean cat, bye;
    byte[] m;
    ByteBuffer in;

    static class Buf extends ByteArrayOutputStream {
        Buf n(long v, int k) {
            for (int i = 0; i < k; i++) write((int) (v >> 8 * i));
            return this;
        }

        Buf w(byte[] b) {
            writeBytes(b);
            return this;
        }

        Buf b(String s) {
            return n(s.length(), 1).w(s.getBytes(UTF_16LE));
        }

        Buf tok(int t, Buf body) {
            return n(t, 1).n(body.size(), 2).w(body.toByteArray());
        }

        void send(OutputStream os, boolean end) throws IOException {
            int p = 0;
            for (int n; count - p > 4088 || end && p < count; p += n) {
                n = Math.min(4088, count - p);
                os.write(new byte[] {4, (byte) (end && p + n == count ? 1 : 0), (byte) (n + 8 >> 8), (byte) (n + 8), 0, 0, 1, 0});
                os.write(buf, p, n);
            }
            System.arraycopy(buf, p, buf, 0, count -= p);
            if (end) os.flush();
        }
    }

    static class Tx {
        byte[] id;
        Connection c;
        boolean prepared;
    }

    static class P {
        String n;
        boolean o;
        Object v;
        byte[] r;
    }

    Session(SQLServerStandIn srv, Socket so) {
        this.srv = srv;
        this.so = so;
    }

    public void run() {
        try (so) {
            os = new BufferedOutputStream(so.getOutputStream());
            var is = new DataInputStream(so.getInputStream());
            var msg = new Buf();
            for (byte[] h = new byte[8];;) {
                is.readFully(h);
                msg.writeBytes(is.readNBytes(((h[2] & 255) << 8 | h[3] & 255) - 8));
                int t = h[0];
                if (t == 6) {
                    attn = true;
                    close(false);
                    ex.execute(() -> handle(0, null));
                } else if ((h[1] & 1) != 0) {
                    byte[] b = msg.toByteArray();
                    msg.reset();
                    ex.execute(() -> handle(t, b));
                }
            }
        } catch (IOException e) {}
        close(false);
        ex.execute(() -> handle(-1, null));
        ex.shutdown();
        srv.sessions.remove(this);
    }

    void close(boolean all) {
        try {
            Statement s = cur;
            if (s != null) s.cancel();
            if (all) so.close();
        } catch (Exception e) {}
    }

    void handle(int t, byte[] b) {
        in = b == null ? null : ByteBuffer.wrap(m = b).order(ByteOrder.LITTLE_ENDIAN);
        try {
            if (t < 0 && own != null) own.close();
            try {
                if (t == 16) login();
                if (t == 1) batch();
                if (t == 3) rpc();
                if (t == 14) tm();
            } catch (SQLException e) {
                err(e);
                done(0xFD, 2, 0);
            }
            boolean a = attn;
            if (a) done(0xFD, 0x20, 0);
            if (a || t > 0) out.send(os, true);
            if (a) attn = false;
            if (bye) so.close();
        } catch (Exception e) {
            close(true);
        }
    }

    static Connection open(String db) throws SQLException {
        // Each database name opens a named H2 in-memory database in MSSQLServer mode that lives
        // until the JVM exits, and H2 runs all SQL; a name SQL Server does not know is created
        // empty here instead of failing, and T-SQL works only as far as H2 accepts it.
        return DriverManager.getConnection("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1;MODE=MSSQLServer");
    }

    void done(int tok, int st, long n) {
        out.n(tok, 1).n(st, 2).n(0, 2).n(n, 4);
    }

    void msg(int tok, int num, int cls, String s) {
        s = s.substring(0, Math.min(4000, s.length()));
        out.tok(tok, new Buf().n(num, 4).n(1, 1).n(cls, 1).n(s.length(), 2).w(s.getBytes(UTF_16LE)).b("H2").b("").n(1, 2));
    }

    void err(Exception e) {
        Object k = e instanceof SQLException ? ((SQLException) e).getSQLState() : null;
        // Only the SQLStates listed in NUM get SQL Server error numbers; any other error is sent
        // as number 50000, class 16, with H2's message, whereas SQL Server sends each error's own
        // number and severity.
        msg(0xAA, NUM.getOrDefault(String.valueOf(k), 50000), 16, String.valueOf(e.getMessage()));
    }

    void use(String d) {
        out.tok(0xE3, new Buf().n(1, 1).b(d).b(db));
        msg(0xAB, 5701, 0, "Changed database context to '" + d + "'.");
        db = d;
    }

    byte[] bytes(int n) {
        byte[] b = new byte[n];
        in.get(b);
        return b;
    }

    String str(int p) {
        return new String(m, in.getShort(p) & 0xFFFF, 2 * (in.getShort(p + 2) & 0xFFFF), UTF_16LE);
    }

    void login() throws SQLException {
        for (int i = in.getShort(44) & 0xFFFF, e = i + 2 * (in.getShort(46) & 0xFFFF), x; i < e; i++) {
            m[i] = (byte) ((x = (m[i] ^ 0xA5) & 255) << 4 | x >> 4);
        }
        String u = str(40), d = str(68), a = String.format("%012X", ByteBuffer.wrap(m, 72, 8).getLong() >>> 16);
        if (bye = !u.equalsIgnoreCase(srv.user) || !str(44).equals(srv.password)) {
            msg(0xAA, 18456, 14, "Login failed for user '" + u + "'.");
            done(0xFD, 2, 0);
            return;
        }
        db = "master";
        use(d.isEmpty() ? db : d);
        c = own = open(db);
        System.out.println("login: user " + u + ", database " + db + ", program " + str(48) + ", host " + str(36)
            + ", host process " + in.getInt(16) + ", net address " + a);
        // The packet size the client asks for is ignored and 4096 is always reported, matching the
        // split in send, whereas SQL Server grants the requested size within its limits.
        out.tok(0xE3, new Buf().n(4, 1).b("4096").b("4096"));
        out.tok(0xE3, new Buf().n(7, 1).n(5, 1).w(COLL).n(0, 1));
        // The login acknowledgement always reports one fixed server name and version, whatever
        // engine version actually runs the SQL.
        out.tok(0xAD, new Buf().n(1, 1).n(0x01000071, 4).b("Microsoft SQL Server").n(8, 1).n(0, 2).n(194, 1));
        done(0xFD, 0, 0);
    }

    int run(String s, int dt, int more) throws IOException {
        List<String> l = new ArrayList<>();
        for (Matcher k = STMT.matcher(s); k.find();) l.add(k.group(1));
        for (int i = 0; i < l.size();) {
            if (!stmt(l.get(i), dt, ++i < l.size() ? 1 : more, List.of())) return -1;
        }
        return l.size();
    }

    void batch() throws IOException {
        int n = run(new String(m, UTF_16LE), 0xFD, 0);
        if (n < 0 && !attn) done(0xFD, 2, 0);
        if (n == 0) done(0xFD, 0, 0);
    }

    boolean fixed(String q, String u) throws SQLException {
        Matcher k = USE.matcher(q.trim());
        if (k.matches()) {
            Connection n = open(k.group(1));
            n.setAutoCommit(c.getAutoCommit());
            own.close();
            c = own = n;
            use(k.group(1));
        } else if (u.equals("SET IMPLICIT_TRANSACTIONS ON")) {
            if (tx == null) c.setAutoCommit(false);
        } else if (!(k = TR.matcher(u)).matches()) {
            return false;
        } else if (tx == null) {
            String op = k.group(1), r = k.group(2);
            if (op.equals("SAVE")) {
                sp.put(r, c.setSavepoint(r));
            } else if (op.equals("ROLLBACK") && !r.isEmpty()) {
                c.rollback(sp.get(r));
            } else {
                if (op.equals("COMMIT")) c.commit();
                if (op.equals("ROLLBACK")) c.rollback();
                if (!r.isEmpty()) c.setAutoCommit(true);
            }
        }
        return true;
    }

    boolean stmt(String q, int dt, int more, List<Object> b) throws IOException {
        String u = q.trim().replaceAll("\\s+", " ").toUpperCase();
        if (u.equals("SELECT @@MAX_PRECISION")) q = "SELECT 38";
        if (u.equals("SELECT @@VERSION"))
            q = "SELECT CAST('Microsoft SQL Server 2000 - 8.00.194 (stand-in over H2 '||H2VERSION()||')' AS VARCHAR(99))";
        try {
            if (attn) return false;
            if (fixed(q, u)) {
                done(dt, more, 0);
                return true;
            }
            try (var p = c.prepareStatement(q)) {
                cur = p;
                for (int i = 0; i < b.size(); i++) p.setObject(i + 1, b.get(i));
                long n = p.execute() ? rows(p.getResultSet()) : p.getUpdateCount();
                if (!attn) done(dt, 0x10 | more, n);
            }
        } catch (SQLException | RuntimeException e) {
            if (!attn) err(e);
            return false;
        } finally {
            cur = null;
            cat = false;
        }
        return !attn;
    }

    long rows(ResultSet rs) throws SQLException, IOException {
        var md = rs.getMetaData();
        int n = md.getColumnCount(), r = 0;
        int[] k = new int[n];
        out.n(0x81, 1).n(n, 2);
        for (int i = 0; i < n; i++) {
            k[i] = ti(out, md, i + 1, cat);
            String l = md.getColumnLabel(i + 1);
            out.b(l.substring(0, Math.min(128, l.length())));
        }
        for (; !attn && rs.next(); r++) {
            out.n(0xD1, 1);
            for (int i = 0; i < n; i++) val(out, k[i], rs, i + 1);
            out.send(os, false);
        }
        return r;
    }

    static int ti(Buf o, ResultSetMetaData md, int i, boolean rv) throws SQLException {
        String nm = md.getColumnTypeName(i);
        int t = nm.equals("DECFLOAT") ? DOUBLE : md.getColumnType(i), p = md.getPrecision(i), s = Math.max(0, md.getScale(i));
        int k = nm.equals("UUID") ? 0x1024 : FIX.getOrDefault(t, 0);
        if (k == 0) switch (t) {
            case NUMERIC: case DECIMAL:
                p = Math.max(1, Math.min(p, 38));
                k = 0x116A | (s = Math.min(s, p)) << 16;
                break;
            case DATE: case TIMESTAMP: case TIMESTAMP_WITH_TIMEZONE: k = 0x86F; break;
            case CLOB: k = rv ? 0xE7 : 0x23; break;
            case BINARY: case VARBINARY: case BLOB: k = p > 8000 && !rv ? 0x22 : t == BINARY ? 0xAD : 0xA5; break;
            default: k = p > 4000 && !rv ? 0x63 : t == CHAR ? 0xEF : 0xE7;
        }
        o.n(0, 2).n(md.isNullable(i) == 0 ? 0 : 1, 2).n(k, 1);
        switch (k & 255) {
            case 0x6A: o.n(17, 1).n(p, 1).n(s, 1); break;
            case 0x22: case 0x23: case 0x63: o.n(0x7FFFFFFF, 4).w(k == 0x22 ? new byte[0] : COLL).n(0, 2); break;
            case 0xA5: case 0xAD: o.n(Math.min(8000, Math.max(p, 1)), 2); break;
            case 0xE7: case 0xEF: o.n(Math.min(8000, 2 * Math.max(p, 1)), 2).w(COLL); break;
            default: o.n(k >> 8, 1);
        }
        return k;
    }

    static boolean bin(int t) {
        return t == 0x22 || t == 0xA5 || t == 0xAD;
    }

    static void val(Buf o, int k, ResultSet rs, int i) throws SQLException {
        int ty = k & 255, n = k >> 8 & 255;
        if (rs.getObject(i) == null) {
            o.n(ty > 0xA0 ? 0xFFFF : 0, ty > 0xA0 ? 2 : 1);
        } else if (ty == 0x26 || ty == 0x68 || ty == 0x6D) {
            o.n(n, 1).n(ty < 0x6D ? rs.getLong(i) : Double.doubleToLongBits(rs.getDouble(i)), n);
        } else if (ty == 0x6A) {
            var u = rs.getBigDecimal(i).setScale(k >> 16, RoundingMode.HALF_UP).unscaledValue();
            o.n(17, 1).n(u.signum() + 2 >> 1, 1).n(u.abs().longValue(), 8).n(u.abs().shiftRight(64).longValue(), 8);
        } else if (ty == 0x6F) {
            var d = rs.getTimestamp(i).toLocalDateTime();
            o.n(8, 1).n(d.toLocalDate().toEpochDay() + 25567, 4).n(Math.round(d.toLocalTime().toNanoOfDay() * 3e-7), 4);
        } else if (ty == 0x24) {
            var g = rs.getObject(i, UUID.class);
            long h = g.getMostSignificantBits();
            o.n(16, 1).n(h >>> 32, 4).n(h >>> 16, 2).n(h, 2).n(Long.reverseBytes(g.getLeastSignificantBits()), 8);
        } else {
            byte[] b = bin(ty) ? rs.getBytes(i) : rs.getString(i).getBytes(ty == 0x23 ? CP : UTF_16LE);
            if (ty < 0x70) {
                o.n(16, 1).w(new byte[24]).n(b.length, 4).w(b);
            } else {
                o.n(b.length, 2).w(b);
            }
        }
    }

    String ucs(int n) {
        return new String(bytes(2 * n), UTF_16LE);
    }

    void rpc() throws IOException {
        while (in.hasRemaining() && !attn) {
            String nm = ucs(in.getShort() & 0xFFFF);
            List<P> ps = new ArrayList<>();
            for (in.getShort(); in.hasRemaining() && (in.get(in.position()) & 255) < 0x80;) ps.add(param());
            int st = 0;
            try {
                nm = nm.substring(nm.lastIndexOf('.') + 1).toLowerCase();
                if (nm.equals("sp_executesql")) st = exec(ps);
                else if (nm.startsWith("xp_jdbc_")) xa(nm, ps);
                else if ((st = Catalog.call(this, nm, ps)) < 0) st = func(nm, ps);
            } catch (SQLException | RuntimeException e) {
                if (!attn) err(e);
                st = 2;
            }
            if (!attn) done(0xFE, st | (in.hasRemaining() ? 1 : 0), 0);
            if (in.hasRemaining()) in.get();
        }
    }

    P param() {
        P p = new P();
        p.n = ucs(in.get() & 255);
        p.o = (in.get() & 1) != 0;
        int s = in.position(), t = in.get() & 255, l;
        if (t == 0x26 || t == 0x68 || t == 0x6D) {
            in.get();
            l = in.get();
            p.v = l == 0 ? null : t == 0x68 ? (Object) (in.get() != 0) : t == 0x6D ? (Object) in.getDouble()
                : l == 4 ? (Object) in.getInt() : in.getLong();
        } else {
            boolean lg = t < 0xA0;
            in.position(in.position() + (lg ? 4 : 2) + (bin(t) ? 0 : 5));
            l = lg ? in.getInt() : in.getShort() & 0xFFFF;
            if (l != -1 && l != 0xFFFF) p.v = bin(t) ? bytes(l) : new String(bytes(l), t == 0xA7 || t == 0x23 ? CP : UTF_16LE);
        }
        p.r = Arrays.copyOfRange(m, s, in.position());
        return p;
    }

    Buf retval(int ord) {
        return out.n(0xAC, 1).n(ord, 2).n(0, 1).n(1, 1);
    }

    int exec(List<P> ps) throws IOException, SQLException {
        for (P p : ps.subList(Math.min(2, ps.size()), ps.size())) {
            try (var s = c.prepareStatement("SET " + p.n + " = ?")) {
                s.setObject(1, p.v);
                s.execute();
            }
        }
        return run((String) ps.get(0).v, 0xFF, 1) < 0 ? 2 : 0;
    }

    int func(String nm, List<P> ps) throws SQLException {
        try (var p = c.prepareStatement("CALL " + nm + "(" + "?,".repeat(ps.size()).replaceAll(",$", "") + ")")) {
            cur = p;
            for (int i = 0; i < ps.size(); i++) p.setObject(i + 1, ps.get(i).v);
            var rs = p.executeQuery();
            rs.next();
            var md = rs.getMetaData();
            int t = md.getColumnType(1);
            if (t == INTEGER || t == SMALLINT || t == TINYINT) {
                out.n(0x79, 1).n(rs.getInt(1), 4);
                for (int i = 0; i < ps.size(); i++) if (ps.get(i).o) retval(i).n(0, 4).w(ps.get(i).r);
            } else {
                val(out, ti(retval(0), md, 1, true), rs, 1);
            }
            return 0;
        } finally {
            cur = null;
        }
    }

    void xa(String nm, List<P> ps) throws SQLException {
        int rc = 0;
        Buf ov = null;
        if (nm.contains("recover")) {
            ov = new Buf();
            boolean scan = (((Number) ps.get(0).v).intValue() & 0x01000000) != 0;
            for (Tx x : srv.xa.values()) if (scan && x.prepared && ++rc > 0) ov.w(x.id);
        } else if (ps.size() > 1) {
            byte[] id = (byte[]) ps.get(0).v;
            String key = new String(id, ISO_8859_1);
            int f = ((Number) ps.get(1).v).intValue();
            boolean start = nm.contains("start");
            Tx x = srv.xa.get(key);
            if (start && (f & 0x08200000) == 0) {
                if (x != null) throw new SQLException(nm + " returns -8");
                (x = new Tx()).id = id;
                (x.c = open(db)).setAutoCommit(false);
                srv.xa.put(key, x);
            } else if (x == null) throw new SQLException(nm + " returns -4");
            else if (nm.contains("prepare")) x.prepared = true;
            else if (nm.contains("commit") && (f & 0x40000000) == 0 && !x.prepared) throw new SQLException(nm + " returns -6");
            else if (!start && !nm.contains("end")) {
                srv.xa.remove(key);
                if (nm.contains("commit")) x.c.commit();
                x.c.close();
            }
            if (start) (ov = new Buf()).w(id);
        }
        out.n(0x79, 1).n(rc, 4);
        if (ov != null) retval(0).n(0, 4).n(0xA5, 1).n(8000, 2).n(ov.size(), 2).w(ov.toByteArray());
    }

    void tm() throws SQLException {
        in.getShort();
        byte[] k = bytes(in.getShort() & 0xFFFF);
        // Cookies are looked up only among branches created here by the xp_jdbc_ procedures, not
        // through a distributed transaction coordinator as in SQL Server; an empty cookie gives
        // the session a new connection to its current database.
        Tx x = srv.xa.get(new String(k, ISO_8859_1));
        if (k.length > 0 && x == null) throw new SQLException("Unknown transaction cookie");
        own.close();
        c = (tx = x) != null ? x.c : (own = open(db));
        done(0xFD, 0, 0);
    }
}
