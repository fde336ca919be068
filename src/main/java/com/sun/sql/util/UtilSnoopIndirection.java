package com.sun.sql.util;

import java.net.Socket;

/** Marks places in the protocol trace of a tracing socket. */
public class UtilSnoopIndirection {
    private static String footprint = "$Revision:   1.0  $";

    /** Marks text at offset of the send stream; no socket is traced, so there is nothing to mark. */
    public static void addTextToSendStream(Socket s, int offset, String text, boolean b) {
    }
}
