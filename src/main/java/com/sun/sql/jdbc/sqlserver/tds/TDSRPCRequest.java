package com.sun.sql.jdbc.sqlserver.tds;

import com.sun.sql.jdbc.base.BaseData;
import com.sun.sql.jdbc.base.BaseParameter;
import com.sun.sql.jdbc.base.BaseWarnings;
import com.sun.sql.jdbc.sqlserver.SQLServerByteOrderedDataReader;
import com.sun.sql.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import com.sun.sql.util.UtilException;
import com.sun.sql.util.UtilTransliterator;
import com.sun.sql.util.UtilVectorUnsynced;

import java.sql.SQLException;

/**
 * This class encapsulates forming and executing a TDS RPC request.
 */
public class TDSRPCRequest extends TDSRequest {

	private static String footprint = "$Revision:   3.21.1.4  $";

	// vector of RPC parameter sets, for batch
	protected UtilVectorUnsynced baseParamSets;

	protected int maxPrecision;

	// true if parameters are sent as n[char|varchar|text] types.
	protected boolean sendStringParametersAsUnicode;

	// Default type used in parameter registration
	protected int receiveStringParameterType;

	/**
	 * Parameters for the RPC call
	 */
	protected UtilVectorUnsynced parameters;

	/**
	 * Parameters passed in from the user
	 */
	public UtilVectorUnsynced userParameters;

	/**
	 * Name of RPC procedure to call.
	 */
	public String procedureName = null;

	protected int RPCOptions = 0;

	private int[] returnValueType;

	private int numReturnedParameters;

	private BaseData udfReturnParamData;

	/**
	 * Constructs a new TDSRPCRequest
	 */
	public TDSRPCRequest(
		TDSConnection con,
		SQLServerByteOrderedDataReader dataReader,
		SQLServerByteOrderedDataWriter dataWriter) {
		super(
			con,
			dataReader,
			dataWriter,
			3);
		parameters = new UtilVectorUnsynced();
		userParameters = new UtilVectorUnsynced();
		returnValueType = new int[1];
	}

	/**
	 * Reset the request
	 */
	public void reset() {
		// userParameters are left as they are; only parameters are cleared.
		parameters.removeAllElements();
		// With no procedure name, submitRequest sends without encoding a call.
		procedureName = null;
		RPCOptions = 0;
		resultType = 0;
	}

	/**
	 * Add the user parameters to the parameters list from the RPC statement.
	 */
	protected void addUserParametersToRPC() {
		// Appends in user order. Call this after addRPCToBatch, because that method clears
		// parameters.
		for (int i = 0; i < userParameters.size(); i++) {
			addRPCParameter((TDSRPCParameter) userParameters.get(i));
		}
	}

	/**
	 * Add a parameter from the user
	 */
	protected void addUserParameter(TDSRPCParameter param) {
		userParameters.addElement(param);
	}

	/**
	 * Get the userParameters elements.
	 */
	public UtilVectorUnsynced getUserParameters() {
		return userParameters;
	}

	/**
	 * Create and send RPC packet to server
	 */
	public void encodeRPCCall(boolean cursor) throws SQLException {
		try {
			conn.setMessageType(messageType);

			if (!cursor) {
				// Leading marker byte, omitted for cursor calls
				writer.writeInt8(-128);
			}

			// The length is a count of characters, not bytes. For example, a 4-character name
			// writes 4 and then 8 bytes of UCS-2.
			writer.writeInt16(procedureName.length());
			writer.writeStringAsUCS2(procedureName);

			writer.writeInt16(RPCOptions);

			int numParams = parameters.size();

			// Parameters go out in list order. getOutputParam depends on that same order to match
			// returned values to OUTPUT parameters.
			for (int i = 0; i < numParams; i++) {
				((TDSRPCParameter) parameters.elementAt(i)).write(
					conn,
					writer);
			}

			// Used to prevent adding parameters twice.
			procedureName = null;
		} catch (UtilException exception) {
			throw conn.exceptions.getException(exception);
		}
	}

