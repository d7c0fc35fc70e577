package com.dalbetec.otserver.db.support;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.winclient.WinClientMessage;
import com.dalbetec.otserver.db.importexport.XMLElement;
import com.dalbetec.otserver.db.importexport.XMLString;

import java.io.IOException;

import org.w3c.dom.Element;

/**
 * Contains contents of/pertaining to an name tag (used for attendees, event
 * owners and event sharers).
 */
public class OTPName
{

	// the attributes
	/** The m_name. */
	public String m_name;
	
	/** The m_server. */
	public String m_server;

	/**
	 * Instantiates a new OTP name.
	 */
	public OTPName()
	{
		m_name = "";
		m_server = "";
	}

	/**
	 * Instantiates a new OTP name.
	 * 
	 * @param username the name
	 * @param servername the server
	 */
	public OTPName(String username, String servername)
	{
		// Both arguments must be non-null. After trimming, an empty server falls back to the home
		// server name.
		m_name = username.trim();
		m_server = servername.trim();
		CheckServerName();
	}

	/**
	 * Instantiates a new OTP name.
	 * 
	 * @param nameData data from a name tag to set up this new name object
	 */
	public OTPName(String nameData)
	{
		SetNameContents(nameData);
	}

	/**
	 * To string.
	 * 
	 * @return the resulting string
	 */
	public String toString()
	{
		// Gives "name@server", for example "ann@home".
		return (new String(m_name + "@" + m_server));
	}

	/**
	 * Get the user's name - m_name.
	 * 
	 * @return the user name
	 */
	public String GetUserName()
	{
		return (m_name);
	}

	/**
	 * Get the user's server - m_server.
	 * 
	 * @return the server name
	 */
	public String GetServerName()
	{
		return (m_server);
	}

	/**
	 * Set the user name - m_name.
	 * 
	 * @param username the new user name
	 */
	public void SetUserName(String username)
	{
		// Unlike the constructors, the setters do not trim and do not apply the default server. A
		// null argument throws NullPointerException.
		m_name = new String(username);
	}

	/**
	 * Set the server name - m_server.
	 * 
	 * @param servername the new server name
	 */
	public void SetServerName(String servername)
	{
		m_server = new String(servername);
	}

	/**
	 * Return true if this name in parameter is the same as this one - otherwise
	 * false.
	 * 
	 * @param asThisName the as this name
	 * 
	 * @return true, if successful
	 */
	public boolean SameName(OTPName asThisName)
	{
		// Compares exactly and case-sensitively, with no trimming. A null argument throws
		// NullPointerException.
		if (m_name.equals(asThisName.GetUserName())
			&& (m_server.equals(asThisName.GetServerName()))) 
		{
				return (true);
		}
		else
		{
			return (false);
		}
	}

	/**
	 * Test to see if this name assembled enough to consider a valid name.
	 * 
	 * @return true - it looks good, false - hmm, no
	 */
	public boolean IsValid()
	{
		// Whitespace counts as content, because only the constructors and SetNameContents trim.
		if (m_name.length() > 0 && m_server.length() > 0) 
		{
				return (true);
		}
		else
		{
			return (false);
		}
	}

	/**
	 * Gets the contents of the name tag in the form of a string.
	 * 
	 * @return string data
	 */
	public String GetNameContents()
	{
		XMLString ds = new XMLString("name");

		GetNameContents(new XMLElement(ds.GetRootElement()));

		return (ds.toString());
	}

	/**
	 * Gets the contents of the name tag in an XMLElement.
	 * 
	 * @param intoElement the into element
	 */
	public void GetNameContents(XMLElement intoElement)
	{

		intoElement.SetAttribute("name", m_name);
		intoElement.SetAttribute("server", m_server);
	}

	/**
	 * Gets the contents of the name tag in an Element.
	 * 
	 * @param intoElement the into element
	 */
	public void GetNameContents(Element intoElement)
	{

		intoElement.setAttribute("name", m_name);
		intoElement.setAttribute("server", m_server);
	}

	/**
	 * Sets the contents of the name tag using data from a string.
	 * 
	 * @param newContent the new contents
	 */
	public void SetNameContents(String newContent)
	{
		XMLString ds = new XMLString();

		ds.parse(newContent);

		SetNameContents(new XMLElement(ds.GetRootElement()));
	}

	/**
	 * Sets the contents.
	 * 
	 * @param fromElement the new contents
	 */
	public void SetNameContents(XMLElement fromElement)
	{
		// Each attribute's value must be non-null for trim to succeed. The default server is
		// applied only after both fields are set.
		m_name = fromElement.GetAttribute("name").trim();
		m_server = fromElement.GetAttribute("server").trim();
		CheckServerName();
	}

	/**
	 * Reads name object from OTP client message.
	 * 
	 * @param message the message
	 * 
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void ReadAsNeoObject(WinClientMessage message) throws IOException
	{
		// Field widths are fixed at 64 and 32. The order, name first and then server, must match
		// WriteAsNeoObject.
		SetUserName(message.readString(kUserNameSize));
		SetServerName(message.readString(kServerNameSize));
		CheckServerName();
	}

	/**
	 * Writes this name to a client message as a neo object.
	 * 
	 * @param message the message
	 * 
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void WriteAsNeoObject(WinClientMessage message) throws IOException
	{
		// Values longer than the fixed widths depend on how writeString handles them. The order
		// must stay the same as in ReadAsNeoObject.
		message.writeString(GetUserName(), kUserNameSize);
		message.writeString(GetServerName(), kServerNameSize);
	}

	/**
	 * Sets the server name to the default server name if the name object does
	 * not provide an explicit server name.
	 */
	public void CheckServerName()
	{
		if (m_server.length() == 0) // check that there is an explicit server
									// name
		{
			// This needs the global OTPServer instance to exist, so the constructors that call
			// this method fail before the server is set up.
			m_server = OTPServer.GetServer().GetServerName(); // otherwise place
																// in home server
																// name
		}
	}

	/** The Constant kUserNameSize. */
	public static final int kUserNameSize = 64;
	
	/** The Constant kServerNameSize. */
	public static final int kServerNameSize = 32;
}
