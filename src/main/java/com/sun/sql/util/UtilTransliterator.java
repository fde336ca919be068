package com.sun.sql.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Converts between characters and the bytes of one character set. */
public class UtilTransliterator {
    private static String footprint = "$Revision:   1.0  $";
    private final Charset charset;
    private final int maxBytesPerChar;

    public UtilTransliterator(String javaCharsetName) {
        charset = Charset.forName(javaCharsetName);
        maxBytesPerChar = (int) charset.newEncoder().maxBytesPerChar();
    }

    /** Encodes s; returnedLength[0] is set to the number of bytes. */
    public byte[] encode(String s, int[] returnedLength) {
        byte[] b = s.getBytes(charset);
        returnedLength[0] = b.length;
        return b;
    }

    public String decode(byte[] b, int off, int len) {
        return new String(b, off, len, charset);
    }

    /** True if every character takes getMaxBytesPerChar() bytes. */
    public boolean isFixedBytesPerChar() {
        return maxBytesPerChar == 1 || charset.name().equals("UTF-16LE");
    }

    public int getMaxBytesPerChar() {
        return maxBytesPerChar;
    }

    /** Writes len bytes of asciiChars, each one character, encoded to out. */
    public void encode(InputStream asciiChars, int len, OutputStream out) throws UtilException {
        encode(new InputStreamReader(asciiChars, StandardCharsets.ISO_8859_1), len, out);
    }

    /** Writes len characters of r encoded to out. */
    public void encode(Reader r, int len, OutputStream out) throws UtilException {
        Writer w = new OutputStreamWriter(out, charset);
        char[] buf = new char[4096];
        try {
            for (int n; len > 0; len -= n) {
                n = r.read(buf, 0, Math.min(len, buf.length));
                if (n < 0) {
                    throw new UtilException(1002);
                }
                w.write(buf, 0, n);
            }
            w.flush();
        } catch (IOException e) {
            throw new UtilException(1030);
        }
    }

    /** The characters encoded in in, as ASCII bytes ('?' for the others). */
    public InputStream decodeAsAsciiStream(InputStream in) throws UtilException {
        Reader r = decodeAsReader(in);
        return new InputStream() {
            public int read() throws IOException {
                int c = r.read();
                return c > 127 ? '?' : c;
            }
        };
    }

    public Reader decodeAsReader(InputStream in) throws UtilException {
        return new InputStreamReader(in, charset);
    }
}
