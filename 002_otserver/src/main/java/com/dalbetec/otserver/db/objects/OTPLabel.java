/*
 * Holds one event label and moves it between several forms. A label has a name, 8-bit red, green
 * and blue values, a revision time in milliseconds, and deleted and editable flags. It can be read
 * from and written to XML text and elements, a JDBC row, tab-separated text, a hex color string,
 * and the binary layouts exchanged with clients. CommitToDB writes the label to the otplabels
 * table by insert or update, putting the columns in the order that SetContents(ResultSet) reads
 * them back. The unique ID serves as the primary key in both directions.
 */
package com.dalbetec.otserver.db.objects;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.OTPMessage;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.OTPSQLMgr;
import com.dalbetec.otserver.db.importexport.EventLabel;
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

public class OTPLabel extends DBObject
{
    public OTPLabel()
    {
        super(8);

        m_sName = new String();
        // The revision starts as the creation time in milliseconds.
        m_Revision = new Date().getTime();
        m_colorRed = 0;
        m_colorGreen = 0;
        m_colorBlue = 0;
        m_bDeleted = false;
        m_bEditable = true; // created on the server
    }


    public OTPLabel( String name, String rgbColor )
    {
        super(8);
        m_Revision = new Date().getTime();
        m_sName = name;
        // SetColor needs at least six hex digits; "FF8000" gives red 255, green 128, blue 0.
        SetColor( rgbColor );
        m_bDeleted = false;
        m_bEditable = true; // created on the server
    }

    // Here we take an original EventLabel and make a new one
    // out of it, where the color values are only 8 bits deep,
    // instead of 16 bits deep.
    public OTPLabel( EventLabel oldLabel )
    {
        super(8);
        m_Revision = new Date().getTime();
        m_sName = oldLabel.GetLabelName( );
        // Shifting right by 8 keeps the high byte of each 16-bit channel, so 0xFFFF becomes 255
        // and 0x8000 becomes 128.
        m_colorRed = oldLabel.m_labelColorRed >> 8;
        m_colorGreen = oldLabel.m_labelColorGreen >> 8;
        m_colorBlue = oldLabel.m_labelColorBlue >> 8;
        m_bDeleted = false;
        m_bEditable = true; // created on the server
    }

    public boolean IsDeleted()
    {
        return m_bDeleted;
    }

    public void Delete()
    {
        m_bDeleted = true;
    }

    public void Restore()
    {
        m_bDeleted = false;
    }

    public boolean IsEditable()
    {
        return m_bEditable;
    }

    public void SetEditable(boolean bEdit)
    {
        m_bEditable = bEdit;
    }

    public boolean equals(Object other)
    {
        if( other == null || ! (other instanceof OTPLabel) )
        {
            return false;
        }
        // The revision and the deleted and editable flags take no part, so two copies that differ
        // only in those are equal.
        if( m_sName.equals( ((OTPLabel) other).GetName() ) &&
            (GetUniqueID() == ((OTPLabel) other).GetUniqueID()) &&
            (m_colorRed == ((OTPLabel) other).GetRed()) &&
            (m_colorBlue == ((OTPLabel) other).GetBlue()) &&
            (m_colorGreen == ((OTPLabel) other).GetGreen()) )
        {
            return true;
        }
        return false;
    }

