/*
 * Generates random 13-digit session identifiers from a shared SecureRandom. Encode and Decode
 * apply a fixed digit permutation and its inverse, for identifiers shown in a scrambled form.
 */
package com.dalbetec.otserver.webclient.session;

import java.security.SecureRandom;

public class SessionID
{
	private static final SecureRandom s_random  = new SecureRandom();
	private static final long         ID_MIN    = 1000000000000L;
	private static final long         ID_RANGE  = 9000000000000L;

	/**
	 * Assigned once per instance, when the object is constructed.
	 */
	protected long m_time = GenerateID();

	private static synchronized long GenerateID()
	{
		// Masking the sign bit makes the value nonnegative, and the modulo maps it into 0 to
		// 8999999999999; adding ID_MIN then gives 1000000000000 to 9999999999999, always exactly
		// 13 digits, which Encode's indices 0 to 12 rely on.
		long time = ID_MIN + ((s_random.nextLong() & Long.MAX_VALUE) % ID_RANGE);
		return time;
	}

	@Override
	public String toString()
	{
		return Long.toString(m_time);
	}

	// Scrambles the digit order of the 13-digit identifier; reversed by Decode
	public String Encode()
	{
		String time = Long.toString(m_time);

		char ID[] = time.toCharArray();
		ID[0] = time.charAt(7);
		ID[1] = time.charAt(9);
		ID[2] = time.charAt(10);
		ID[3] = time.charAt(5);
		ID[4] = time.charAt(11);
		ID[5] = time.charAt(2);
		ID[6] = time.charAt(4);
		ID[7] = time.charAt(8);
		ID[8] = time.charAt(12);
		ID[9] = time.charAt(0);
		ID[10] = time.charAt(3);
		ID[11] = time.charAt(1);
		ID[12] = time.charAt(6);

		String IDString = new String(ID);
		return IDString;
	}

	/**
	 * The input must have at least 13 chars or charAt throws, and any chars past the 13th are kept
	 * unchanged; for example, Encode turns 1234567890123 into 8016235931427, and Decode maps that
	 * back to 1234567890123.
	 */
	public static String Decode(String encodedID)
	{
		char ID[] = encodedID.toCharArray();
		ID[0] = encodedID.charAt(9);
		ID[1] = encodedID.charAt(11);
		ID[2] = encodedID.charAt(5);
		ID[3] = encodedID.charAt(10);
		ID[4] = encodedID.charAt(6);
		ID[5] = encodedID.charAt(3);
		ID[6] = encodedID.charAt(12);
		ID[7] = encodedID.charAt(0);
		ID[8] = encodedID.charAt(7);
		ID[9] = encodedID.charAt(1);
		ID[10] = encodedID.charAt(2);
		ID[11] = encodedID.charAt(4);
		ID[12] = encodedID.charAt(8);

		String IDString = new String(ID);
		return IDString;
	}
}
