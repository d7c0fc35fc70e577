/*
 * Holds a named label with red, green and blue channels of up to 16 bits, and converts it among a
 * binary record, an XML string, DOM attributes and tab-separated text. The byte constructor and
 * GetBytes share a big-endian layout: 32 header bytes, then a length-prefixed name padded to even
 * length, a color tag and the channels. SetContents and GetContents round-trip through the XML
 * form.
 */
package com.dalbetec.otserver.db.importexport;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.w3c.dom.Element;

public class EventLabel {
	
	private String m_labelName;
	
	public int m_labelColorRed;
	public int m_labelColorGreen;
	public int m_labelColorBlue;
	
	public EventLabel() {
		m_labelName = new String();
	}
	
	public EventLabel(String name, int red, int green, int blue) {
		
		m_labelName = name;
		m_labelColorRed = red;
		m_labelColorGreen = green;
		m_labelColorBlue = blue;
	}
	
	public EventLabel(String contents) {
		
		SetContents(contents);
	}
	
	public EventLabel(byte[] descData) throws IOException {
		
		ByteArrayInputStream byteStream = new ByteArrayInputStream(descData);
		DataInputStream is = new DataInputStream(byteStream);
				
		// GetBytes writes exactly 32 bytes, eight ints, before the name length, so those bytes are
		// skipped here.
		is.skipBytes(32);
		
		int titleLen = is.readInt();
		byte[] strbuf = new byte[titleLen];
		is.read(strbuf);
		m_labelName = new String(strbuf);
		
		// An odd-length name is followed by one pad byte, which GetBytes also writes.
		if(titleLen % 2 > 0) {
			is.readByte();
		}
		
		is.readInt();	// skip unknown
		
		int colortype = is.readInt();
		
		// This tag is the one GetBytes writes, so a size int and three consecutive shorts follow;
		// any other tag is read with a 26-byte skip and channels 8 bytes apart.
		if(colortype == 1666336578) {
			is.readInt();
			
			m_labelColorRed = OTPUtils.Short2UInt(is.readShort());
			m_labelColorGreen = OTPUtils.Short2UInt(is.readShort());
			m_labelColorBlue = OTPUtils.Short2UInt(is.readShort());
		} else {
			is.skipBytes(26);
			
			m_labelColorRed = OTPUtils.Short2UInt(is.readShort());
			is.skipBytes(8);
			
			m_labelColorGreen = OTPUtils.Short2UInt(is.readShort());
			is.skipBytes(8);
			
			m_labelColorBlue = OTPUtils.Short2UInt(is.readShort());
		}
	}
	
	public ByteArrayOutputStream GetBytes() throws IOException {
		
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(byteStream);
		
		// for the new label we're pasting back into the database make up some valid
		// header information
		os.writeInt(0);
		os.writeInt(1164730988);
		
		os.writeInt(24);
		os.writeInt(1919247215);
		
		os.writeInt(2);
		os.writeInt(0);
		os.writeInt(1886282093);
		os.writeInt(OTPServer.kTypeChar);
		
		// writeBytes emits the low byte of each char, so the character count equals the number of
		// bytes written.
		int titleLen = m_labelName.length();
		os.writeInt(titleLen);
		os.writeBytes(m_labelName);
		
		if(titleLen %2 >  0) {
			os.writeByte(0);
		}
		
		os.writeInt(1668246642);
		os.writeInt(1666336578);
		
		// our three short values take 6 bytes
		os.writeInt(6);
		// writeShort keeps only the low 16 bits of each channel.
		os.writeShort(m_labelColorRed);
		os.writeShort(m_labelColorGreen);
		os.writeShort(m_labelColorBlue);
		
		return byteStream;
	}
	
	public String GetContents() {
		
		XMLString ds = new XMLString("label");
		GetLabelContents(new XMLElement(ds.GetRootElement()));
		
		return ds.toString();
	}
	
	public void GetLabelContents(XMLElement intoElement) {
		
		intoElement.SetAttribute("name", m_labelName);
		intoElement.SetAttribute("red", m_labelColorRed);
		intoElement.SetAttribute("green", m_labelColorGreen);
		intoElement.SetAttribute("blue", m_labelColorBlue);
	}
	
	public String GetLabelColorString() {
		
		// Only the high byte of each 16-bit channel is kept, padded to two hex digits; e.g.
		// 0xFF00, 0x8000 and 0x0A00 give "ff800a".
		int red = (m_labelColorRed >> 8);
		int green = (m_labelColorGreen >> 8);
		int blue = (m_labelColorBlue >> 8);
		
		String rgb = new StringBuilder(red < 16 ? "0" : "").append(Integer.toHexString(red)).
					append(green < 16 ? "0" : "").append(Integer.toHexString(green)).
					append(blue < 16 ? "0" : "").append(Integer.toHexString(blue)).toString();

		return rgb;
	}
	
	/**
	 * Unlike the XMLElement overload, this stores the color as one hex string, so the low byte of
	 * each channel is lost.
	 */
	public void GetLabelContents(Element intoElement) {
		
		String rgb = GetLabelColorString();
		
		intoElement.setAttribute("name", m_labelName);
		intoElement.setAttribute("color", rgb);
	}
	
	/**
	 * Channels are written in decimal and separated by tabs, with no trailing tab or newline.
	 */
	public String GetWithTabs() {

		StringBuffer exportBuf = new StringBuffer();
		
		exportBuf.append(m_labelName);
		exportBuf.append('\t');
		
		exportBuf.append(m_labelColorRed);
		exportBuf.append('\t');
		
		exportBuf.append(m_labelColorGreen);
		exportBuf.append('\t');
		
		exportBuf.append(m_labelColorBlue);
	
		return exportBuf.toString();
	}
	
	public void SetContents(String newContent) {
	
		XMLString ds = new XMLString();
		ds.parse(newContent);
		
		SetLabelContents(new XMLElement(ds.GetRootElement()));
	}
	
	public void SetLabelContents(XMLElement fromElement) {
	
		// Reads the same attribute names that GetLabelContents(XMLElement) writes, so GetContents
		// output can be passed back to SetContents.
		m_labelName = fromElement.GetAttribute("name");
		m_labelColorRed = fromElement.GetAttributeAsInteger("red");
		m_labelColorGreen = fromElement.GetAttributeAsInteger("green");
		m_labelColorBlue = fromElement.GetAttributeAsInteger("blue");
	}

	public String GetLabelName() { return m_labelName; }
}
