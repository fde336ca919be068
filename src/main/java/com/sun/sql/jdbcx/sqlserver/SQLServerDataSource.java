package com.sun.sql.jdbcx.sqlserver;

import com.sun.sql.jdbc.base.BaseConnection;
import com.sun.sql.jdbcx.base.BaseImplXAResource;
import com.sun.sql.jdbcx.base.BaseXADataSource;

import java.sql.SQLException;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * SQLServer implementation (tweaks to BaseXADataSource)
 */
public class SQLServerDataSource extends BaseXADataSource {
	private static String footprint = "$Revision:   3.11.1.2  $";

	/**
	 * Properties are kept as strings so the Reference and the property string can emit them
	 * unchanged. Typed getters parse the string on each read.
	 */
	String selectMethod = "direct";
	String sendStringParametersAsUnicode = "true";

	String useServerSideUpdatableCursors = "false";
	String programName = "";
	String hostProcess = "0";
	String netAddress = "000000000000";
	String WSID = "";
	String codePageOverride = "";
	String alwaysReportTriggerResults = "false";
	String xaTransactionGroup = "";
	String receiveStringParameterType = "nvarchar";
	String authenticationMethod = "auto";

	/**
	 * Public constructor
	 */
	public SQLServerDataSource() {
		super();
		// This is set after super() so that this port is the one in effect once construction
		// finishes.
		setPortNumber(1433);
	}

	/**
	 * Get sendStringParametersAsUnicode property
	 * 
	 * @return sendStringParametersAsUnicode
	 */
	public boolean getSendStringParametersAsUnicode() {
		// Any value other than "true" (case-insensitive) reads as false.
		return Boolean.valueOf(sendStringParametersAsUnicode).booleanValue();
	}

	/**
	 * Set sendStringParametersAsUnicode property
	 * 
	 * @param sendStringParametersAsUnicode
	 *            <code>boolean</code> value for sending string parameters
	 *            as Unicode strings
	 */
	public void setSendStringParametersAsUnicode(
		boolean sendStringParametersAsUnicode) {
		this.sendStringParametersAsUnicode =
			String.valueOf(sendStringParametersAsUnicode);
	}

	/**
	 * Gets the selectMethod property
	 * 
	 * @return selectMethod <code>String</code> value for the
	 *         selectMethod property
	 */
	public String getSelectMethod() {
		return selectMethod;
	}

	/**
	 * Sets the selectMethod property
	 * 
	 * @param selectMethod
	 *            <code>String</code> value for selectMethod
	 */
	public void setSelectMethod(String selectMethod) {
		// Null restores the default instead of storing null. The other String setters follow this
		// pattern with their own fallback, either a default or "".
		if (selectMethod == null)
			this.selectMethod = "direct";
		else
			this.selectMethod = selectMethod;
	}

	/**
	 * Get useServerSideUpdatableCursors property
	 * 
	 * @return useServerSideUpdatableCursors <code>boolean</code> value
	 */
	public boolean getUseServerSideUpdatableCursors() {
		return Boolean
			.valueOf(useServerSideUpdatableCursors)
			.booleanValue();
	}

	/**
	 * Set useServerSideUpdatableCursors property
	 * 
	 * @param useServerSideUpdatableCursors
	 *            <code>boolean</code> value
	 */
	public void setUseServerSideUpdatableCursors(
		boolean useServerSideUpdatableCursors) {
		this.useServerSideUpdatableCursors =
			String.valueOf(useServerSideUpdatableCursors);
	}

	/**
	 * Get the program name property
	 * 
	 * @return program <code>String</code>
	 */
	public String getProgramName() {
		return programName;
	}

	/**
	 * Set the program name
	 * 
	 * @param name
	 *            <code>String</code>
	 */
	public void setProgramName(String name) {
		if (name == null)
			programName = "";
		else
			programName = name;
	}

	/**
	 * Get the host process property
	 * 
	 * @return a host process <code>int</code>
	 */
	public int getHostProcess() {
		// The setter always stores a decimal string, and the default is "0". Any other content
		// would make Integer.valueOf throw NumberFormatException.
		return Integer.valueOf(hostProcess).intValue();
	}

	/**
	 * Set host process property
	 * 
	 * @param process
	 *            <code>int</code>
	 */
	public void setHostProcess(int process) {
		hostProcess = String.valueOf(process);
	}

	/**
	 * Get the network address property
	 * 
	 * @return address <code>String</code>
	 */
	public String getNetAddress() {
		return netAddress;
	}

	/**
	 * Set the network address (MAC)
	 * 
	 * @param addr
	 *            <code>String</code>
	 */
	public void setNetAddress(String addr) {
		// Null becomes an empty string, not the "000000000000" initial value.
		if (addr == null)
			netAddress = "";
		else
			netAddress = addr;
	}

	/**
	 * Get the workstation id property
	 * 
	 * @return wsid <code>String</code>
	 */
	public String getWSID() {
		return WSID;
	}

	/**
	 * Set the workstation id property
	 * 
	 * @param wsid
	 *            <code>String</code>
	 */
	public void setWSID(String wsid) {
		if (wsid == null)
			WSID = "";
		else
			WSID = wsid;
	}

	/**
	 * Get the code page override property
	 * 
	 * @return code page override <code>String</code>
	 */
	public String getCodePageOverride() {
		return codePageOverride;
	}

	/**
	 * Set the code page override property
	 * 
	 * @param codePage
	 *            <code>String</code>
	 */
	public void setCodePageOverride(String codePage) {
		if (codePage == null)
			codePageOverride = "";
		else
			codePageOverride = codePage;
	}

