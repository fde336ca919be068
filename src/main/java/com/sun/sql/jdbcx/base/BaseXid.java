/*
 * Holds the three parts of an XA transaction branch id as given, keeping the caller's arrays
 * rather than copies. equals compares by content with any Xid implementation, and hashCode hashes
 * the same three values by content, so equal BaseXids hash alike.
 */
package com.sun.sql.jdbcx.base;

import java.util.Arrays;

import javax.transaction.xa.Xid;

/** A transaction branch id; equal to any Xid with the same three values. */
public class BaseXid implements Xid {
    private static String footprint = "$Revision:   1.0  $";

    int formatId;
    byte[] gtrid;
    byte[] bqual;

    public BaseXid(int formatId, byte[] gtrid, byte[] bqual) {
        this.formatId = formatId;
        this.gtrid = gtrid;
        this.bqual = bqual;
    }

    public int getFormatId() {
        return formatId;
    }

    public byte[] getGlobalTransactionId() {
        return gtrid;
    }

    public byte[] getBranchQualifier() {
        return bqual;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Xid)) {
            return false;
        }
        Xid x = (Xid) o;
        // Arrays.equals treats two null arrays as equal, so a null part matches only a null part.
        return formatId == x.getFormatId() && Arrays.equals(gtrid, x.getGlobalTransactionId())
            && Arrays.equals(bqual, x.getBranchQualifier());
    }

    public int hashCode() {
        return Arrays.deepHashCode(new Object[] {formatId, gtrid, bqual});
    }
}
