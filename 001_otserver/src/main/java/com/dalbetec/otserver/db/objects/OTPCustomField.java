/*
 * Models a user-defined field, identified by its field number plus a type that marks it as a
 * contact or event field, with a name and a revision timestamp in milliseconds. Data moves between
 * memory, XML, a binary client message and the otpcustomfields table. Queries depend on the DB
 * version the server reports: SetContents(ResultSet) reads the type column only above version 9,
 * CheckInDB and ReadFromDB drop the type filter when the version is exactly 9, and RemoveFromDB
 * and CommitToDB always include type. CommitToDB calls CheckInDB first to choose between update
 * and insert.
 */
package com.dalbetec.otserver.db.objects;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.winclient.WinClientMessage;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.OTPSQLMgr;
import com.dalbetec.otserver.db.importexport.XMLElement;
import com.dalbetec.otserver.db.importexport.XMLString;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.w3c.dom.Element;

public class OTPCustomField extends DBObject
{
	private		long		m_Revision;
	private		String		m_sName;
	private		int			m_nFieldNum;
	private		short		m_nFieldType;
	
	private final static int kCustomFieldVersion = 1;
	private final static int kCustomFieldNameLen = 15;
	
	// constants
	public final static	short kContactCustomField = 0;
	/**
	 * Values held in m_nFieldType; a new field starts as kContactCustomField.
	 */
	public final static	short kEventCustomField = 1;
	
	// creation/destruction
	public OTPCustomField()
	{
		super(6);
		m_Revision = (new Date()).getTime();
		m_sName = new String();
		m_nFieldNum = 0;
		m_nFieldType = kContactCustomField;
	}

	// DBObject virtual methods
	public boolean IsValid()
	{
		if (m_sName.length() > 0)
			return true;
		
		return false;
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
	
	// contents in XML
	public String GetContents()
	{
		XMLString ds = new XMLString("customfield"); 

		GetCustomFieldContents(new XMLElement(ds.GetRootElement()));
		
		return ds.toString();
	}

	public void GetCustomFieldContents(XMLElement intoElement)
	{
		intoElement.SetAttribute("number", m_nFieldNum);
		intoElement.SetAttribute("name", m_sName);
		intoElement.SetAttribute("revision", m_Revision);
		intoElement.SetAttribute("type", m_nFieldType);
	}

	public void GetCustomFieldContents(Element intoElement)
	{
		intoElement.setAttribute("number", Integer.toString(m_nFieldNum));
		intoElement.setAttribute("name", m_sName);
	}

	public void SetContents(String newContent, boolean bImport, int nVersion)
	{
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
	
	// db	
	public void SetContents(ResultSet rs) throws SQLException
	{
		m_nFieldNum = rs.getInt(1);
		m_Revision = rs.getLong(2);
		m_sName = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 3));
		
		// The type column is read only above version 9; otherwise m_nFieldType keeps whatever
		// value it already had.
		if (OTPServer.GetServer().GetDBAccess().GetVersion() > 9)
			m_nFieldType = rs.getShort(4);
	}
	
	public String toString()
	{
		return GetContents();
	}
	
	// neo
	public void ReadAsNeoObject(WinClientMessage message) throws IOException {
		// Must mirror WriteAsNeoObject field by field, with the name read at a fixed width of 15
		// characters. The version and the sent revision are consumed and discarded, and the
		// revision is set to the current time.
		message.readInt();							// ver
		m_nFieldNum = message.readInt();
		m_sName = message.readString(kCustomFieldNameLen);
		m_Revision = (new Date()).getTime();
		message.readLong();							// revision
		m_nFieldType = message.readShort();		
	}

	public void WriteAsNeoObject(WinClientMessage message) throws IOException {
		message.writeInt(kCustomFieldVersion);
		message.writeInt(m_nFieldNum);
		message.writeString(m_sName, kCustomFieldNameLen);
		// The revision is sent in seconds, so 5432100 ms becomes 5432.
		message.writeLong(m_Revision / 1000);
		message.writeShort(m_nFieldType);		
	}

