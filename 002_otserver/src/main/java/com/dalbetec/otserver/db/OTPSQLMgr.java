package com.dalbetec.otserver.db;

import java.io.File;
import java.io.FileInputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Holds database-specific SQL fragments shared through static fields, so a change here affects all
 * later SQL built from them.
 */
public class OTPSQLMgr {
	/*
	 * Database-specific SQL syntax settings
	 */
	static public String NumSep    = "'";
	static public String DateSep   = "'";
	static public String BigTextType = "LONGVARCHAR";
	static public String LongType 	 = "BIGINT";
	static public String BooleanType = "TINYINT";
	static public String TableType = "";


	/**
	 * A key missing from the file leaves its field at its current value. Any exception is
	 * swallowed, so if the file cannot be opened or loaded, every default is kept.
	 */
	public static void ReadSettings(File inf) {
		try {
			FileInputStream instream = new FileInputStream(inf);
			Properties jdbcProperties = new Properties();
			jdbcProperties.load(instream);
			// Closing happens only after a successful load; if load throws, the stream is not
			// closed here.
			instream.close();

			NumSep     	= jdbcProperties.getProperty("numbersep", NumSep);
			DateSep    	= jdbcProperties.getProperty("datesep", DateSep);
			BigTextType	= jdbcProperties.getProperty("bigtexttype", BigTextType);
			LongType 	= jdbcProperties.getProperty("longtype", LongType);
			BooleanType = jdbcProperties.getProperty("booltype", BooleanType);
			TableType	= jdbcProperties.getProperty("tabletype", TableType);
		} catch (Exception e) {}
	}
	//	-----------------------------------------------------------------------------
	//	SQL utility
	//	-----------------------------------------------------------------------------

	public static String getString(ResultSet rs, int columnIndex) throws SQLException {
		String resultString = rs.getString(columnIndex);
		// SQL NULL comes back as an empty string, so callers never receive null from this method.
		if(resultString == null)
			resultString = "";
		return resultString;
	}
}
