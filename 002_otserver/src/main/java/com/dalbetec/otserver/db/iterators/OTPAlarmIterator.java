package com.dalbetec.otserver.db.iterators;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.utils.OTPUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Each call to hasMoreElements advances the cursor, so it must be called exactly once before each
 * nextElement or nextOldElement.
 */
public class OTPAlarmIterator implements Enumeration
{	// get the alarm ids from the database & convert them to OTPAlarm objects
	public OTPAlarmIterator(OTPLocalDB localdb) 
		throws Exception
	{
		// Selects every alarm id.
		MakeResultSet(localdb, "select id from " + OTPAlarm.GetOTPAlarmTableName());
	}
	
	public OTPAlarmIterator(OTPLocalDB localdb, long expireDate, boolean bEmailOnly)
		throws Exception
	{	// bEmailOnly tells us to return the alarm ids so we can determine if there
		// are any emails that need to go out, or what those emails would be
		String queryString;
		if (bEmailOnly)
		{	// get all the alarms (ids & next email alarm time) where the next email alarm time 
			// is before expireDate & where the alarm has not been fully reconciled && where
			// 1) the alarmee has an email address (aka is an OTP user) AND the alarmed user flag is turned on
			// 2) the alarmee is someone outside of OTP AND the non-user flag is turned on, OR
			// 3) the authorized user flag is turned on
			queryString = "select distinct id, nextEmailAlarmTime from " + 
							OTPAlarm.GetOTPAlarmTableName() + " a inner join alarmemailinfo eai " +
							"on a.id = eai.alarmid where ((a.nextEmailAlarmTime <= " + Long.toString(expireDate) + ") and a.reconciled <> " + 2 + " and ((a.sendEmailAlarm = 1 and eai.addressee = a.alarmFor and eai.type = " + 1 + ") or (eai.addressee <> a.alarmFor and eai.type = " + 1 + ") or (eai.type = " + 2 + "))) order by a.nextEmailAlarmTime" ;
		}
		else
		{	// get all the alarm ids that have next alarm times before expireDate
			// Strict less-than, so an alarm due exactly at expireDate is not returned.
			queryString = "select id from " + OTPAlarm.GetOTPAlarmTableName() + " where nextAlarmTime < " + 
								Long.toString(expireDate);
		}
		MakeResultSet(localdb, queryString);
	}

	public OTPAlarmIterator(OTPLocalDB localdb, boolean bUseOldDBFormat)
		throws Exception
	{
		// The old format reads the objxmldata column, which is meant for nextOldElement rather
		// than nextElement.
		if (bUseOldDBFormat)
			MakeResultSet(localdb, "select objxmldata from " + OTPAlarm.GetOTPAlarmTableName());
		else
			MakeResultSet(localdb, "select id from " + OTPAlarm.GetOTPAlarmTableName());			
	}
	
	public OTPAlarmIterator(OTPLocalDB localdb, DateRange withinRange, Vector users, boolean bIncludeBefore) 
		throws Exception
	{	// get the alarm ids that have alarm times within this date range
		String rngStart = Long.toString(withinRange.GetStartDate().getTime());
		String rngEnd = Long.toString(withinRange.GetEndDate().getTime());
		StringBuffer queryString = new StringBuffer();
		queryString.append("select id from " + OTPAlarm.GetOTPAlarmTableName() + " where ((alarmTime between " + 
						rngStart + " and " + rngEnd + ")");
		if (bIncludeBefore)
		{	// also get the overdue alarms if any of these are outside the range
			// Closes both the range group and the outer group, just as the else branch does, so
			// the parentheses stay balanced either way.
			queryString.append("or (alarmTime < "+ rngStart+ "))");
		}
		else
			queryString.append(")");

		// narrow the select with a list of user names
		if (users != null)
		{
			// An empty users vector produces "and ()", which is invalid SQL; pass null to skip the
			// filter.
			queryString.append(" and (");
			Enumeration fe = users.elements();
			while (fe.hasMoreElements())
			{
				String name = (String)fe.nextElement();
				String testPath = OTPUtils.EncodeCharactersForSQL(name);
				queryString.append("alarmFor = '" + testPath + "'");
				if (fe.hasMoreElements())
					queryString.append(" or ");
			}
			queryString.append(")");
		}
		MakeResultSet(localdb, queryString.toString());
	}
	

