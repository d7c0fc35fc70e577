package com.dalbetec.otserver.threads.importhandlers;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/*
 * @file OTPImportContactsHandler.java
 * @brief Contact import handler
 */
public class OTPImportContactsHandler extends OTPImportDelimitedHandler
{
	/**
	 * Imports contacts from a delimited file whose header row uses the column names in
	 * cOutlookContactHeaders.
	 */
	OTPUser			m_Owner;

	/**
	 * Must equal the length of cOutlookContactHeaders, because FindHeader loops up to this count.
	 */
	private static final int cNumContactHeaders = 48;
	/**
	 * The position of a name in this array is the field code passed to
	 * OTPContact.ImportContactData. Adding, removing or reordering names changes which field each
	 * column goes to. The "" entries keep positions and are never matched by a non-empty header.
	 */
	private static final String cOutlookContactHeaders[] = 
	{
        "Title",
        "First Name",
        "Middle Name",
        "Last Name",
        "Job Title",
        "Company",
        "Business Street",
        "Business Street 2",
        "Business City",
        "Business State",
        "Business Postal Code",
        "Business Country",
        "",
        "",
        "",
        "",
        "",
        "Home Street",
        "Home Street 2",
        "Home City",
        "Home State",
        "Home Postal Code",
        "Home Country",
        "Business Phone",
        "Home Phone",
        "Business Fax",
        "Mobile Phone",
        "E-mail Address",
        "",
        "Categories",
        "",
        "Notes",
        "Private",
        "Web Page",
        "Account",
        "Government ID Number",
        "User 1",
        "User 2",
        "User 3",
        "User 4",
        "",
        "",
        "",
        "",
        "",
        "",
        "Business Street 3",
        "Home Street 3"
	};

	/**
	 * @brief Constructor
	 * @param serv OTPServer object
	 * @param importFile Delimited file to import
	 * @param nFormatType Delimiter format of the file
	 * @param owner User the imported contacts are created by
	 */
	public OTPImportContactsHandler(OTPServer serv, File importFile, int nFormatType, OTPUser owner)
	{
		super(serv,importFile, nFormatType);
		m_Owner = owner;
		m_fileTypeName = "contacts";
	}

	/**
	 * @brief Process a string of contact tokens from the file
	 * @parm tokenString String of tokens representing a contact
	 * @param nLineCount Current line being process in the file
	 * @return long - Number of unprocessed lines from the string
	 */
	@Override
	protected long ProcessTokenString(Vector tokenString, int nLineCount)
	{
		// Returns the number of extra data fields beyond the header count on this line, plus one
		// if the line fails. Those
		// fields are skipped and the contact is still committed.
		long nErrCount = 0;
		try
		{
			// Create new contact
			OTPContact newContact = new OTPContact();		
			newContact.InitID();
			
			// Start at the front of the data record
			int nIndex = 0;
			
			String delimiter = "\t";
			if (m_nFormatType == 0)
				delimiter = ",";
			
			Enumeration te = tokenString.elements();
			while (te.hasMoreElements())
			{
				String token = (String)te.nextElement();
				
				token = StripQuotes(token);
				token = token.trim();
				// GetTokens stores an empty field as a lone delimiter, so such a field is skipped
				// but still takes a column position.
				if (token.equals(delimiter) == false)
				{
					// Tell the contact what type of data this is
					if (nIndex < m_HeaderIndexArray.length)
					{
						if (m_HeaderIndexArray[nIndex] != -1)
							newContact.ImportContactData(token, m_HeaderIndexArray[nIndex]);
						else
							OTPUtils.Log("Invalid header for column " + Integer.toString(nIndex) + ", column not imported.",2);
					}
					else
					{
						OTPUtils.Log("Mismatch in number of data and header fields, too many data fields on line " + Integer.toString(nLineCount) + ", skipped.", 1);
						nErrCount++;
					}
				}
				// Advances for every token, including empty ones, so data stays aligned with the
				// header columns.
				nIndex++;
			}
			newContact.SetCreatedBy(m_Owner);
			newContact.SetOwnedBy(m_Owner);
			newContact.SetModifiedBy(m_Owner);
				
			// Add the contact to the database
			newContact.CommitToDB();
			
			// Note that something was imported					
			m_bImportedSome = true;		
		}
		catch (ArrayIndexOutOfBoundsException aobe)
		{
			// This exception and the one below are logged per line. The line is counted in the
			// error total, and reading goes on with the next line.
			OTPUtils.Log("Invalid file format, number of data fields does not match number of header fields.  Contact import failed.", 2);
			nErrCount++;
			OTPUtils.UpdateBusyReply("WWW/Dalbetec/importnotcomplete.html");
		}
		catch (Exception e)
		{
			OTPUtils.Log("Exception while importing -rsp: " + e, 2);
			nErrCount++;
			OTPUtils.UpdateBusyReply("WWW/Dalbetec/importnotcomplete.html");
		}

		return nErrCount;
	}

	/**
	 * @brief Find the index for the given header
	 * @param headerName Name of the header to find the index for
	 * @return int containing index of given header, -1 if not found
	 */
	@Override
	protected int FindHeader(String headerName)
	{
		int headerIndex = -1;
		// Linear search. The first exact, case-sensitive match wins.
		for (int i=0; i < OTPImportContactsHandler.cNumContactHeaders; i++)
		{
			if (OTPImportContactsHandler.cOutlookContactHeaders[i].equals(headerName))
			{
				headerIndex = i;
				break;
			}
		}
		
		return headerIndex;
	}
	
   // Tell the server that contacts have changed
   @Override
	protected void UpdateServerCount()
   {
      m_Server.ContactsChanged();
   }	
   
}
