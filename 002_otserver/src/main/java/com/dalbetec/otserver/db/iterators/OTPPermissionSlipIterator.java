/*
 * Runs one SQL select on the permission slip table when the iterator is built, then walks the rows
 * as an Enumeration of OTPPermissionSlip objects. Each constructor only builds the select text,
 * filtering by owner, by user or by both, and hands it to MakeResultSet, which keeps the Statement
 * and ResultSet in fields. Callers must call hasMoreElements before each nextElement or
 * nextOldElement, because that call is what moves the cursor. Calling close afterwards releases
 * both JDBC objects.
 */
package com.dalbetec.otserver.db.iterators;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.OTPUtils;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;

public class OTPPermissionSlipIterator implements Enumeration
{
	public OTPPermissionSlipIterator(OTPLocalDB localdb, boolean bUseOldDBFormat) throws Exception
	{
	    // The old format selects only the objxmldata column, which nextOldElement reads as column
	    // 1; nextElement needs the full row from select * instead.
	    if (bUseOldDBFormat)
	        MakeResultSet(localdb, "select objxmldata from " + OTPPermissionSlip.GetOTPPermissionSlipTableName());
	    else
	        MakeResultSet(localdb, "select * from " + OTPPermissionSlip.GetOTPPermissionSlipTableName());
	}

	public OTPPermissionSlipIterator(OTPLocalDB localdb) throws Exception
	{
		String queryString = "select * from " + OTPPermissionSlip.GetOTPPermissionSlipTableName();
		MakeResultSet(localdb, queryString);
	}

	public OTPPermissionSlipIterator(OTPLocalDB localdb, OTPName user) throws Exception
	{
		// The name is encoded with EncodeCharactersForSQL before it is placed inside the quoted
		// literal, so it is compared in the same encoded form the table stores.
		String userContent = OTPUtils.EncodeCharactersForSQL(user.toString());
		String selectString = "select * from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() +
							" where permUser = '" + userContent + "'";
		MakeResultSet(localdb, selectString);
	}

	public OTPPermissionSlipIterator(OTPLocalDB localdb, OTPName owner, OTPName user) throws Exception
	{
		String ownerContent = OTPUtils.EncodeCharactersForSQL(owner.toString());
		String selectString;
		// With a user, both owner and user must match exactly; with a null user, every slip the
		// owner holds is returned except rows whose user is the owner itself.
		if (user != null)
		{
			String userContent = OTPUtils.EncodeCharactersForSQL(user.toString());
			selectString = "select * from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() +
							" where permOwner = '" + ownerContent + "' and permUser = '" + userContent + "'";
		}
		else
		{
			selectString = "select * from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() +
							" where permOwner = '" + ownerContent + "' and permOwner <> permUser";
		}
		MakeResultSet(localdb, selectString);
	}

	private void MakeResultSet(OTPLocalDB localdb, String selectStatement)  throws Exception
	{
		// Without a connection no query runs and m_resultset stays null, so hasMoreElements later
		// catches the failed access and returns false.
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
					// execute returned false, meaning the statement produced no result set; this
					// is only logged, and the iterator is left empty.
					OTPUtils.Log("Permission Slip Iterator select statement failed", 2);
				}
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
				// The exception is rethrown after printing, so the constructor fails instead of
				// quietly yielding an empty iterator.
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
		catch (Exception x) {}
	}

	public boolean hasMoreElements()
	{
		boolean result = false;

		try
		{
			// next both tests for a row and moves onto it, so each call consumes one row; calling
			// this twice in a row skips one.
			result = m_resultset.next();
		}
		catch (Exception x) {}

		return result;
	}

	public Object nextElement()
	{
		OTPPermissionSlip slip = null;
		try
		{
			slip = new OTPPermissionSlip();
            slip.SetContents(m_resultset);
		}
		catch (Exception x)
		{
			// A row that cannot be read yields null rather than an exception, so callers must
			// check every element.
			slip = null;
		}
		return slip;
	}

	public Object nextOldElement()
	{
		OTPPermissionSlip slip = null;
		try
		{
			slip = new OTPPermissionSlip();
			// Column 1 holds the stored XML text; it is decoded, then parsed using the schema
			// version reported by the server's database access.
			slip.SetContents(OTPUtils.DecodeCharactersForSQL(m_resultset.getString(1)), false, OTPServer.GetServer().GetDBAccess().GetVersion());
		}
		catch (Exception x)
		{
			slip = null;
		}
		return slip;
	}


	private Statement m_statement = null;
	private ResultSet m_resultset = null;
}
