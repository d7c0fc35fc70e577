/*
 * Reads a BB client message: the base OTPMessage header is read with the OEM flag off, then the
 * message type and a length-prefixed email ID.
 */
package com.dalbetec.otserver.client.bbclient;

import com.dalbetec.otserver.client.OTPMessage;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class BBClientMessage extends OTPMessage {
	
	private String msgEmailID;
	
	public String GetMessageEmailID() { return msgEmailID; }
	
	public BBClientMessage() {
		msgEmailID = "";
	}
	
	
	public BBClientMessage(OTPMessage hostMessage) {
		super(hostMessage);
		msgEmailID = "";
	}
	
	public BBClientMessage(DataInputStream is, Socket client) throws IOException, SocketTimeoutException {
		super(is, client, false);
		msgType = readInt();
		// The int before the ID gives its length for readString.
		int idsize = readInt();
		msgEmailID = readString(idsize);
	}
}