	public OTPAlarmIterator(OTPLocalDB localdb, String alarmedItemID, boolean bEvent, boolean bIncludeDeleted) 
		throws Exception
	{	// get the alarm ids associated with this item id, for an event item if bEvent, else for a contact item
		StringBuffer queryString = new StringBuffer();
		queryString.append("select id from " + OTPAlarm.GetOTPAlarmTableName() + " where (alarmedItemID = ? and alarmedItemType = ?");
		if (!bIncludeDeleted)
		{	// we don't want the deleted user (or otherwise reconciled) & deleted alarms
			queryString.append(" and reconciled = 0");
		}
		queryString.append(")");
		// The item id and type are bound as parameters rather than put into the SQL text.
		MakeResultSet(localdb, queryString.toString(), alarmedItemID, (bEvent ? OTPAlarm.kAlarmForEvent : OTPAlarm.kAlarmForContact));
	}

	/**
	 * Closes the result set before its statement; if the result set is null the exception is
	 * swallowed and the statement stays open.
	 */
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
	
	private void MakeResultSet(OTPLocalDB localdb, String selectStatement)
		throws Exception
	{
		if (OTPLocalDB.m_dbConnection != null)
		{
			try
			{
				m_statement = OTPLocalDB.m_dbConnection.createStatement();
				// With no connection, or when execute reports no result set, m_resultset stays
				// null and hasMoreElements then returns false.
				if (m_statement.execute(selectStatement))
				{
					m_resultset = m_statement.getResultSet();
				}
				else
				{	// query failed
					OTPUtils.Log("Reminder Iterator select statement failed", 2);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				// The exception is rethrown so the constructor fails instead of returning an
				// iterator with nothing behind it.
				throw ex;
			}
		}
	}
	
	private void MakeResultSet(OTPLocalDB localdb, String selectStatement, String param, short nItemType)
		throws Exception
	{
		if (OTPLocalDB.m_dbConnection != null)
		{
			try
			{
				PreparedStatement pstmt = OTPLocalDB.m_dbConnection.prepareStatement(selectStatement);
				m_statement = pstmt;
				pstmt.setString(1, param);
				pstmt.setShort(2, nItemType);
				if (pstmt.execute())
				{
					m_resultset = pstmt.getResultSet();
				}
				else
				{	// query failed
					OTPUtils.Log("Reminder Iterator select statement failed", 2);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				throw ex;
			}
		}
	}
	
	public boolean hasMoreElements()
	{
		// Any error, including a null result set, is treated as the end of iteration.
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
	 * Returns null when the alarm cannot be read or is no longer in the table, so callers must
	 * check for null.
	 */
	public Object nextElement()
	{
		OTPAlarm result = null;
		try
		{
			result = new OTPAlarm();
			// Only the id is taken from the row; the full alarm is loaded with a separate query
			// per element.
			result.SetUniqueID(m_resultset.getString(1));	// grab the unique id & create the reminder from the db
			result.ReadFromDB();
			if (! (result.InDB()) )
				result = null;		// really, this is an error condition!
		}
		catch(Exception ex)
		{
			result = null;
		}	
		return result;
	}
	
	public Object nextOldElement()
	{
		OTPAlarm result = null;
		try
		{
			result = new OTPAlarm();
			// Parses the stored XML using the database's current version number.
			result.SetContents(OTPUtils.DecodeCharactersForSQL(m_resultset.getString(1)), false, com.dalbetec.otserver.OTPServer.GetServer().GetDBAccess().GetVersion());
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
