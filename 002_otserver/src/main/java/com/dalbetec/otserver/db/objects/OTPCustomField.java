/*
 * Holds one named custom field, keyed by its field number and its type (kContactCustomField or
 * kEventCustomField). It moves the field between an XML string, a fixed-layout message and a row
 * of otpcustomfields with columns id, revision, name and type. CommitToDB first calls CheckInDB to
 * choose update or insert, then marks the object stored. ReadFromDB looks rows up by the current
 * number and, apart from database version 9, by type, so set both first. RemoveFromDB and
 * CommitToDB always match on type.
 */
package com.dalbetec.otserver.db.objects;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.clientsupport.OTPMessage;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.OTPSQLMgr;
import com.dalbetec.otserver.db.support.XMLElement;
import com.dalbetec.otserver.db.support.XMLString;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.w3c.dom.Element;

public class OTPCustomField extends DBObject
{
	/**
	 * Milliseconds since the epoch, set at construction and by Revised.
	 */
	private long m_Revision = new Date().getTime();
	private String m_sName = new String();
	private int m_nFieldNum = 0;
	private short m_nFieldType = 0;
	
	private static final int kCustomFieldVersion = 1;
	/**
	 * Fixed name length used by both message read and write.
	 */
	private static final int kCustomFieldNameLen = 15;
	
	public static final short kContactCustomField = 0;
	public static final short kEventCustomField = 1;
	
	public OTPCustomField()
	{
		super(6);
	}
	
	public boolean IsValid()
	{
			// Only a non-empty name counts as valid; number and type are not checked.
			if (m_sName.length() > 0)
			return true;
		else
			return false;
	}
	
	public String GetName()
	{
		return m_sName;
	}
	
	public void SetName(String name)
	{
		m_sName = name;
	}
	
	public long GetRevision()
	{
		return m_Revision;
	}
	
	public void Revised()
	{
		m_Revision = (new Date()).getTime();
	}

	public int GetFieldNumber()
	{
		return m_nFieldNum;
	}

	public void SetFieldNumber(int nNum)
	{
		m_nFieldNum = nNum;
	}

	public short GetFieldType()
	{
		return m_nFieldType;
	}

	public void SetFieldType(short nNum)
	{
		m_nFieldType = nNum;
	}

	public String GetContents()
	{
		XMLString ds = new XMLString("customfield");
		GetCustomFieldContents(new XMLElement(ds.GetRootElement()));
		return ds.toString();
	}
	
	public void GetCustomFieldContents(XMLElement intoElement)
	{
		// These attribute names are the ones SetCustomFieldContents reads back.
		intoElement.SetAttribute("number", m_nFieldNum);
		intoElement.SetAttribute("name", m_sName);
		intoElement.SetAttribute("revision", m_Revision);
		intoElement.SetAttribute("type", m_nFieldType);
	}

	public void GetCustomFieldContents(Element intoElement)
	{
		// This DOM variant writes only number and name, leaving out revision and type.
		intoElement.setAttribute("number", Integer.toString(m_nFieldNum));
		intoElement.setAttribute("name", m_sName);
	}
	
	public void SetContents(String newContent, boolean bImport, int nVersion) 
	{
		// bImport and nVersion are ignored; the root element must carry the attributes
		// GetCustomFieldContents writes.
		XMLString ds = new XMLString();
		ds.parse(newContent);
		SetCustomFieldContents(new XMLElement(ds.GetRootElement()));
	}

	public void SetCustomFieldContents(XMLElement fromElement)
	{
		m_nFieldNum = fromElement.GetAttributeAsInteger("number");
		m_sName = fromElement.GetAttribute("name");
		m_Revision = fromElement.GetAttributeAsLong("revision");
		m_nFieldType = fromElement.GetAttributeAsShort("type");
	}

