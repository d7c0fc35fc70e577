/*
 * Represents a named label with three colour components. It converts the label between a tagged
 * binary record, XML text or an XMLElement, a DOM element with a hex colour, and tab-separated
 * text. The byte-array constructor reads the layout that GetBytes writes, so the two round-trip
 * the name and colours.
 */
package com.dalbetec.otserver.db.support;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.w3c.dom.Element;

public class EventLabel 
{
	/////////////////////////////////////////////////////////////////////////////////
	// Init
	/////////////////////////////////////////////////////////////////////////////////
	public EventLabel()
	{
		m_labelName = new String();
	}
	
	public EventLabel(String name, int red, int green, int blue)
	{
		m_labelName = name;
		m_labelColorRed = red;
		m_labelColorGreen = green;
		m_labelColorBlue = blue;
	}
		
	/**
	 * Delegates to SetContents, so the text must be in the XML form that GetContents produces.
	 */
	public EventLabel (String contents)
	{
		SetContents(contents);
	}
	
	public EventLabel(byte[] descData) throws IOException
	{
		ByteArrayInputStream byteStream = new ByteArrayInputStream(descData);
		DataInputStream is = new DataInputStream(byteStream);
		
		// GetBytes writes eight ints before the name length, which is exactly these 32 bytes.
		is.skipBytes(32); // header up to the name length
		int titleLen = is.readInt();
		byte[] strbuf = new byte[titleLen];
		is.read(strbuf);
	    m_labelName = new String(strbuf);
		// An odd-length name is followed by one pad byte, which keeps the next int at an even
		// offset.
		if (titleLen % 2 > 0) is.readByte();		
		
		// Discards the int that GetBytes writes just before the colour type.
		is.readInt();
		int colortype = is.readInt();
		if (colortype == 1666336578) // 'cRGB'
		{ 
			is.readInt();  // length
			m_labelColorRed = OTPUtils.Short2UInt(is.readShort());
			m_labelColorGreen = OTPUtils.Short2UInt(is.readShort());
			m_labelColorBlue = OTPUtils.Short2UInt(is.readShort());
		}
		else
		{ // other layout: each colour component is followed by 8 bytes
			// In this layout the components sit at fixed offsets with skipped bytes between them,
			// rather than in a length-prefixed block.
			is.skipBytes(26);
   			m_labelColorRed = OTPUtils.Short2UInt(is.readShort());
			is.skipBytes(8);
		    m_labelColorGreen = OTPUtils.Short2UInt(is.readShort());
			is.skipBytes(8); 
			m_labelColorBlue = OTPUtils.Short2UInt(is.readShort()); 
		}		
	}
	
	public ByteArrayOutputStream GetBytes() throws IOException
	{
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(byteStream);
		os.writeInt(0);
		os.writeInt(1164730988); // 'Elbl'
		os.writeInt(24);
		os.writeInt(1919247215); // 'reco'
		os.writeInt(2);
		os.writeInt(0);
		os.writeInt(1886282093); // 'pnam'
		os.writeInt(OTPServer.kTypeChar); // 'TEXT'
		// The length counts characters and writeBytes emits one byte per character, so the written
		// length matches the bytes that follow.
		int titleLen = m_labelName.length();
		os.writeInt(titleLen);
		os.writeBytes(m_labelName);
		if (titleLen % 2 > 0) os.writeByte(0);
		
		os.writeInt(1668246642); // 'colr'
		os.writeInt(1666336578); // 'cRGB'
		os.writeInt(6); // length of the three colour shorts
		
		os.writeShort(m_labelColorRed);
		os.writeShort(m_labelColorGreen);
		os.writeShort(m_labelColorBlue);
		
		return byteStream;
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	// Methods
	/////////////////////////////////////////////////////////////////////////////////
	
	public String GetContents()
	{
		XMLString ds = new XMLString("label");
		GetLabelContents(new XMLElement(ds.GetRootElement()));
		return ds.toString();
	}
	
	public void GetLabelContents(XMLElement intoElement)
	{
		intoElement.SetAttribute("name", m_labelName);
		intoElement.SetAttribute("red", m_labelColorRed);
		intoElement.SetAttribute("green", m_labelColorGreen);
		intoElement.SetAttribute("blue", m_labelColorBlue);
	}
	
	public String GetLabelColorString()
	{
		String rgb;
		// Keeps only the high byte of each component and pads it to two hex digits; for example,
		// red 0x1234, green 0x0500 and blue 0xFFFF give "1205ff".
		int red = m_labelColorRed >> 8;
		int green = m_labelColorGreen >> 8;
		int blue = m_labelColorBlue >> 8;
	
		rgb = (red < 0x10 ? "0" : "") + Integer.toHexString(red) + (green < 0x10 ? "0" : "") + Integer.toHexString(green);
		rgb += (blue < 0x10 ? "0" : "") + Integer.toHexString(blue);
		
		return rgb;
	}
	
	/**
	 * Unlike the XMLElement overload, this writes a single hex "color" attribute built from the
	 * high bytes, so the low bytes are lost.
	 */
	public void GetLabelContents(Element intoElement)
	{
		String rgb = GetLabelColorString();
		intoElement.setAttribute("name", m_labelName);
		intoElement.setAttribute("color", rgb);
	}
	
	/**
	 * Produces name, red, green and blue separated by tabs, with the colours in decimal, for
	 * example "Work\t65535\t0\t0".
	 */
	public String GetWithTabs()
    {
		StringBuffer exportBuf = new StringBuffer();
		exportBuf.append(m_labelName);
		exportBuf.append('\t');
		exportBuf.append(m_labelColorRed);
		exportBuf.append('\t');
		exportBuf.append(m_labelColorGreen);
		exportBuf.append('\t');
		exportBuf.append(m_labelColorBlue);
		return(exportBuf.toString());
    }
	
	/**
	 * Reverses GetContents: it parses the XML text and reads the name and the three colours from
	 * the root element.
	 */
	public void SetContents(String newContent)
	{
		XMLString ds = new XMLString();
		ds.parse(newContent);
		SetLabelContents(new XMLElement(ds.GetRootElement()));
	}
	
	public void SetLabelContents(XMLElement fromElement)
	{
		m_labelName = fromElement.GetAttribute("name");
		m_labelColorRed = fromElement.GetAttributeAsInteger("red");
		m_labelColorGreen = fromElement.GetAttributeAsInteger("green");
		m_labelColorBlue = fromElement.GetAttributeAsInteger("blue");
	}
	
	
	
	/////////////////////////////////////////////////////////////////////////////////
	// Properties
	/////////////////////////////////////////////////////////////////////////////////
	public String GetLabelName() { return m_labelName; }
	
	private String m_labelName;
	
	/**
	 * The colour components are stored as ints; GetBytes writes each one as a short.
	 */
	public int m_labelColorRed;
	public int m_labelColorGreen;
	public int m_labelColorBlue;
}
