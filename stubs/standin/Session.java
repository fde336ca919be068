// Stand-in for SQL Server (not the real server): one client's TDS 7.1 session, its SQL handed to H2.
package standin;

import static java.nio.charset.StandardCharsets.*;
import static java.sql.Types.*;
import static org.h2.api.ErrorCode.*;

import java.io.*;
import java.math.*;
import java.net.Socket;
import java.nio.*;
import java.nio.charset.Charset;
import java.sql.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

/** Reads the client's packets on its own thread and answers its messages in order on a worker thread. */
class Session implements Runnable {
    static final byte[] COLL = {9, 4, (byte) 0xD0, 0, 0x34};
    static final Charset CP = Charset.forName("windows-1252");
    static final Pattern TR = Pattern.compile("IF @@TRANCOUNT [>=] 0 (COMMIT|ROLLBACK|BEGIN) TRAN(?: ; SAVE TRAN)? ?(.*)"),
        ISO = Pattern.compile("SET TRANSACTION ISOLATION LEVEL (.*)"), USE = Pattern.compile("(?i)USE\\s+\\[?([^\\]\\s;]+)\\]?"),
        KW = Pattern.compile("(?i)\\s*(insert|update|delete|create|drop|alter|select|set|use|exec|truncate|merge|call)\\b");
    final SQLServerStandIn srv;
    final Socket so;
    final ExecutorService ex = Executors.newSingleThreadExecutor(r -> SQLServerStandIn.daemon(r, false));
    final Buf out = new Buf();
    final Map<String, Savepoint> sp = new HashMap<>();
    volatile boolean attn;
    volatile Statement cur;
    OutputStream os;
    Connection c, own;
    Tx tx;
    String db;
    boolean ac2, cat, bye;
    byte[] m;
    ByteBuffer in;

