/*
 * Runs one select on the static connection held by OTPLocalDB and then walks its rows as an
 * Enumeration. Each constructor only builds a query string and passes it to MakeResultSet. The
 * filters are an owner list, a category, the deleted flag or a creation-date range. MakeResultSet
 * keeps the statement and result set in fields. hasMoreElements advances the cursor, so call it
 * once before each read, then use the reader that matches the selected columns: nextElement for
 * id-only queries, nextIDNameElement for the four-column owner query, nextOldElement for
 * objxmldata. close releases both JDBC objects.
 */
package com.dalbetec.otserver.db.iterators;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.OTPSQLMgr;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.support.IDNameElement;
import com.dalbetec.otserver.utils.OTPUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

public class OTPContactIterator implements Enumeration 
{
	public OTPContactIterator(OTPLocalDB localdb) throws Exception
	{
		MakeResultSet(localdb, "select id from " + OTPContact.GetOTPContactTableName());
	}
	
	public OTPContactIterator(OTPLocalDB localdb, boolean bUseOldDBFormat) throws Exception
	{
		// In the old format each contact is one encoded XML column, which nextOldElement decodes;
		// otherwise only ids are selected.
		if (bUseOldDBFormat)
			MakeResultSet(localdb, "select objxmldata from " + OTPContact.GetOTPContactTableName());
		else
			MakeResultSet(localdb, "select id from " + OTPContact.GetOTPContactTableName());
	}
	
	public OTPContactIterator(OTPLocalDB localdb, String selectStatement) throws Exception
	{
		// The statement runs as given; its first column must hold what the chosen reader expects,
		// an id for nextElement.
		MakeResultSet(localdb, selectStatement);
	}
	
	public OTPContactIterator(OTPLocalDB localdb, Vector users) throws Exception
	{
		StringBuffer queryString = new StringBuffer();
		// These four columns are the ones nextIDNameElement reads by position.
		queryString.append("select id, lastName, firstName, private from " + OTPContact.GetOTPContactTableName() + " where (contactOwner in (");
		String name = null;
		String testName = null;
		for (Enumeration fe = users.elements(); fe.hasMoreElements(); ) {
			name = (String) fe.nextElement();
			// Names are upper-cased and then encoded, so users ["ann","Bob"] gives contactOwner in
			// ('ANN','BOB').
			testName = OTPUtils.EncodeCharactersForSQL(name.toUpperCase());
			queryString.append("'" + testName + "'");
			if (fe.hasMoreElements()) {
				queryString.append(",");
			}
		}
		queryString.append(") and (deleted = 0))");		
		MakeResultSet(localdb, queryString.toString());
	}
	
	public OTPContactIterator(OTPLocalDB localdb, Vector users, int nCategoryID, boolean bIncludeDeleted) throws Exception
	{
		StringBuffer queryString = new StringBuffer();
		queryString.append("select id from " + OTPContact.GetOTPContactTableName() + " where (contactOwner in (");
		String name = null;
		String testName = null;
		for (Enumeration fe = users.elements(); fe.hasMoreElements(); ) {
			name = (String) fe.nextElement();
			testName = OTPUtils.EncodeCharactersForSQL(name.toUpperCase());
			queryString.append("'" + testName + "'");
			if (fe.hasMoreElements()) {
				queryString.append(",");
			}
		}
		queryString.append(")");
		// A category of 0 means no category filter.
		if (nCategoryID != 0)
			queryString.append(" and (category = " + nCategoryID + ")");
		// For users ["ann"], category 3 and deleted excluded, the where clause ends as
		// (contactOwner in ('ANN')) and (category = 3) and (deleted = 0)).
		if (!bIncludeDeleted)
			queryString.append(" and (deleted = 0)");
		// Closes the parenthesis opened right after where.
		queryString.append(")");		
		MakeResultSet(localdb, queryString.toString());
	}
	
	public OTPContactIterator(OTPLocalDB localdb, int nCategoryID) throws Exception
	{
		// There is no deleted filter here, so deleted contacts are included.
		String query = "select id from " + OTPContact.GetOTPContactTableName() +
			" where category = " + nCategoryID;
		MakeResultSet(localdb, query);		
	}
	
