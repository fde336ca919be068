package com.sun.sql.jdbc.base;

import com.sun.sql.util.UtilTempBuffer;

import java.sql.SQLException;

import javax.sql.rowset.serial.SerialBlob;

/** A Blob in memory, holding the bytes of a temp buffer. */
public class BaseImplBlobEmulated extends SerialBlob {
    private static String footprint = "$Revision:   1.0  $";

    public BaseImplBlobEmulated(BaseExceptions ex, UtilTempBuffer data) throws SQLException {
        super(BaseData.read(data.getInputStream(), ex));
    }
}
