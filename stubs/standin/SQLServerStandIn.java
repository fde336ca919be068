// Stand-in for SQL Server (not the real server) that hands the SQL to H2: the TDS 7.1 listener.
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Listens on loopback, one Session per client; holds the XA transactions of all sessions. */
public class SQLServerStandIn {
    final String user, password;
    final ServerSocket ss;
    final Map<String, Session.Tx> xa = new ConcurrentHashMap<>();
    final Set<Session> sessions = ConcurrentHashMap.newKeySet();

    SQLServerStandIn(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        // Binds to the loopback address only, so unlike SQL Server it takes no clients from other
        // hosts.
        ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                for (;;) {
                    Session s = new Session(this, ss.accept());
                    sessions.add(s);
                    daemon(s).start();
                }
            } catch (IOException e) {}
        }).start();
    }

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    }

    public static SQLServerStandIn start(int port, String user, String password) throws IOException {
        return new SQLServerStandIn(port, user, password);
    }

    public int getPort() {
        return ss.getLocalPort();
    }

    public void close() {
        try {
            ss.close();
        } catch (IOException e) {}
        sessions.forEach(s -> s.close(true));
    }

    public static void main(String[] a) throws Exception {
        System.out.println("SQL Server stand-in over H2 listening on 127.0.0.1:" + start(Integer.parseInt(a[0]), a[1], a[2]).getPort());
        Thread.currentThread().join();
    }
}
