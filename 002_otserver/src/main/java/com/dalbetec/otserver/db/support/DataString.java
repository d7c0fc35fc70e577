package com.dalbetec.otserver.db.support;

import java.util.StringTokenizer;

/////////////////////////////////////////////////////////////////////////////////
// DataString class definitions
/////////////////////////////////////////////////////////////////////////////////
public class DataString 
{
	public DataString()
	{
	}
	
	/**
	 * A null userData makes GetData throw, since StringTokenizer needs a string.
	 */
	public DataString(String userData)
	{
		fData = userData;
	}
	
	// data is a sequence of [key][value] pairs; returns the value for key without
	// its last character, with escaped brackets restored
	public String GetData(String key)
	{
		String result = "";
		
		StringTokenizer st = new StringTokenizer(fData, "[]");
		while( st.hasMoreTokens() )
		{
			String tok1 = st.nextToken();
			String tok2 = st.nextToken();
			
			if (tok1.equals(key)){
				StringBuffer resultBuffer = new StringBuffer(tok2);
				// Drops the final character of the value; an empty value cannot occur because the
				// tokenizer never returns empty tokens.
				resultBuffer.setLength(resultBuffer.length() - 1);
				
				result = resultBuffer.toString();
				result = result.replace( '\u00fe', '[');
				result = result.replace( '\u00ff', ']');
				break;
			}
		}
		return result;
	}
	
	private String fData;
}
