package com.dalbetec.otserver.threads.importhandlers;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/*
 * @file OTPImportDelimitedHandler
 * @brief Base class for delimited file import handling
 *
 */
public class OTPImportDelimitedHandler extends OTPImportHandler
{
	/**
	 * Maps each file column to a field code from FindHeader, or -1 when the header is not
	 * recognised.
	 */
	int[]				m_HeaderIndexArray;
	int					m_nNumFields;
	boolean				m_bImportedSome = false;
	String				m_fileTypeName = "";
	
	int					m_nFormatType;
	
	/**
	 * Constructor
	 * @param importFile File to import
	 */
	public OTPImportDelimitedHandler(OTPServer serv, File importFile, int nFormatType)
	{
		super(serv,importFile);
		m_nFormatType = nFormatType;
	}
	
	/**
	 * @brief Read the delimited file into the database
	 */
	@Override
	public void ReadImportFile()
	{
		long nErrCount = 0;
		
		try
		{
			// The reader is closed only on the normal path. An exception skips the close.
			BufferedReader importStream = new BufferedReader(new FileReader(m_importFile));
			
			// 0 is comma separated, 1 is tab separated
			if (m_nFormatType == 0 ||
					m_nFormatType == 1)
			{
				OTPUtils.Log("Importing " + m_fileTypeName + " file.",0);
				
				// The first line must be the header row. It counts as valid if at least one column
				// name is recognised.
				if (ReadImportFileFormat(importStream))
				{
					// Data lines are numbered from 1, not counting the header row.
					int nLineCount = 1;
					
					String dataLine = ReadDataLine(importStream);
					while (dataLine != null)
					{
						// Setup the token separator character
						char delimiter = '\t';
						if (m_nFormatType == 0)
							delimiter = ',';
						Vector tokenString = GetTokens(dataLine,delimiter);
						
						// Process the tokens
						nErrCount += this.ProcessTokenString(tokenString,nLineCount);
						
						// Read the next line
						dataLine = this.ReadDataLine(importStream);
						nLineCount++;
					}
					OTPUtils.Log("File imported.",0);
					
					// If we imported any items, update the server
					// counts and show that refresh was done
					if (m_bImportedSome)
						this.UpdateServerCount();
					
					// If no errors occurred, show import complete
					// otherwise show import not complete and include
					// the number of bad records imported
					if (nErrCount == 0)
						OTPUtils.UpdateBusyReply("WWW/Dalbetec/importcomplete.html");
					else
						OTPUtils.UpdateBusyReply("WWW/Dalbetec/importnotcomplete.html","|[errcount]|", Long.toString(nErrCount) + " records with errors in data file.");
				}
				else
				{
					OTPUtils.Log("Invalid file format, import failed.",2);
					OTPUtils.UpdateBusyReply("WWW/Dalbetec/importnotcomplete.html");
				}
			}
			else
			{
				OTPUtils.Log("Unsupported file format, import failed.",2);
				OTPUtils.UpdateBusyReply("WWW/Dalbetec/importnotcomplete.html");
			}
			importStream.close();
		}
		catch (IOException ioe)
		{
			OTPUtils.Log("IOException while importing -rsp: " + ioe, 2);
			OTPUtils.UpdateBusyReply("WWW/Dalbetec/importnotcomplete.html");
		}
		catch (ArrayIndexOutOfBoundsException aobe)
		{
			OTPUtils.Log("Invalid file format, number of data fields does not match number of header fields.  Import failed.", 2);
			OTPUtils.UpdateBusyReply("WWW/Dalbetec/importnotcomplete.html");
		}
		catch (Exception e)
		{
			OTPUtils.Log("Exception while importing -rsp: " + e, 2);
			OTPUtils.UpdateBusyReply("WWW/Dalbetec/importnotcomplete.html");
		}
	}
	
	/**
	 * @brief Strip the quotes from around a string
	 * @param token String to strip quotes from
	 * @return String with quotes stripped
	 */
	protected String StripQuotes(String token)
	{
		String newToken = token;
		// Removes one pair of quotes only when the token both starts and ends with a quote. A lone
		// `"` is length 1, so it becomes an empty string. Quotes doubled inside the text stay as
		// they are.
		if (token.indexOf('"') == 0 && token.lastIndexOf('"') == (token.length() - 1))
			newToken = token.substring(1,token.length() - 1);

		return newToken;
	}
	
	/**
	 * @brief Read the format of the given file
	 * @param importStream BufferedReader to read file from
	 * returns boolean - false on header parsing error, true otherwise
	 * @throws IOException - On file read error
	 */
	private boolean ReadImportFileFormat(BufferedReader importStream) throws IOException
	{
		boolean bRet = false;
		String headerLine = ReadDataLine(importStream);		
       
		// Setup the token separator character
		String delimiter = "\t";
		if (m_nFormatType == 0)
			delimiter = ",";
		
		// StringTokenizer merges adjacent delimiters and ignores quotes, unlike GetTokens. Empty
		// header columns or quoted headers that contain the delimiter will shift columns against
		// the data.
		StringTokenizer tokenString = new StringTokenizer(headerLine,delimiter);

		int nIndex = 0;
		int nCount = 0;
		// An empty header line gives zero columns and returns false. A file with no lines at all
		// passes null to StringTokenizer.
		m_nNumFields = tokenString.countTokens();
		m_HeaderIndexArray = new int[m_nNumFields];
		
		while (tokenString.hasMoreTokens())
		{
			String token = tokenString.nextToken();
			token = StripQuotes(token);
			nIndex = this.FindHeader(token);
			if (nIndex != -1)
			{
				bRet = true;
			}
			m_HeaderIndexArray[nCount] = nIndex;
			nCount++;
		}

		return bRet;
	}
	
