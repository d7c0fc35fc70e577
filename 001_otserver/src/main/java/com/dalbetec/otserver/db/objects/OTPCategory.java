/*
 * Models a named category with a default flag, a soft-delete flag and a revision timestamp in
 * milliseconds, and moves it between memory, XML, a binary client message and the otpcategories
 * table. The revision is set to the current time on creation, on Revised, and whenever a client
 * message is read. CommitToDB chooses between update and insert from the inherited InDB state,
 * refreshing it with CheckInDB first, and marks the object as stored afterwards.
 */
package com.dalbetec.otserver.db.objects;

import com.dalbetec.otserver.client.winclient.WinClientMessage;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.OTPSQLMgr;
import com.dalbetec.otserver.db.importexport.XMLElement;
import com.dalbetec.otserver.db.importexport.XMLString;
import com.dalbetec.otserver.db.utils.UniqueID;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.w3c.dom.Element;

public class OTPCategory extends DBObject
{
	private		UniqueID	m_uniqueID;
	private		String		m_sName;
	private		boolean		m_bDefault;
	private		long		m_Revision;
	private		boolean		m_bDeleted;
	
	private final static int kCategoryVersion = 1;
	private final static int kCategoryNameLen = 25;

	// creation/destruction
	public OTPCategory()
	{
		super(5);
		m_uniqueID = new UniqueID();
		m_sName = new String();
		m_bDefault = false;
		m_Revision = (new Date()).getTime();
		m_bDeleted = false;
	}

	public OTPCategory(String sName)
	{
		super(5);
		
		// A name of "none" in any letter case gets the fixed ID 0; every other name gets a fresh
		// UniqueID.
		if (sName.equalsIgnoreCase("none"))
			m_uniqueID = new UniqueID(0);
		else
			m_uniqueID = new UniqueID();

		m_sName = sName;
		m_bDefault = false;
		m_Revision = (new Date()).getTime();
		m_bDeleted = false;
	}

	// DBObject virtual methods
	public boolean IsValid()
	{
		if (m_sName.length() > 0)
			return true;
		
		return false;
	}
	
	public boolean IsDeleted()
	{
		return m_bDeleted;
	}
	
	/**
	 * Soft delete: only the flag changes, and CommitToDB writes it to the deleted column rather
	 * than removing the row.
	 */
	public void Delete()
	{
		m_bDeleted = true;
	}

	public void Restore()
	{
		m_bDeleted = false;
	}
	
	// accessors
	public String GetName()
	{
		return m_sName;
	}
	
	public void SetName(String name)
	{
		m_sName = name;
	}
	
	public void SetDefault(boolean bDefault)
	{
		m_bDefault = bDefault;
	}
	
	public boolean IsDefault()
	{
		return m_bDefault;
	}
	
	public long GetRevision()
	{
		return m_Revision;
	}
	
	public void Revised()
	{
		m_Revision = (new Date()).getTime();
	}
	
	public int GetUniqueID()
	{
		return m_uniqueID.GetUniqueID();
	}
	
	public void SetUniqueID(int id)
	{
		m_uniqueID = new UniqueID(id);
	}
	
	// contents in XML
	public String GetContents()
	{
		XMLString ds = new XMLString("category"); 

		GetCategoryContents(new XMLElement(ds.GetRootElement()));
		
		return ds.toString();
	}

	public void GetCategoryContents(XMLElement intoElement)
	{
		intoElement.SetAttribute("id", m_uniqueID.GetUniqueID());
		intoElement.SetAttribute("name", m_sName);
		intoElement.SetAttribute("default", m_bDefault);
		intoElement.SetAttribute("deleted", m_bDeleted);
		intoElement.SetAttribute("revision", m_Revision);
	}

	/**
	 * DOM variant that writes only id and name, without the default, deleted or revision
	 * attributes.
	 */
	public void GetCategoryContents(Element intoElement)
	{
		intoElement.setAttribute("id", Integer.toString(m_uniqueID.GetUniqueID()));
		intoElement.setAttribute("name", m_sName);
	}

