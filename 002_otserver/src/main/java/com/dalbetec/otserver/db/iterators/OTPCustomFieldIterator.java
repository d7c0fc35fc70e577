/*
 * Walks every row of the custom field table and turns each into an OTPCustomField. For the old
 * format the constructor selects only objxmldata, which nextOldElement decodes. Otherwise it
 * selects all columns, which nextElement hands to SetContents(ResultSet). hasMoreElements advances
 * the cursor before each read, and close frees the statement and result set.
 */
package com.dalbetec.otserver.db.iterators;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.objects.OTPCustomField;
import com.dalbetec.otserver.utils.OTPUtils;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;

public class OTPCustomFieldIterator implements Enumeration 
{
	public OTPCustomFieldIterator(OTPLocalDB localdb, boolean bUseOldDBFormat) throws Exception
	{
		if (OTPLocalDB.m_dbConnection != null) 
		{
			try
			{
				m_statement = OTPLocalDB.m_dbConnection.createStatement();
				String selectString;
				if (bUseOldDBFormat)
					selectString = "select objxmldata from " + OTPCustomField.GetOTPCustomFieldTableName();
				else
					selectString = "select * from " + OTPCustomField.GetOTPCustomFieldTableName();
				if (m_statement.execute(selectString)) 
				{
					m_resultset = m_statement.getResultSet();
				} else
					OTPUtils.Log("Custom Field Iterator select statement failed", 2);
			} catch (Exception ex)
			{
				ex.printStackTrace();
				// Errors are printed and rethrown; with no connection the iterator is simply
				// empty.
				throw ex;
			}			
		}		
	}
	
	public void close()
	{
		try {
			m_resultset.close();
			m_resultset = null;
			m_statement.close();
			m_statement = null;
		} catch (Exception e) {
		}
	}
	
	public boolean hasMoreElements() 
	{
		boolean result = false;
		try {
			result = m_resultset.next();
		} catch (Exception e) {
		}		
		return result;
	}
	
	public Object nextElement()
	{
		OTPCustomField result = null;
		try {
			result = new OTPCustomField();
			result.SetContents(m_resultset);
		} catch (Exception ex) {
			// Null on any read error.
			result = null;
		}
		return result;
	}
	
	public Object nextOldElement()
	{
		OTPCustomField result = null;
		try {
			result = new OTPCustomField();
			result.SetContents(OTPUtils.DecodeCharactersForSQL(m_resultset.getString(1)),false, OTPServer.GetServer().GetDBAccess().GetVersion());
		} catch (Exception ex) {
			result = null;
		}
		return result;
	}
	
	private ResultSet m_resultset = null;
	private Statement m_statement = null;
}
