/*
 * Base class for records kept one row per object in a local database table keyed by an id column.
 * Subclasses supply GetTableName, GetPrimaryKey and the SetContents or SetOldFormatContents
 * readers. The base uses them to run "select *" in ReadFromDB and ReadOldFormatFromDB, "select id"
 * in CheckInDB and "delete" in RemoveFromDB, all over the static OTPLocalDB connection. m_inDB
 * records whether a matching row has been seen, and CommitToDB overrides use it to choose update
 * or insert. Errors are printed or ignored, never thrown, and a null connection makes these calls
 * do nothing.
 */
package com.dalbetec.otserver.db.objects;

import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.utils.OTPUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBObject
{	
	public DBObject(int classID)					{ m_classID = classID; }

	public boolean InDB()							{ return m_inDB; }
	public void SetInDB(boolean indb)				{ m_inDB = indb; }
	public boolean IsValid()						{ return true; }
	
	// sub-classes should implement these...	
	public String GetContents()						{ return null; }
	public void SetContents(String newContent, boolean bImport, int nVersionNumber)	{}
	public void SetContents(ResultSet rs) throws SQLException	{}
	public void SetOldFormatContents(ResultSet rs, int nVersion) throws SQLException	{}
	
	public void CommitToDB()
	{
		OTPUtils.Log("Sub-class commit not implemented! Object not saved to database.", 2);
	}

	public void CheckInDB()
	{
		// Once m_inDB is true the query is skipped, so the flag is never re-checked against the
		// table.
		if (!m_inDB)
		{	
			if (OTPLocalDB.m_dbConnection != null)
			{
				try
				{	// override this for other tables
					Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
					// The key is appended without quotes, so GetPrimaryKey must give a bare SQL
					// literal, e.g. a key of 42 gives "where id = 42".
					if (stmt.execute("select id from " + GetTableName() + " where id = " + GetPrimaryKey()))
					{
						ResultSet rs = stmt.getResultSet();
						// m_inDB becomes true only if at least one row matched.
						m_inDB = rs.next();
						rs.close();		// free cursor
						rs = null;
					}
					else
					{	// query failed
						OTPUtils.Log("Select statement failed", 2);
					}
					stmt.close();	// free cursor
					stmt = null;
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}
	
	public void RemoveFromDB()
	{		
		if (OTPLocalDB.m_dbConnection != null)
		{
			try
			{	// override this for other tables
				Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
				// Removes every row with this key; any failure is ignored, and m_inDB is not
				// changed.
				stmt.executeUpdate("delete from "+GetTableName()+" where id = " + GetPrimaryKey());
				stmt.close();	// free cursor
				stmt = null;
			}
			catch(Exception e)
			{
			}
		}
	}	
	
	public void ReadOldFormatFromDB(int nVersion)
	{		
		if (OTPLocalDB.m_dbConnection != null)
		{
			try
			{	// override this for other tables
				Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
				if (stmt.execute("select * from "+GetTableName()+" where id = " + GetPrimaryKey()))
				{
					ResultSet  rs = stmt.getResultSet();
					if (rs.next())
					{
						m_inDB = true;
						// The subclass reads the row by column position and receives the stored
						// format version.
						SetOldFormatContents(rs, nVersion);
					}
					rs.close();		// free cursor
					rs = null;
				}
				else
				{	// query failed
					OTPUtils.Log("Select statement failed", 2);
				}
				stmt.close();	// free cursor
				stmt = null;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	public void ReadFromDB()
	{		
		if (OTPLocalDB.m_dbConnection != null)
		{
			try
			{	// override this for other tables
				Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
				if (stmt.execute("select * from "+GetTableName()+" where id = " + GetPrimaryKey()))
				{
					ResultSet  rs = stmt.getResultSet();
					// Only the first matching row is read; with no match the object and m_inDB are
					// left unchanged.
					if (rs.next())
					{
						m_inDB = true;
						SetContents(rs);
					}
					rs.close();		// free cursor
					rs = null;
				}
				else
				{	// query failed
					OTPUtils.Log("Select statement failed", 2);
				}
				stmt.close();	// free cursor
				stmt = null;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Both return empty strings here, so every database method needs a subclass override of these
	 * two to form a usable query.
	 */
	public String GetTableName()		{ return new String(); }
	public String GetPrimaryKey()		{ return new String(); }
	
	private int m_classID = -1;
	private boolean m_inDB = false;		// is this item in the local database
	static private boolean m_logobjects = false;
}
