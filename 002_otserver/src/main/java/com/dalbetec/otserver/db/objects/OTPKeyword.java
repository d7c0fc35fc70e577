/*
 * Holds one keyword, made of a numeric id, a name, a revision time in milliseconds and a deleted
 * flag, and moves it between several forms. It writes itself to an XML string with a keyword root
 * and reads it back, and it fills itself from a database row. It also reads and writes a binary
 * message form and writes itself back to the otpkeywords table. SetContents(ResultSet) and the
 * insert in CommitToDB share the row layout (id, keywordName, revision, deleted), so both must
 * change together.
 */
package com.dalbetec.otserver.db.objects;

import com.dalbetec.otserver.client.OTPMessage;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.OTPSQLMgr;
import com.dalbetec.otserver.db.utils.UniqueID;
import com.dalbetec.otserver.db.importexport.XMLElement;
import com.dalbetec.otserver.db.importexport.XMLString;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.w3c.dom.Element;

public class OTPKeyword extends DBObject
{
  public OTPKeyword()
  {
  	super(7);
    m_sName = new String();
    // A new keyword's revision starts at the current time in milliseconds.
    m_Revision = (new Date()).getTime();
    m_bDeleted = false;
  }

  public OTPKeyword(String sName)
  {
    super(7);
    m_sName = sName;
    m_Revision = new Date().getTime();
    m_bDeleted = false;
  }
  
  
  /**
   * @return True if deleted, false if not.
   */
  public boolean IsDeleted()
  {
    return m_bDeleted;
  }
  
  public boolean SameKeyword(OTPKeyword otherKeyword)
  {
  	// Both the id and the exact, case-sensitive name must match; a renamed keyword with the same
  	// id does not count as the same.
  	if (GetUniqueID() == otherKeyword.GetUniqueID())
  	{
  		if(m_sName.equals(otherKeyword.GetName()))
    		return true;	
  	}
  	
  	return false;
  }
  
  /** This should be called to mark a keyword as deleted.
   */
  public void Delete()
  {
    m_bDeleted = true;
  }
  
  /**
   * Clears the deleted mark of the keyword.
   */
  public void Restore()
  {
    m_bDeleted = false;
  }
  
  public boolean IsValid()
  {
    // Only the name decides validity; an empty name makes the keyword invalid whatever its id.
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
    XMLString ds = new XMLString ("keyword");
    GetKeywordContents(new XMLElement(ds.GetRootElement()));
  
    return ds.toString();
  }
  
  public void GetKeywordContents(XMLElement intoElement)
  {
    intoElement.SetAttribute("keywordid", m_uniqueID.GetUniqueID());
    intoElement.SetAttribute("name", m_sName);
    intoElement.SetAttribute("revision", m_Revision);
    intoElement.SetAttribute("deleted", m_bDeleted);
  }
  
  /**
   * This form writes the id under the attribute id, not keywordid, and leaves out revision and
   * deleted, so SetKeywordContents cannot read it back.
   */
  public void GetKeywordContents(Element intoElement)
  {
    intoElement.setAttribute("id", Integer.toString(m_uniqueID.GetUniqueID()));
    intoElement.setAttribute("name", m_sName);
  }

  public void SetContents(String newContent, boolean bImport, int nVersion)
  {
    XMLString ds = new XMLString();
    ds.parse(newContent);
    SetKeywordContents(new XMLElement(ds.GetRootElement()));
  }

  public void SetKeywordContents(XMLElement fromElement)
  {
    // Expects the attributes written by the XMLElement form of GetKeywordContents.
    m_uniqueID = new UniqueID(fromElement.GetAttribute("keywordid"));
    m_sName = fromElement.GetAttribute("name");
    m_Revision = fromElement.GetAttributeAsLong("revision");
    m_bDeleted = fromElement.GetAttributeAsBoolean("deleted");
  }
  
  public void SetContents(ResultSet rs) throws SQLException
  {
    // Columns are read by position in the order id, keywordName, revision, deleted, matching the
    // insert in CommitToDB and the select * of the keyword iterator.
    m_uniqueID = new UniqueID(rs.getInt(1));
    m_sName = OTPUtils.DecodeCharactersForSQL(OTPSQLMgr.getString(rs, 2));
    m_Revision = rs.getLong(3);
    m_bDeleted = rs.getBoolean(4);
   }