	/**
	 * Add an RPC to the batch
	 */
	public void addRPCToBatch(String procName, int options) {
		procedureName = procName;
		RPCOptions = options;
		// Parameters for this call must be added after this point. Any earlier ones are dropped.
		parameters.removeAllElements();
	}

	/**
	 * Add an RPC parameter to the batch and/or RPC call
	 */
	public void addRPCParameter(TDSRPCParameter param) {
		parameters.addElement(param);
	}

	/**
	 * Remove the last RPC from the batch.
	 */
	public void removeLastRPCFromBatch() {
		// Parameters already added stay in the list. Because the name is null, submitRequest does
		// not encode them.
		procedureName = null;
	}

	/**
	 * Retrieve the data from the nth OUTPUT parameter.
	 * 
	 * Note that TDSRPCparameter.data is also stored in the BaseParameter data.
	 * That is, BaseParameter.data -> TDSRPCPArameter.data. Not sure why this is
	 * so, but populating CallableStatement OUTPUT parameters is simple if this
	 * method is called to get the parameter than calling parameter.populate().
	 */
	public TDSRPCParameter getOutputParam(int paramNum) {
		// paramNum is 1-based and counts only OUTPUT parameters. With [in, out, in, out], paramNum
		// 2 returns the fourth element. Returns null when there are fewer outputs.
		int numParams = parameters.size();
		int outputIndex = 0;
		for (int i = 0; i < numParams; i++) {
			TDSRPCParameter param =
				(TDSRPCParameter) parameters.elementAt(i);
			if (param.isOutput) {
				outputIndex++;
				if (outputIndex == paramNum) {
					return param;
				}
			}
		}
		return null;
	}

	/**
	 * Retrieve the data from the nth OUTPUT parameter.
	 * 
	 * Note that TDSRPCparameter.data is also stored in the BaseParameter data.
	 * That is, BaseParameter.data -> TDSRPCPArameter.data. Not sure why this is
	 * so, but populating CallableStatement OUTPUT parameters is simple if this
	 * method is called to get the parameter than calling parameter.populate().
	 */
	public TDSRPCParameter getUserOutputParam(int paramNum) {
		// This walks userParameters, which reset() leaves intact, instead of the per-call
		// parameters list.
		int numParams = userParameters.size();
		int outputIndex = 0;
		for (int i = 0; i < numParams; i++) {
			TDSRPCParameter param =
				(TDSRPCParameter) userParameters.elementAt(i);

			if (param.isOutput) {
				outputIndex++;
				if (outputIndex == paramNum) {
					return param;
				}
			}
		}
		return null;
	}