	// override of DB code
	public String GetPrimaryKey()
	{
		// Field number alone; rows are told apart by number plus type, so the type is appended
		// separately in the queries below.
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
		// Skips the query once the object is known to be stored, so InDB never flips back to false
		// here.
		if (!InDB())
		{
			if (OTPLocalDB.m_dbConnection != null)
			{
				try
				{
					Statement stmt = OTPLocalDB.m_dbConnection.createStatement();

					String stmtString;
					if (OTPServer.GetServer().GetDBAccess().GetVersion() == 9)
						stmtString = new String("select id from " + GetTableName() + " where id = " + GetPrimaryKey());
					else
						stmtString = new String("select id from " + GetTableName() + " where id = " + GetPrimaryKey() + " and type = " + Short.toString(m_nFieldType));
					
					// execute returns false when the statement yields no result set; that case is
					// only logged and InDB is left unchanged.
					if (stmt.execute(stmtString))
					{
						ResultSet rs = stmt.getResultSet();
	
						// Any matching row marks the field as stored.
						SetInDB(rs.next());
	
						rs.close();
						rs = null;
					}
					else
					{
						// SQL statement failed.
						OTPUtils.Log("Select statement failed", 2);
					}
					
					stmt.close();
					stmt = null;							
				}
				catch(Exception ex)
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
							
				// Deletes the row for this number and type; any exception is discarded without
				// logging.
				stmt.executeUpdate("delete from " + GetTableName() + " where id = " + GetPrimaryKey() + " and type = " + Short.toString(m_nFieldType));

				// release statement
				stmt.close();
				stmt = null;
			}
			catch(Exception e)
			{
				; // error			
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
				// Without this check an existing row would be inserted a second time rather than
				// updated.
				if (!InDB())
					CheckInDB();
				
				if (OTPLocalDB.m_dbConnection != null)
				{
					Statement stmt = OTPLocalDB.m_dbConnection.createStatement();

					String nameContent = OTPUtils.EncodeCharactersForSQL(m_sName);
					
					// Updates match on number and type; the insert supplies four values in the
					// order number, revision, name, type, which SetContents(ResultSet) reads back
					// by position.
					if (InDB())
						stmt.executeUpdate("update " + GetTableName() + " set revision = " + Long.toString(m_Revision) + ", name = '" + nameContent + "' where id = " + GetPrimaryKey() + " and type = " + Short.toString(m_nFieldType));
					else
						stmt.execute("insert into " + GetTableName() + " values (" + GetPrimaryKey() + "," + Long.toString(m_Revision) + ", '" + nameContent + "', " + Short.toString(m_nFieldType) + ")");
	
					stmt.close();
					stmt = null;
	
					SetInDB(true);
				}					
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}		
		}		
	}
	
	/**
	 * The field number, and the type unless the version is 9, must be set before calling, since
	 * they form the query. If no row matches, the fields keep their current values and InDB is not
	 * changed.
	 */
	public void ReadFromDB()
	{
		if (OTPLocalDB.m_dbConnection != null)
		{
			try
			{
				Statement stmt = OTPLocalDB.m_dbConnection.createStatement();

				String stmtString;
				if (OTPServer.GetServer().GetDBAccess().GetVersion() == 9)
					stmtString = new String("select * from " + GetTableName() + " where id = " + GetPrimaryKey());
				else
					stmtString = new String("select * from " + GetTableName() + " where id = " + GetPrimaryKey() + " and type = " + Short.toString(m_nFieldType));
				
				if (stmt.execute(stmtString))
				{
					ResultSet rs = stmt.getResultSet();

					if (rs.next())
					{
						SetInDB(true);
						
						SetContents(rs);	// get the dates and info
					}
	
					rs.close();
					rs = null;
				}
				else
				{
					// SQL statement failed.
					OTPUtils.Log("Select statement failed", 2);
				}

				stmt.close();
				stmt = null;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}		
		}
	}
}