	public OTPContactIterator(OTPLocalDB localdb, DateRange createdWithinRange, Vector owners, int nCategoryID) throws Exception
	{
		// Bounds are millisecond values from Date.getTime, and between includes both ends.
		String rngStart = Long.toString(createdWithinRange.GetStartDate().getTime());
		String rngEnd = Long.toString(createdWithinRange.GetEndDate().getTime());
		StringBuffer queryString = new StringBuffer();
		queryString.append("select id from " + OTPContact.GetOTPContactTableName() + 
		  " where ((createDate between " + rngStart + " and " + rngEnd + ")");
		// A null owner list drops the owner filter; unlike the other constructors, these names are
		// not upper-cased.
		if (owners != null)
			{
				queryString.append(" and (contactOwner in (");
				String name = null;
				String testName = null;
				for (Enumeration fe = owners.elements(); fe.hasMoreElements(); ) {
					name = (String) fe.nextElement();
					testName = OTPUtils.EncodeCharactersForSQL(name);
					queryString.append("'" + testName + "'");
					if (fe.hasMoreElements()) {
						queryString.append(",");
					}
				}
				queryString.append("))");
			}
			if (nCategoryID != 0)
				queryString.append("and (category = " + nCategoryID + ")");
			queryString.append(")");
		MakeResultSet(localdb, queryString.toString());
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
	
	private void MakeResultSet(OTPLocalDB localdb, String selectStatement) throws Exception
	{
		// With no connection nothing runs and m_resultset stays null, so hasMoreElements returns
		// false through its caught exception.
		if (OTPLocalDB.m_dbConnection != null) 
		{
			try
			{
				m_statement = OTPLocalDB.m_dbConnection.createStatement();
				// execute returns false when the statement yields an update count rather than
				// rows; only a log line follows and the iterator has no elements.
				if (m_statement.execute(selectStatement)) 
				{
					m_resultset = m_statement.getResultSet();
				} else
					OTPUtils.Log("Contact Iterator select statement failed", 2);
			} catch (SQLException se) {				
				// SQL errors are logged and rethrown so the constructor fails; other exceptions
				// print a stack trace and are rethrown.
				OTPUtils.Log("SQLException while getting contacts from database: " + se.toString(), 2);
				throw se;
			} catch (Exception ex)
			{
				ex.printStackTrace();
				throw ex;
			}			
		}				
	}
	
	public boolean hasMoreElements() 
	{
		boolean result = false;
		try {
			// Each call moves to the next row, and any error, including a missing result set,
			// reads as end of data.
			result = m_resultset.next();
		} catch (Exception e) {
		}		
		return result;
	}
	
	public Object nextElement()
	{	
		OTPContact result = null;
		try {
			result = new OTPContact();
			// Only the id in column 1 is used; ReadFromDB then loads the full contact.
			result.SetID(m_resultset.getString(1));
			result.ReadFromDB();
			// Null comes back when no stored contact has that id or a read fails, so check for
			// null even after hasMoreElements returned true.
			if (!result.InDB())
				result = null;
		} catch (Exception ex) {
			result = null;
		}
		return result;
	}
	
	public IDNameElement nextIDNameElement()
	{
		IDNameElement result = null;
		try {
			result = new IDNameElement();
			result.m_id = m_resultset.getString(1);
			result.m_Lastname = OTPSQLMgr.getString(m_resultset,2);
			result.m_Firstname = OTPSQLMgr.getString(m_resultset,3);
			// Columns 2 to 4 exist only for the Vector-only constructor's query; for other queries
			// the read fails and null is returned.
			result.m_bPrivate = m_resultset.getBoolean(4);
		} catch (Exception ex) {
			result = null;
		}
		return result;
	}
	
	public Object nextOldElement()
	{
		OTPContact result = null;
		try {
			result = new OTPContact();
			// Column 1 holds encoded XML, decoded and then parsed at the server's current database
			// version.
			result.SetContents(OTPUtils.DecodeCharactersForSQL(m_resultset.getString(1)),false, OTPServer.GetServer().GetDBAccess().GetVersion());
		} catch (Exception ex) {
			result = null;
		}
		return result;
	}
	
	/**
	 * Both are set by MakeResultSet and set to null by close.
	 */
	private Statement m_statement = null;
	private ResultSet m_resultset = null;
}
