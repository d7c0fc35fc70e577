/*
 * Lists the id and revision of each non-deleted contact whose owner is in the given user list, one
 * ContactSummary per row. The constructor builds and runs the query at once on OTPLocalDB's shared
 * connection and keeps the statement and result set in fields. Call hasMoreElements, which moves
 * to the next row, before each nextElement, and call close to release both.
 */
package com.dalbetec.otserver.db.iterators;

import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.support.ContactSummary;
import com.dalbetec.otserver.utils.OTPUtils;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

public class OTPContactSummaryIterator implements Enumeration
{
	public OTPContactSummaryIterator(OTPLocalDB localdb, Vector users) 
	{
		StringBuffer queryString = new StringBuffer();
		queryString.append("select id, revision from " + OTPContact.GetOTPContactTableName() + " where (contactOwner in (");
		String name = null;
		String testName = null;
		for (Enumeration fe = users.elements(); fe.hasMoreElements(); ) {
			name = (String) fe.nextElement();
			// ["ann"] gives where (contactOwner in ('ANN') and (deleted = 0)).
			testName = OTPUtils.EncodeCharactersForSQL(name.toUpperCase());
			queryString.append("'" + testName + "'");
			if (fe.hasMoreElements()) {
				queryString.append(",");
			}
		}
		queryString.append(") and (deleted = 0))");
		if (OTPLocalDB.m_dbConnection != null) 
		{
			try
			{
				m_statement = OTPLocalDB.m_dbConnection.createStatement();
				if (m_statement.execute(queryString.toString())) 
				{
					m_resultset = m_statement.getResultSet();
				} else
					OTPUtils.Log("Contact Summary Iterator select statement failed", 2);
			} catch (Exception ex)
			{
				// Failures are only printed, not thrown, so a failed query leaves an iterator with
				// no elements.
				ex.printStackTrace();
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
		ContactSummary summary = new ContactSummary();
	
		try {
			summary.m_id = m_resultset.getString(1);
			summary.m_revision = m_resultset.getInt(2);
		} catch (Exception ex) {
			// A read error gives null instead of a half-filled summary.
			summary = null;
		}
		return summary;
	}
	
	private Statement m_statement = null;
	private ResultSet m_resultset = null;
}