    public boolean IsValid()
    {
        // A label is valid only when its name is non-empty.
        if( m_sName.length() > 0 )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public String GetName()
    {
        return m_sName;
    }

    public void SetName(String name)
    {
        m_sName = name;
    }

    public int GetRed()
    {
        return m_colorRed;
    }

    public int GetGreen()
    {
        return m_colorGreen;
    }

    public int GetBlue()
    {
        return m_colorBlue;
    }

    public void SetColor(String rgbColor)
    {
        // Each pair of characters is parsed in base 16, so "0a10ff" gives red 10, green 16 and
        // blue 255; a non-hex pair throws NumberFormatException and a string shorter than six
        // characters throws from substring.
        String tempColor = rgbColor.substring(0,2);
        m_colorRed = Integer.parseInt(tempColor, 16);
        tempColor = rgbColor.substring(2,4);
        m_colorGreen = Integer.parseInt(tempColor, 16);
        tempColor = rgbColor.substring(4,6);
        m_colorBlue = Integer.parseInt(tempColor, 16);
    }

    public long GetRevision()
    {
        return m_Revision;
    }

    public void Revised()
    {
        // Stamps the current time in milliseconds, which WriteAsNeoObject later divides by 1000.
        m_Revision = new Date().getTime();
    }

    public int GetUniqueID()
    {
        return m_uniqueID.GetUniqueID();
    }

    public void SetUniqueID( int id )
    {
        m_uniqueID = new UniqueID( id );
    }

    public String GetContents()
    {
        XMLString ds = new XMLString( "label" );

        // Writes the attributes onto the root "label" element, the same layout that
        // SetContents(String) parses back.
        GetLabelContents( new XMLElement( ds.GetRootElement() ) );

        return ds.toString();
    }

    public void GetLabelContents(XMLElement intoElement)
    {
        // These attribute names must match those read in SetLabelContents, or a round trip through
        // XML loses fields.
        intoElement.SetAttribute("labelid", m_uniqueID.GetUniqueID() );
        intoElement.SetAttribute("name", m_sName);
        intoElement.SetAttribute("red", m_colorRed);
        intoElement.SetAttribute("green", m_colorGreen);
        intoElement.SetAttribute("blue", m_colorBlue);
        intoElement.SetAttribute("revision", m_Revision);
        intoElement.SetAttribute("deleted", m_bDeleted );
        intoElement.SetAttribute("editable", m_bEditable );
    }

    public String GetColorString()
    {
        // For values 0 to 255, each channel is padded to two lowercase hex digits, so red 10,
        // green 255, blue 0 gives "0aff00".
        String rgb =  ( m_colorRed<16?"0":"" ) + Integer.toHexString( m_colorRed ) +
                      ( m_colorGreen<16?"0":"" ) + Integer.toHexString( m_colorGreen ) +
                      ( m_colorBlue<16?"0":"" ) + Integer.toHexString( m_colorBlue );
        return rgb;
    }

    /**
     * This DOM form carries only the name, the hex color and the id, with no revision or flags.
     */
    public void GetLabelContents(Element intoElement)
    {
        String rgb = GetColorString();
        intoElement.setAttribute( "name", m_sName );
        intoElement.setAttribute( "color", rgb );
        intoElement.setAttribute( "id", Integer.toString( m_uniqueID.GetUniqueID() ) );
    }

    public String GetWithTabs()
    {
        StringBuffer exportBuf = new StringBuffer();
        // The output is the name followed by decimal channels, such as "Work\t255\t128\t0", with
        // no id, revision or flags.
        exportBuf.append( m_sName );
        exportBuf.append( '\t' );
        exportBuf.append( m_colorRed );
        exportBuf.append( '\t' );
        exportBuf.append( m_colorGreen );
        exportBuf.append( '\t' );
        exportBuf.append( m_colorBlue );

        return exportBuf.toString();
    }

    /**
     * bImport and nVersion are not used here; the text must parse as XML whose root element
     * carries the label attributes.
     */
    public void SetContents(String newContent, boolean bImport, int nVersion )
    {
        XMLString ds = new XMLString();

        ds.parse( newContent );
        // Now, read in the contents...

        SetLabelContents( new XMLElement( ds.GetRootElement() ) );
    }

    public void SetLabelContents(XMLElement fromElement)
    {
        m_uniqueID = new UniqueID( fromElement.GetAttribute("labelid") );
        m_sName = fromElement.GetAttribute("name");
        m_colorRed = fromElement.GetAttributeAsInteger("red");
        m_colorGreen = fromElement.GetAttributeAsInteger("green");
        m_colorBlue = fromElement.GetAttributeAsInteger("blue");
        m_Revision = fromElement.GetAttributeAsLong("revision");
        m_bDeleted = fromElement.GetAttributeAsBoolean("deleted");

        // The editable flag is read from XML only on OEM servers; otherwise the current value
        // stays, which is true for a label made by the no-argument constructor.
        if( OTPServer.GetServer().OEMVersion() )
        {
            m_bEditable = fromElement.GetAttributeAsBoolean("editable");
        }
        // I explicitly DO NOT reset m_bEditable otherwise, because this
        // data is coming from the Neo client, and is NOT
        // privileged (only OEM clients create non-editable labels)
    }

    /**
     * Called by classes that use this object to set the content
     **/
    public void SetContents( ResultSet rs ) throws SQLException
    {
        // Columns are read by position 1 to 8 in the order CommitToDB inserts them, and the name
        // is decoded to undo the encoding applied on write.
        m_uniqueID = new UniqueID( rs.getInt(1) );
        m_sName = OTPUtils.DecodeCharactersForSQL( OTPSQLMgr.getString(rs,2) );
        m_colorRed = rs.getInt(3);
        m_colorGreen = rs.getInt(4);
        m_colorBlue = rs.getInt(5);
        m_Revision = rs.getLong(6);
        m_bDeleted = rs.getBoolean(7);
        // Databases at version 9 or lower have no eighth column, so m_bEditable keeps its current
        // value.
        if( OTPServer.GetServer().GetDBAccess().GetVersion() > 9 )
        m_bEditable = rs.getBoolean(8);
    }

    public String toString()
    {
        return GetContents();
    }


    public void ReadAsNeoObject(OTPMessage message) throws IOException
    {
        // The leading object type is discarded, and the fields must be read in the same order
        // WriteAsNeoObject writes them, with the name length coming before the name.
        message.readInt(); // object type

        m_uniqueID = new UniqueID( message.readInt() );
        int nLen = message.readInt();
        m_sName = message.readString(nLen);
        m_colorRed = message.readInt();
        m_colorGreen = message.readInt();
        m_colorBlue = message.readInt();
        // The client's revision is consumed to keep the stream aligned, then replaced by the
        // server time.
        message.readLong();
        m_Revision = new Date().getTime(); // We merely setup the revision
                                // to be the time that the object is created on the server.
        m_bDeleted = message.readBoolean();
    }


    public void WriteAsNeoObject(OTPMessage message) throws IOException
    {

        message.writeInt(1); // object type
        message.writeInt( m_uniqueID.GetUniqueID() );
        message.writeInt( m_sName.length() );
        message.writeString( m_sName, m_sName.length() );
        message.writeInt( m_colorRed );
        message.writeInt( m_colorGreen );
        message.writeInt( m_colorBlue );
        // Milliseconds become whole seconds, so a revision of 5500 is sent as 5.
        message.writeLong( m_Revision/1000 ); // to Neo revision number
        message.writeBoolean( m_bDeleted );

    }

    public void WriteAsOEMObject(OTPMessage message) throws IOException
    {
        // The OEM layout is the name length and text, then the color as decimal "r,g,b" with its
        // length; for example, "255,128,0" is sent with length 9. It carries no id, revision or
        // flags.
        message.writeInt(m_sName.length());
        message.writeString(m_sName, m_sName.length());
        String sRGB = Integer.toString(m_colorRed) +
                                                        "," + Integer.toString(m_colorGreen) +
                                                        "," + Integer.toString(m_colorBlue);
        message.writeInt(sRGB.length());
        message.writeString(sRGB, sRGB.length());
    }

    /**
     * The primary key for the object, as used within SQL statements.
     **/
    public String GetPrimaryKey()
    {
        // This string is placed directly in the SQL where clause and insert values.
        return m_uniqueID.toString();
    }

    /**
     * Each DBObject must return its table name, so that
     * the CommitToDB() routine knows what table to
     * access
     **/
    public String GetTableName()
    {
        return GetOTPLabelTableName();
    }
    
    public static String GetOTPLabelTableName()
    {
    		return "otplabels";
    }
    
    /**
     * This is the write __this__ to the OTP database,
     * the database that is specifically dedicated to 
     * storing DBObjects.
     **/
    public void CommitToDB()
    {
    		String tableName = GetTableName();
    		if( tableName.length() > 0 )
    		{
    			try
    			{
    				// InDB decides between update and insert below, and CheckInDB is consulted
    				// first when the label is not yet marked as stored.
    				if( !InDB() ) 
    				{ 
    					CheckInDB();
    				}
    			    
    				if (OTPLocalDB.m_dbConnection != null) 
    				{
    					// Create an SQL statement for writing to this table.
				 		Statement stmt = OTPLocalDB.m_dbConnection.createStatement();

						// The name is encoded before being placed between quotes, and
						// SetContents(ResultSet) decodes it on read.
						String nameContent = OTPUtils.EncodeCharactersForSQL(GetName());
						// Both flags are written as the numbers 1 and 0.
						String deletedString = m_bDeleted?"1":"0";
		        		String editableString = m_bEditable?"1":"0";
		        	
						// Now, write, or rewrite, __this__ to the database.
		        			
						if( InDB() )
						{
	        					stmt.executeUpdate("update " + GetTableName() +
                                    " set labelName = '" + nameContent + "'" +
                                    ", colorRed = " + Integer.toString(m_colorRed) +
                                    ", colorGreen = " + Integer.toString(m_colorGreen) +
                                    ", colorBlue = " + Integer.toString(m_colorBlue) +
                                    ", revision = " + Long.toString(m_Revision) +
                                    ", deleted = " + deletedString +
                                    ", editable = " + editableString +
                                    " where id = " + GetPrimaryKey() );
						}
						else
						{
						 		// Values are given positionally, so the table's column order must
						 		// be id, name, red, green, blue, revision, deleted, editable.
						 		stmt.execute( "insert into " + GetTableName() + " values (" +
                                        GetPrimaryKey() + ",'" +
                                        nameContent +"'," +
                                        Integer.toString(m_colorRed) + "," +
                                        Integer.toString(m_colorGreen) + "," +
                                        Integer.toString(m_colorBlue) + "," +
                                        Long.toString(m_Revision) + "," +
                                        deletedString + "," +
                                        editableString + ")" );
						}
	        			
						// Clean up
						stmt.close();
						stmt = null;
	        			
						// Once marked as stored, later commits take the update path. This line is
						// skipped when there is no connection or when a statement throws.
						SetInDB(true); // I assume the SQL operation worked...
    				}
    			}
    			catch( Exception ex )
    			{
	 				// Failures are only printed, so callers get no signal and the stored flag
	 				// keeps its old value.
	 				ex.printStackTrace( );
    			}
    		}
    }
    
    /**
     * A default ID is used until SetUniqueID, XML, a row or a message replaces it.
     */
    private UniqueID m_uniqueID = new UniqueID();
    private String m_sName;
    private int m_colorRed;
    private int m_colorGreen;
    private int m_colorBlue;
    private long m_Revision;
    private boolean m_bDeleted;
    private boolean m_bEditable;

    static private final int kLabelVersion = 1; // The NEW label version
}
