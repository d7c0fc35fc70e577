package com.dalbetec.otserver.db.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.server.UID;

///////////////////////////////////////////////////////////////////////
//	Uses java.rmi.server.UID to get a guid and returns it
//	Appends the first four bytes of the local IP Address, each
//	converted with Integer.toHexString, after a ':'
///////////////////////////////////////////////////////////////////////

public class GUID

{

	// Member Variables

	private String	m_uniqueID;

	//////////////////////
	//	Constructor
	//////////////////////

	/**
	 * Instantiates a new guid.
	 */
	public GUID()

	{

		// Get Unique IDs

		UID uid = new UID();

		// Try to get the IP Address

		try

		{

			// Get IP Address

			InetAddress localAddress = InetAddress.getLocalHost();

			// Convert IP to String

			byte[] netAddress = localAddress.getAddress();

			String netString = ":";

			// Bytes are signed, so an octet of 128 or more becomes "ffffff80"-style text. Unpadded
			// digits mean different addresses can produce the same string. Only the first four
			// bytes are used, so an IPv6 host is truncated.
			netString += Integer.toHexString(netAddress[0]);
			netString += Integer.toHexString(netAddress[1]);
			netString += Integer.toHexString(netAddress[2]);
			netString += Integer.toHexString(netAddress[3]);

			// Append to UID

			m_uniqueID = uid.toString() + netString;

		}

		catch (UnknownHostException uhe)

		{

			// Get UID

			m_uniqueID = uid.toString();

		} // catch

	} // Constructor

	/////////////////////////////
	//	Get the Unique GUID
	/////////////////////////////

	/**
	 * Get the guid - m_uniqueID.
	 * 
	 * @return guid string
	 */
	public String GetGUID()

	{

		return m_uniqueID;

	} // GetGUID

} // class GUID
