/*
 * Tracks the sync state of one item against an external item ID for one user, and moves it between
 * memory, XML and the bbsyncinfo table under a generated unique row ID. Each constructor stamps
 * the current time in the server's time zone and starts unsynced, and Synched and NotSynched
 * switch the status between 1 and 0. GetContents and SetContents(String) round-trip the fields
 * through XML attributes, while SetContents(ResultSet) reads the eight columns in the same order
 * CommitToDB inserts them. equals matches only on user and external item ID, whereas
 * SameBBSyncInfo also requires equal status, sync date and e-mail list.
 */
package com.dalbetec.otserver.db.objects;

import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.OTPSQLMgr;
import com.dalbetec.otserver.db.importexport.XMLElement;
import com.dalbetec.otserver.db.importexport.XMLString;
import com.dalbetec.otserver.db.support.BBSyncUser;
import com.dalbetec.otserver.utils.OTPUtils;

import java.rmi.server.UID;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class BBSyncInfo
{
	/**
	 * Unique row key from java.rmi.server.UID; it is the only column RemoveFromDB matches on.
	 */
	private String			m_id;
	private String			m_itemID;
	private String			m_bbitemID;
	private BBSyncUser		m_user;
	/**
	 * 1 means synced and 0 means not; IsSynched treats any value other than 1 as not synced.
	 */
	private int				m_syncStatus;
	private Date			m_lastSyncDate;
	private String			m_emailList;

	public BBSyncInfo(String itemID)
	{
		// create our unique ID
		UID uid = new UID();
		m_id = uid.toString();
		m_itemID = itemID;
		m_bbitemID = "";
		m_user = new BBSyncUser();
		m_syncStatus = 0;
		m_lastSyncDate = Calendar.getInstance(OTPServer.GetServer().GetTimeZone()).getTime();
		m_emailList = "";
	}

	public BBSyncInfo(String itemID, String bbitemID, String username, String bbuserid)
	{
		// create our unique ID
		UID uid = new UID();
		m_id = uid.toString();
		m_itemID = itemID;
		m_bbitemID = bbitemID;
		m_user = new BBSyncUser(username, bbuserid);
		m_syncStatus = 0;
		m_lastSyncDate = Calendar.getInstance(OTPServer.GetServer().GetTimeZone()).getTime();
		m_emailList = "";
	}

	public BBSyncInfo(String itemID, BBSyncUser user)
	{
		// create our unique ID
		UID uid = new UID();
		m_id = uid.toString();
		m_itemID = itemID;
		m_bbitemID = "";
		m_user = user;
		m_syncStatus = 0;
		m_lastSyncDate = Calendar.getInstance(OTPServer.GetServer().GetTimeZone()).getTime();
		m_emailList = "";
	}
	
	/**
	 * Field-by-field comparison that also covers status, last sync date and e-mail list, unlike
	 * equals, but never the row ID or the local item ID.
	 */
	public boolean SameBBSyncInfo(BBSyncInfo otherInfo)
	{
		if (		(	SameUser(otherInfo.m_user) )
				&&	(	m_syncStatus == otherInfo.m_syncStatus )
				&&	(	m_bbitemID.equals(otherInfo.GetBBItemID()) )
				&&	(	m_lastSyncDate.equals(otherInfo.GetLastSyncDate()) )
				&&	(	m_emailList.equals(otherInfo.m_emailList) ) )
			return true;
		else
			return false;
	}
	
	public boolean SameUser(BBSyncUser otherUser)
	{
		return m_user.equals(otherUser);
	}
	
	public void SetUserName(String name)
	{
		m_user.SetUserName(name);
	}
	
	public String GetUserName()
	{
		return m_user.GetUserName();
	}
	
	public void SetBBUserID(String bbUserID)
	{
		m_user.SetBBUserID(bbUserID);
	}

	public String GetBBUserID()
	{
		return m_user.GetBBUserID();
	}
	
	public void Synched()
	{
		m_syncStatus = 1;
		// Only a successful sync moves the date forward; NotSynched leaves the last sync date as
		// it was.
		m_lastSyncDate = Calendar.getInstance(OTPServer.GetServer().GetTimeZone()).getTime();
	}
	
	public void NotSynched()
	{
		m_syncStatus = 0;
	}
	
	public boolean IsSynched()
	{
		if (m_syncStatus == 1)
			return true;
		else
			return false;
	}
	
	public void SetBBItemID(String itemID)
	{
		m_bbitemID = itemID;
	}

	public String GetBBItemID()
	{
		return m_bbitemID;
	}

	public void SetEmailList(String emaillist)
	{
		m_emailList = emaillist;
	}

	public String GetEmailList()
	{
		return m_emailList;
	}
	
	public Date GetLastSyncDate()
	{
		return m_lastSyncDate;
	}
		
	/**
	 * Entries with different row IDs, statuses or sync dates still compare equal here as long as
	 * user and external item ID match.
	 */
	public boolean equals(Object other)
	{
		if (	(	other == null )
				||	(	!(other instanceof BBSyncInfo) ) )
			return false;
		
		boolean bSameUser = SameUser(((BBSyncInfo)other).m_user);
		if (	(	bSameUser )
				&&	(	m_bbitemID.equals(((BBSyncInfo)other).m_bbitemID) ) )
			return true;
		else
			return false;
	}
	
	// other methods
	
	public String GetContents()
	{
		XMLString ds = new XMLString("bbsyncinfo"); 

		GetBBSyncInfoContents(new XMLElement(ds.GetRootElement()));
		
		return ds.toString();
	}

	public void GetBBSyncInfoContents(XMLElement intoElement)
	{
		intoElement.SetAttribute("username", m_user.GetUserName());
		intoElement.SetAttribute("bbuserid", m_user.GetBBUserID());
		intoElement.SetAttribute("syncstatus", m_syncStatus);
		intoElement.SetAttribute("lastsyncdate", m_lastSyncDate);
		intoElement.SetAttribute("bbitemid", m_bbitemID);
		intoElement.SetAttribute("emaillist", m_emailList);
	}

	public void SetContents(ResultSet rs) throws SQLException
	{
		m_id = OTPSQLMgr.getString(rs, 1);
		m_itemID = OTPSQLMgr.getString(rs, 2);
		m_bbitemID = OTPSQLMgr.getString(rs, 3);
		m_user.SetUserName(OTPSQLMgr.getString(rs, 4));
		m_user.SetBBUserID(OTPSQLMgr.getString(rs, 5));
		m_syncStatus = rs.getInt(6);
		// The date is stored as epoch milliseconds, matching the setLong in CommitToDB.
		m_lastSyncDate = new Date(rs.getLong(7));
		m_emailList = OTPSQLMgr.getString(rs, 8);
	}

	public void SetContents(String newContent)
	{
		XMLString ds = new XMLString(); 
		ds.parse(newContent);
		
		SetBBSyncInfoContents(new XMLElement(ds.GetRootElement()));
	}

	public void SetBBSyncInfoContents(XMLElement fromElement)
	{
		// set contents
		m_user.SetUserName(fromElement.GetAttribute("username"));
		m_user.SetBBUserID(fromElement.GetAttribute("bbuserid"));
		m_syncStatus = fromElement.GetAttributeAsInteger("syncstatus");
		m_lastSyncDate = fromElement.GetAttributeAsDate("lastsyncdate");
		m_bbitemID = fromElement.GetAttribute("bbitemid");
		m_emailList = fromElement.GetAttribute("emaillist");
	}
		
	public String GetPrimaryKey()
	{
		// Wrapped in single quotes for SQL text; in this class it appears only in the failure log
		// message.
		return "'" + m_id + "'";
	}
	
	public void RemoveFromDB()
	{
		try
		{
			PreparedStatement stmt = OTPLocalDB.m_dbConnection.prepareStatement("delete from bbsyncinfo where id = ?");
			stmt.setString(1, m_id);

			stmt.execute();
			
			stmt.close();
			stmt = null;				
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void CommitToDB()
	{
		try
		{
			// Always inserts a new row and never updates; if a row with the same ID already exists
			// the insert fails, and the SQLException is logged with its error code and this key.
			PreparedStatement stmt = OTPLocalDB.m_dbConnection.prepareStatement("insert into bbsyncinfo values (?, ?, ?, ?, ?, ?, ?, ?)");
			stmt.setString(1, m_id);
			stmt.setString(2, m_itemID);
			// Text fields pass through EncodeCharactersForSQL before binding, while the row ID and
			// local item ID are bound unchanged.
			stmt.setString(3, OTPUtils.EncodeCharactersForSQL(m_bbitemID));
			stmt.setString(4, OTPUtils.EncodeCharactersForSQL(m_user.GetUserName()));
			stmt.setString(5, OTPUtils.EncodeCharactersForSQL(m_user.GetBBUserID()));
			stmt.setInt(6, m_syncStatus);
			stmt.setLong(7, m_lastSyncDate.getTime());
			stmt.setString(8, OTPUtils.EncodeCharactersForSQL(m_emailList));

			stmt.execute();
			
			stmt.close();
			stmt = null;				
		}
		catch (SQLException se)
		{
			OTPUtils.Log("SQLException : " + Integer.toString(se.getErrorCode()) + ", bb sync info id: " + GetPrimaryKey(), 2);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
