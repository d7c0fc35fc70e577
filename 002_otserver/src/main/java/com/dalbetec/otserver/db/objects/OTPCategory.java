/*
 * A named category stored in the otpcategories table, with an integer id, a name, default and
 * deleted flags, and a revision timestamp in milliseconds. It converts between four forms: XML
 * attributes (GetContents and SetContents(String)), a positional database row
 * (SetContents(ResultSet) and CommitToDB), a binary OTPMessage layout (ReadAsNeoObject and
 * WriteAsNeoObject), and a smaller DOM element that holds only the id and name. Delete only sets a
 * flag, which is saved with the row. CommitToDB calls CheckInDB to choose between update and
 * insert, then marks the object as in the database.
 */
package com.dalbetec.otserver.db.objects;

import com.dalbetec.otserver.clientsupport.OTPMessage;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.OTPSQLMgr;
import com.dalbetec.otserver.db.support.UniqueID;
import com.dalbetec.otserver.db.support.XMLElement;
import com.dalbetec.otserver.db.support.XMLString;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.w3c.dom.Element;

public class OTPCategory extends DBObject
{
	public OTPCategory()
	{
		super(5);
		m_uniqueID = new UniqueID();
		m_sName = new String();
		m_bDefault = false;
		// A new category's revision is its creation time in milliseconds.
		m_Revision = new Date().getTime();
		m_bDeleted = false;
	}
	
	public OTPCategory(String sName)
	{
		super(5);
		// The name "none", in any letter case, always gets the fixed id 0; every other name gets a
		// new UniqueID. A null name throws here.
		if (sName.equalsIgnoreCase("none"))
			m_uniqueID = new UniqueID(0);
		else
			m_uniqueID = new UniqueID();
		m_sName = sName;
		m_bDefault = false;
		m_Revision = new Date().getTime();
		m_bDeleted = false;
	}
	
	public boolean IsValid()  	
	{ 
		// A category with an empty name is invalid.
		if (m_sName.length() > 0)
			return true;
		else
			return false;
	}
	
	public boolean IsDeleted() 		{ return m_bDeleted;}
	public void Delete()			{ m_bDeleted = true;}
	public void Restore()			{ m_bDeleted = false;}
	
	public String GetName()
	{
		return m_sName;
	}
	
	public void SetName(String name)
	{
		m_sName = name;
			
	}
	
	public void SetDefault(boolean bDefault)			{ m_bDefault = bDefault; }
	public boolean IsDefault()							{ return m_bDefault; }
	
	public long GetRevision()	{ return m_Revision; }
	public void Revised()		{ m_Revision = new Date().getTime(); }
	
	public int GetUniqueID()
	{
		return m_uniqueID.GetUniqueID();
	}
	
	public void SetUniqueID(int id)
	{
		m_uniqueID = new UniqueID(id);
	}
	
	public String GetContents()
	{
		XMLString ds = new XMLString("category");
		GetCategoryContents(new XMLElement(ds.GetRootElement()));

		return ds.toString();
	}
	
	public void GetCategoryContents(XMLElement intoElement)
	{
		// These attribute names must match the ones SetCategoryContents reads back.
		intoElement.SetAttribute("id", m_uniqueID.GetUniqueID());
		intoElement.SetAttribute("name", m_sName);
		intoElement.SetAttribute("default", m_bDefault);
		intoElement.SetAttribute("deleted", m_bDeleted);
		intoElement.SetAttribute("revision", m_Revision);
	}
	
