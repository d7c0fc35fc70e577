/*
 * Tracks whether one item has been synced for one user. It holds a generated row id, the item id,
 * a PalmSyncUser, a 0/1 status, a RecordID and the time of the last sync. The state moves in and
 * out through two forms: an XML string of attributes (GetContents and SetContents(String)) and
 * rows of the palmsyncstatus table (SetContents(ResultSet), CommitToDB and RemoveFromDB). The row
 * form carries all seven values in one fixed column order. The XML form leaves out both ids.
 */
package com.dalbetec.otserver.db.objects;

import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.OTPSQLMgr;
import com.dalbetec.otserver.db.importexport.XMLElement;
import com.dalbetec.otserver.db.importexport.XMLString;
import com.dalbetec.otserver.db.support.PalmSyncUser;
import com.dalbetec.otserver.utils.OTPUtils;
import com.syncbuilder.storage.RecordID;

import java.rmi.server.UID;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

 
public class PalmSyncStatus
{
	/**
	 * Built from java.rmi.server.UID for each instance; it is the row key used by RemoveFromDB and
	 * GetPrimaryKey.
	 */
	private String						m_id;								// the db id of this sync status
	private String						m_itemID; 							// the id of the synched item
	private PalmSyncUser				m_user; 								// the user who this sync status pertains to
	/**
	 * Only 1 counts for IsSynched; Synched writes 1 and NotSynched writes 0.
	 */
	private int							m_syncStatus;						// whether the item has been synched or not
	private RecordID					m_objectUniqueID;					// the unique id assigned by the palm conduit SDK
	private Date						m_lastSyncDate;					// the last time this object was synched
	
	
	/**
	 * Starts with an empty user (name "" and id 0), status 0, a fresh RecordID and the sync date
	 * set to now, so the record names no real user until SetUserName and SetUserID are called.
	 */
	public PalmSyncStatus(String itemID){
		UID uid = new UID();
		m_id = uid.toString();
		m_itemID = itemID;
		
		m_user = new PalmSyncUser();
		m_syncStatus = 0; 
		m_objectUniqueID = new RecordID();
		m_lastSyncDate = Calendar.getInstance().getTime();
	}						// local (w/o any persistence) constructor
	/**
	 * Keeps the caller's PalmSyncUser reference itself, so later SetUserName, SetUserID or
	 * SetContents calls also change the caller's object.
	 */
	public PalmSyncStatus(String itemID, PalmSyncUser user){
		UID uid = new UID();
		m_id = uid.toString();
		m_itemID = itemID;
		
		m_user = user;
		m_syncStatus = 0; 
		m_objectUniqueID = new RecordID();
		m_lastSyncDate = Calendar.getInstance().getTime();
	}					// local (w/o any persistence) constructor

	/**
	 * Compares user, status, object id and last sync date; m_id and m_itemID are not compared, so
	 * records for two different items can match.
	 */
	public boolean SamePalmSyncStatus(PalmSyncStatus otherStatus) {
		if (!SameUser(otherStatus.m_user))
			return false;
		if (m_syncStatus != otherStatus.m_syncStatus)
			return false;
		if (!m_objectUniqueID.equals(otherStatus.GetObjectID()))
			return false;
		if (!m_lastSyncDate.equals(otherStatus.GetLastSyncDate()))
			return false;
		return true;
		
	}

	public boolean	SameUser( PalmSyncUser user ){ return m_user.equals(user); }
	
	public void		SetUserName( String name ){ m_user.SetUserName( name ); }
	public String	GetUserName(){ return m_user.GetUserName(); }
	public void		SetUserID( int nID ){ m_user.SetUserID( nID ); }	
	public int		GetUserID(){ return m_user.GetUserID(); }
	
	/**
	 * Only Synched stamps the time; NotSynched keeps the previous date.
	 */
	public void		Synched(){ m_syncStatus = 1; m_lastSyncDate = Calendar.getInstance().getTime(); }
	public void		NotSynched(){ m_syncStatus = 0; }
	public boolean	IsSynched(){ 
		if(m_syncStatus == 1) 
			return true; 
		else 
			return false; 
	}
	
	public void SetObjectID(RecordID objectID) { m_objectUniqueID = objectID; }
	public RecordID GetObjectID() {
		return m_objectUniqueID;
	}
	public Date	GetLastSyncDate(){ return m_lastSyncDate; }
	
	/**
	 * Equality needs only the same user and RecordID; status and date are ignored, so a synced and
	 * an unsynced record for the same pair are equal.
	 */
	public boolean equals(Object other){
		if( (other == null) || !(other instanceof PalmSyncStatus) ){ return false; }
		
		boolean bSameUser = m_user.equals(((PalmSyncStatus)other).m_user);
		if(bSameUser && m_objectUniqueID.equals(((PalmSyncStatus)other).m_objectUniqueID))
			return true;
		else
			return false;
	}
	
