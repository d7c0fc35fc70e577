/*
 * Enumerates user records from the user table as OTPUser objects. The select is built in a
 * constructor from flags or fixed to the visible users of this server, and it is run by
 * MakeResultSet, which keeps the Statement and ResultSet in fields. Each row supplies only the
 * name and server name, and nextElement then loads the full user through OTPUser itself.
 * hasMoreElements moves the cursor and must precede each nextElement or nextOldElement call, and
 * close frees the JDBC objects.
 */
package com.dalbetec.otserver.db.iterators;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.OTPSQLMgr;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.utils.OTPUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;

public class OTPUserIterator implements Enumeration
{
	public OTPUserIterator(OTPLocalDB localdb, boolean orderNames, boolean bIncludeDeleted, boolean bExcludeGroups, boolean bUseOldDBFormat) throws Exception
	{
        // Example: bExcludeGroups true and bIncludeDeleted false give " where visible = 1 and
        // userType <> 'Group' ", so with orderNames and the new format the query is "select name,
        // serverName, id from <table> where visible = 1 and userType <> 'Group'  ORDER BY id ".
        String excludeString = " ";
        if (bExcludeGroups)
        {
            if (!bIncludeDeleted)
                excludeString = " where visible = 1 and userType <> 'Group' ";
            else
                excludeString = " where userType <> 'Group' ";
        }
        else if (!bIncludeDeleted)
            excludeString = " where visible = 1 ";

        String selectWhat;
        if (bUseOldDBFormat)
        {
            // The old format reads only the stored XML column, which nextOldElement parses for
            // versions below 8.
            selectWhat = "objxmldata";
        }
        else
        {
            selectWhat = "name, serverName, id";
        }

        String selectStatement;
		if (orderNames)
			selectStatement = "select " + selectWhat + " from " + OTPUser.GetOTPUserTableName() + excludeString + " ORDER BY id ";
		else
			selectStatement = "select " + selectWhat + " from " + OTPUser.GetOTPUserTableName() + excludeString;

		MakeResultSet(localdb, selectStatement);
	}

	public OTPUserIterator(OTPLocalDB localdb) throws Exception
	{
		// Only visible users whose serverName equals this server's name are listed; note that this
		// query selects just name and serverName.
		String selectStatement = "select name, serverName from " + OTPUser.GetOTPUserTableName() +
							" where visible = 1 and serverName = '" + OTPServer.GetServer().GetServerName() + "'";
		MakeResultSet(localdb, selectStatement);
	}

	private void MakeResultSet(OTPLocalDB localdb, String selectStatement) throws Exception
	{
		if (OTPLocalDB.m_dbConnection != null)
		{
			try
			{
				m_statement = OTPLocalDB.m_dbConnection.createStatement();
				if (m_statement.execute(selectStatement))
				{
					m_resultset = m_statement.getResultSet();
				}
				else
				{
					OTPUtils.Log("User Iterator select statement failed", 2);
				}
			}
			catch (SQLException se)
			{
				// SQL errors are logged at level 1 and rethrown; any other exception is printed
				// and rethrown, so construction fails either way.
				OTPUtils.Log("SQLException while getting resources from database: " + se.toString(),
								1);
				throw se;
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
		try {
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
			// next advances the cursor as well as testing it; a null result set, as when there is
			// no connection, is caught and ends the enumeration.
			result = m_resultset.next();
		}
		catch (Exception x) {}

		return result;
	}

	public Object nextElement()
	{
		OTPUser result = null;
		try
		{
			// The row supplies only the name and server name. ReadFromDB then loads the user in
			// full, and null is returned when that load finds no record, just as for any
			// exception.
			result = new OTPUser(OTPUtils.DecodeCharactersForSQL(m_resultset.getString(1)), OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(m_resultset, 2)));
            result.ReadFromDB();
            if (!result.InDB())
                result = null;
        }
		catch (Exception x)
		{
			result = null;
		}

		return result;
	}

	public Object nextOldElement(int nVersion)
	{
		OTPUser result = null;
		try
		{
            // Below version 8, column 1 must be the XML text and is parsed directly. From version
            // 8 on, columns 1 and 2 must be name and server name, and ReadOldFormatFromDB loads
            // the rest for that version.
            if (nVersion < 8)
            {
                result = new OTPUser();
                result.SetContents(OTPUtils.DecodeCharactersForSQL(m_resultset.getString(1)), false, OTPServer.GetServer().GetDBAccess().GetVersion());
            }
            else
            {
                result = new OTPUser(OTPUtils.DecodeCharactersForSQL(m_resultset.getString(1)), OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(m_resultset, 2)));
                result.ReadOldFormatFromDB(nVersion);
                if (!result.InDB())
                    result = null;
            }
		}
		catch (Exception x)
		{
			result = null;
		}

		return result;
	}

	private ResultSet m_resultset = null;
	private Statement m_statement = null;
}
