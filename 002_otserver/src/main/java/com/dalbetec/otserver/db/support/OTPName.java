/*
 * Holds a user@server pair. The server part is filled with the local server's name when it is
 * empty, through CheckServerName, which the two-string constructor, both XML readers and
 * ReadAsNeoObject call. The pair is written and read either as the name and server attributes of
 * XML or as two fixed-width strings in an OTPMessage.
 */
package com.dalbetec.otserver.db.support;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.clientsupport.OTPMessage;

import java.io.IOException;

import org.w3c.dom.Element;

public class OTPName {
	/**
	 * Field widths passed to readString and writeString, so the message form always uses 64 then
	 * 32 for the two strings.
	 */
	public static final int kUserNameSize = 64;
	public static final int kServerNameSize = 32;

	public String m_name;
	public String m_server;
	
	
	public OTPName() { m_name = ""; m_server = ""; }
	/**
	 * Both parts are trimmed, so a null argument throws NullPointerException.
	 */
	public OTPName(String username, String servername) { 
		m_name = username.trim(); 
		m_server = servername.trim();
		CheckServerName();
	}
	public OTPName(String nameData) { SetNameContents(nameData); }
	
	/**
	 * For example, bob and host give bob@host.
	 */
	public String toString(){ return new String(m_name + "@" + m_server);	}
	
	public String GetUserName() { return m_name; }
	public String GetServerName() { return m_server; };
	/**
	 * Unlike the constructors, the setters neither trim nor fill an empty server.
	 */
	public void SetUserName(String username) { m_name = new String(username); }

	public void SetServerName(String servername) {
		m_server = new String(servername);
	}
	/**
	 * Exact, case-sensitive match on both parts.
	 */
	public boolean SameName(OTPName asThisName){
		if (m_name.equals(asThisName.GetUserName()) && m_server.equals(asThisName.GetServerName()))
			return true;
		else
			return false;
	}

	/**
	 * The default constructor leaves both parts empty, so it fails this check.
	 */
	public boolean IsValid(){
		if (m_name.length() > 0 && m_server.length() > 0)	
			return true;
		else
			return false;
	}
	
	public String GetNameContents(){
		XMLString ds = new XMLString("name");
		GetNameContents(new XMLElement(ds.GetRootElement()));
		return ds.toString();
	}
	
	public void GetNameContents(XMLElement intoElement){
		intoElement.SetAttribute("name",m_name);
		intoElement.SetAttribute("server",m_server);
	}
	
	public void GetNameContents(Element intoElement){
		intoElement.setAttribute("name", m_name);
		intoElement.setAttribute("server", m_server);
	}
	
	public void SetNameContents(String newContent){
		XMLString ds = new XMLString();
		ds.parse(newContent);
		SetNameContents(new XMLElement(ds.GetRootElement()));
	}
	
	public void SetNameContents(XMLElement fromElement){
		m_name = fromElement.GetAttribute("name").trim();
		m_server = fromElement.GetAttribute("server").trim();
		CheckServerName();
	}
	
	public void ReadAsNeoObject(OTPMessage message) throws IOException {
		SetUserName(message.readString(OTPName.kUserNameSize));
		SetServerName(message.readString(OTPName.kServerNameSize));
		CheckServerName();
	}

	public void WriteAsNeoObject(OTPMessage message) throws IOException {
		message.writeString(GetUserName(),OTPName.kUserNameSize);
		message.writeString(GetServerName(),OTPName.kServerNameSize);
	}
	
	/**
	 * if no server name in this name
	 * add the local server name to this name
	 */
	public void CheckServerName(){
		// Fetches the name from OTPServer.GetServer(), so that server object must exist whenever a
		// blank server is filled in.
		if(m_server.length() == 0) {
			m_server = OTPServer.GetServer().GetServerName();
		}
	}
	
}