	/**
	 * This DOM form carries only the id and name, so the default, deleted and revision values are
	 * lost if it is read back.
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

	public void SetCategoryContents( XMLElement fromElement)
	{
		m_uniqueID = new UniqueID(fromElement.GetAttribute("id"));
		m_sName = fromElement.GetAttribute("name");
		m_bDefault = fromElement.GetAttributeAsBoolean("default");
		m_bDeleted = fromElement.GetAttributeAsBoolean("deleted");
		m_Revision = fromElement.GetAttributeAsLong("revision");
	}
	
	public void SetContents(ResultSet rs) throws SQLException
	{
		// Columns are read by position in the same order the CommitToDB insert writes them: id,
		// catName, revision, defaultCat, deleted.
		m_uniqueID = new UniqueID(rs.getInt(1));
		// The name is decoded with DecodeCharactersForSQL, which mirrors the
		// EncodeCharactersForSQL applied in CommitToDB.
		m_sName = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 2));
		m_Revision = rs.getLong(3);
		m_bDefault = rs.getBoolean(4);
		m_bDeleted = rs.getBoolean(5);

	}

	public String toString()
	{
		return this.GetContents(); 
	}
	
	public void ReadAsNeoObject(OTPMessage message) throws IOException
	{
		// Fields must be read in exactly the order WriteAsNeoObject writes them: version, id,
		// default, name, revision, deleted.
		message.readInt();		// category version
		m_uniqueID = new UniqueID(message.readInt());
		m_bDefault = message.readBoolean();
		m_sName = message.readString(kCategoryNameLen);
		message.readLong();		// stored revision
		// the stored revision is skipped; the category gets the current time as its revision
		m_Revision = new Date().getTime();			
		m_bDeleted = message.readBoolean();
	}

	public void WriteAsNeoObject(OTPMessage message) throws IOException
	{
		message.writeInt(kCategoryVersion);
		message.writeInt(m_uniqueID.GetUniqueID());
		message.writeBoolean(m_bDefault);
		message.writeString(m_sName, kCategoryNameLen);
		// The revision is written in whole seconds, e.g. 5500 ms becomes 5; ReadAsNeoObject
		// discards it, so it is never scaled back.
		message.writeLong(m_Revision/1000);
		message.writeBoolean(m_bDeleted);
	}

	public String GetPrimaryKey()
	{
		return m_uniqueID.toString();
	}
	
	public String GetTableName()
	{
		return GetOTPCategoryTableName();
	}
	
	static public String GetOTPCategoryTableName()
	{	// name of the table in the database
		return "otpcategories";
	}

	public void CommitToDB()
	{		
		String tableName = GetTableName();
		// For this class the table name is a fixed non-empty literal, so this guard always passes.
		if (tableName.length() > 0)
		{
			try
			{
				// The existence check comes first so that an object that already has a stored row
				// is updated and not inserted a second time.
				if (!InDB())
				{	
					CheckInDB();
				}
				
				if (OTPLocalDB.m_dbConnection != null)
				{
					Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
					
					String nameContent = OTPUtils.EncodeCharactersForSQL(GetName());	
					// The booleans are stored as 1 or 0.
					String defaultString = (m_bDefault) ? "1" : "0";
					String deletedString = (m_bDeleted ) ? "1" : "0";

					if (InDB())
						stmt.executeUpdate("update " + GetTableName() + " set catName = '" + nameContent 
										   + "', revision = " + Long.toString(m_Revision) + ", defaultCat = " + defaultString 
										   + ", deleted = " + deletedString + " where id = " 
										   + GetPrimaryKey());
					else
						stmt.execute("insert into " + GetTableName() + " values (" + GetPrimaryKey() 
									+ ",'" + nameContent + "' , " + Long.toString(m_Revision) + ", " + defaultString
									+ ", " + deletedString + ")");
					
					stmt.close();
					stmt = null;
							
					// This runs only after the statement succeeds without an exception, so later
					// commits of this object take the update path.
					SetInDB(true);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
		
	private UniqueID m_uniqueID;
	private String m_sName;
	private boolean m_bDefault;
	private boolean m_bDeleted;
	private long m_Revision;
	
	static final private int kCategoryVersion = 1;	// first version of category neo storage
	/**
	 * The fixed name length passed to readString and writeString in the binary layout.
	 */
	static final private int kCategoryNameLen = 25;
}
