/*
 * Reads one message from a client stream. The first int gives the version and reveals the client's
 * byte order, the next gives the size, and the body is then pulled into a buffer. After that, the
 * read methods take bytes from the buffer and reassemble multi-byte values in the detected order.
 * The write methods send straight to the outbound stream, swapping bytes when the client needs it.
 * Constructors without a stream build outgoing messages that take their byte order from a flag or
 * from another message.
 */
package com.dalbetec.otserver.clientsupport;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class OTPMessage {
	
	private Socket clientSocket;
	private int version;
    private DataInputStream inbound;
    private DataOutputStream outbound;
    private int msgVersion;
    private int msgSize;
    private String msgMacAddress;
    private int msgType;
    private int msgID;
    private int msgReplyToID;
    /**
     * True when the client's multi-byte values come least significant byte first; every short, int
     * and long read and write honours it.
     */
    private boolean swapbytes;
    /**
     * Holds the message body after the header; useBuffer switches reads from the stream to this
     * array, and bufferIndex is the next unread byte.
     */
    private byte [] msgBuffer;
    private boolean useBuffer;
    private int bufferIndex;
    
    public int GetMessageSize()
    {
    	return msgSize;
    }
    
    public String GetMessageMacAddress()
    {
    	return msgMacAddress;
    }
    
    public int GetMessageID()
    {
    	return msgID;
    }
    
    public int GetMessageType()
    {
    	return msgType;
    }
    
    public int GetMessageVersion()
    {
    	return msgVersion;
    }
    
    public int GetVersion()
    {
    	return version;
    }

    public Socket GetSocket()
    {
    	return clientSocket;
    }
    
    public void SetOutStream( DataOutputStream out )
    {
    	outbound = out;
    }
    
    public DataOutputStream GetOutStream()
    {
    	return outbound;
    }
    
    public DataInputStream GetInStream()
    {
    	return inbound;
    }
    
    /**
     * This overload sets the input stream that unbuffered reads use.
     */
    public void SetOutStream( DataInputStream in )
    {
    	inbound = in;
    }
    
    public boolean ShouldSwap()
    {
    	return swapbytes;
    }
    
    public void SetSwap(boolean swapit)
    {
    	swapbytes = swapit;
    }
    
    /**
     * Advances bufferIndex; running past the end throws ArrayIndexOutOfBoundsException, which each
     * public reader turns into an IOException.
     */
    private void CopyBytesFromBuffer( byte [] dst, int numBytes) throws ArrayIndexOutOfBoundsException
    {
    	for( int i=0; i<numBytes; ++ i)
    		dst[i] = msgBuffer[ bufferIndex++ ];
    }
    
    /**
     * Reads exactly readSize body bytes or throws; capacity starts at no more than 8192, so a
     * large claimed size is not allocated before its data arrives.
     */
    private void ReadIntoBuffer( int readSize ) throws IOException
    {    	 
    	 if ( readSize < 0 )
    	 {
    		 throw new IOException( "Error in client message, invalid message size: " + Integer.toString( readSize ) );
    	 }
    	 
    	 // The buffer grows as data arrives, up to the size given in the message header.
    	 msgBuffer = new byte[ Math.min( readSize, 8192 ) ];
    	 int totalRead = 0;
    	 int numRead = 0;    	 
    	 
    	 // Keep reading until the full size given in the message header has arrived,
    	 // since a single read() may return fewer bytes.
    	 while ( totalRead < readSize &&
    			 OTPServer.GetServer().Done() == false )
    	 {
    		 // When the buffer is full, capacity doubles but never goes past readSize: for 20000
    		 // bytes it grows 8192, 16384, 20000.
    		 if ( totalRead == msgBuffer.length )
    			 msgBuffer = Arrays.copyOf( msgBuffer, (int) Math.min( (long) readSize, (long) msgBuffer.length * 2 ) );
    		 
    		 numRead =  inbound.read( msgBuffer, totalRead, msgBuffer.length - totalRead );
    		 // End of stream stops the loop, and the check below then reports the short read.
    		 if ( numRead < 0 )
    			 break;
    		 
    		 totalRead += numRead;
    	 }
    	 
    	 if ( totalRead < readSize )
    	 {
    		 throw new IOException( "Error in client message, expected bytes: " + Integer.toString( readSize ) + ", rcvd bytes: " + Integer.toString( totalRead ) );
    	 }
    	 
    	 // Reads switch to the buffer only after a complete body has arrived, starting at its
    	 // first byte.
    	 useBuffer = true;
    	 bufferIndex = 0;
    }
    
    /**
     * Logs the body bytes decoded with the platform charset; a body must have been buffered first,
     * since msgBuffer is otherwise unset.
     */
    public void DumpMsg()
    {
    	  OTPUtils.Log("Msg Size: " + Integer.toString( msgSize ), 0 );
    	  String dump = new String( msgBuffer );
    	  OTPUtils.Log("Msg data: " + dump, 0 );
    }
    
	public OTPMessage()
	{
		clientSocket = null;
		inbound = null;
		msgVersion = 0;
		msgSize = 0;
		msgType = 0;
		msgID = 0;
		msgReplyToID = 0;
		msgMacAddress = "";
		swapbytes = false;		
		useBuffer = false;
	}
	
	// Empty message that takes the byte order of the given message
	public OTPMessage(OTPMessage hostMessage)
	{
		clientSocket = null;
		inbound = null;
		msgVersion = 0;
		msgSize = 0;
		msgType = 0;
		msgID = 0;
		msgReplyToID = 0;
		msgMacAddress = "";
		swapbytes = hostMessage.ShouldSwap();
		useBuffer = false;
	}

	/**
	 * Parses the header in this order: version, size, body, an optional 16-byte field, type, then
	 * either a second version (OEM) or the message and reply IDs.
	 */
	public OTPMessage(DataInputStream is, Socket client, boolean bOEM) throws IOException, SocketTimeoutException
	{
		swapbytes = false;
		clientSocket = client;
		inbound = is;
		useBuffer = false;
		
		// Read with the stream's big-endian readInt because the byte order is not yet known; a
		// version of 1 sent least significant byte first arrives as 16777216, which exceeds 256
		// and turns swapping on.
		msgVersion = is.readInt();
		
		swapbytes = msgVersion > 256;		// swapit if we get a number too big to be a version.
		
		if ( swapbytes )
			msgVersion = swapint(msgVersion);
		
		// To read the rest of the message we need to use the new readInt() method to unswap the bytes.
		
		msgSize = readInt();
		
		// Read the rest of the message into a buffer.
		if ( bOEM )
			ReadIntoBuffer( msgSize + 8);
		else
			ReadIntoBuffer( msgSize - 8 );
		
		// The body length read just before is msgSize minus 8 for standard messages, matching the
		// two ints already consumed, and msgSize plus 8 for OEM ones. Standard messages of version
		// 2 or more then carry a 16-byte field, cut at its first null.
		if ( msgVersion > 1 && bOEM == false )
			msgMacAddress = readString( 16 );
		else
			msgMacAddress = "";
		msgType = readInt();
		
		// In OEM messages, a version inside the body replaces the header one.
		if ( bOEM )
			msgVersion = readInt();
		else
		{
			msgID = readInt();
			msgReplyToID = readInt();
		}
	}
	
	/**
	 * Wraps a bare stream with a given byte order and no header; every read goes to the stream,
	 * since useBuffer stays false.
	 */
	public OTPMessage(DataInputStream is,boolean swap)
	{
		swapbytes = false;
		clientSocket = null;
		inbound = is;
		swapbytes = swap;
		useBuffer = false;
	}
    
	/**
	 * Reads a one-byte unsigned length (0-255) and that many bytes, then keeps only the part
	 * before the first null; a length of 5 with bytes 'abc' plus two nulls yields 'abc' and prints
	 * a notice.
	 */
	public String readString() throws IOException
	{
		try
		{
			int numChars;
			
			if ( useBuffer )
				numChars = msgBuffer[ bufferIndex++ ] & 0xFF;
			else
				numChars = inbound.readUnsignedByte();
			
			if ( numChars > 0 )
			{						
				byte [] strBuffer = new byte[ numChars ];			
		
				if ( useBuffer )
					CopyBytesFromBuffer( strBuffer, numChars );
				else
					inbound.read(strBuffer);
				
				// Scan the string buffer and don't use any trailing nulls
				int strbuflen;
				for ( strbuflen = 0; strbuflen < numChars && strBuffer[strbuflen] != 0;  ++strbuflen );
				
				if ( strbuflen != numChars )
					System.out.println( "strbuflen != numChars: " );
		
				return new String(strBuffer,0,strbuflen);
			}
			else
				return new String();
		}
		catch( ArrayIndexOutOfBoundsException ae )
		{
			throw new IOException("Client message error, end of data reached during readString.");
		}
    }

	/**
	 * Reads a fixed-width field of maxLength bytes, all of which are consumed, and returns the
	 * text before the first null.
	 */
	public String readString(int maxLength) throws IOException
	{
		try
		{
			byte [] strBuffer = new byte[ maxLength ];
			
			if ( useBuffer )
				CopyBytesFromBuffer( strBuffer, maxLength );
			else
				inbound.read(strBuffer);
			
			// Scan the string buffer and don't use any trailing nulls
			int strbuflen = 0;
			while ( strbuflen < maxLength && strBuffer[strbuflen] != 0)
				++strbuflen;
			return new String(strBuffer,0,strbuflen);
		}
		catch( ArrayIndexOutOfBoundsException ae )
		{
			throw new IOException("Client message error, end of data reached during readString.");
		}
	}
	
	/**
	 * Writes a length byte, then the text. The count comes from the character length and is capped
	 * at 255; casting 255 to byte gives -1, which readString's unsigned read turns back into 255.
	 */
	public void writeString( String s ) throws IOException
	{
		int sLen = s.length();
		
		if ( sLen > 255 )
			sLen = 255;
		
		byte numChars = (byte) sLen;   	
		
		outbound.writeByte(numChars);
		byte [] strBuffer = s.getBytes();
		outbound.write(strBuffer,0,sLen);	
	}
	
	/**
	 * Pads short text with zero bytes and cuts long text to maxLength; 'ab' with maxLength 5
	 * becomes 'ab' followed by three zero bytes.
	 */
	public void writeString( String s, int maxLength ) throws IOException
	{
		byte [] strBuffer = s.getBytes();
		int sLen = s.length();
		
		if ( sLen < maxLength )
		{
			outbound.write(strBuffer);
			
			int extraChars =  maxLength - sLen;
			
			byte [] dummyChars = new byte[ extraChars ];
			dummyChars[0] = 0;			
			outbound.write(dummyChars);
		}
		else
		{
			outbound.write(strBuffer,0,maxLength);
		}
	}

	/**
	 * Any nonzero byte counts as true.
	 */
	public boolean readBoolean() throws IOException
	{
		try 
		{
			if ( useBuffer )
			{
				byte bIn = msgBuffer[ bufferIndex++ ];
				if ( bIn != 0 )
					return true;
				else
					return false;
			}
			else
				return inbound.readBoolean();
		}
		catch( ArrayIndexOutOfBoundsException ae )
		{
			throw new IOException("Client message error, end of data reached during readBoolean.");
		}
	}
	
	public void writeBoolean( boolean value ) throws IOException
	{
		outbound.writeBoolean(value);
	}

	/**
	 * The buffer path assembles the two bytes in the detected order; the stream path reads
	 * big-endian and then swaps if needed.
	 */
	public short readShort() throws IOException
	{
		try
		{
			short result;
			if ( useBuffer )
			{
				
				byte b0 = msgBuffer[ bufferIndex++ ];
				byte b1 = msgBuffer[ bufferIndex++ ];
				
				if (swapbytes)
					result = (short)( ( ( b1 & 0xFF ) << 8) | (b0 & 0xFF) );
				else
					result = (short)( ( ( b0 & 0xFF ) << 8) | (b1 & 0xFF) );
			}
			else
			{
				result = inbound.readShort();
				
				if ( swapbytes )
					result = (short) swapword( result );
			}
			
			return result;
		} 
		catch( ArrayIndexOutOfBoundsException ae )
		{
			throw new IOException("Client message error, end of data reached during readShort.");
		}
	}
	
	/**
	 * Swapping before the big-endian write makes the bytes go out in the client's order.
	 */
	public void writeShort(short i) throws IOException
	{
	    if ( swapbytes )
	      i = (short)swapword((int)i);
		
		outbound.writeShort(i);
	}
	
	/**
	 * Example: bytes 01 00 00 00 give 1 when swapping and 16777216 when not.
	 */
	public int readInt() throws IOException
	{    
		try
		{
			int result;
			
		    if ( useBuffer )
		    {
		    	int b0 = msgBuffer [ bufferIndex++ ] & 0xFF;
		    	int b1 = msgBuffer [ bufferIndex++ ] & 0xFF;
		    	int b2 = msgBuffer [ bufferIndex++ ] & 0xFF;
		    	int b3 = msgBuffer [ bufferIndex++ ] & 0xFF;
		    	
		    	if ( swapbytes )
		    		result = (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
		    	else
		    		result = (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
		    }
		    else
		    {
		    	result = inbound.readInt();
		    	
		    	if ( swapbytes )
		    		result = swapint(result);
		    }
		    
		    return result;
		} 
		catch( ArrayIndexOutOfBoundsException ae )
		{
			throw new IOException("Client message error, end of data reached during readInt.");
		}
	}
	
	public void writeInt( int i ) throws IOException
	{
	    if ( swapbytes )
	      i = swapint(i);
		
		outbound.writeInt(i);
	}

	/**
	 * Uses the same scheme as readInt, over eight bytes.
	 */
	public long readLong() throws IOException
	{
		try
		{
			long result;
			if ( useBuffer )
			{
				long b0 = msgBuffer[ bufferIndex++ ] & 0xFF;
				long b1 = msgBuffer[ bufferIndex++ ] & 0xFF;
				long b2 = msgBuffer[ bufferIndex++ ] & 0xFF;
				long b3 = msgBuffer[ bufferIndex++ ] & 0xFF;
				long b4 = msgBuffer[ bufferIndex++ ] & 0xFF;
				long b5 = msgBuffer[ bufferIndex++ ] & 0xFF;
				long b6 = msgBuffer[ bufferIndex++ ] & 0xFF;
				long b7 = msgBuffer[ bufferIndex++ ] & 0xFF;
				
				if (swapbytes)
					result = (b7 << 56) | (b6 << 48) | (b5 << 40) | (b4 << 32) | (b3 << 24) | (b2 << 16) | (b1 << 8) | b0 ;
				else
					result = (b0 << 56) | (b1 << 48) | (b2 << 40) | (b3 << 32) | (b4 << 24) | (b5 << 16) | (b6 << 8) | b7 ;					
			}
			else
			{
				result = inbound.readLong();
				
				if (swapbytes)
					result = (long)swaplong(result);
			}
		
			return result;
		}
		catch( ArrayIndexOutOfBoundsException ae )
		{
			throw new IOException("Client message error, end of data reached during readLong.");
		}
	}
	
	public void writeLong( long i ) throws IOException
	{
		if ( swapbytes )
		      i = swaplong(i);
		
		outbound.writeLong(i);		
	}
	
	public byte readByte() throws IOException
	{
		try
		{
			byte result;
			
			if ( useBuffer )
				result = msgBuffer[ bufferIndex++ ];
			else
				result = inbound.readByte();
			
			return result;
		}
		catch( ArrayIndexOutOfBoundsException ae )
		{
			throw new IOException("Client message error, end of data reached during readByte.");
		}
	}
	
	public void writeByte( byte val ) throws IOException
	{
		outbound.writeByte(val);
	}
	
	/**
	 * From the buffer, the whole array is filled or an IOException is raised.
	 */
	public void read( byte [] bytes ) throws IOException
	{
		try
		{
			if ( useBuffer )
				CopyBytesFromBuffer( bytes, bytes.length );
			else
				inbound.read(bytes);
		}
		catch( ArrayIndexOutOfBoundsException ae )
		{
			throw new IOException("Client message error, end of data reached during readBytes.");
		}		
	}
	
	public void write( byte [] bytes )  throws IOException
	{
		outbound.write(bytes);
	}
	
	/**
	 * Reads a swap-aware int length and that many bytes, dropping a single trailing null; a zero
	 * or negative length gives an empty string.
	 */
	public String readNeoBlob() throws IOException
	{
		try
		{
			String result = null;
			int dataLength = readInt();	// Use the swap-aware method to read the length.
			
			if ( dataLength > 0 )
			{		
				// From the buffer, the length is checked against the unread bytes before
				// allocating, so an oversized claim fails without creating a large array.
				if ( useBuffer && dataLength > msgBuffer.length - bufferIndex )
					throw new IOException("Client message error, end of data reached during readNeoBlob.");
				
				byte [] blobData = new byte[ dataLength ];
				
				if ( useBuffer )
					CopyBytesFromBuffer( blobData, dataLength );
				else
					inbound.read(blobData);
				
				if ( blobData[ dataLength - 1] == 0 )
					--dataLength;
				
				result = new String(blobData,0,dataLength);
			}
			else
				result = new String();
			
			return result;
		}
		catch( ArrayIndexOutOfBoundsException ae )
		{
			throw new IOException("Client message error, end of data reached during readNeoBlob.");
		}
	}
	
	/**
	 * Writes the byte count with writeInt and then the bytes, adding no trailing null; an empty
	 * string writes only the zero length.
	 */
	public void writeNeoBlob( String blobString ) throws IOException
	{
		byte [] blobData = blobString.getBytes();
		int dataLength = blobData.length;
		writeInt(dataLength);
		
		if ( dataLength > 0 )
			outbound.write(blobData);
	}
	
	/**
	 * Exchanges the two low bytes of a 16-bit value: 0x1234 becomes 0x3412.
	 */
	public static int swapword(int i) {
	    int hi = i>>>8;
	    int low = i%0x100;
	    i = (low << 8)+hi;
	    return i;
	  }

	/**
	 * Swaps the bytes within each 16-bit half and exchanges the halves: 0x12345678 becomes
	 * 0x78563412.
	 */
	public static int swapint(int i) {
	    int hi = i >>> 16;
	    int low  = (i << 16) >>> 16;
	    hi = swapword(hi);
	    low = swapword(low);
	    i = (low << 16) + hi;
	    return i;
	  }

	/**
	 * Applies swapint to each 32-bit half and exchanges the halves.
	 */
	public static long swaplong(long i) {
	    long hi = i >>> 32;
	    long low = (i << 32) >>> 32;
	    hi = swapint((int)hi);
	    low = swapint((int)low);
	    i = (low << 32) + hi;
	    return i;
	  }
}
