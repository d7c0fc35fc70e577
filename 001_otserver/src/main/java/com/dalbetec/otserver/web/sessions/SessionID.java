package com.dalbetec.otserver.web.sessions;

import java.security.SecureRandom;

public class SessionID
{
	private static final SecureRandom s_random = new SecureRandom();
	/**
	 * Smallest 19-digit long, so every ID has the fixed length that Encode and Decode index into.
	 */
	private static final long MIN_ID = 1000000000000000000L;
	public SessionID()
	{
		m_time = GenerateID();
	}

	private static synchronized long GenerateID()
	{
		// Random positive value with exactly 19 decimal digits.
		long id;
		do
		{
			// Masking clears the sign bit, giving a nonnegative value; values below MIN_ID are
			// drawn again.
			id = s_random.nextLong() & Long.MAX_VALUE;
		}
		while (id < MIN_ID);
		return id;
	}
	
	public String toString()
	{
		return Long.toString(m_time);
	}
	
	/**
	 * Only the first 13 characters are permuted; characters 13 to 18 stay where they are.
	 */
	public String Encode()
	{
		// Encode the session ID by re-ordering its digits.
		//
		// What we have originally is a random number of 19 digits.
		// The first 13 digits are re-shuffled on the fly and the
		// remaining digits are left in place.
		
		String IDContents = Long.toString(m_time);
		
		char ID[] = IDContents.toCharArray();
		ID[0]=IDContents.charAt(7);
		ID[1]=IDContents.charAt(9);
		ID[2]=IDContents.charAt(10);
		ID[3]=IDContents.charAt(5);
		ID[4]=IDContents.charAt(11);
		ID[5]=IDContents.charAt(2);
		ID[6]=IDContents.charAt(4);
		ID[7]=IDContents.charAt(8);
		ID[8]=IDContents.charAt(12);
		ID[9]=IDContents.charAt(0);
		ID[10]=IDContents.charAt(3);			
		ID[11]=IDContents.charAt(1);
		ID[12]=IDContents.charAt(6);
	
		String IDString = new String(ID);
		return IDString;
	}

	/**
	 * Inverse of Encode: Decode(Encode()) gives toString(). Input shorter than 13 characters
	 * throws StringIndexOutOfBoundsException.
	 */
	public static String Decode(String encodedID)
	{
		// Take my encoded session ID and decode it into regular 
		// ol' fashioned cookie cutter contents...
		
		char ID[] = encodedID.toCharArray();
		ID[0]=encodedID.charAt(9);
		ID[1]=encodedID.charAt(11);
		ID[2]=encodedID.charAt(5);
		ID[3]=encodedID.charAt(10);
		ID[4]=encodedID.charAt(6);
		ID[5]=encodedID.charAt(3);
		ID[6]=encodedID.charAt(12);
		ID[7]=encodedID.charAt(0);
		ID[8]=encodedID.charAt(7);
		ID[9]=encodedID.charAt(1);
		ID[10]=encodedID.charAt(2);			
		ID[11]=encodedID.charAt(4);
		ID[12]=encodedID.charAt(8);
		
		String IDString = new String(ID);
		return IDString;
	
	}

	protected long m_time;
}
