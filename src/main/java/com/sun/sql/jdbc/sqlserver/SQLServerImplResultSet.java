package com.sun.sql.jdbc.sqlserver;

import com.sun.sql.jdbc.base.BaseData;
import com.sun.sql.jdbc.base.BaseImplBlobEmulated;
import com.sun.sql.jdbc.base.BaseImplClobEmulated;
import com.sun.sql.jdbc.base.BaseImplResultSet;
import com.sun.sql.jdbc.sqlserver.tds.TDSConnection;
import com.sun.sql.jdbc.sqlserver.tds.TDSRequest;
import com.sun.sql.util.UtilException;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 *  The SQLServerImplResultSet class implements result set access
 *  for SQLServer on top of a TDS request.
 *
 *  @see java.sql.ResultSet
 *
 *  @see SQLServerImplStatement
 *
 */
public class SQLServerImplResultSet extends BaseImplResultSet {
    private static String footprint = "$Revision:   3.13.1.0  $";

    /** Request the rows are read from */

    TDSRequest tdsRequest;

    /**
     * true if the this result set is no longer valid
     */
    boolean isClosed;

    //------------------------------------------------------------------------

    /**
     *  Resets this result set so that it can be reused.
     */
    public void reset() {
        // Clearing the request link means a pooled instance holds no reference to the previous
        // reply. initialize() must be called before the next fetch.
        super.reset();
        this.isClosed = false;
        this.tdsRequest = null;
    }

    /**
     *  Associates this result set with the given TDS request.
     */
    public void initialize(TDSRequest request) {
        tdsRequest = request;
    }

    /**
     *
     * Completes row processing on the underlying request and marks
     * this result set as closed.
     *
     */
    public void internalClose() throws SQLException {

        // If this throws, isClosed stays false, so a later close() tries again.
        tdsRequest.completeRowProcessing(warnings);

        isClosed = true;

    }

    /**
     *
     * Closes this result set and returns it to the connection for reuse.
     */

    public void close() throws SQLException {
        // fetchAtPosition may already have closed it at the end of the rows; this check keeps row
        // processing from being completed twice.
        if (isClosed == false)
            internalClose();

        reset();

        // After reset the object goes back to the connection's pool, so the caller must not use it
        // after close().
        getConnection().putImplResultSet(this);
    }

    /**
     * Return the TDS connection of the statement this result set belongs to.
     * @return tds connection
     */

    public TDSConnection getTDSConnection() {
		return ( (SQLServerImplStatement ) implStatement ).conn;
    }
    
    /**
     *  Reports accessibility of columns: 1 if the reply can only be
     *  read from left to right, 2 if columns can be accessed in
     *  random order.
     */
    public int getColumnAccess() {
    	// Columns can be read in any order only when there are no long columns or long data is
    	// cached (a limit of 0 or above).
    	if( tdsRequest.hasLongColumns() && (tdsRequest.conn.maxMemoryPerLongDataCache < 0)) {
  	  		// Long data is not cached, so the reply has to be read in order
    		return 1;
    	} else {
    		return 2;
    	}
     }

    /**
     *  Returns the connection this result set belongs to.
     *
     *  @return SQLServerConnection
     */
    protected SQLServerConnection getConnection() {
        return ((SQLServerImplConnection) (implStatement.implConnection)).connection;
    }

    /**
     *  Fetches the next row. Closes this result set and returns
     *  false when there are no more rows.
     */
    public boolean fetchAtPosition(int rows) throws SQLException {

        // Once the rows are exhausted, further calls return false without touching the request.
        if (isClosed)
            return false;

        if (tdsRequest.getRow(warnings)) {
            return true;
        } else {
            // Reaching the end closes the result set at once. The rows argument is not used.
            internalClose();

            return false;
        }
    }