	/**
	 * @brief Find the index for the given header
	 * @param headerName Name of the header to find the index for
	 * @return int containing index of given header, -1 if not found
	 */
	protected int FindHeader(String headerName)
	{
		// Base version recognises no headers, so a direct import always fails as an invalid
		// format.
		return -1;
	}
	
	/**
	 * @brief Read a data line from the file and return it as string
	 * @param importStream BufferedReader to read file from
	 * @return String containing read data line
	 * @throws IOException - On file read error
	 */
	private String ReadDataLine(BufferedReader importStream) throws IOException
	{
		boolean bEndOfLine = false;
		boolean bStartQuote = false;
		boolean bCharsRead = false;

		// Create the string buffer
		StringBuffer tokenLine = new StringBuffer();
		
		// Read the first character
		int nSingleChar = importStream.read();
		// A line break inside an open quote is kept in the line, so a quoted field can span
		// several physical lines.
		while (nSingleChar != -1 && !bEndOfLine)
		{
			// Note that something has been read
			bCharsRead = true;

			/////////////////////////
			// Check Quote Character
			if (nSingleChar == '\"')
			{
				if (bStartQuote)
					bStartQuote = false;
				else
					bStartQuote = true;
				tokenLine.append((char)nSingleChar);
			}
			else if (nSingleChar == '\r' || nSingleChar == '\n')
			{	
				if (bStartQuote)
					tokenLine.append((char)nSingleChar);
				else
				{
					bEndOfLine = true;
					// Swallow the LF of a CR/LF pair
					if (nSingleChar == '\r')
					{
						// Looks one character ahead so a CR followed by LF ends a single line. A
						// bare CR also ends a line, and the following character is put back.
						importStream.mark(1);
						if (importStream.read() != '\n')
							importStream.reset();
					}
				}
			}
			else
            tokenLine.append((char)nSingleChar);
			
         // Don't consume the first character of the next line
         if (!bEndOfLine)
            nSingleChar = importStream.read();
		}
		
		// Returns null only at end of file with nothing read. A blank line returns "".
		if (bCharsRead)
			return tokenLine.toString();
		else
			return null;
	}
		
	/**
	 * @brief Get array of string tokens from given data line
	 * @param dataLine String containing data line to be tokenized
	 * @param delimiter Character to use as token delimiter
	 * @return Token vector
	 */
	protected Vector GetTokens(String dataLine, char delimiter)
	{
		// Initialize state variables
		boolean bQuoted = false;
		// Delimiters inside quotes are kept as text. Quote characters are kept in the token for
		// StripQuotes to remove.
		Vector<String> tokens = new Vector<String>();
		
		// Create a token starter
		StringBuffer token = new StringBuffer();
		
		// Loop through all the characters in the string
		for (int i = 0; i < dataLine.length(); i++)
		{
			char nSingleChar = dataLine.charAt(i);
			
			/////////////////////////
			// Check Quote Character
			if (nSingleChar == '\"')
			{
				// The state of the IN_QUOTE variable
				// is the opposite of whatever the current
				// state is
				if (bQuoted)
					bQuoted = false;
				else
					bQuoted = true;
				token.append(nSingleChar);
			}
			else if (nSingleChar == delimiter)
			{
				if (bQuoted)
					token.append(nSingleChar);
				else
				{
					// The current token has ended; an empty token
					// is stored as the delimiter itself
					if (token.length() == 0)
						token.append(nSingleChar);
					tokens.add(token.toString());
					token = new StringBuffer();
				}
			}
			else
				token.append(nSingleChar);
		}
		// A trailing delimiter adds no final empty token, so that column is absent rather than
		// stored as a delimiter.
		if (token.length() > 0)
			tokens.add(token.toString());
		
		return tokens;
	}	
	
	/**
	 * @brief Process a string of tokens from the file
	 * This is a placeholder method which is meant to be overridden
	 * by descendent handlers
	 * @parm tokenString String of tokens which represent data from the file
	 * @param nLineCount Current line being process in the file
	 * @return long - Number of unprocessed lines from the string
	 */
	protected long ProcessTokenString(Vector tokenString, int nLineCount)
	{
		// -1 is added into the error total by ReadImportFile if a subclass does not override this.
		return -1;
	}
	
	/**
	 * @brief Update the server with changes from the import
	 * This is a placeholder method which is meant to be overridden
	 * by descendent handlers
	 */
	protected void UpdateServerCount()
   {
   }
	
}
