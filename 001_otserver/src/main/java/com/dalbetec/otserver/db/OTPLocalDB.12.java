package com.dalbetec.otserver.db;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.client.EventOccurance;
import com.dalbetec.otserver.db.iterators.OTPEventIterator;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.ContactSearchParams;
import com.dalbetec.otserver.db.support.FindResult;
import com.dalbetec.otserver.db.support.IDNameElement;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.OTPUtils;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class OTPLocalDB
{
	private OTPName m_EveryOneUser = null;
	public	 static  Connection				m_dbConnection = null;

/**
 * Builds one SQL query from the search parameters and returns the matching contact IDs and names.
 * A private contact is returned only when the searcher's permission slip allows viewing private
 * contacts. When bLimit is set, reading stops once more than the server's maximum number of rows
 * has been read, and m_bLimitExceeded is set.
 */
public FindResult FindContacts(OTPName searchName, ContactSearchParams searchParams, boolean bLimit)
{
	FindResult		result = new FindResult();
	result.m_foundList = new Vector();
	result.m_bLimitExceeded = false;

	StringBuffer queryString = new StringBuffer();

	// The "where (" opened here is closed by the "))" appended together with the deleted test at
	// the end. Every clause added in between has to keep the parentheses balanced.
	queryString.append("select id, lastName, firstName, private from " + OTPContact.GetOTPContactTableName() + " where (contactOwner in (");

	Enumeration fe = searchParams.ownerList.elements();
	while (fe.hasMoreElements()) 
	{
		String name = (String) fe.nextElement();
		// Owner names are upper-cased before comparison, so contactOwner is matched against the
		// upper-case form.
		queryString.append("'" + OTPUtils.EncodeCharactersForSQL(name.toUpperCase()) + "'");
		if(fe.hasMoreElements())
			queryString.append (", ");
	}
	queryString.append(")");

	if(searchParams.modifiedbyList.size() > 0)
	{
		queryString.append(" and (modifiedBy in (");
		Enumeration fe1 = searchParams.modifiedbyList.elements();
		while (fe1.hasMoreElements()) 
		{
			String name = (String) fe1.nextElement();
			queryString.append("'" + OTPUtils.EncodeCharactersForSQL(name.toUpperCase()) + "'");
			if(fe1.hasMoreElements())
				queryString.append (", ");
		}
		queryString.append("))");
	}

	if(searchParams.createdbyList.size() > 0)
	{
		queryString.append(" and (createdBy in (");
		Enumeration fe1 = searchParams.createdbyList.elements() ;
		while (fe1.hasMoreElements()) 
		{
			String name = (String) fe1.nextElement();
			queryString.append("'" + OTPUtils.EncodeCharactersForSQL(name.toUpperCase()) + "'");
			if(fe1.hasMoreElements())
				queryString.append (", ");
		}
		queryString.append("))");
	}

	queryString.append(" and (");

	String compareString = "";
	String compareString2 = "";
	// Search text escaped for use inside SQL string literals
	String searchText = OTPUtils.EncodeCharactersForSQL(String.valueOf(searchParams.searchString));
	// Field 22 compares dateInfo as a millisecond count taken from Date.getTime(). Compare index 5
	// is an inclusive range, from searchDate to searchDate2.
	if( searchParams.fieldNum == 22 )
	{	
		switch( searchParams.compareIndex )
		{
		case 0:// =
			compareString = " = ";
			break;
		case 1:// >
			compareString = " > ";
			break;
		case 2:// <
			compareString = " < ";
			break;
		case 3:// >=
			compareString = " >= ";
			break;
		case 4:// <=
			compareString = " <= ";
			break;
		case 5:// -
			compareString = " >= ";
			compareString2 = " <= ";
			break;
		}
		
		queryString.append("dateInfo " + compareString +Long.toString(searchParams.searchDate.getTime()) );
		if( searchParams.compareIndex == 5 )	// -
			queryString.append(" and dateInfo " + compareString2 + Long.toString(searchParams.searchDate2.getTime()));
	}
	else if( searchParams.fieldNum == 26 ) // Number Field
	{
		// For the number field, only "=" is done in SQL. Every other comparison just asks for a
		// non-empty numberField, and the numeric test is done row by row further down.
		switch(searchParams.compareIndex)
		{
		case 0:// =
			compareString = " = '";
			queryString.append("numberField " + compareString + searchText + "'");
			break;
		case 1:// >
		case 2:// <
		case 3:// >=
		case 4:// <=
		case 5:// -
			queryString.append("numberField != ''");
			break;
		}
	}
	else
	{
		String searchString = "";
		// Text searches use the same operator for every column that a field expands to. The "or"
		// joins stay correct only because of the enclosing parentheses.
		switch(searchParams.compareIndex)
		{
		case 0:// contains
			searchString = " like '%" + searchText + "%'";
			break;
		case 1:// is
			searchString = " = '" + searchText + "'";
			break;
		case 2:// is not
			searchString = " != '" + searchText + "'";
			break;
		case 3:// begins with
			searchString = " like '" + searchText + "%'";
			break;
		case 4:// ends with
			searchString = " like '%" + searchText + "'";
			break;
		}

		switch(searchParams.fieldNum)
		{
		case 0:// Any Name
			queryString.append("firstName" + searchString + " or lastName" + searchString);
			break;
		case 1:// Last Name
			queryString.append("lastName" + searchString);
			break;
		case 2:// First Name
			queryString.append("firstName" + searchString);
			break;
		case 3:// Full Name
			queryString.append("firstName" + searchString + " or middleinitial" + searchString + " or lastName" + searchString);
			break;
		case 4:// Title
			queryString.append("title" + searchString);
			break;
		case 5:// Company
			queryString.append("company" + searchString);
			break;
		case 6:// address
			queryString.append("address1" + searchString + " or address2" + searchString);
			break;
		case 7:// city
			queryString.append("city" + searchString);
			break;
		case 8:// State
			queryString.append("state" + searchString);
			break;
		case 9:// Country
			queryString.append("country" + searchString);
			break;
		case 10:// Zipcode
			queryString.append("zipcode" + searchString);
			break;
		case 11:// Address (alt)
			queryString.append("address1alt" + searchString + " or address2alt" + searchString);
			break;
		case 12:// City (alt)
			queryString.append("cityalt" + searchString);
			break;
		case 13:// State (alt)
			queryString.append("statealt" + searchString);
			break;
		case 14:// Country (alt)
			queryString.append("countryalt" + searchString);
			break;
		case 15:// Zip (alt)
			queryString.append("zipcodealt" + searchString);
			break;
		case 16:// Phone (main)
			queryString.append("businessPh" + searchString);
			break;
		case 17:// Phone (home)
			queryString.append("homePh" + searchString);
			break;
		case 18:// Phone (fax)
			queryString.append("fax" + searchString);
			break;
		case 19:// Phone (mobile)
			queryString.append("mobilePh" + searchString);
			break;
		case 20:// Email
			queryString.append("email" + searchString);
			break;
		case 21:// Status
			queryString.append("status" + searchString);
			break;
		case 23:// Notes
			queryString.append("notes" + searchString);
			break;
		case 24:// Web page
			queryString.append("web" + searchString);
			break;
		case 25:// Info
			queryString.append("info" + searchString);
			break;
		case 27:// Text Field 1
			queryString.append("custom1" + searchString);
			break;
		case 28:// Text Field 2
			queryString.append("custom2" + searchString);
			break;
		case 29:// Text Field 3
			queryString.append("custom3" + searchString);
			break;
		case 30:// Text Field 4
			queryString.append("custom4" + searchString);
			break;
		case 31:// Text Field5
			queryString.append("custom5" + searchString);
			break;
		case 32:// Text Field 6
			queryString.append("custom6" + searchString);
			break;
		case 33:// Text Field 7
			queryString.append("custom7" + searchString);
			break;
		case 34:// Text Field 8
			queryString.append("custom8" + searchString);
			break;
		case 35:// Text Field 9
			queryString.append("custom9" + searchString);
			break;
		case 36:// Text Field 10
			queryString.append("custom10" + searchString);
			break;

		}
	}

	queryString.append(")");

	// A category ID of 0 means no category filter.
	if( searchParams.categoryID != 0 )
	{
	    queryString.append(" and (category = " + Integer.toString(searchParams.categoryID) + ")");
	}

	// A compare value of 0 leaves the owner-changed date unfiltered. Values 1 to 5 choose the
	// operator, and the date is compared in milliseconds.
	if( searchParams.ownerChangedDateCompare != 0 )
	{
	    queryString.append(" and (ownerDate");

		switch( searchParams.ownerChangedDateCompare)
		{
		case 1://is on
			queryString.append(" = ");
			break;
		case 2:// is after
			queryString.append(" > ");
			break;
		case 3:// Before
			queryString.append(" < ");
			break;
		case 4:// is on or before
			queryString.append(" <= ");
			break;
		case 5:// is on or after
			queryString.append(" >= ");
			break;
		}
		queryString.append(Long.toString(searchParams.ownerChangedOn.getTime()) + ")");
   	};
 	if( searchParams.createdDateCompare != 0 )
	{
	    queryString.append(" and (createDate");

		switch( searchParams.createdDateCompare)
		{
		case 1://is on
			queryString.append(" = ");
			break;
		case 2:// is after
			queryString.append(" > ");
			break;
		case 3:// Before
			queryString.append(" < ");
			break;
		case 4:// is on or before
			queryString.append(" <= ");
			break;
		case 5:// is on or after
			queryString.append(" >= ");
			break;
		}
		queryString.append(Long.toString(searchParams.createdOn.getTime()) + ")");
   	};
 	if( searchParams.modifiedDateCompare != 0 )
	{
	    queryString.append(" and (lastMod ");

		switch( searchParams.modifiedDateCompare)
		{
		case 1://is on
			queryString.append(" = ");
			break;
		case 2:// is after
			queryString.append(" > ");
			break;
		case 3:// Before
			queryString.append(" < ");
			break;
		case 4:// is on or before
			queryString.append(" <= ");
			break;
		case 5:// is on or after
			queryString.append(" >= ");
			break;
		}
		queryString.append(Long.toString(searchParams.modifiedOn.getTime()) + ")");
   	}
 
	// Deleted contacts are always excluded. This also closes the group opened after "where".
	queryString.append(" and (deleted = 0))");

	String selectStatement = queryString.toString();

	try
	{
		Statement statement = m_dbConnection.createStatement();
		
		if(statement.execute(selectStatement))
		{
			ResultSet	resultset = statement.getResultSet();
			int			nCount = 0;
			int			nMax = OTPServer.GetServer().GetMaxContactFindResults();

			while(resultset.next())
			{	
				// The count includes rows that are later dropped for privacy or by the number
				// test. Because of that, the limit caps rows read, not contacts returned.
				nCount++;
				if( bLimit && nCount > nMax )
				{
					result.m_bLimitExceeded = true;
					break;
				};
				IDNameElement			contact = new IDNameElement();
				contact.m_id = resultset.getString(1);
				contact.m_Lastname = OTPSQLMgr.getString(resultset, 2);
				contact.m_Firstname = OTPSQLMgr.getString(resultset, 3);

				boolean bOK = true;
				//If it is a private contact, check permissions
				if (resultset.getBoolean(4) )		// Private?
				{
					// A private contact that cannot be loaded by its ID is left out rather than
					// shown.
					OTPContact	theContact = GetContactByUniqueID(contact.m_id);
					if (theContact!=null)
					{
						OTPPermissionSlip	slip = GetPermissionSlip(theContact.GetOwnedBy().GetName(), searchName);
						if( ! slip.CanViewPrivateContacts())
							bOK = false;				// Can't view this private contact
					}
					else
						bOK = false;
				}

				if( bOK == true )
				{
		
					if( searchParams.fieldNum == 26 )
					{
						// This is the numeric filter for the number field that the SQL left
						// undone. Compare index 0 was already matched exactly in SQL.
						if( searchParams.compareIndex > 0 )
					    {
							int		num = 0;
							int		num2 = 0;
							int		myNum = 0;
							
							OTPContact	theContact = GetContactByUniqueID(contact.m_id);
							if (theContact!=null)
							{
								String	numString = theContact.GetNumber();
								// An empty number string keeps myNum at 0. The row is then
								// compared as 0 rather than skipped.
								if( numString.length() > 0 )
								{
									try
									{
										myNum = Integer.parseInt(numString);
									}
									catch(NumberFormatException nfe)
									{
										// When the text does not parse as an integer, its digits
										// alone are used. For example, "12-34" becomes 1234. A
										// value with no digits drops the row.
										StringBuffer		tempString = new StringBuffer();

										for(int i=0; i<numString.length(); i++)
										{
											if( Character.isDigit(numString.charAt(i)) )
												tempString.append(numString.charAt(i));
										}
										if(tempString.length()>0)
											myNum = Integer.parseInt(tempString.toString());
										else
											bOK = false;
									}	
								}
							}
							else
								bOK = false;

							if( bOK == true )
							{
								// A search string of the form "a..b" gives the bounds for the
								// range compare. For example, "5..10" sets num to 5 and num2 to
								// 10. Without "..", the whole string is the single bound.
								int	pos = searchParams.searchString.indexOf("..");
							
								if( pos > -1 )
								{
									String	string1 = searchParams.searchString.substring(0, pos);
									String	string2 = searchParams.searchString.substring(pos+2, searchParams.searchString.length());
								
									num = Integer.parseInt(string1);
									num2 = Integer.parseInt(string2);
								}
								else
								{
									if(searchParams.searchString.length() > 0)
										num = Integer.parseInt(searchParams.searchString);
								}

					
								switch( searchParams.compareIndex )
								{
								case 1:// >
									bOK = (myNum > num);
									break;
								case 2:// <
									bOK = (myNum < num);
									break;
								case 3: // >=
									bOK = (myNum >= num);
									break;
								case 4: // <=
									bOK = (myNum <= num);
									break;
								case 5: // -
									bOK = ((myNum >= num) && (myNum <= num2));
									break;
								}
							}
					    }
					}
					if(bOK == true)
						result.m_foundList.add(contact);
				}
			}
			resultset.close();
			resultset = null;
		}
		statement.close();
		statement = null;
    } 
    catch (SQLException se) 
    {
		// SQL failures are logged and the partial result gathered so far is still returned.
		OTPUtils.Log("SQLException while getting contacts from database: " + se.toString(), 2);
	} 
	catch (Exception ex)
    {
		ex.printStackTrace();
    }

	return(result);
}

// Looks up the permission slip stored for exactly this owner and user; null if there is none.
public OTPPermissionSlip FindPermissionSlip(OTPName owner, OTPName user) 
{
	OTPPermissionSlip	result = null;

	try
	{
		Statement stmt = m_dbConnection.createStatement();

      	String		ownerContent = OTPUtils.EncodeCharactersForSQL(owner.toString());
		String		userContent = OTPUtils.EncodeCharactersForSQL(user.toString());
		String 		statementString = new String("select * from " + OTPPermissionSlip.GetOTPPermissionSlipTableName() + " where permOwner = '" + ownerContent  + "' and permUser = '" + userContent + "'");
				
		if(stmt.execute(statementString))
		{
			ResultSet rs = stmt.getResultSet();
			
			if (rs.next())
			{
				OTPPermissionSlip	testSlip = new OTPPermissionSlip();
				testSlip.SetContents(rs);
				result = testSlip;
			};
			rs.close();
			rs = null;
		}
		else
		{
    		Log("Select permissions by owner and user statement failed", 2);
		}
    	stmt.close();
    	stmt = null;
    } 
    catch (Exception ex)
    {
  		ex.printStackTrace();
    }

	return(result);
}

/**
 * Loads a slip by its unique ID. Returns null when no stored row has that ID.
 */
public OTPPermissionSlip GetPermissionSlip(int uniqueID)
{
	OTPPermissionSlip	result = null;
	OTPPermissionSlip	slip = new OTPPermissionSlip();
	
	slip.SetUniqueID(uniqueID);
	slip.ReadFromDB();
	if(slip.InDB())
		result = slip;
	return(result);
}

/**
 * Never returns null. An explicit slip for this owner and user is used as is. Otherwise a new slip
 * for the pair is built, and its permissions are copied from the first slip found in this order:
 * owner/user's group, owner's group/user, owner's group/user's group, owner/everyone, owner's
 * group/everyone, everyone/user, everyone/user's group, everyone/everyone. If none is found, the
 * default everyone permissions are used.
 */
public OTPPermissionSlip GetPermissionSlip(OTPName ownername, OTPName username)
{
	OTPPermissionSlip	result = null;

	result = FindPermissionSlip(ownername, username );
	if( result == null )
	{
		result = new OTPPermissionSlip(ownername, username);

		OTPPermissionSlip foundSlip = null;
	
		// Group lookups apply only when owner and user are on the same server. Users from another
		// server get guest permissions.
		if( ownername.GetServerName().equals(username.GetServerName() ) )
		{
			OTPUser	user = GetOTPUserMain(username.GetUserName(), username.GetServerName());
			OTPUser owner = GetOTPUserMain(ownername.GetUserName(), ownername.GetServerName() );

			if( user != null )
			{

				if( user.InGroup() )
					foundSlip = FindPermissionSlip(ownername, user.GetGroup() );
			}
	
			if( foundSlip == null )
			{
				if( owner != null )
				{
					if( owner.InGroup() )
						foundSlip = FindPermissionSlip(owner.GetGroup(), username );
				}

				if( foundSlip == null )
				{
					// The group-to-group slip is tried only when both sides exist and are in a
					// group.
					if( user!=null && user.InGroup() && owner != null && owner.InGroup() )
						foundSlip = FindPermissionSlip(owner.GetGroup(), user.GetGroup() );

					if( foundSlip == null )
					{		
						foundSlip = FindPermissionSlip(ownername, m_EveryOneUser );
						if( foundSlip == null )
						{
							if( owner != null )
							{
								if( owner.InGroup() )
								{
									foundSlip = FindPermissionSlip( owner.GetGroup(), m_EveryOneUser );
								}
							}
							if( foundSlip == null )
							{
								foundSlip = FindPermissionSlip(m_EveryOneUser, username );
								if( foundSlip == null )
								{
									if( user != null )
									{
										if( user.InGroup() )
										{
											foundSlip = FindPermissionSlip(m_EveryOneUser, user.GetGroup() );
										}
									}
									if( foundSlip == null )
									{
										foundSlip = FindPermissionSlip(m_EveryOneUser, m_EveryOneUser );
									}

									if( foundSlip == null )
									{
										// This fallback slip is built in memory only, to supply
										// the default permissions.
										foundSlip = new OTPPermissionSlip( m_EveryOneUser, m_EveryOneUser );
										foundSlip.SetPermissions( OTPPermissionSlip.m_DefaultEveryOnePermissions);
									}
								}
							}
						}
					}
				}
			}
			result.SetPermissions(foundSlip.GetPermissions() );
		}
		else
		{
			// User is from different server.
			result.SetPermissions(OTPPermissionSlip.m_DefaultGuestPermissions);
		}
	}
	return(result);
}
/**
 * Writes each occurrence of the attendees' events within the date range to outStream. The format
 * is "Comma Delimited" for 2, "CGI Export" for 3, and any other text gives 1.
 */
public void GetEvents(Date startdate, Date enddate, String attendees, String format, DataOutputStream outStream) throws IOException {

	int evtformat = 1;
	if (format.equals("Comma Delimited")) {
		evtformat = 2;
	}
	if (format.equals("CGI Export")) {
		evtformat = 3;
	}

	String serverName = GetServer().GetServerName();
	Vector	 nameList = new Vector();
			
	// Attendees arrive tab-separated as bare user names. Each one is qualified with this server's
	// name, for example "bob" becomes "bob@" followed by the server name.
	StringTokenizer st = new StringTokenizer(attendees, "\t");
	while(st.hasMoreTokens())
	{
		nameList.addElement(new String(st.nextToken()+"@"+serverName));
	}
           
	DateRange dtRange = new DateRange(startdate, enddate);
                
    try 
    {
		OTPEventIterator e = GetOTPEventIterator(dtRange, nameList, false, false);

		// Export stops early when the server reports it is done.
		while(e.hasMoreElements() && !GetServer().Done()) {
			OTPEvent foundEvent = (OTPEvent)e.nextElement();

			// Non-repeating events are always exported. Repeating events are exported only when
			// their times intersect the range.
			if(!foundEvent.DoesRepeat() || foundEvent.TimesIntersect(dtRange, false)) {
						Vector occurances = foundEvent.GetEventOccurances(dtRange);
						Enumeration oe = occurances.elements();
						while(oe.hasMoreElements()) {
							EventOccurance evtOccur = (EventOccurance)oe.nextElement();
							foundEvent.ExportEventData(evtformat, evtOccur, outStream);
						}
			}
		}

		e.close();
	}
	catch(Exception e)
	{
		// Errors are logged and not rethrown, so output may end partway through.
		Log("Error getting events " + e.toString(), 2);
	}
}

/**
 * Same attendee and range handling as the export variant, but returns the iterator for the caller
 * to walk and close. Returns null if the iterator cannot be created.
 */
public OTPEventIterator GetEvents(Date startdate, Date enddate, String attendees, boolean bIncludeDeleted, boolean bMobileSync) throws IOException {

	String serverName = GetServer().GetServerName();
	Vector	 nameList = new Vector();
			
	StringTokenizer st = new StringTokenizer(attendees, "\t");
	while(st.hasMoreTokens())
	{
		nameList.addElement(new String(st.nextToken()+"@"+serverName));
	}
           
	DateRange dtRange = new DateRange(startdate, enddate);
                
    try 
    {
		OTPEventIterator ei = GetOTPEventIterator(dtRange, nameList, bIncludeDeleted, bMobileSync);
		return(ei);
	}
	catch(Exception e)
	{
		Log("Error getting events " + e.toString(), 2);
	}
	return null;
}

}