    /** Little-endian token builder; send() cuts it into reply packets. */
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
            int p = 0, n;
            for (boolean last = false; !last && (count - p > 4088 || end); p += n) {
                n = Math.min(4088, count - p);
                last = end && p + n == count;
                os.write(new byte[] {4, (byte) (last ? 1 : 0), (byte) (n + 8 >> 8), (byte) (n + 8), 0, 0, 1, 0});
                os.write(buf, p, n);
            }
            System.arraycopy(buf, p, buf, 0, count -= p);
            if (end) os.flush();
        }
    }

    /** A distributed transaction: XID, H2 connection, state 0 active, 1 ended, 2 prepared. */
    static class Tx {
        byte[] id;
        Connection c;
        int st;
    }

    /** An RPC parameter; r: its TYPE_INFO and value as sent. */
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
            os = new BufferedOutputStream(so.getOutputStream(), 16384);
            DataInputStream is = new DataInputStream(new BufferedInputStream(so.getInputStream()));
            ByteArrayOutputStream msg = new ByteArrayOutputStream();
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
        ex.execute(() -> handle(-1, null));
        ex.shutdown();
        srv.sessions.remove(this);
    }

    /** Cancels the running H2 statement; with all, closes the socket too. */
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
        return new org.h2.Driver().connect("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1;MODE=MSSQLServer", new Properties());
    }

    void done(int tok, int st, long n) {
        out.n(tok, 1).n(st, 2).n(0, 2).n(n, 4);
    }

    void msg(int tok, int num, int cls, String s) {
        s = s.substring(0, Math.min(4000, s.length()));
        out.tok(tok, new Buf().n(num, 4).n(1, 1).n(cls, 1).n(s.length(), 2).w(s.getBytes(UTF_16LE)).b("H2").b("").n(1, 2));
    }

    void err(Exception e) {
        int k = e instanceof SQLException ? ((SQLException) e).getErrorCode() : 0;
        msg(0xAA, k == TABLE_OR_VIEW_NOT_FOUND_1 || k == TABLE_OR_VIEW_NOT_FOUND_DATABASE_EMPTY_1
            || k == TABLE_OR_VIEW_NOT_FOUND_WITH_CANDIDATES_2 ? 208 : k == COLUMN_NOT_FOUND_1 ? 207
            : k == DUPLICATE_KEY_1 ? 2627 : k == NULL_NOT_ALLOWED ? 515 : k == DIVISION_BY_ZERO_1 ? 8134
            : k == SYNTAX_ERROR_1 || k == SYNTAX_ERROR_2 ? 102 : 50000, 16, String.valueOf(e.getMessage()));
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
        int o = in.getShort(44) & 0xFFFF;
        byte[] pw = Arrays.copyOfRange(m, o, o + 2 * (in.getShort(46) & 0xFFFF));
        for (int i = 0, x; i < pw.length; i++) pw[i] = (byte) ((x = (pw[i] ^ 0xA5) & 255) << 4 | x >> 4);
        String u = str(40), d = str(68), a = "";
        for (int i = 72; i < 78; i++) a += String.format("%02X", m[i]);
        if (bye = !u.equalsIgnoreCase(srv.user) || !new String(pw, UTF_16LE).equals(srv.password)) {
            msg(0xAA, 18456, 14, "Login failed for user '" + u + "'.");
            done(0xFD, 2, 0);
            return;
        }
        db = "master";
        use(d.isEmpty() ? db : d);
        c = own = open(db);
        System.out.println("login: user " + u + ", database " + db + ", program " + str(48) + ", host " + str(36)
            + ", host process " + in.getInt(16) + ", net address " + a);
        out.tok(0xE3, new Buf().n(4, 1).b("4096").b("4096"));
        out.tok(0xE3, new Buf().n(7, 1).n(5, 1).w(COLL).n(0, 1));
        out.tok(0xAD, new Buf().n(1, 1).n(0x01000071, 4).b("Microsoft SQL Server").n(8, 1).n(0, 2).n(194, 1));
        done(0xFD, 0, 0);
    }

    static String norm(String s) {
        return s.trim().replaceAll("\\s+", " ").toUpperCase();
    }

    /** Splits on ';' outside quotes and on line breaks before a statement. */
    static List<String> split(String s) {
        List<String> l = new ArrayList<>();
        char q = 0;
        for (int i = 0, st = 0; i <= s.length(); i++) {
            char ch = i < s.length() ? s.charAt(i) : ';';
            Matcher k;
            if (q != 0) {
                if (ch == q) q = 0;
            } else if ("'\"[".indexOf(ch) >= 0) {
                q = ch == '[' ? ']' : ch;
            } else if (ch == ';' || ch == '\n' && (k = KW.matcher(s).region(i + 1, s.length())).lookingAt()
                && !(k.group(1).equalsIgnoreCase("select") && norm(s.substring(st, i)).matches("INSERT((?!VALUES|SELECT).)*|.*\\b(AS|UNION|ALL)"))) {
                if (!s.substring(st, i).isBlank()) l.add(s.substring(st, i).trim());
                st = i + 1;
            }
        }
        return l;
    }

    void batch() throws IOException {
        String s = new String(m, UTF_16LE);
        List<String> l = TR.matcher(norm(s)).matches() ? List.of(s) : split(s);
        for (int i = 0; i < l.size();) {
            if (!stmt(l.get(i), 0xFD, ++i < l.size() ? 1 : 0, null)) {
                if (!attn) done(0xFD, 2, 0);
                return;
            }
        }
        if (l.isEmpty()) done(0xFD, 0, 0);
    }

    /** The driver's fixed statements as JDBC calls; false for others. */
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
        } else if ((k = ISO.matcher(u)).matches()) {
            if (tx == null) c.setTransactionIsolation(1 << List.of("READ UNCOMMITTED", "READ COMMITTED", "REPEATABLE READ", "SERIALIZABLE").indexOf(k.group(1)));
        } else if (!(k = TR.matcher(u)).matches()) {
            return false;
        } else if (tx == null) {
            String op = k.group(1), r = k.group(2);
            if (op.equals("BEGIN")) {
                if (c.getAutoCommit()) c.setAutoCommit(!(ac2 = true));
                sp.put(r, c.setSavepoint(r));
            } else if (op.equals("ROLLBACK") && !r.isEmpty()) {
                c.rollback(sp.get(r));
            } else {
                if (!c.getAutoCommit() && op.equals("COMMIT")) c.commit();
                if (!c.getAutoCommit() && op.equals("ROLLBACK")) c.rollback();
                if (ac2 || !r.isEmpty()) c.setAutoCommit(!(ac2 = false));
            }
        }
        return true;
    }

    /** Writes a statement's result and DONE (token dt); false after an error or a cancel. */
    boolean stmt(String q, int dt, int more, List<Object> b) throws IOException {
        String u = norm(q);
        if (u.equals("SELECT @@MAX_PRECISION")) q = "SELECT 38";
        if (u.equals("SELECT @@VERSION"))
            q = "SELECT CAST('Microsoft SQL Server 2000 - 8.00.194 (stand-in over H2 '||H2VERSION()||')' AS VARCHAR(99))";
        try {
            if (attn) return false;
            if (fixed(q, u)) {
                done(dt, more, 0);
                return true;
            }
            PreparedStatement p = b == null ? null : c.prepareStatement(q);
            for (int i = 0; p != null && i < b.size(); i++) p.setObject(i + 1, b.get(i));
            try (Statement s = cur = p == null ? c.createStatement() : p) {
                long n = (p == null ? s.execute(q) : p.execute()) ? rows(s.getResultSet()) : s.getUpdateCount();
                if (!attn) done(dt, 0x10 | more, n);
            }
        } catch (SQLException | RuntimeException e) {
            if (!attn) err(e);
            return false;
        } finally {
            cur = null;
        }
        return !attn;
    }

    long rows(ResultSet rs) throws SQLException, IOException {
        ResultSetMetaData md = rs.getMetaData();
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

    /** Writes user type, flags, TYPE_INFO; returns TDS type | length << 8 | scale << 16. */
    static int ti(Buf o, ResultSetMetaData md, int i, boolean rv) throws SQLException {
        int t = md.getColumnType(i), p = md.getPrecision(i), s = Math.max(0, md.getScale(i)), k;
        String nm = md.getColumnTypeName(i);
        switch (nm.equals("DECFLOAT") ? DOUBLE : t) {
            case TINYINT: k = 0x126; break;
            case SMALLINT: k = 0x226; break;
            case INTEGER: k = 0x426; break;
            case BIGINT: k = 0x826; break;
            case BOOLEAN: case BIT: k = 0x168; break;
            case REAL: k = 0x46D; break;
            case FLOAT: case DOUBLE: k = 0x86D; break;
            case NUMERIC: case DECIMAL:
                p = Math.max(1, Math.min(p, 38));
                k = 0x116A | (s = Math.min(s, p)) << 16;
                break;
            case TIME: k = 0x1086F; break;
            case DATE: case TIMESTAMP: case TIMESTAMP_WITH_TIMEZONE: k = 0x86F; break;
            case CLOB: k = rv ? 0xE7 : 0x23; break;
            case BINARY:
                if (nm.equals("UUID") || p <= 8000) {
                    k = nm.equals("UUID") ? 0x1024 : 0xAD;
                    break;
                }
            case VARBINARY: case BLOB: k = p <= 8000 || rv ? 0xA5 : 0x22; break;
            case CHAR:
                if (p <= 4000) {
                    k = 0xEF;
                    break;
                }
            default: k = p <= 4000 || rv ? 0xE7 : 0x63;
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

    static void val(Buf o, int k, ResultSet rs, int i) throws SQLException {
        int ty = k & 255, n = k >> 8 & 255;
        byte[] b;
        if (rs.getObject(i) == null) {
            o.n(ty > 0xA0 ? 0xFFFF : 0, ty > 0xA0 ? 2 : 1);
        } else if (ty == 0x26) {
            o.n(n, 1).n(rs.getLong(i), n);
        } else if (ty == 0x68) {
            o.n(1, 1).n(rs.getBoolean(i) ? 1 : 0, 1);
        } else if (ty == 0x6D) {
            o.n(n, 1).n(n == 4 ? Float.floatToIntBits(rs.getFloat(i)) : Double.doubleToLongBits(rs.getDouble(i)), n);
        } else if (ty == 0x6A) {
            BigInteger u = rs.getBigDecimal(i).setScale(k >> 16, RoundingMode.HALF_UP).unscaledValue();
            o.n(17, 1).n(u.signum() + 2 >> 1, 1).n(u.abs().longValue(), 8).n(u.abs().shiftRight(64).longValue(), 8);
        } else if (ty == 0x6F) {
            LocalDateTime d = k >> 16 == 1 ? rs.getObject(i, LocalTime.class).atDate(LocalDate.of(1900, 1, 1))
                : rs.getTimestamp(i).toLocalDateTime();
            o.n(8, 1).n(d.toLocalDate().toEpochDay() + 25567, 4).n(Math.round(d.toLocalTime().toNanoOfDay() * 3e-7), 4);
        } else if (ty == 0x24) {
            UUID g = (UUID) rs.getObject(i);
            long h = g.getMostSignificantBits();
            o.n(16, 1).n(h >>> 32, 4).n(h >>> 16, 2).n(h, 2).n(Long.reverseBytes(g.getLeastSignificantBits()), 8);
        } else if (ty == 0xA5 || ty == 0xAD) {
            o.n((b = rs.getBytes(i)).length, 2).w(b);
        } else if (ty < 0x70) {
            b = ty == 0x22 ? rs.getBytes(i) : rs.getString(i).getBytes(ty == 0x23 ? CP : UTF_16LE);
            o.n(16, 1).w(new byte[24]).n(b.length, 4).w(b);
        } else {
            o.n((b = rs.getString(i).getBytes(UTF_16LE)).length, 2).w(b);
        }
    }

    void rpc() throws IOException {
        while (in.hasRemaining() && !attn) {
            if ((in.get(in.position()) & 255) >= 0x80) {
                in.get();
                continue;
            }
            String nm = new String(bytes(2 * (in.getShort() & 0xFFFF)), UTF_16LE);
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
        }
    }

    P param() {
        P p = new P();
        p.n = new String(bytes(2 * (in.get() & 255)), UTF_16LE);
        p.o = (in.get() & 1) != 0;
        int s = in.position(), t = in.get() & 255, l;
        if (t > 0x23 && t < 0x70 && t != 0x63) {
            in.get();
            l = in.get();
            p.v = l == 0 ? null : t == 0x68 ? (Object) (in.get() != 0) : t == 0x6D ? (l == 4 ? (Object) in.getFloat() : in.getDouble())
                : t != 0x26 ? bytes(l) : l == 1 ? (Object) (in.get() & 255) : l == 2 ? (Object) in.getShort()
                : l == 4 ? (Object) in.getInt() : in.getLong();
        } else {
            boolean lg = t < 0xA0, bin = t == 0x22 || t == 0xA5 || t == 0xAD;
            in.position(in.position() + (lg ? 4 : 2) + (bin ? 0 : 5));
            l = lg ? in.getInt() : in.getShort() & 0xFFFF;
            if (l != -1 && l != 0xFFFF) p.v = bin ? bytes(l) : new String(bytes(l), t == 0xA7 || t == 0xAF || t == 0x23 ? CP : UTF_16LE);
        }
        p.r = Arrays.copyOfRange(m, s, in.position());
        return p;
    }

    Buf retval(int ord) {
        return out.n(0xAC, 1).n(ord, 2).n(0, 1).n(1, 1);
    }

    int exec(List<P> ps) throws IOException {
        Map<String, Object> v = new HashMap<>();
        for (P p : ps.subList(Math.min(2, ps.size()), ps.size())) v.put(p.n.toUpperCase(), p.v);
        for (String q : split((String) ps.get(0).v)) {
            List<Object> b = new ArrayList<>();
            StringBuffer sb = new StringBuffer();
            Matcher k = Pattern.compile("@\\w+").matcher(q);
            for (String n; k.find();) {
                if (v.containsKey(n = k.group().toUpperCase())) {
                    b.add(v.get(n));
                    k.appendReplacement(sb, "?");
                }
            }
            if (!stmt(k.appendTail(sb).toString(), 0xFF, 1, b)) return 2;
        }
        return 0;
    }

    /** Other procedures are H2 functions; an integer result is the return status. */
    int func(String nm, List<P> ps) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("CALL " + nm + "(" + "?,".repeat(ps.size()).replaceAll(",$", "") + ")")) {
            cur = p;
            for (int i = 0; i < ps.size(); i++) p.setObject(i + 1, ps.get(i).v);
            ResultSet rs = p.executeQuery();
            rs.next();
            ResultSetMetaData md = rs.getMetaData();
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

    /** master..xp_jdbc_*: a DTC of sorts, an H2 connection per XID. */
    void xa(String nm, List<P> ps) throws SQLException {
        Map<String, Tx> all = srv.xa;
        int rc = 0, e = 0;
        Buf ov = null;
        if (nm.contains("recover")) {
            ov = new Buf();
            for (Tx x : all.values()) if (x.st == 2 && ++rc > 0) ov.w(x.id);
        } else if (ps.size() > 1) {
            byte[] id = (byte[]) ps.get(0).v;
            String key = new String(id, ISO_8859_1);
            int f = ((Number) ps.get(1).v).intValue(), join = f & 0x08200000;
            Tx x = all.get(key);
            try {
                if (nm.contains("start")) {
                    if (join == 0 && x == null) {
                        (x = new Tx()).id = id;
                        (x.c = open(db)).setAutoCommit(false);
                        all.put(key, x);
                    }
                    e = x == null ? -4 : join == 0 && x.id != id ? -8 : 0;
                    if (e == 0) {
                        x.st = 0;
                        (ov = new Buf()).w(id);
                    }
                } else if (x == null) e = -4;
                else if (nm.contains("end")) x.st = 1;
                else if (nm.contains("prepare")) x.st = 2;
                else if (nm.contains("commit") && (f & 0x40000000) == 0 && x.st != 2) e = -6;
                else {
                    all.remove(key);
                    if (nm.contains("commit")) x.c.commit();
                    x.c.close();
                }
            } catch (SQLException s) {
                e = -3;
            }
        }
        if (e < 0) throw new SQLException(nm + " returns " + e);
        out.n(0x79, 1).n(rc, 4);
        if (ov != null) retval(0).n(0, 4).n(0xA5, 1).n(8000, 2).n(ov.size(), 2).w(ov.toByteArray());
    }

    void tm() throws SQLException {
        in.getShort();
        byte[] k = bytes(in.getShort() & 0xFFFF);
        Tx x = srv.xa.get(new String(k, ISO_8859_1));
        if (k.length > 0 && x == null) throw new SQLException("Unknown transaction cookie");
        own.close();
        c = (tx = x) != null ? x.c : (own = open(db));
        done(0xFD, 0, 0);
    }
}
