/*
 * Runs one query at construction that selects the id and revision of every alarm whose alarmFor
 * equals the given user's name and whose reconciled column is not 1, then hands the rows out one
 * at a time as AlarmSummary objects. Callers alternate hasMoreElements, which moves the shared
 * cursor, with nextElement, which reads the current row, and call close when done. Failures are
 * printed and swallowed rather than thrown, so a failed query leaves m_resultset null and
 * iteration simply yields nothing.
 */
package com.dalbetec.otserver.db.iterators;

import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.AlarmSummary;
import com.dalbetec.otserver.utils.OTPUtils;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;

public class OTPAlarmSummaryIterator implements Enumeration
{	// get the alarm ids & revisions for a user from the local database & convert them to AlarmSummary objects
	public OTPAlarmSummaryIterator(OTPLocalDB localdb, OTPUser user) 
	{
		String testName = OTPUtils.EncodeCharactersForSQL(user.GetUserName());
		StringBuffer queryString = new StringBuffer();
		// The user name passes through EncodeCharactersForSQL before it is quoted into the SQL
		// text.
		queryString.append("select id, revision from " + OTPAlarm.GetOTPAlarmTableName() + " where (alarmFor = '"+ testName + "' and reconciled <> " + 1 + ")");
			
		if (OTPLocalDB.m_dbConnection != null)
		{
			try
			{
				m_statement = OTPLocalDB.m_dbConnection.createStatement();
				
				if (m_statement.execute(queryString.toString()))
				{
					m_resultset = m_statement.getResultSet();
				}
				else	// query failed
					OTPUtils.Log("Reminder Summary Iterator select statement failed", 2);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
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

	/**
	 * Each call moves the cursor one row, so calling it twice before nextElement skips a row; a
	 * null result set or SQL error gives false.
	 */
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
	
	/**
	 * Reads columns 1 and 2 of the row the cursor is on; any read error yields null instead of an
	 * exception.
	 */
	public Object nextElement()
	{
		AlarmSummary result = null;
		try
		{
			result = new AlarmSummary();
			result.m_id = m_resultset.getString(1);
			result.m_revision = m_resultset.getLong(2);
		}
		catch(Exception ex)
		{
			result = null;
		}	
		return result;
	}
	
	private Statement m_statement = null;
	private ResultSet m_resultset = null;
}
