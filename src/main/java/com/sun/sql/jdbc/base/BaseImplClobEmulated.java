package com.sun.sql.jdbc.base;

import java.io.Reader;
import java.sql.SQLException;

import javax.sql.rowset.serial.SerialClob;

/** A Clob in memory, holding the characters of a Reader. */
public class BaseImplClobEmulated extends SerialClob {
    private static String footprint = "$Revision:   1.0  $";

    public BaseImplClobEmulated(BaseExceptions ex, Reader r) throws SQLException {
        super(BaseData.read(r, ex).toCharArray());
    }
}
