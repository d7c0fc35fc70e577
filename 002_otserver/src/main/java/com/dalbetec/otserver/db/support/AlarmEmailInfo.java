/*
 * Holds an alarm email recipient and its type code. It is filled from a database row or an XML
 * element, and written back out as the XML attributes "addressee" and "type".
 */
package com.dalbetec.otserver.db.support;

import com.dalbetec.otserver.db.OTPSQLMgr;

import java.sql.ResultSet;
import java.sql.SQLException;

public class AlarmEmailInfo 
{
	/////////////////////////////////////////////////////////////////////////////////
	// Constructors
	/////////////////////////////////////////////////////////////////////////////////
	public AlarmEmailInfo()
	{
		// A new instance writes an empty addressee rather than a null one.
		m_addressee = new String(); // empty and type = 0
		m_type = 0;
	}
		
	public AlarmEmailInfo(String addressee, short mytype)
	{
		m_addressee = addressee;
		m_type = mytype;
	}
		
	public void GetContents(XMLElement element)
	{
		element.SetAttribute("addressee", m_addressee);
		element.SetAttribute("type", m_type);
	}
		
	public void SetContents(XMLElement element)
	{
		m_addressee = element.GetAttribute("addressee");
		m_type = element.GetAttributeAsShort("type");
	}
		
	public void SetContents(ResultSet rs) throws SQLException
	{
		// Columns are 1-based, so the row's first column is not read; the addressee comes from
		// column 2 and the type from column 3.
		m_addressee	= OTPSQLMgr.getString(rs, 2);
		m_type		= rs.getShort(3);
	}
		
	/////////////////////////////////////////////////////////////////////////////////
	// Properties
	/////////////////////////////////////////////////////////////////////////////////
    public String m_addressee;
    public short m_type;

}