	/**
	 * RPC statements have RETURNVALUE tokens for any OUTPUT parameters. This
	 * method will read the parameter number, length, data type and then the
	 * data itself into the correct parameter.
	 */
	void processReturnValue() throws SQLException {
		try {
			int length, precision;
			byte type;
			short scale;

			// Read length of tokendata bytes to follow.
			length = reader.readInt16();
			// One byte of the token has already been consumed, so only length - 1 bytes are
			// discarded. This keeps the reader aligned on the next token.
			if (reader.readInt8() != 0) {
				// This is not an RPC return value.
				reader.readAndDiscardBytes(length - 1);
				return;
			}

			// Skip param id.
			reader.readInt8();

			// Skip status and user type
			reader.readInt16();
			reader.readInt16();

			// Get the type for this return value.
			precision = 0;
			scale = 0;
			type = reader.readInt8();
			// For the two-byte-length types, precision carries that length into getReturnedValue.
			// The one-byte lengths are read only to advance the stream.
			switch (type) {
				// Types with a two-byte length
				case -91 :
				case -89 :
				case -83 :
				case -81 :
				case -25 :
				case -17 :
					precision = reader.readUnsignedInt16();
					break;

				// Types with a one-byte length
				case 36 :
				case 38 :
				case 104 :
				case 109 :
				case 111 :
					reader.readUnsignedInt8();
					break;

				// Fixed-length types
				case 48 :
				case 50 :
				case 52 :
				case 56 :
				case 61 :
				case 62 :
				case 127 :
					break;

				// Length, precision and scale
				case 106 :
				case 108 :
					reader.readUnsignedInt8();
					precision = reader.readUnsignedInt8();
					scale = reader.readUnsignedInt8();
					break;

				// Fixed scale of 4
				case 110 :
					scale = 4;
					reader.readUnsignedInt8();
					break;

				default :
					{
						// Unhandled data type
						String[] exceptionArgs =
							{ getNameOfUnhandledDataType(type)};
						throw conn.exceptions.getException(
							7005,
							exceptionArgs);
					}
			}

			// Read in the collation for character types
			UtilTransliterator trnslit = null;

			// Under this TDS version, the listed types carry 5 collation bytes that must be
			// consumed. Only two of the types use them to pick a transliterator. For all other
			// types, trnslit stays null.
			if (conn.getTDSVersion() == 2) {
				byte[] collate = new byte[5];

				switch (type) {
					case -89 :
					case -81 :
						reader.readBytes(collate, 0, 5);
						trnslit =
							conn.getTransliteratorForCodePage(
								conn.mapCollationToCodePage(collate));
						break;

					case -25 :
					case -17 :
						reader.readBytes(collate, 0, 5);
						break;
				}
			} else {
				if (type == -81
					|| type == -89)
					trnslit = conn.nonUnicodeTransliterator;
			}

			// While the return status is valid, each value goes to the next OUTPUT parameter in
			// order, counting from 1. Otherwise the value is kept for populateReturnParam.
			if (returnStatusIsValid) {
				numReturnedParameters++;
				TDSRPCParameter userParam =
					getOutputParam(numReturnedParameters);

				if (userParam != null) {
					getReturnedValue(
						userParam.data,
						type,
						trnslit,
						precision,
						scale,
						false,
						0);
				} else {
					// No matching output parameter; read and discard the value.
					getReturnedValue(
						new BaseData(),
						type,
						trnslit,
						precision,
						scale,
						false,
						0);
				}
			} else {
				// This is created on first use and then reused for later values.
				if (udfReturnParamData == null)
					udfReturnParamData = new BaseData();

				getReturnedValue(
					udfReturnParamData,
					type,
					trnslit,
					precision,
					scale,
					false,
					0);

			}
		} catch (UtilException exception) {
			throw conn.exceptions.getException(exception);
		}

	}

	public void submitRequest() throws SQLException {
		try {
			clearReplyChannel();

			// Encoding and sending happen under the connection lock so that no other writer can
			// interleave bytes into the packet.
			synchronized (conn) {
				// encodeRPCCall clears procedureName, so an RPC that is already encoded, or one
				// removed from the batch, is not written again.
				if (procedureName != null) {
					encodeRPCCall(true);
				}
				// Send the last or only packet
				writer.send();
			}

			// The counters are cleared before any reply token is processed, so output numbering
			// restarts at 1 for this reply.
			reader.receive();

			// Reset to zero to catch two return status in a compound statement.
			numReturnedParameters = 0;
			returnStatus = 0;
			returnStatusIsValid = false;
		} catch (UtilException exception) {
			throw conn.exceptions.getException(exception);
		}
	}

	/**
	 * Process specific reply token
	 * 
	 * @param currentToken
	 *            The current reply token
	 */
	public boolean processReplyToken(
		byte currentToken,
		BaseWarnings warning)
		throws SQLException {

		boolean result;

		result = true;
		// Only the return value token is handled here. All other tokens go to the superclass, and
		// its result is returned.
		switch (currentToken) {
			// Return value token
			case -84 :
				processReturnValue();
				break;

			default :
				result =
					super.processReplyToken(currentToken, warning);
		}
		return result;
	}

	public void populateReturnParam(BaseParameter returnParam) {
		// A valid return status takes precedence over any function-style value that was read.
		if (returnStatusIsValid) {
			returnParam.setInteger(returnStatus);
		} else {
			// If this is a 'SELECT function()' type of call, return 
			// udfReturnParamData.
			returnParam.populate(udfReturnParamData);
		}
	}

	public void populateOutputParam(BaseParameter outputParam, int index) {
		// index is 1-based among the user's OUTPUT parameters.
		outputParam.populate(getUserOutputParam(index).data);
	}
}
