package com.dalbetec.otserver.db.support;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.server.UID;

/**
 * A UID string followed by the host IPv4 address in hex.
 */
public class GUID{

	private String m_uniqueID;
	
	public GUID(){
		UID uid = new UID();
		//take the local timestamp and ip address to make sure this is unique!
		try {
			InetAddress localAddress = InetAddress.getLocalHost();
			byte[] netAddress = localAddress.getAddress();
			// Bytes are signed, so a value above 127 prints as eight hex digits; a short digit is
			// not zero-padded. An IPv6 local address would only have its first four bytes used.
			String netString = ":" + Integer.toHexString(netAddress[0]) + Integer.toHexString(netAddress[1])
					+ Integer.toHexString(netAddress[2]) + Integer.toHexString(netAddress[3]);
			m_uniqueID = uid.toString() + netString;
		}
		catch( UnknownHostException uhe){
			m_uniqueID = uid.toString();
			//I could not get the ip address...fall back to just the uid
		}
		
	}
	
	public String GetGUID(){
		return m_uniqueID;
	}
}
