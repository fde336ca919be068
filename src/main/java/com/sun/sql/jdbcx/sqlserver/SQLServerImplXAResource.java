/*
 * Carries out XA operations for SQL Server by running stored procedures in the master database
 * over a second connection, with one prepared callable statement per operation, indexed by the
 * operation code. open must run first: it opens that connection, prepares the statements, builds a
 * DTC request from the user connection and runs the open procedure, and close undoes this. Every
 * XA call goes through executeXaRpc, which binds the Xid in packed byte form, runs the procedure
 * and turns SQL errors or negative return codes into XAException. start keeps the cookie the
 * procedure returns and enlists the user connection with it. The matching unenlist follows end, or
 * on version 7 servers follows commit, rollback or forget.
 */
package com.sun.sql.jdbcx.sqlserver;

import com.sun.sql.jdbc.base.BaseClassUtility;
import com.sun.sql.jdbc.base.BaseConnection;
import com.sun.sql.jdbc.base.BaseConnectionProperties;
import com.sun.sql.jdbc.base.BaseExceptions;
import com.sun.sql.jdbc.sqlserver.SQLServerConnection;
import com.sun.sql.jdbc.sqlserver.tds.TDSDTCRequest;
import com.sun.sql.jdbcx.base.BaseImplXAResource;
import com.sun.sql.jdbcx.base.BaseXid;
import com.sun.sql.util.UtilDebug;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public final class SQLServerImplXAResource extends BaseImplXAResource
{
    private static String footprint = "$Revision:   3.11.1.3  $";

    /**
     * Each operation code is also the index into XP_XA and callableStatements, so their order must
     * match the array entries.
     */
    final static short XA_OPEN = 0;
    final static short XA_CLOSE = 1;
    final static short XA_START = 2;
    final static short XA_END = 3;
    final static short XA_PREPARE = 4;
    final static short XA_COMMIT = 5;
    final static short XA_ROLLBACK = 6;
    final static short XA_FORGET = 7;
    final static short XA_RECOVER = 8;

    /**
     * In every call the first parameter is the procedure's integer return code; executeXaRpc binds
     * the remaining placeholders for each operation.
     */
    final static String [] XP_XA =
    {
        "exec ? = master..xp_jdbc_open2",
        "exec ? = master..xp_jdbc_close2",
        "exec ? = master..xp_jdbc_start2 ?, ?, ?, ?, ?",
        "exec ? = master..xp_jdbc_end2 ?, ?",
        "exec ? = master..xp_jdbc_prepare2 ?, ?",
        "exec ? = master..xp_jdbc_commit2 ?, ?",
        "exec ? = master..xp_jdbc_rollback2 ?, ?",
        "exec ? = master..xp_jdbc_forget2 ?, ?",
        "exec ? = master..xp_jdbc_recover2 ?, ?, ?"
    };

    /**
     * Filled by open and closed by close; entries are null until open has run.
     */
    CallableStatement [] callableStatements =
    	new CallableStatement[XP_XA.length];

    BaseConnectionProperties connectProps;
    int timeout;

    SQLServerDataSource ds;
    SQLServerConnection txnConn;

    /**
     * Set by the last recover call: the number of Xids and the packed bytes that hold them.
     */
    int nXids;
    byte [] xidBytes;
    /**
     * Returned by the start procedure and passed to enlistConnection.
     */
    byte [] cookie;

    boolean enlisted = false;

    /**
     * Set in open from the product version; it decides whether unenlist follows end or follows
     * commit, rollback and forget.
     */
    boolean isServer7 = true;

    TDSDTCRequest request = null;

    /**
     * Last SQLException caught by executeXaRpc, reset on each call, so open and close can rethrow
     * the original exception rather than a wrapped message.
     */
    SQLException sqlEx = null;

    /**
     * Set by start; end uses it to swallow a resource-manager error when the branch was joined.
     */
    boolean startedWithJoin = false;

    public SQLServerImplXAResource (SQLServerDataSource ds, BaseConnection c)
    {
        connection = c;
        connectProps = connection.getConnectProperties();
        this.ds = ds;
    }

    protected boolean recoverReturnsAllXidsAtOnce()
    {
        return false;
    }

    protected void open() throws SQLException
    {
        requiredLocalAutoCommit = 1;
		
		    txnConn = new SQLServerConnection();
		    
        // Properties for the procedure connection, which sends string parameters as Unicode.
        BaseConnectionProperties props = connectProps.copy();
        props.put("sendStringParametersAsUnicode", "true");
        
        txnConn.open(
            props,
            new BaseExceptions(BaseClassUtility.getRootName(this.toString(),
                               "ImplXAResource")),
            new UtilDebug());

        txnConn.setTransactionIsolation(2112);

        String version = txnConn.getMetaData().getDatabaseProductVersion();
        isServer7 = false;
        // Any other version string counts as a later server.
        if (version.startsWith("Microsoft SQL Server  7.00")) {
            isServer7 = true;
        }
        
        // The DTC request comes from the user connection, not txnConn, so enlistment acts on the
        // connection the application uses while the procedures run on txnConn.
        request = ((SQLServerConnection) connection).createTDSDTCRequest();
        
       	// Statements are prepared once here and reused by every later call.
       	for (int i = 0; i < XP_XA.length; i++)
       	{
       	    callableStatements[i] = txnConn.prepareCall (XP_XA[i]);
       	}

       	try {
    	    executeXaRpc (XA_OPEN);
    	} catch (XAException e) {
            // The XAException from the open procedure is turned back into a SQLException,
            // preferring the original one.
            if (sqlEx != null) {
                throw sqlEx;
            } else {
                throw new SQLException(e.getMessage());
            }
    	}
    }

    protected void close() throws SQLException
    {
   	    try {
	        executeXaRpc (XA_CLOSE);
        } catch (XAException e) {
	        if (sqlEx != null) {
                throw sqlEx;
	        } else {
                throw new SQLException(e.getMessage());
	        }
        } finally {
			// Cleanup runs whether or not the close procedure failed; its own errors are ignored,
			// so only the close failure, if any, reaches the caller.
			try	{
			    for (int i = 0; i < XP_XA.length; i++)
			        callableStatements[i].close();

			    request = null;
			    txnConn.close();
			    txnConn = null;
		    } catch (Exception e) { /* Ignore close exception */ }
   	    }
    }

    protected void start(Xid xid, int flags) throws XAException
    {
        // While enlisted, only a start with TMNOFLAGS is refused, as a protocol error built from
        // message 7018; other flags go on.
        if (enlisted){
            if (flags == XAResource.TMNOFLAGS){
                XAException e = new XAException(exceptions.getException(7018).getMessage());
                e.errorCode = XAException.XAER_PROTO;
                throw e;
            }
        }
        startedWithJoin = (flags & XAResource.TMJOIN) != 0;
            
       	// The procedure runs before enlist so that the cookie comes from this start.
       	executeXaRpc(XA_START, xid, flags);
       	
        // enlist returns at once if already enlisted, so a join or resume keeps the current
        // enlistment.
        enlist();		
    }

    protected void end(Xid xid, int flags) throws XAException
    {
        try{
       	    executeXaRpc(XA_END, xid, flags);
            // On version 7 servers the connection stays enlisted after end; commit, rollback and
            // forget unenlist it instead.
            if (!isServer7)
            	unenlist();
               
        }
        catch (XAException e){
            // A resource-manager error from end is ignored only for a branch started with TMJOIN;
            // any other error is rethrown.
            if (!startedWithJoin || e.errorCode != XAException.XAER_RMERR)
               throw e;
        }            
    }

    protected int prepare(Xid xid) throws XAException
    {
        // Negative codes have already been thrown by executeXaRpc, so only zero or positive codes
        // are returned.
        return executeXaRpc(XA_PREPARE, xid, 0);
    }

    protected void commit(Xid xid, boolean onePhase) throws XAException
    {
        int flags = 0;

        // TMONEPHASE reaches the commit procedure as its flags parameter.
        if (onePhase)
            flags = XAResource.TMONEPHASE;

        executeXaRpc(XA_COMMIT, xid, flags);
        if (isServer7)
        {
            unenlist();
        }
    }

    protected void rollback(Xid xid) throws XAException
    {
        executeXaRpc(XA_ROLLBACK, xid, 0);
        if (isServer7)
        {
            unenlist();
        }
    }

    protected void forget(Xid xid) throws XAException
    {
       	executeXaRpc(XA_FORGET, xid, 0);
       	if (isServer7)
        {
            unenlist();
        }
    }

    protected Xid [] recover(int flags) throws XAException
    {
        executeXaRpc (XA_RECOVER, null, flags);

        int pos = 0;
        BaseXid [] b_xid = new BaseXid [nXids];

        for (int i = 0; i < nXids; i++)
        {
            // Each Xid has the layout written by getXidBytes. For example, the bytes 01 00 00 00
            // 02 01 AA BB CC give format id 1, gtrid {AA, BB} and bqual {CC}, and pos advances by
            // 9.
            int formatid = ((xidBytes[pos + 0] & 0xFF) << (8 * 0)) +
                          ((xidBytes[pos + 1] & 0xFF) << (8 * 1)) +
                          ((xidBytes[pos + 2] & 0xFF) << (8 * 2)) +
                          ((xidBytes[pos + 3] & 0xFF) << (8 * 3));
            pos += 4;

            int gtridlen = xidBytes[pos++];
            int bqualen = xidBytes[pos++];

            byte [] gtrid = new byte [gtridlen];
            byte [] bqual = new byte [bqualen];

            System.arraycopy (xidBytes, pos, gtrid, 0, gtridlen);
            pos += gtridlen;
            System.arraycopy (xidBytes, pos, bqual, 0, bqualen);
            pos += bqualen;

            b_xid[i] = new BaseXid (formatid, gtrid, bqual);
        }

        return b_xid;
    }

   protected boolean setTransactionTimeout(int timeout) throws XAException
    {
        // Zero is accepted and negatives are rejected with XAER_INVAL.
        if (timeout < 0)
        {
            throw new XAException(XAException.XAER_INVAL);
        }

        // Only stored here; it is sent as the timeout parameter of each later start.
        this.timeout = timeout;

        return true;
    }

    protected int getTransactionTimeout() throws XAException
    {
        return timeout;
    }

    protected String getRmIdentification()throws XAException
    {
         // Joins server, port and database with underscores, as in "host_1433_db"; an unset
         // property shows as "null" through StringBuffer.append.
         String serverName = connectProps.get("serverName");
         String portNumber = connectProps.get("portNumber");
         String databaseName = connectProps.get("databaseName");
         return new StringBuffer().append(serverName).append("_").append(portNumber).
         	                 append("_").append(databaseName).toString();
    }

    /**
     * Form without an Xid, used by open and close.
     */
    final private int executeXaRpc(short op) throws XAException
    {
        return (executeXaRpc (op, null, 0));
    }

    final private int executeXaRpc (short op, Xid xid, int flags) throws XAException
    {
      	int rc = 0;
	    sqlEx = null;

	    try {
  	        CallableStatement xa = callableStatements[op];

       	    xa.registerOutParameter (1, java.sql.Types.INTEGER);
            switch (op) {
            	
            case XA_RECOVER:
                xa.setInt (2, flags);
                xa.registerOutParameter (3, java.sql.Types.BINARY);

                // The optional xaTransactionGroup property is passed as the last parameter, or as
                // SQL NULL when unset.
                if (connectProps.get("xaTransactionGroup") == null) {
                    xa.setNull (4, java.sql.Types.VARCHAR);
                } else {
                    xa.setString (4, connectProps.get("xaTransactionGroup"));
                }
		   	    break;
		   	    
            case XA_START:
                xa.registerOutParameter (4, java.sql.Types.BINARY);
              	xa.setInt (5, timeout);
              	if (connectProps.get("xaTransactionGroup") == null) {
              	    xa.setNull (6, java.sql.Types.VARCHAR);
                    xa.setBytes (2, getXidBytes(xid));
                    xa.setInt (3, flags);
              	} else {
              	    xa.setString (6, connectProps.get("xaTransactionGroup"));
                    xa.setBytes (2, getXidBytes(xid));
                    xa.setInt (3, flags);
              	}
	            break;
				
			case XA_END:
            case XA_PREPARE:
            case XA_COMMIT:
            case XA_ROLLBACK:
            case XA_FORGET:
              	xa.setBytes (2, getXidBytes(xid));
                xa.setInt (3, flags);
        		break;
       		}
      	    // Out parameters can be read only after the procedure has run.
      	    xa.executeUpdate();

       	    rc = xa.getInt(1);

	   	    switch (op) {
	   	    case XA_START:
                cookie = xa.getBytes (4);
                break;

            case XA_RECOVER:
                // For recover the return code is the number of Xids, not a status.
                nXids = rc;
                xidBytes = xa.getBytes (3);
                break;
       		}

        } catch (SQLException e) {
            sqlEx = e;
        } finally {
            // A caught SQLException becomes an XAException thrown from finally. The text after
            // "returns " is parsed as the error code, so a message ending "returns -3" gives
            // errorCode -3; without "returns" the code is XAER_RMERR.
            if (sqlEx != null) {
                
                String message = sqlEx.getMessage();
                XAException e = new XAException(message);

                // the stored procedure's return code follows "returns " in the message
                int index = message.indexOf("returns");
                if (index == -1) {
                    e.errorCode = XAException.XAER_RMERR;
                } else {
                    e.errorCode = Integer.parseInt(message.substring(index + 8));
                }
                
                throw e;
            }
        }

       	// A negative return code is thrown as an XAException with that code and an empty message;
       	// zero and positive values pass through, such as the Xid count from recover.
       	verifyReturnCode("", rc);
	    return rc;
    }

    final private void verifyReturnCode(String message, int rc) throws XAException
    {
        if (rc < 0) {
            XAException e = new XAException(message);
            e.errorCode = rc;
            throw e;
    	}
    }

    /**
     * Packs an Xid into a 4-byte little-endian format id, a gtrid length byte, a bqual length
     * byte, then the gtrid and bqual bytes. For example, format id 0x01020304 gives the first
     * bytes 04 03 02 01, and the array length is 6 plus both lengths.
     */
    private byte[] getXidBytes(Xid xid) {
        int formatID = xid.getFormatId();
        byte[] gxid =xid.getGlobalTransactionId();
        byte[] bxid = xid.getBranchQualifier();

        byte [] b_xid = new byte[6 + gxid.length + bxid.length];

        b_xid[0] = (byte) ((formatID >>> 0)  & 0xFF);
        b_xid[1] = (byte) ((formatID >>> 8)  & 0xFF);
        b_xid[2] = (byte) ((formatID >>> 16) & 0xFF);
        b_xid[3] = (byte) ((formatID >>> 24) & 0xFF);
        // One byte is enough for each length because XA limits gtrid and bqual to 64 bytes each.
        b_xid[4] = (byte) gxid.length;
        b_xid[5] = (byte) bxid.length;

        System.arraycopy (gxid, 0, b_xid, 6, gxid.length);
        System.arraycopy (bxid, 0, b_xid, 6 + gxid.length, bxid.length);

        return b_xid;
    }

    void enlist () throws XAException
    {
        // Enlist the connection in the distributed transaction identified
        // by the cookie; does nothing if it is already enlisted.
		
		synchronized (connection) {
		    if (enlisted)
		        return;

            try {
                // The isolation level is read before enlisting and set again afterwards unless it
                // was serializable.
                int savedIsolationLevel = connection.getTransactionIsolation();
                request.enlistConnection (cookie);
                if (savedIsolationLevel != Connection.TRANSACTION_SERIALIZABLE)
			    {
                	connection.setTransactionIsolation (savedIsolationLevel);
			    }
			    enlisted = true;
            } catch (SQLException ex) {
                // Any SQL failure while enlisting becomes XAER_RMERR.
                XAException e = new XAException(ex.getMessage());
                e.errorCode = XAException.XAER_RMERR;
                throw e;
            }
        }
    }

    void unenlist () throws XAException
    {
        // Unenlist the connection from the distributed transaction.
		
        synchronized (connection) {
            try {
                request.unenlistConnection();
                // The flag is cleared only after success, so a failed unenlist leaves it true.
                enlisted = false;
            } catch (SQLException ex) {
                XAException e = new XAException(ex.getMessage());
                e.errorCode = XAException.XAER_RMERR;
                throw e;
            }
        }
    }
}
