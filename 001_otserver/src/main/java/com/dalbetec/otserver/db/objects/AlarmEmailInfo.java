/*
 * Holds one alarm e-mail recipient, an addressee and a short type code, and copies it to and from
 * XML element attributes or a database result row.
 */
package com.dalbetec.otserver.db.objects;

import com.dalbetec.otserver.db.OTPSQLMgr;
import com.dalbetec.otserver.db.importexport.XMLElement;

import java.sql.ResultSet;
import java.sql.SQLException;

public class AlarmEmailInfo
{
	public	String		m_addressee;
	public	short		m_type;

	public AlarmEmailInfo()
	{
		m_addressee = new String();
		m_type = 0;
	}

	public AlarmEmailInfo(String addressee, short type)
	{
		m_addressee = addressee;
		m_type = type;
	}
	
	public void GetContents(XMLElement element)
	{
		element.SetAttribute("addressee", m_addressee);
		element.SetAttribute("type", m_type);
	}
	
	public void SetContents(XMLElement fromElement)
	{
		m_addressee = fromElement.GetAttribute("addressee");
		m_type = fromElement.GetAttributeAsShort("type");
	}
	
	public void SetContents(ResultSet rs) throws SQLException
	{
		
		// Reading starts at column 2, so column 1 of the row is skipped; the addressee comes from
		// column 2 and the type from column 3.
		m_addressee = OTPSQLMgr.getString(rs, 2);
		m_type = rs.getShort(3);
	}
}
