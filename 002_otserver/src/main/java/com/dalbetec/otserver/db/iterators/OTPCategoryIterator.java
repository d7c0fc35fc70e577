/*
 * Reads the whole category table, optionally sorted by catName, and hands rows out as OTPCategory
 * objects. There are two row shapes: full rows for nextElement, which fills the category through
 * SetContents(ResultSet), or just the objxmldata column for nextOldElement, which parses it as
 * XML. The constructor builds the query and MakeResultSet runs it. SQL errors are printed and
 * rethrown, but with no connection there is no result set and iteration yields nothing. Call
 * hasMoreElements once before each next call and close when done.
 */
package com.dalbetec.otserver.db.iterators;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.objects.OTPCategory;
import com.dalbetec.otserver.utils.OTPUtils;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;

public class OTPCategoryIterator implements Enumeration
{
	public OTPCategoryIterator(OTPLocalDB localdb, boolean bOrderByName, boolean bUseOldDBFormat) throws Exception
	{
		String selectStatement;
		String selectWhat;
	
		// With "*" the columns come in table order, which SetContents reads by position: id, name,
		// revision, default, deleted.
		if (bUseOldDBFormat)
			selectWhat = "objxmldata";
		else
			selectWhat = "*";

		// Without ORDER BY the row order is whatever the database returns.
		if (bOrderByName)
			selectStatement = "select "+selectWhat+" from " + OTPCategory.GetOTPCategoryTableName() + " ORDER BY catName ";
		else
			selectStatement = "select "+selectWhat+" from " + OTPCategory.GetOTPCategoryTableName() ;
		MakeResultSet(localdb, selectStatement);
	}

	private void MakeResultSet(OTPLocalDB localdb, String selectStatement) throws Exception
	{
		if (OTPLocalDB.m_dbConnection != null)
		{
			try
			{
				m_statement = OTPLocalDB.m_dbConnection.createStatement();
				
				// execute returns true only when a result set is produced; otherwise the failure
				// is logged and m_resultset stays null.
				if (m_statement.execute(selectStatement))
				{
					m_resultset = m_statement.getResultSet();
				}
				else	// query failed
					OTPUtils.Log("Category Iterator select statement failed", 2);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				throw ex;
			}
		}
	}
	
	public void close()
	{
		try
		{
			m_resultset.close();
			m_resultset = null;
			m_statement.close();
			m_statement = null;
		}
		catch(Exception e)
		{
		}
	}

	public boolean hasMoreElements()
	{
		boolean result = false;
		try
		{
			result = m_resultset.next();
		}
		catch(Exception e)
		{
		}
		return result;
	}
	
	public Object nextElement()
	{
		OTPCategory result = null;
		try
		{
			result = new OTPCategory();
			// SetContents reads the row the cursor is on, so hasMoreElements must have returned
			// true first.
			result.SetContents(m_resultset);
		}
		catch(Exception ex)
		{
			result = null;
		}	
		return result;
	}
	
	public Object nextOldElement()
	{
		OTPCategory result = null;
		try
		{
			result = new OTPCategory();
			// Column 1 holds objxmldata only when the iterator was built with bUseOldDBFormat;
			// with "*" column 1 is the id.
			result.SetContents(OTPUtils.DecodeCharactersForSQL(m_resultset.getString(1)), false, com.dalbetec.otserver.OTPServer.GetServer().GetDBAccess().GetVersion());
		}
		catch(Exception ex)
		{
			result = null;
		}	
		return result;
	}
	
	private ResultSet m_resultset = null;
	private Statement m_statement = null;
}
