package com.sun.sql.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/** An error numbered as in the message file. */
public class UtilException extends Exception {
    private static String footprint = "$Revision:   1.0  $";
    private static final ResourceBundle messages = ResourceBundle.getBundle("com.sun.sql.util.Messages");
    private final int number;

    public UtilException(int number) {
        this(number, null);
    }

    public UtilException(int number, String arg) {
        super(getLocalizedReason(number, arg));
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    /** The text of message number, its {0} filled with arg. */
    public static String getLocalizedReason(int number, String arg) {
        return getLocalizedReason(number, new Object[] {arg});
    }

    /** The text of message number, its {n} filled with args. */
    public static String getLocalizedReason(int number, Object[] args) {
        return MessageFormat.format(text(String.valueOf(number), String.valueOf(number)), args);
    }

    /** The SQLState of message number: its N.state line, else HY000. */
    public static String getSQLState(int number) {
        return text(number + ".state", "HY000");
    }

    private static String text(String key, String otherwise) {
        return messages.containsKey(key) ? messages.getString(key) : otherwise;
    }
}