	// DB ACCESS
	public String GetContents() {
		XMLString ds = new XMLString("palmsyncstatus");
		GetPalmSyncStatusContents(new XMLElement(ds.GetRootElement()));
		return ds.toString();
	}
	/**
	 * Writes the attributes that SetPalmSyncStatusContents reads back; m_id and m_itemID are not
	 * included, so an XML round trip keeps the ids the receiving object already had.
	 */
	public void GetPalmSyncStatusContents(XMLElement intoElement) {
		intoElement.SetAttribute("username",m_user.GetUserName());
		intoElement.SetAttribute("userid", m_user.GetUserID());
		intoElement.SetAttribute("syncstatus",m_syncStatus);
		intoElement.SetAttribute("lastsyncdate", m_lastSyncDate);
		intoElement.SetAttribute("idnumber",m_objectUniqueID.getID());
	}
	/**
	 * Column positions follow the insert order in CommitToDB: id, itemid, username, userid,
	 * syncstatus, lastsyncdate, idnumber.
	 */
	public void SetContents(ResultSet rs) throws SQLException{
		m_id			= OTPSQLMgr.getString(rs, 1); // id
		m_itemID		= OTPSQLMgr.getString(rs, 2); // itemid
		m_user.SetUserName( OTPSQLMgr.getString(rs, 3) ); // username
		m_user.SetUserID( rs.getInt(4) ); // userid
		m_syncStatus	= rs.getInt(5); // syncstatus
		// Stored as milliseconds since the epoch, the same value CommitToDB writes with getTime().
		m_lastSyncDate	= new Date(rs.getLong(6)); // lastsyncdate
		int ID			= rs.getInt(7); // idNumber
		m_objectUniqueID= new RecordID(ID);
	}
	public void SetContents(String newContent) {
		XMLString ds = new XMLString();
		ds.parse(newContent);
		SetPalmSyncStatusContents(new XMLElement(ds.GetRootElement()));
	}

	public void SetPalmSyncStatusContents(XMLElement fromElement) {	
		m_user.SetUserName( fromElement.GetAttribute("username") );
		m_user.SetUserID( fromElement.GetAttributeAsInteger("userid") );
		m_syncStatus = fromElement.GetAttributeAsInteger("syncstatus");
		m_lastSyncDate = fromElement.GetAttributeAsDate("lastsyncdate");
		int ID = fromElement.GetAttributeAsInteger("idnumber");
		m_objectUniqueID = new RecordID(ID);
	}
	
	
	/**
	 * Wraps the id in single quotes, so an id of abc yields 'abc'; CommitToDB uses it in its log
	 * message.
	 */
	public String GetPrimaryKey() {
		StringBuilder key = new StringBuilder();
		key.append("'");
		key.append(m_id);
		key.append("'");
		return key.toString();
	}
	
	/**
	 * Deletes by m_id alone; any failure is printed and swallowed, so callers cannot tell whether
	 * a row was removed.
	 */
	public void RemoveFromDB() {
		try {
			StringBuilder query = new StringBuilder();
			query.append( "delete from palmsyncstatus where id = ?");
			PreparedStatement stmt = OTPLocalDB.m_dbConnection.prepareStatement(query.toString());
			stmt.setString(1, m_id);
			stmt.execute();
			stmt.close();
			stmt = null;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void CommitToDB() {
		try {
			StringBuilder query = new StringBuilder();
			// The user name is placed in the text as a quoted literal after
			// EncodeCharactersForSQL, leaving six placeholders; from the userid onward, each
			// parameter index is one below its column position, so parameter 3 fills column 4.
			query.append( "insert into palmsyncstatus values (" + 
					"?, ?" +
					", '" + OTPUtils.EncodeCharactersForSQL(m_user.GetUserName()) +
					"' , ?" + 
					", ?" + 
					", ?" +
					", ?" +
					")");
			PreparedStatement stmt = OTPLocalDB.m_dbConnection.prepareStatement(query.toString());
			stmt.setString(1, m_id);
			stmt.setString(2, m_itemID);
			stmt.setInt(3, m_user.GetUserID());
			stmt.setInt(4, m_syncStatus);
			stmt.setLong(5, m_lastSyncDate.getTime());
			stmt.setInt(6, m_objectUniqueID.getID());
			stmt.execute();
			stmt.close();
			stmt = null;
		} catch(SQLException se) {
			OTPUtils.Log("SQLException : " + Integer.toString(se.getErrorCode()) +
					", palm sync status id: " + GetPrimaryKey(),
  	      		2);
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

}