    /**
     *  Gets the given column of the current row, adjusting metadata
     *  result sets and long data as needed.
     *
     *  @exception java.sql.SQLException
     *
     */
    public BaseData getData(int columnIndex, int jdbcType) throws SQLException {

        // For metadata result sets some columns are replaced by new
        // BaseData values holding the adjusted value.

        tdsRequest.getColumnDataForRow(columnIndex, jdbcType);

        // The cases below adjust particular columns; any other value returns the column data as
        // read.
        switch (implStatement.databaseMetaDataResultSet) {

        case 1:
            // Return nulls for columns beyond what we have.

            if (columnIndex > 5) {
                return new BaseData();
            }

            break;

        case 2:
            // Map the ODBC data type column to its JDBC type and return
            // nulls for columns beyond what we have.

            if (columnIndex == 5) {
                short st = tdsRequest.getColumn(columnIndex).data.getShort( exceptions); 
                st = SQLServerImplDatabaseMetaData.mapODBCTypeToJDBCType(st);
                // The mapped type goes into a new BaseData, so the column's own data keeps the
                // server's value.
                BaseData tempdata = new BaseData();
                tempdata.setShort(st);
                return tempdata;
            }

            if (columnIndex > 18) {
                return new BaseData();
            }

            break;

        // The OdbcDataType column is constrained to return the JDBC data type.
        case 6:

            if (columnIndex == 6) {
                short st = tdsRequest.getColumn(columnIndex).data.getShort(exceptions);
                st = SQLServerImplDatabaseMetaData.mapODBCTypeToJDBCType(st);
                BaseData tempdata = new BaseData();
                tempdata.setShort(st);
                return tempdata;
            }

            break;

        // The OdbcDataType column is constrained to return the JDBC data type.
        case 7:
        case 18:

            if (columnIndex == 3) {
                short st = tdsRequest.getColumn(columnIndex).data.getShort(exceptions);
                st = SQLServerImplDatabaseMetaData.mapODBCTypeToJDBCType(st);
                BaseData tempdata = new BaseData();
                tempdata.setShort(st);
                return tempdata;
            }

            break;

        case 13:
            // Replace null values of columns 4 and 8 with defaults.

            if (columnIndex == 4) {
                if (tdsRequest.getColumn(columnIndex).data.isNull) {
                    BaseData tempdata = new BaseData();
                    tempdata.setBoolean(false);
                    return tempdata;
                }
            } else if (columnIndex == 8) {

                if (tdsRequest.getColumn(columnIndex).data.isNull) {
                    BaseData tempdata = new BaseData();
                    tempdata.setInteger(0);
                    return tempdata;
                }
            }

            break;

        case 15:
            // Columns 1 and 2 are swapped for this result set.
            int alternateColIndex = columnIndex;

            if (columnIndex == 1) {
                // Column 1 returns column 2's data, which the read above did not cover, so column
                // 2 is read here.
                alternateColIndex = 2;

                // read the data of column 2 before it is returned
                tdsRequest.getColumnDataForRow( alternateColIndex,  jdbcType);

            } else if (columnIndex == 2) {
                alternateColIndex = 1;
            }

            // Control falls through into default, which only breaks, so the swapped index is used
            // for the column lookup below.
            columnIndex = alternateColIndex;

        default:
            break;
        }

        /**
         * Perform Long Data caching
         */
        SQLServerColumn column = tdsRequest.getColumn(columnIndex);

        if (column.isLongColumn()) {

            // Type 34 allows BLOB or a binary stream, and type 99 allows CLOB or a character
            // stream. Other long types allow CLOB, an ASCII stream or a character stream. Any
            // other requested type becomes the stream form.
            int targetType;

            if(column.TDSType == 34) {
              
              // Either a Blob or a binary stream.
               if (jdbcType == BaseData.BLOB) {
               		targetType = BaseData.BLOB;
               } else {
               		targetType = BaseData.BINARYSTREAM;
               }
            } else if ( column.TDSType == 99 ) {
            		// get clob on a ntext column
                if ( jdbcType == BaseData.CLOB) {
                    targetType = BaseData.CLOB;
                }
                else {
                    // any other access reads a character stream.
                    targetType = BaseData.CHARACTERSTREAM;
                }
            } else {
            	// other long columns
                if (jdbcType == BaseData.CLOB) {
                    targetType = BaseData.CLOB;
                } else if (jdbcType == BaseData.ASCIISTREAM) {
                    targetType = BaseData.ASCIISTREAM;
                } else
                    targetType = BaseData.CHARACTERSTREAM;
                
            }

            if (column.isLongDataCached()) {

                TDSConnection tc = getTDSConnection();

                try {

                    InputStream inputStream = column.getLongData().getInputStream();

                    switch (column.TDSType) {
                    case 34:
                    {
                        
                        if (targetType == BaseData.BLOB) {
                            BaseImplBlobEmulated blob = new BaseImplBlobEmulated(exceptions, column.getLongData());
                            column.data.setBlob(blob);
                            
                        } else {
                        	// the cached input stream is handed out directly.
                            column.data.setBinaryStream(inputStream);
                        }

                        break;
                    }
                    case 35: {
                        if (targetType == BaseData.ASCIISTREAM) {
                            // targetType is always one of these three here, so exactly one branch
                            // sets the data.
                            InputStream asciiStream = column.nonUnicodeCharTransliterator.decodeAsAsciiStream(inputStream);
                            column.data.setASCIIStream(asciiStream);
                        } else if (targetType == BaseData.CHARACTERSTREAM) {
                        	 Reader r = column.nonUnicodeCharTransliterator.decodeAsReader(inputStream);
                             column.data.setCharacterStreamReader(r);
                        } else if (targetType == BaseData.CLOB) {
                            BaseImplClobEmulated clob = new BaseImplClobEmulated(exceptions, column.nonUnicodeCharTransliterator.decodeAsReader(inputStream)); 
                            column.data.setClob(clob);
                        }
                        break;
                    }
                    case 99:
                        {

                        if (targetType == BaseData.CLOB) {
                            // Type 99 decodes with the connection's Unicode transliterator, while
                            // type 35 uses the column's own non-Unicode one.
                            BaseImplClobEmulated clob = new BaseImplClobEmulated(exceptions, tc.unicodeTransliterator.decodeAsReader(inputStream));
                            column.data.setClob(clob);
                        } else {
                            Reader r = tc.unicodeTransliterator.decodeAsReader(inputStream);
                            column.data.setCharacterStreamReader(r);
                        }
                        break;
                    }
                    default:
                        break;
                    }

                    // Only Blob and Clob results release the cache; stream results leave it
                    // untouched. With the limit at -1 the cache is freed now. Otherwise it is
                    // freed at the next fetch, so it stays in place until the row moves on.
                    if ((targetType == BaseData.BLOB) || (targetType == BaseData.CLOB)) {
                        if ( tc.maxMemoryPerLongDataCache == -1) {
                            // release the cached long data now
                            column.resetLongData();
                        } else {

                            column.resetLongDataAtNextFetch = true;
                        }

                    }
                    
                } catch (UtilException ex) {
                    // Decoding failures surface to the caller as SQLException.
                    throw exceptions.getException (ex);
                }
            }

            else if (column.data.isNull) {
                // A null long column is typed to the requested target, so a stream or LOB request
                // gets a null of that type.
                column.data.setNull(targetType);
            }

        }

        // For case 15, columns 1 and 2 return the swapped column's data.
        return column.data;
    }

}
