/*
 * Reads and writes binary protocol messages in either byte order. The inbound constructor reads an
 * 8-byte header, detects swapped order from the version, then pulls the whole body into msgBuffer.
 * Every read method then takes bytes from that buffer at bufferIndex, or straight from the stream
 * when no body was buffered. Writers go to the stream given to SetOutStream and swap multi-byte
 * values when the swap flag is set, so a reply built from a host message matches its order. Buffer
 * overruns surface as IOException.
 */
package com.dalbetec.otserver.client;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class OTPMessage {

	public int GetMessageSize() { return msgSize; }
	public int GetMessageType() { return msgType; }
	public int GetMessageVersion() { return msgVersion; }
	public Socket GetSocket() { return clientSocket; }
	
	public void SetOutStream(DataOutputStream out) { outbound = out; }
	public DataOutputStream GetOutStream() { return outbound; }
	public DataInputStream GetInStream() { return inbound; }
	/**
	 * This overload takes an input stream and replaces the stream the readers use.
	 */
	public void SetOutStream(DataInputStream in) { inbound = in; }
	
	public boolean ShouldSwap() { return swapbytes; }
	public void SetSwap(boolean swapit) { swapbytes = swapit; }
	
	/**
	 * Advances bufferIndex by numBytes; reading past the buffer end throws
	 * ArrayIndexOutOfBoundsException, which callers turn into IOException, leaving dst partly
	 * filled.
	 */
	protected void CopyBytesFromBuffer( byte[] dst, int numBytes )
		throws ArrayIndexOutOfBoundsException 
	{ 
		int i;
		for ( i=0; i<numBytes; i++ )
			dst[ i ] = msgBuffer[ bufferIndex++ ];
	}
	
	/**
	 * Reads exactly readSize bytes into msgBuffer. It starts at min(readSize, 8192) bytes and
	 * doubles when full, capped at readSize: for 20000 that gives 8192, 16384, then 20000. A size
	 * of 0 gives an empty buffer and no reads.
	 */
	private void ReadIntoBuffer ( int readSize ) throws IOException 
	{
		int numRead =0;
		int totalRead = 0;
		if ( readSize < 0 )
			throw new IOException("Error in client message, invalid message size: " +
					Integer.toString(readSize));
		msgBuffer = new byte[ Math.min( readSize, 8192 ) ];
		int maxWait = 120000; // (120 seconds) 
		long starttime = System.currentTimeMillis();
		// The loop also stops on end of stream, on server shutdown, or when a read timeout comes
		// more than 120 seconds after the start; any stop short of readSize throws below.
		while( totalRead < readSize &&
			   !OTPServer.GetServer().Done() ) 
		{
			try {
				if ( totalRead == msgBuffer.length )
					msgBuffer = Arrays.copyOf( msgBuffer,
							(int) Math.min( (long) readSize, msgBuffer.length * 2L ) );
				numRead = inbound.read( msgBuffer, totalRead, (msgBuffer.length - totalRead));
				if ( numRead >= 0 )
					totalRead += numRead;
				else
					break; // Error - we quit here					
			} catch (SocketTimeoutException ste) {
				if ( System.currentTimeMillis() - starttime > maxWait )
					break;
			}			
		}
		if ( totalRead < readSize )
				 throw new IOException("Error in client message, expected bytes: " + 
						 Integer.toString(readSize)+ ", rcvd bytes: " + Integer.toString( totalRead ) );		
		// From here all read methods take data from msgBuffer, beginning at its first byte.
		useBuffer = true;
		bufferIndex = 0;
	}
	
	/**
	 * The buffered body is printed as text in the platform's default charset.
	 */
	public void DumpMsg()
	{
		OTPUtils.Log( "Msg Size: " + Integer.toString( msgSize ), 0 );
		OTPUtils.Log( "Msg data: " + new String( msgBuffer ), 0 );
	}
	
	protected Socket clientSocket;
	protected DataInputStream inbound;
	protected int msgVersion;
	protected int msgSize;
	protected int msgType;
	protected boolean swapbytes;
	protected byte[] msgBuffer;
	/**
	 * Selects the buffer instead of the stream as the source for every read method; only
	 * ReadIntoBuffer sets it true.
	 */
	protected boolean useBuffer;
	/**
	 * Next unread position in msgBuffer.
	 */
	protected int bufferIndex;
	/**
	 * Assigned only through SetOutStream; no constructor sets it, so set it before any write.
	 */
	protected DataOutputStream outbound;
		
	
	//////////////////////////////////////////////////////////////////
	// Outbound message constructor 
	public OTPMessage(){
		clientSocket = null;
		inbound = null;
		msgVersion = 0;
		msgSize = 0;
		msgType = 0;
		swapbytes = false;
		useBuffer = false;
	}
	
	// Outbound message constructor
	public OTPMessage(OTPMessage hostMessage) {
		clientSocket = null;
		inbound = null;
		msgVersion = 0;
		msgSize = 0;
		msgType = 0;
		// Only the byte-order flag is taken from the host message, so a reply uses the same order
		// as the request.
		swapbytes = hostMessage.ShouldSwap();
		useBuffer = false;
	}
	
	
	//////////////////////////////////////////////////////////////////
	//  Inbound message constructor
	public OTPMessage(DataInputStream is, Socket client, boolean bOEM ) throws IOException, SocketTimeoutException {
		// Read message header
		swapbytes = false;
	    clientSocket = client;
	    inbound = is;
	    useBuffer = false;
	    msgVersion = is.readInt();	// a version above 0x0100 means the bytes arrive swapped
	    swapbytes = msgVersion > 0x0100;		    
	    if (swapbytes)
	    	msgVersion = swapint(msgVersion);
	    // Goes through readInt, which still reads the stream here and applies the swap just
	    // decided.
	    msgSize = this.readInt();	    	    

	    // The version and size already took 8 bytes. Without OEM the size is taken to count them,
	    // so 8 fewer remain, while OEM reads 8 more than the size. A non-OEM size below 8 goes
	    // negative and ReadIntoBuffer rejects it.
	    if ( bOEM )
	    	ReadIntoBuffer( msgSize+8 );  // copy in this message
	    else
	    	ReadIntoBuffer( msgSize-8 );  // copy in this message
	    		    		    
	    // Ready to read and write out data
	}
	
	//////////////////////////////////////////////////////////////////
	// minimal constructor - just for readers
	public OTPMessage( DataInputStream is, boolean swap ) { 
		// Reads straight from the given stream with the caller's byte order; nothing is buffered.
		swapbytes = false;
		clientSocket = null;
		inbound = is;
		swapbytes = swap;
		useBuffer = false;
	}
	
	///////////////////////////////////////////////////////////////////////
	// Universal byte reading functions
	public String readString() throws IOException {
		try
		{
			// The length prefix is read as an unsigned byte, so lengths 128-255 are kept.
			int strbuflen;
			if ( useBuffer )
				strbuflen = msgBuffer[bufferIndex++] & 0xFF;
			else
				strbuflen = inbound.readUnsignedByte();
			if (strbuflen > 0) {
				byte[] strBuffer = new byte[strbuflen];
				if (useBuffer)
					CopyBytesFromBuffer( strBuffer, strbuflen);
				else 
					inbound.read(strBuffer);
			
				// The text stops at the first zero byte: a prefix of 5 with bytes a, b, 0, x, y
				// gives "ab", and the rest is consumed and dropped.
				int i = 0;
				while ((i < strbuflen) && (strBuffer[i]!=0))
					i++;
				if ( i != strbuflen )
					System.out.println("strbuflen != numChars: ");
				return new String(strBuffer, 0, i);
			}
			else
				return new String();
		}
		catch( ArrayIndexOutOfBoundsException ae )
		{
			throw new IOException( "Client message error, end of data reached during readString.");
		}
	}
	
	public String readString(int maxLength) throws IOException {
		try
		{
			// Fixed-width field: exactly maxLength bytes are consumed, and the text ends at the
			// first zero byte or at maxLength.
			byte[] strBuffer = new byte[maxLength];
			if (useBuffer)
				CopyBytesFromBuffer( strBuffer, maxLength );
			else
				inbound.read(strBuffer);
		
			int i = 0;
			while ((i < maxLength) && (strBuffer[i]!=0))
				i++;
			
			return new String(strBuffer, 0, i);	
		}
		catch( ArrayIndexOutOfBoundsException ae )
		{
			throw new IOException( "Client message error, end of data reached during readString.");
		}
	}

	public void writeString(String s) throws IOException {
		// The prefix is capped at 255 so it fits one byte: a 300-character string sends 255, which
		// readString reads back as 255 since it reads the prefix unsigned, and only the first 255
		// bytes follow.
		int sLen = s.length();
		if (sLen > 255)
			sLen = 255;
		byte numChars = (byte) sLen;
		outbound.writeByte( numChars );
		byte[] strBuffer = s.getBytes();
		outbound.write( strBuffer, 0, sLen );		
	}
	
	public void writeString(String s, int maxLength) throws IOException {
		byte[] strBuffer = s.getBytes();
		int sLen = strBuffer.length;
		// Pads to exactly maxLength bytes: "abc" with 8 writes 3 bytes and 5 zeros. A string of
		// maxLength bytes or more is cut to maxLength with no zero.
		if ( sLen < maxLength ) {
			outbound.write(strBuffer);
			int extraChars = maxLength - sLen;
			byte[] dummyChars = new byte[extraChars];
			dummyChars[0]=0;
			outbound.write(dummyChars);
		}
		else 
			outbound.write(strBuffer, 0, maxLength );
	}
	
	public boolean readBoolean() throws IOException { 
		try
		{
			if ( useBuffer )
			{
				// Any nonzero byte counts as true.
				byte bIn = msgBuffer[bufferIndex++];
				if (bIn != 0)
					return true;
				return false;
			}
			else
				return inbound.readBoolean(); 
		}
		catch( ArrayIndexOutOfBoundsException ae )
		{
			throw new IOException( "Client message error, end of data reached during readBoolean.");
		}
	}
	
	public void writeBoolean(boolean value) throws IOException { outbound.writeBoolean(value); }

	public short readShort() throws IOException { 
		try
		{
			short result;
			if (useBuffer)
			{
				byte byte0 = msgBuffer[bufferIndex++]; 
				byte byte1 = msgBuffer[bufferIndex++];
		
				// Swapped order means the first byte is the low one.
				if ( swapbytes )
					result = (short) ( ((byte1&0xFF) <<8) | (byte0 & 0xFF) );
				else
					result = (short) ( ((byte0&0xFF) <<8) | (byte1 & 0xFF) );
			}
			else
			{		
				result = inbound.readShort(); 
				if ( swapbytes ) 
					result = (short) swapword((int)result);
			}
			return result;
		}
		catch( ArrayIndexOutOfBoundsException ae )
		{
			throw new IOException( "Client message error, end of data reached during readShort.");
		}
	}
	
	public void writeShort(short i) throws IOException {
		// Swapping before the big-endian writeShort puts the bytes in the message's order.
		if ( swapbytes ) i = (short) swapword( i );
		outbound.writeShort(i); 
	}
	
	public int readInt() throws IOException {
		try
		{
			int result;
			if (useBuffer)
			{
				int byte0 = msgBuffer[bufferIndex++] & 0xFF; 
				int byte1 = msgBuffer[bufferIndex++] & 0xFF;
				int byte2 = msgBuffer[bufferIndex++] & 0xFF;
				int byte3 = msgBuffer[bufferIndex++] & 0xFF;
							
				// Bytes 01 02 03 04 give 0x01020304 normally and 0x04030201 when swapped.
				if ( swapbytes )
					result = ( (byte3<<24) | (byte2<<16) | (byte1<<8) | byte0 );					
				else
					result = ( (byte0<<24) | (byte1<<16) | (byte2<<8) | byte3 );					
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
			throw new IOException( "Client message error, end of data reached during readInt.");
		}
	}
	
	public void writeInt(int i) throws IOException {
		if ( swapbytes ) i = swapint( i );
		outbound.writeInt(i); 
	}

	public long readLong() throws IOException {
		try
		{
			long result;
			if (useBuffer)
			{
				long byte0 = msgBuffer[bufferIndex++] & 0xFF; 
				long byte1 = msgBuffer[bufferIndex++] & 0xFF; 
				long byte2 = msgBuffer[bufferIndex++] & 0xFF; 
				long byte3 = msgBuffer[bufferIndex++] & 0xFF; 
				long byte4 = msgBuffer[bufferIndex++] & 0xFF; 
				long byte5 = msgBuffer[bufferIndex++] & 0xFF; 
				long byte6 = msgBuffer[bufferIndex++] & 0xFF; 
				long byte7 = msgBuffer[bufferIndex++] & 0xFF; 
				// Same assembly as readInt, over eight bytes.
				if ( swapbytes )
					result = ( (byte7<<56) | (byte6<<48) | (byte5<<40) | (byte4<<32) | 
									 (byte3<<24) | (byte2<<16) | (byte1<<8) | byte0 );					
				else
					result = ( (byte0<<56) | (byte1<<48) | (byte2<<40) | (byte3<<32) | 
									 (byte4<<24) | (byte5<<16) | (byte6<<8) | byte7 );					
			}
			else
			{
				result = inbound.readLong(); 
				if ( swapbytes )
					result = swaplong( result );
			}
			return result;
		}
		catch( ArrayIndexOutOfBoundsException ae )
		{
			throw new IOException( "Client message error, end of data reached during readLong.");
		}
	}
	
	public void writeLong(long i) throws IOException {
		if ( swapbytes ) i = swaplong( i );
		outbound.writeLong(i); 
	}

	public byte readByte() throws IOException { 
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
			throw new IOException( "Client message error, end of data reached during readByte.");
		}
	}
	
	/**
	 * Single bytes and booleans need no swap.
	 */
	public void writeByte(byte val) throws IOException { outbound.writeByte( val ); }

	public void read(byte[] bytes) throws IOException {
		try
		{
			if ( useBuffer )
				CopyBytesFromBuffer( bytes, bytes.length );
			else
				inbound.read(bytes);
		}
		catch( ArrayIndexOutOfBoundsException ae )
		{
			throw new IOException( "Client message error, end of data reached during readBytes.");
		}
	}
	
	public void write(byte[] bytes) throws IOException {outbound.write(bytes);}


	////////////////////////////////////////////////////////////////////////////////
	// Internal network byte ordering functions 
	//
	// swaps around a 2-byte word 
	public static int swapword( int i )
	{
		 // Only the low 16 bits of i are used: for example, 0x1234 becomes 0x3412.
		 int hi = (i >>> 8) & 0xFF;
		 int low = i & 0xFF;
		 i = (low << 8) + hi;		 
		 return i;
	}
	
	public static int swapint( int i )
	{
		 // For example, 0x11223344 splits into 0x1122 and 0x3344; each is swapped to 0x2211 and
		 // 0x4433, and the halves trade places to give 0x44332211.
		 int hi = i >>> 16;
		 int low = i << 16;
		 low >>>= 16;
		 hi = swapword(hi);
		 low = swapword(low);
		 i = (low << 16) + hi;
		 return i;
	}
	
	public static long swaplong( long i )
	{
		 long hi = i >>> 32;
		 long low = i << 32;
		 low >>>= 32;
		 // The mask stops a negative swapped half from filling the upper 32 bits when it is added;
		 // low needs no mask because shifting left by 32 drops its sign bits.
		 hi = swapint((int)hi) & 0xFFFFFFFFL;
		 low = swapint((int)low);
		 i = (low << 32) + hi;
		 return i;
	}
}
