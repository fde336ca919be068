/*
 * Copies string settings from a JNDI Reference onto the fields of a SQLServerDataSource.
 * implLoadProperties casts the given data source to that subclass, then reads each named address
 * in turn and assigns its content to the field of the same name. An absent address leaves that
 * field unchanged.
 */
package com.sun.sql.jdbcx.sqlserver;

import com.sun.sql.jdbcx.base.BaseDataSource;
import com.sun.sql.jdbcx.base.BaseDataSourceFactory;

import javax.naming.Reference;

/**
 * Reconstructs a SQLServerDataSource from JNDI reference
 */
public class SQLServerDataSourceFactory extends BaseDataSourceFactory {
	private static String footprint = "$Revision:   3.9.1.2  $";

	/**
	 * Sun method. Not part of the interface
	 */
	protected void implLoadProperties(Reference ref, BaseDataSource p) {

		// Cast to proper runtime type
		SQLServerDataSource ds = (SQLServerDataSource) p;

		// Reference.get returns null when no address of that type exists, so getContent throws a
		// NullPointerException. Catching it here keeps the field's current value and lets the
		// remaining settings still load.
		try {
			// The cast throws a ClassCastException if the content is not a String. That exception
			// is not caught, so it stops the whole load.
			String value = (String) ref.get("selectMethod").getContent();
			// If the address exists but its content is null, null is assigned.
			ds.selectMethod = value;
		} catch (NullPointerException npe) {
		}

		try {
			String value =
				(String) ref
					.get("sendStringParametersAsUnicode")
					.getContent();
			ds.sendStringParametersAsUnicode = value;
		} catch (NullPointerException npe) {
		}

		try {
			String value =
				(String) ref
					.get("useServerSideUpdatableCursors")
					.getContent();
			ds.useServerSideUpdatableCursors = value;
		} catch (NullPointerException npe) {
		}

		try {
			String value = (String) ref.get("programName").getContent();
			ds.programName = value;
		} catch (NullPointerException npe) {
		}

		try {
			String value = (String) ref.get("hostProcess").getContent();
			ds.hostProcess = value;
		} catch (NullPointerException npe) {
		}

		try {
			String value = (String) ref.get("netAddress").getContent();
			ds.netAddress = value;
		} catch (NullPointerException npe) {
		}

		try {
			// The address type is matched exactly, so a reference stored as "wsid" would not be
			// found.
			String value = (String) ref.get("WSID").getContent();
			ds.WSID = value;
		} catch (NullPointerException npe) {
		}

		try {
			String value = (String) ref.get("codePageOverride").getContent();
			ds.codePageOverride = value;
		} catch (NullPointerException npe) {
		}

		try {
			String value =
				(String) ref
					.get("alwaysReportTriggerResults")
					.getContent();
			ds.alwaysReportTriggerResults = value;
		} catch (NullPointerException npe) {
		}

		try {
			String value =
				(String) ref.get("xaTransactionGroup").getContent();
			ds.xaTransactionGroup = value;
		} catch (NullPointerException npe) {
		}

		try {
			String value =
				(String) ref
					.get("receiveStringParameterType")
					.getContent();
			ds.receiveStringParameterType = value;
		} catch (NullPointerException npe) {
		}

		// This block follows the same lookup-or-skip pattern as every block above.
		try {
			String value = (String) ref.get("authenticationMethod").getContent();
			ds.authenticationMethod = value;
		} catch (NullPointerException npe) {
		}

	}

}