	/**
	 * Get the UPDATE or INSERT trigger property
	 * 
	 * @return code alwaysReportTriggerResults <code>boolean</code>
	 */
	public boolean getAlwaysReportTriggerResults() {
		return Boolean
			.valueOf(alwaysReportTriggerResults)
			.booleanValue();
	}

	/**
	 * Set the UPDATE or INSERT trigger property
	 * 
	 * @param atr <code>boolean</code>
	 */
	public void setAlwaysReportTriggerResults(boolean atr) {
		alwaysReportTriggerResults = String.valueOf(atr);
	}

	/**
	 * Get the XA connection/transaction linking property. Connections with the
	 * same value are part of the same transaction group when enlisting with MS
	 * DTC.
	 * 
	 * @return trans_group <code>String</code>
	 */
	public String getXATransactionGroup() {
		return xaTransactionGroup;
	}

	/**
	 * Set the XA transaction linking property
	 * 
	 * @param trans_group
	 *            <code>String</code>
	 */
	public void setXATransactionGroup(String trans_group) {
		if (trans_group == null)
			xaTransactionGroup = "";
		else
			xaTransactionGroup = trans_group;
	}

	/**
	 * Get the nchar/nvarchar toggle property
	 * 
	 * @return type <code>String</code>
	 */
	public String getReceiveStringParameterType() {
		return receiveStringParameterType;
	}

	/**
	 * Set the receiveStringParameterType property
	 * 
	 * @param type <code>String</code>
	 */
	public void setReceiveStringParameterType(String type) {
		// Null falls back to the initial "nvarchar".
		if (type == null)
			receiveStringParameterType = "nvarchar";
		else
			receiveStringParameterType = type;
	}

	/**
	 * Get authentication method
	 * 
	 * @return authenticationMethod <code>String</code>
	 */
	public String getAuthenticationMethod() {
		return authenticationMethod;
	}

	/**
	 * Set authentication method
	 * 
	 * @param authenticationMethod <code>String</code>
	 */
	public void setAuthenticationMethod(String authenticationMethod) {
		if (authenticationMethod == null)
			this.authenticationMethod = "auto";
		else
			this.authenticationMethod = authenticationMethod;
	}

	/**
	 * Sun method. Not part of the interface
	 */
	protected void implAddProperties(Reference ref) {
		// The names and order here match implGetPropertyNameValuePairs. A new property must be
		// added to both methods.
		ref.add(new StringRefAddr("selectMethod", selectMethod));

		ref.add(
			new StringRefAddr(
				"sendStringParametersAsUnicode",
				sendStringParametersAsUnicode));

		ref.add(
			new StringRefAddr(
				"useServerSideUpdatableCursors",
				useServerSideUpdatableCursors));

		ref.add(new StringRefAddr("hostProcess", hostProcess));

		ref.add(new StringRefAddr("netAddress", netAddress));

		ref.add(
			new StringRefAddr(
				"alwaysReportTriggerResults",
				alwaysReportTriggerResults));

		ref.add(
			new StringRefAddr(
				"receiveStringParameterType",
				receiveStringParameterType));

		ref.add(new StringRefAddr("authenticationMethod", authenticationMethod));

		// The setters never store null, so these entries are added even when the value is empty.
		if (!(programName == null)) {
			ref.add(new StringRefAddr("programName", programName));
		}

		if (!(WSID == null)) {
			ref.add(new StringRefAddr("WSID", WSID));
		}
		if (!(codePageOverride == null)) {
			ref.add(new StringRefAddr("codePageOverride", codePageOverride));
		}

		if (!(xaTransactionGroup == null)) {
			ref.add(
				new StringRefAddr("xaTransactionGroup", xaTransactionGroup));
		}
	}

	/**
	 * Sun method. Not part of the interface
	 */
	protected String implGetPropertyNameValuePairs() throws SQLException {
		// This builds name=value pairs joined by ";", for example
		// "selectMethod=direct;sendStringParametersAsUnicode=true;...". The optional pairs come
		// last.
		String property_string = "selectMethod=" + selectMethod;
		property_string +=
			";sendStringParametersAsUnicode="
				+ sendStringParametersAsUnicode;

		property_string +=
			";useServerSideUpdatableCursors="
				+ useServerSideUpdatableCursors;
		property_string += ";hostProcess=" + hostProcess;
		property_string += ";netAddress=" + netAddress;

		property_string +=
			";alwaysReportTriggerResults="
				+ alwaysReportTriggerResults;
		property_string +=
			";receiveStringParameterType=" + receiveStringParameterType;

		property_string += ";authenticationMethod=" + authenticationMethod;

		if (!(programName == null)) {
			property_string += ";programName=" + programName;
		}

		if (!(WSID == null)) {
			property_string += ";WSID=" + WSID;
		}
		if (!(codePageOverride == null)) {
			property_string += ";codePageOverride=" + codePageOverride;
		}

		if (!(xaTransactionGroup == null)) {
			property_string += ";xaTransactionGroup=" + xaTransactionGroup;
		}

		return property_string;
	}

	/**
	 * Sun method. Not part of the interface
	 */
	protected BaseImplXAResource createImplXAResource(BaseConnection cx) {
		// XA connections switch to the cursor select method.
		selectMethod = "cursor";
		// This changes the data source's own field. From now on, getSelectMethod, the Reference
		// and the property string all report "cursor".
		return new SQLServerImplXAResource(this, cx);
	}
}