  public String toString()
  {
    return GetContents();
  }
 
  /*--------------------------------------------------------------------------
  | OTPKeyword::ReadAsNeoObject
  | Does the actual specific reading of the object from the Neo OTPMessage
  |-------------------------------------------------------------------------*/
	public void ReadAsNeoObject(OTPMessage message) throws IOException
	{
    // Keyword version, not checked.
    message.readInt();
    // Fields are read in the order WriteAsNeoObject writes them: version, id, name length, name,
    // revision, deleted.
    m_uniqueID = new UniqueID(message.readInt());
    int nLen = message.readInt();
    m_sName = message.readString(nLen);
    
    // The sent revision is skipped; the keyword gets the current time instead.
    message.readLong();
    // Because the revision is set here, the seconds value sent on the wire never reaches
    // m_Revision, which holds milliseconds.
    m_Revision = (new Date()).getTime();
    m_bDeleted  = message.readBoolean();

  }
	
	/*--------------------------------------------------------------------------
  | OTPKeyword::WriteAsNeoObject
  | Does the actual specific writing of the object to the Neo OTPMessage
  |-------------------------------------------------------------------------*/
  public void WriteAsNeoObject(OTPMessage message) throws IOException
  {
    message.writeInt(kKeywordVersion);
    message.writeInt(m_uniqueID.GetUniqueID());
    // The length is written ahead of the name so the reader knows how many characters to take.
    message.writeInt(m_sName.length());
    message.writeString(m_sName, m_sName.length());
    // Revision is sent in seconds.
    message.writeLong(m_Revision / 1000);
    message.writeBoolean(m_bDeleted);
  }
  
  public void WriteAsOEMObject(OTPMessage message) throws IOException
  {
      // The OEM form carries only the name, prefixed by its length; id, revision and deleted are
      // not sent.
      message.writeInt(m_sName.length());
      message.writeString(m_sName, m_sName.length());
  }

  public String GetPrimaryKey()
  {
    return m_uniqueID.toString();
  }
  
  public String GetTableName()
  {
    return GetOTPKeywordTableName();
  }
  
  public static String GetOTPKeywordTableName()
  {
    return "otpkeywords";
  }
  
  public void CommitToDB()
  {
    String tableName = GetTableName();

    if (tableName.length() > 0)
    {
      try
      {
        // When the object is not yet marked as stored, CheckInDB is called first, and the InDB
        // result afterwards picks update or insert.
        if (!InDB())
          CheckInDB();
        
      	if (OTPLocalDB.m_dbConnection != null)
        {
      		Statement stmt = OTPLocalDB.m_dbConnection.createStatement();
      		String nameContent = OTPUtils.EncodeCharactersForSQL(GetName());
        	// Booleans go to SQL as 1 or 0, the form that both the update and the insert use.
        	String deletedString = (m_bDeleted) ? "1" : "0";
        	
      		if (InDB())
          	stmt.executeUpdate("update " + GetTableName() + " set keywordName = '" + nameContent + 
      			"', revision = " + Long.toString(m_Revision) + ", deleted = " + deletedString + " where id = " + GetPrimaryKey());
        	else
            // otpkeywords Format is id, keywordName, revision, deleted.
        		stmt.execute("insert into " + GetTableName() + " values (" + GetPrimaryKey() + ",'" + nameContent + "'," + Long.toString(m_Revision) + "," + deletedString + ")");
      		
      		stmt.close();
      		stmt = null;
      		// Reached only after the statement ran without throwing; any failure is printed and
      		// swallowed, leaving the in-database mark unchanged.
      		SetInDB(true);
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
  }
  
  /*----------------------------------------------------------------------------
	| PRIVATE IMPLEMENTATION
	---------------------------------------------------------------------------*/ 
  final private static int kKeywordVersion = 1;
  
  private String	m_sName;
  private long		m_Revision;
  private UniqueID m_uniqueID = new UniqueID();
  private boolean m_bDeleted;
}
