package com.sun.sql.jdbc.sqlserver.tds;

import com.sun.sql.jdbc.base.BaseExceptions;
import com.sun.sql.jdbc.base.BaseWarnings;
import com.sun.sql.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.sun.sql.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import com.sun.sql.util.UtilException;
import com.sun.sql.util.UtilTransliterator;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/** The TCP connection to a SQL Server and its TDS state. */
public class TDSConnection {
    private static String footprint = "$Revision:   1.0  $";

    /** Code pages of LCID primary languages: language, code page. */
    private static final int[] LANGUAGE_CODE_PAGES = {0x01, 1256, 0x04, 936, 0x05, 1250, 0x08, 1253,
        0x0D, 1255, 0x0E, 1250, 0x11, 932, 0x12, 949, 0x15, 1250, 0x19, 1251, 0x1E, 874, 0x1F, 1254,
        0x25, 1257};

    public Socket socket;

    public BaseExceptions exceptions;

    public UtilTransliterator unicodeTransliterator = new UtilTransliterator("UTF-16LE");

    public UtilTransliterator nonUnicodeTransliterator;

    /** Bytes of long data a column caches in memory; -1: released once handed out. */
    public int maxMemoryPerLongDataCache;

    /** The server's collation, sent with character parameters. */
    public byte[] collation = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};

    String serverName;

    String authenticationMethod;

    String codePageOverride;

    int tdsVersion = 2;

    String catalog;

    /** The request whose reply is being read. */
    TDSRequest activeRequest;

    /** An attention was sent and its acknowledgement is not yet read. */
    volatile boolean attentionPending;

    /** The reply was cancelled because the query timeout expired. */
    boolean timedOut;

    private SQLServerByteOrderedDataWriter writer;

    private SQLServerByteOrderedDataReader reader;

    private final Map<Integer, UtilTransliterator> transliterators =
        new HashMap<Integer, UtilTransliterator>();

    public TDSConnection(String serverName, String portNumber, String user,
            String authenticationMethod, int replyBufferSize, int longDataCacheSize,
            String codePageOverride, Properties socketDebugProperties, BaseWarnings warnings,
            BaseExceptions exceptions) throws SQLException {
        this.serverName = serverName;
        this.authenticationMethod = authenticationMethod;
        this.maxMemoryPerLongDataCache = longDataCacheSize;
        this.codePageOverride = codePageOverride == null || codePageOverride.length() == 0
            ? null : codePageOverride;
        this.exceptions = exceptions;
        nonUnicodeTransliterator = getTransliteratorForCodePage(1252);
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(serverName, Integer.parseInt(portNumber)));
            socket.setTcpNoDelay(true);
        } catch (IOException | RuntimeException e) {
            throw exceptions.getException(7001, new String[] {serverName, portNumber, e.toString()});
        }
        writer = new SQLServerByteOrderedDataWriter(socket, nonUnicodeTransliterator,
            socketDebugProperties != null);
    }

    public SQLServerByteOrderedDataWriter getWriter() {
        return writer;
    }

    /** The reader of this connection's replies. */
    public SQLServerByteOrderedDataReader createReader() throws SQLException {
        if (reader == null) {
            try {
                reader = new SQLServerByteOrderedDataReader(this, socket.getInputStream());
            } catch (IOException e) {
                throw exceptions.getException(1018, new String[] {e.getMessage()});
            }
        }
        return reader;
    }

    public void setMessageType(int messageType) {
        writer.messageType = messageType;
    }

    /** 1 for TDS 7.0, 2 for TDS 7.1. */
    public int getTDSVersion() {
        return tdsVersion;
    }

    public String getCatalog() {
        return catalog;
    }

    public UtilTransliterator getTransliteratorForCodePage(int codePage) {
        UtilTransliterator t = transliterators.get(codePage);
        if (t == null) {
            String name = codePageOverride != null ? codePageOverride
                : Charset.isSupported("Cp" + codePage) ? "Cp" + codePage : "MS" + codePage;
            t = new UtilTransliterator(name);
            transliterators.put(codePage, t);
        }
        return t;
    }

    /** The code page of a 5-byte collation: 437 or 850 by its sort id, else by its LCID's language. */
    public int mapCollationToCodePage(byte[] collation) {
        int sortId = collation[4] & 0xFF;
        if (sortId >= 30 && sortId <= 61 && (sortId < 51 || sortId > 54)) {
            return sortId <= 34 ? 437 : 850;
        }
        for (int i = 0; i < LANGUAGE_CODE_PAGES.length; i += 2) {
            if ((collation[0] & 0xFF | (collation[1] & 0x03) << 8) == LANGUAGE_CODE_PAGES[i]) {
                return LANGUAGE_CODE_PAGES[i + 1];
            }
        }
        return 1252;
    }

    public void resetTransliteratorPool() {
        transliterators.clear();
    }

    /** Called by the reader at the start of a reply to the active request. */
    public void startReply() {
        activeRequest.replyComplete = false;
    }

    /** Sends an attention: the server cancels the current request. */
    void sendAttention() throws UtilException {
        synchronized (this) {
            attentionPending = true;
            setMessageType(6);
            writer.send();
        }
    }

    /** Called by the reader when the query timeout expires: cancels the request. */
    public void cancelOnTimeout() throws UtilException {
        timedOut = true;
        try {
            socket.setSoTimeout(0);
        } catch (IOException e) {
            throw new UtilException(1018, e.getMessage());
        }
        sendAttention();
    }

    /** Cancels the request whose reply is being read, if any. */
    public void cancel() throws SQLException {
        TDSRequest r = activeRequest;
        if (r != null && !r.replyComplete) {
            try {
                sendAttention();
            } catch (UtilException e) {
                throw exceptions.getException(e);
            }
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
