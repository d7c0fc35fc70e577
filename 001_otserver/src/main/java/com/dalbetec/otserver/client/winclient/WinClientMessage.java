/*
 * Reads a Windows client message header after the base OTPMessage read, and reads and writes
 * length-prefixed blob strings. Non-OEM messages carry a message ID and an unused int, while OEM
 * messages carry their own version instead.
 */
package com.dalbetec.otserver.client.winclient;

import com.dalbetec.otserver.client.OTPMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class WinClientMessage extends OTPMessage {
	
	private String msgMacAddress;
	private int msgID;

	public String GetMessageMacAddress() { return msgMacAddress; }
	public int GetMessageID() { return msgID; }
	
	public WinClientMessage() {
		msgID = 0;
		msgMacAddress = "";
	}
	
	public WinClientMessage(OTPMessage hostMessage) {
		super(hostMessage);
		msgID = 0;
		msgMacAddress = "";
	}
	
	public WinClientMessage(DataInputStream is, Socket client, boolean bOEM) throws IOException, SocketTimeoutException {
		super(is, client, bOEM);
		
		// the mac address is only present on version 2+ non-OEM messages
		if (msgVersion > 1 && !bOEM) {
			msgMacAddress = readString(16);
		} else {
			msgMacAddress = "";
		}
        
        msgType = readInt();

        if (bOEM) {
        	// This replaces the version from the base header, after the MAC check above has
        	// already used the base value.
        	msgVersion = readInt();
        } else {
            msgID = readInt();
            readInt();	// currently unused value
        }
	}
	
	/* reads a length-prefixed blob as a string */
	public String readNeoBlob() throws IOException {
		
		try {
			
			String result = null;
			
			// A zero or negative length gives an empty string and reads nothing more.
			int dataLength = readInt();
			if(dataLength > 0) {
				
				byte blobData[] = readBlobBytes(dataLength);
				dataLength = blobData.length;
				
				// decrement the data length if the final character is a null
				if(dataLength > 0 && blobData[dataLength - 1] == 0) {
					dataLength--;
				}
				result = new String(blobData, 0, dataLength);
			} else {
				result = new String();
			}
			
			return result;
		} catch(ArrayIndexOutOfBoundsException ae) {
			throw new IOException("Client message error, end of data reached during readNeoBlob.");
		}
	}
		
	/* reads up to dataLength bytes, growing the result only as data actually arrives */
	private byte[] readBlobBytes(int dataLength) throws IOException {
		
		// Chunks are capped at 8192 bytes so a large declared length is not allocated up front;
		// e.g. 20000 is read as 8192, 8192, 3616 when each read fills its chunk.
		byte chunk[] = new byte[Math.min(dataLength, 8192)];
		ByteArrayOutputStream collected = new ByteArrayOutputStream(chunk.length);
		int remaining = dataLength;
		while (remaining > 0) {
			int count = Math.min(remaining, chunk.length);
			if(useBuffer) {
				CopyBytesFromBuffer(chunk, count);
			} else {
				count = inbound.read(chunk, 0, count);
				// End of stream stops the loop, so the result can be shorter than dataLength.
				if (count < 0) {
					break;
				}
			}
			collected.write(chunk, 0, count);
			remaining -= count;
		}
		return collected.toByteArray();
	}
	
	public void writeNeoBlob(String blobString) throws IOException {
			
		// The prefix is the encoded byte count, not the character count, and no trailing zero is
		// written.
		byte[] blobBytes = blobString.getBytes();
		int dataLength = blobBytes.length;
		writeInt(dataLength);
		if (dataLength > 0) {
			outbound.write(blobBytes);
		}
	}
}