	public void SetContents(String newContent, boolean bImport, int nVersion)
	{
		XMLString ds = new XMLString(); 
		ds.parse(newContent);
		
		SetCategoryContents(new XMLElement(ds.GetRootElement()));
	}

	public void SetCategoryContents(XMLElement fromElement)
	{
		m_uniqueID = new UniqueID(fromElement.GetAttribute("id"));
		m_sName = fromElement.GetAttribute("name");
		m_bDefault = fromElement.GetAttributeAsBoolean("default");
		m_bDeleted = fromElement.GetAttributeAsBoolean("deleted");
		m_Revision = fromElement.GetAttributeAsLong("revision");
	}
	
	// db	
	public void SetContents(ResultSet rs) throws SQLException
	{
		// Columns are read in the order CommitToDB inserts them: id, name, revision, default,
		// deleted; the name is decoded to reverse the encoding applied on write.
		m_uniqueID = new UniqueID(rs.getInt(1));
		m_sName = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 2));
		m_Revision = rs.getLong(3);
		m_bDefault = rs.getBoolean(4);
		m_bDeleted = rs.getBoolean(5);
	}
	
	public String toString()
	{
		return GetContents();
	}
	
	// neo
	public void ReadAsNeoObject(WinClientMessage message) throws IOException {
		message.readInt();							// ver
		m_uniqueID = new UniqueID(message.readInt());
		m_bDefault = message.readBoolean();
		m_sName = message.readString(25);
		message.readLong();							// revision
		m_Revision = (new Date()).getTime();
		m_bDeleted = message.readBoolean();		
	}

	public void WriteAsNeoObject(WinClientMessage message) throws IOException {
		message.writeInt(kCategoryVersion);
		message.writeInt(m_uniqueID.GetUniqueID());
		message.writeBoolean(m_bDefault);
		message.writeString(m_sName, kCategoryNameLen);
		// The message carries seconds while the object holds milliseconds, so 5432100 ms is sent
		// as 5432 and the fractional second is dropped.
		message.writeLong(m_Revision / 1000);
		message.writeBoolean(m_bDeleted);
	}

	// override of DB code
	public String GetPrimaryKey()
	{
		return m_uniqueID.toString();
	}

	public String GetTableName()
	{
		return GetOTPCategoryTableName();
	}
	
	public static String GetOTPCategoryTableName()
	{
		return "otpcategories";
	}
	
	public void CommitToDB()
	{
		String tableName = GetTableName();
		if (tableName.length() > 0)
		{
			try
			{
				// If the object does not yet know it is stored, the database is asked, so an
				// existing row is updated instead of inserted a second time.
				if (!InDB())
					CheckInDB();
				
				if (OTPLocalDB.m_dbConnection != null)
				{
					Statement stmt = OTPLocalDB.m_dbConnection.createStatement();

					String nameContent = OTPUtils.EncodeCharactersForSQL(GetName());
					
					// Booleans are written as the SQL literals 1 and 0.
					String defaultString = m_bDefault ? "1" : "0";
					String deletedString = m_bDeleted ? "1" : "0";
					
					if (InDB())
						stmt.executeUpdate("update " + GetTableName() + " set catName = '" + nameContent + "', revision = " + Long.toString(m_Revision) + ", defaultCat = " + defaultString + ", deleted = " + deletedString + " where id = " + GetPrimaryKey());
					else
						stmt.execute("insert into " + GetTableName() + " values (" + GetPrimaryKey() + ",'" + nameContent + "' , " + Long.toString(m_Revision) + ", " + defaultString + ", " + deletedString + ")");
	
					stmt.close();
					stmt = null;
	
					// Reached only when the statement did not throw; with no connection nothing is
					// written and the flag stays unchanged.
					SetInDB(true);
				}					
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}		
		}		
	}
}