	public void SetContents(ResultSet rs) throws SQLException 
	{
		// Read by position: 1 id, 2 revision, 3 name, 4 type.
		m_nFieldNum = rs.getInt(1);
		m_Revision = rs.getLong(2);
		m_sName = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs,3));
		// At database version 9 or below the type column is not read, so m_nFieldType keeps its
		// earlier value.
		if (OTPServer.GetServer().GetDBAccess().GetVersion() > 9)
			m_nFieldType = rs.getShort(4);
	}
	
	public String toString() 
	{
		return GetContents();
	}
	
	public void ReadAsNeoObject(OTPMessage message) throws IOException 
	{
		// Reads must follow the order WriteAsNeoObject writes in.
		message.readInt();		// version, not used
		m_nFieldNum = message.readInt();
		m_sName = message.readString(kCustomFieldNameLen);
		// The incoming revision is read and dropped; the local revision becomes the time of
		// receipt.
		m_Revision = new Date().getTime();
		message.readLong();
		m_nFieldType = message.readShort();
	}
		
	public void WriteAsNeoObject(OTPMessage message) throws IOException 
	{
		message.writeInt(kCustomFieldVersion);
		message.writeInt(m_nFieldNum);
		message.writeString(m_sName, kCustomFieldNameLen);
		// Sent in seconds: 1500 ms goes out as 1.
		message.writeLong(m_Revision/1000);
		message.writeShort(m_nFieldType);
	}		
	
	public String GetPrimaryKey()
	{
		// The number alone is the id; type is added to WHERE clauses separately.
		return Integer.toString(m_nFieldNum);
	}

	public String GetTableName()
	{
		return GetOTPCustomFieldTableName();
	}

	public static String GetOTPCustomFieldTableName()
	{
		return "otpcustomfields";
	}
	
	public void CheckInDB()
	{
		// Once InDB is true no query is run.
		if (!InDB())
		{
			if (OTPLocalDB.m_dbConnection != null) 
			{
				try
				{
					Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
					String stmtString;
					// Version 9 matches by id only; other versions match id and type, so a contact
					// field and an event field may share a number.
					if (OTPServer.GetServer().GetDBAccess().GetVersion() == 9)
						stmtString = "select " + "id" + " from " + GetTableName() + " where id = " + GetPrimaryKey();
					else
						stmtString = "select " + "id" + " from " + GetTableName() + " where id = " + GetPrimaryKey() + " and type = " + Short.toString(m_nFieldType);
					if (stmt.execute(stmtString)) 
					{
						ResultSet rs = stmt.getResultSet();
						// The flag is set from whether a matching row exists; on an exception it
						// stays unchanged.
						SetInDB(rs.next());
						rs.close();
						rs = null;
					} else
						OTPUtils.Log("Select statement failed", 2);
					stmt.close();
					stmt = null;
				} catch (Exception ex)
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
			{
				Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
				// Any error is logged, and the row may then stay in the table.
				stmt.executeUpdate("delete from " + GetTableName() +
					" where id = " + GetPrimaryKey() + " and type = " + Short.toString(m_nFieldType));
				stmt.close();
				stmt = null;
			} catch (Exception e)
			{
				e.printStackTrace();
			}			
		}					
	}

	public void CommitToDB()
	{
		String tableName = GetTableName();
		if (tableName.length() > 0)
		{
			try
			{
				if (!InDB())
					CheckInDB();
				if (OTPLocalDB.m_dbConnection != null) 
				{
					Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
					String nameContent = OTPUtils.EncodeCharactersForSQL(m_sName);
					if (InDB())
					{
						// Only revision and name change; number and type pick the row.
						stmt.executeUpdate("update " + GetTableName() + " set revision = " +
							Long.toString(m_Revision) + ", name = '" + nameContent +
							"' where id = " + GetPrimaryKey() + " and type = " + Short.toString(m_nFieldType));
					}
					else
					{
						// Values follow the column order id, revision, name, type.
						stmt.execute("insert into " + GetTableName() + " values (" + GetPrimaryKey() + "," + 
							Long.toString(m_Revision) + ", '" + nameContent + "', " 
							+ Short.toString(m_nFieldType) + ")");
					}
					stmt.close();
					stmt = null;
					// Marked stored after either statement, so later CheckInDB calls skip their
					// query.
					SetInDB(true);
				}
			} catch (Exception ex)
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
			{
				Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
				String stmtString;
				if (OTPServer.GetServer().GetDBAccess().GetVersion() == 9)
					stmtString = "select * from " + GetTableName() + " where id = " + GetPrimaryKey();
				else
					stmtString = "select * from " + GetTableName() + " where id = " + GetPrimaryKey() + " and type = " + Short.toString(m_nFieldType);
				if (stmt.execute(stmtString)) 
				{
					ResultSet rs = stmt.getResultSet();
					// With no matching row, InDB and the fields keep their earlier values.
					if (rs.next())
					{
						SetInDB(true);
						SetContents(rs);
					}
					rs.close();
					rs = null;
				} else
					OTPUtils.Log("Select statement failed", 2);
				stmt.close();
				stmt = null;
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}			
		}					
	}

}
