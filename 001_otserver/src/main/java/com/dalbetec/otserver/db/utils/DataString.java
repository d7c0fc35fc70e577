package com.dalbetec.otserver.db.utils;

import java.util.StringTokenizer;

// [label][the bytes]
/**
 * Contains a datastring created from a data object. Allows access to the
 * original data. Data strings are leaner (in bytes) than XML data strings for
 * the same data.
 */
public class DataString
{
	private String fData;

	/**
	 * Instantiates a new data string.
	 */
	public DataString()
	{

	}

	/**
	 * Instantiates a new data string.
	 *
	 * @param userData data string with existing data
	 */
	public DataString(String userData)
	{
		fData = userData;
	}

	/**
	 * Gets the user specified data.
	 *
	 * @param key the label of the data
	 *
	 * @return data that has the label or empty string if it does not exist
	 */
	public String GetData(String key)
	{

		String result = "";

		// Null fData, left by the no-argument constructor, throws NullPointerException. An odd
		// token count makes the second nextToken throw NoSuchElementException.
		StringTokenizer st = new StringTokenizer(fData, "[]");

		while (st.hasMoreTokens())
		{

			String tok1 = st.nextToken();
			String tok2 = st.nextToken();

			if (tok1.equals(key))
			{
				StringBuffer resultBuffer = new StringBuffer(tok2);

				// Drops the last character of the value. For "[a][xy!]", key "a" returns "xy". An
				// empty value would throw, but tokenizing never yields one.
				resultBuffer.setLength(resultBuffer.length() - 1);

				result = resultBuffer.toString();

				// go through the return value and restore the embedded brackets

				result = result.replace('\u00FE', '[');
				result = result.replace('\u00FF', ']');

				break;
			}

		}

		return result;

	}
}
