/*
 * Stores written bytes in a growing list of 8192-byte pages: the output stream appends at size and
 * starts a new page whenever size reaches a page boundary, and each input stream keeps its own
 * position and reads up to the current size. After truncate, an open input stream gets -1 on its
 * next read.
 */
package com.sun.sql.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/** A temp buffer held in pages of memory. */
public class UtilPagedTempBuffer extends UtilTempBuffer {
    private static String footprint = "$Revision:   1.0  $";
    private static final int PAGE = 8192;
    private final ArrayList<byte[]> pages = new ArrayList<>();
    private long size;

    public OutputStream getOutputStream() {
        return new OutputStream() {
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) {
                while (len > 0) {
                    // Example: with size 8190 and len 5, at is 8190 and n is 2, so two bytes
                    // finish the last page and the next pass starts a new page for the other
                    // three.
                    int at = (int) (size % PAGE), n = Math.min(len, PAGE - at);
                    if (at == 0) {
                        pages.add(new byte[PAGE]);
                    }
                    System.arraycopy(b, off, pages.get(pages.size() - 1), at, n);
                    size += n;
                    off += n;
                    len -= n;
                }
            }
        };
    }

    public InputStream getInputStream() {
        return new InputStream() {
            private long pos;

            public int read() {
                return pos < size ? pages.get((int) (pos / PAGE))[(int) (pos++ % PAGE)] & 255 : -1;
            }

            public int read(byte[] b, int off, int len) {
                if (pos >= size) {
                    return -1;
                }
                // A read never crosses a page, so it may return fewer bytes than len before the
                // end is reached.
                int at = (int) (pos % PAGE), n = (int) Math.min(Math.min(len, PAGE - at), size - pos);
                System.arraycopy(pages.get((int) (pos / PAGE)), at, b, off, n);
                pos += n;
                return n;
            }
        };
    }

    public long getSize() {
        return size;
    }

    public void truncate() {
        pages.clear();
        size = 0;
    }
}
