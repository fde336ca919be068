package com.sun.sql.util;

import java.io.InputStream;
import java.io.OutputStream;

/** Bytes written at the end and read from the start. */
public abstract class UtilTempBuffer {
    private static String footprint = "$Revision:   1.0  $";

    /** A stream that appends to this buffer. */
    public abstract OutputStream getOutputStream();

    /** A stream over this buffer from its start. */
    public abstract InputStream getInputStream();

    public abstract long getSize();

    /** Empties this buffer. */
    public abstract void truncate();
}
