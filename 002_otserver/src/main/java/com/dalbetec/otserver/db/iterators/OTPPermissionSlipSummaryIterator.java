/*
 * Selects only the id and lastMod of the permission slips granted to a user, to the server's
 * Everyone name or, if given, to a group, and enumerates them as PermissionSummary objects. The
 * query runs once in the constructor and its Statement and ResultSet are kept in fields.
 * hasMoreElements moves the cursor and must come before each nextElement, and close releases both
 * JDBC objects.
 */
package com.dalbetec.otserver.db.iterators;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.db.support.PermissionSummary;
import com.dalbetec.otserver.utils.OTPUtils;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;

public class OTPPermissionSlipSummaryIterator implements Enumeration
{
	public OTPPermissionSlipSummaryIterator(OTPLocalDB localdb, OTPName user, OTPName group)
	{
		// Example: for user "u@s" on a server named "s" with no group, the filter becomes permuser
		// = 'u@s' or permuser = 'Everyone@s'.
		String everyonename = OTPUtils.EncodeCharactersForSQL("Everyone@" + OTPServer.GetServer().GetServerName());
		String userContent = OTPUtils.EncodeCharactersForSQL(user.toString());
		String queryString = "select id, lastMod from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() +
						" where permuser = '" + userContent + "' or permuser = '" + everyonename + "'";
		if (group != null)
		{
			String groupContent = OTPUtils.EncodeCharactersForSQL(group.toString());
			queryString += " or permuser = '" + groupContent + "'";
		}
		if (OTPLocalDB.m_dbConnection != null)
		{
			try
			{
				m_statement = OTPLocalDB.m_dbConnection.createStatement();
				if (m_statement.execute(queryString))
				{
					m_resultset = m_statement.getResultSet();
				}
				else
				{
					OTPUtils.Log("Permission Slip Summary Iterator select statement failed", 2);
				}
			}
			catch( Exception ex )
			{
				// This constructor prints the exception and does not rethrow it, so a failed query
				// leaves m_resultset null and the enumeration simply empty.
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
		catch (Exception x) {}
	}

	public boolean hasMoreElements()
	{
		boolean result = false;

		try
		{
			// Each call moves to the next row; a missing result set is caught here and reported as
			// no more elements.
			result = m_resultset.next();
		}
		catch (Exception x) {}

		return result;
	}

	public Object nextElement()
	{
		PermissionSummary summary = new PermissionSummary();
		try
		{
			// Column positions follow the select list: 1 is id and 2 is lastMod.
			summary.m_id = m_resultset.getInt(1);
			summary.m_lastmod = m_resultset.getLong(2);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// A row that cannot be read is returned as null, so callers must check each summary.
			summary = null;
		}
		return summary;
	}


	private Statement m_statement = null;
	private ResultSet m_resultset = null;
}
