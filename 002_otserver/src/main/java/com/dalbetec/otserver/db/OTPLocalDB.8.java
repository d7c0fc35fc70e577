/*
 * Implements the server's local-database access for contacts, permission slips, events and
 * deletes, all through the shared static m_dbConnection or the record objects' own database calls.
 * FindContacts builds one SQL select from the search parameters, then filters the fetched rows in
 * Java for private visibility and numeric comparisons. For private rows it calls
 * GetPermissionSlip, which calls FindPermissionSlip for the exact owner and user pair, then for
 * group and everyone pairs. Deletes either flag a record and commit it, or remove it outright,
 * depending on Palm sync status and whether the server has an OEM connection.
 */
package com.dalbetec.otserver.db;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.clientsupport.DateRange;
import com.dalbetec.otserver.clientsupport.EventOccurance;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPAlarmIterator;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPEventIterator;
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

public class OTPLocalDB extends OTPDBAccess
{
	/**
	 * Name passed as the wildcard owner or user in the fallback lookups of GetPermissionSlip; no
	 * line in this class assigns it.
	 */
	private OTPName m_EveryOneUser = null;

	/**
	 * Static connection shared by every instance; FindContacts and FindPermissionSlip create
	 * statements on it, so it must be open before either runs.
	 */
	public static Connection m_dbConnection = null;

	/**
	 * Builds the where clause as owner list, one field condition, optional category and date
	 * filters, and deleted = 0. It runs the query, then keeps rows the strategist may see and, for
	 * number-field comparisons, rows whose parsed number passes the test. When bLimit is set,
	 * reading stops once more than GetMaxContactFindResults rows have been read, and
	 * m_bLimitExceeded is set.
	 */
	@Override
	public FindResult FindContacts( OTPName strategist, ContactSearchParams findParams, boolean bLimit )
	{
		FindResult result = new FindResult();
		result.m_foundList = new Vector();
		result.m_bLimitExceeded = false;

		StringBuffer queryString = new StringBuffer();
		
		// Opens two parentheses: the outer one is closed by the final "))" of the deleted clause,
		// the inner one closes the owner list.
		queryString.append( "select id, lastName, firstName, private from " + OTPContact.GetOTPContactTableName() + " where (contactOwner in (" );

		// Each owner is uppercased, escaped and quoted, with commas between; owners bob and ann
		// give 'BOB', 'ANN'.
		Enumeration fe = findParams.ownerList.elements();
		while( fe.hasMoreElements() )
		{
			String name = (String)fe.nextElement();
			queryString.append( "'" + OTPUtils.EncodeCharactersForSQL( name.toUpperCase() ) + "'" );
			if ( fe.hasMoreElements() )
			{
				queryString.append( ", " );
			}
		}
		
		queryString.append( ")" );
		queryString.append( " and (" );
		
		// Escaped copy of the search text for use inside SQL literals.
		String sqlSearch = findParams.searchString;
		// Escaping is applied only when a search string was supplied; the date branch never reads
		// it.
		if ( null != sqlSearch )
		{
			sqlSearch = OTPUtils.EncodeCharactersForSQL( sqlSearch );
		}
		
		String compareString = "";
		String compareString2 = "";
		// Field 22 compares dateInfo numerically against Date.getTime() milliseconds; compareIndex
		// 3 with a searchDate of 1000 ms appends "dateInfo  >= 1000", and index 5 adds an
		// inclusive upper bound from searchDate2.
		if ( findParams.fieldNum == 22 )
		{			
			switch( findParams.compareIndex )
			{
				case 0 : compareString = " = "; break;
				case 1 : compareString = " > "; break;
				case 2 : compareString = " < "; break;
				case 3 : compareString = " >= "; break;
				case 4 : compareString = " <= "; break;
				case 5 :
				{
					compareString = " >= ";
					compareString2 = " <= ";
					break;
				}
			}		
			
			queryString.append( "dateInfo " + compareString + java.lang.Long.toString(findParams.searchDate.getTime()) );
			if ( findParams.compareIndex == 5 )
			{			
				queryString.append( " and dateInfo " + compareString2 + java.lang.Long.toString(findParams.searchDate2.getTime()) );
			}
		}
		else if ( findParams.fieldNum == 26 )
		{
			
			switch( findParams.compareIndex )
			{
				case 0 : 
				{
					compareString = " = '";
					queryString.append( ("numberField " + compareString + sqlSearch + "'" ) );
					break; //use string compare
				}
				case 1 : //number greater than value
				case 2 : //number less than value
				case 3 : //number at least value
				case 4 : //number at most value
				case 5 : //number between values, inclusive
				{
					queryString.append( ("numberField" + " !=" + " ''") );
					break;
				}
			}		
		}
		else
		{
			String searchString = "";
			
			//create the search value
			switch( findParams.compareIndex )
			{
				case 0 : searchString = " like '%" + sqlSearch + "%'"; break;
				case 1 : searchString = " = '"+sqlSearch+"'"; break;
				case 2 : searchString = " != '"+sqlSearch+"'"; break;
				case 3 : searchString = " like '"+sqlSearch+"%'"; break;
				case 4 : searchString = " like '%"+sqlSearch+"'"; break;
			}
			//apply the compare
			switch(findParams.fieldNum)
			{
				case 0 : //Name
				{
					queryString.append("firstName" + searchString + " or lastName" + searchString );
					break;					
				}
				case 1 : //Last Name
				{
					queryString.append("lastName" + searchString );
					break;
				}
				case 2 : //First Name
				{
					queryString.append("firstName" + searchString );
					break;
				}
				case 3 : //Entire Name
				{
					queryString.append("firstName" + searchString + " or middleinitial" + searchString + " or lastName" + searchString );
					break;
				}
				case 4 : //Title
				{
					queryString.append("title" + searchString );
					break;
				}
				case 5 : //Company
				{
					queryString.append("company" + searchString );
					break;
				}
				case 6 : //Address
				{
					queryString.append("address1" + searchString + " or address2" + searchString );
					break;
				}
				case 7 : //City
				{
					queryString.append("city" + searchString );
					break;
				}
				case 8 : //State
				{
					queryString.append("state" + searchString );
					break;
				}
				case 9 : //Country
				{
					queryString.append("country" + searchString );
					break;
				}
				case 10 : //Zipcode
				{
					queryString.append("zipcode" + searchString );
					break;
				}
				case 11 : //Address Alt.
				{
					queryString.append("address1alt" + searchString + " or address2alt" + searchString );
					break;
				}
				case 12 : //City Alt.
				{
					queryString.append("cityalt" + searchString );
					break;
				}
				case 13 : //State Alt.
				{
					queryString.append("statealt" + searchString );
					break;
				}
				case 14 : //Country Alt.
				{
					queryString.append("countryalt" + searchString );
					break;
				}
				case 15 : //Zipcode Alt.
				{
					queryString.append("zipcodealt" + searchString );
					break;
				}
				case 16 : //Business Phone
				{
					queryString.append("businessPh" + searchString );
					break;
				}
				case 17 : //Home Phone
				{
					queryString.append("homePh" + searchString );
					break;
				}
				case 18 : //Fax Phone
				{
					queryString.append("fax" + searchString );
					break;
				}
				case 19 : //Mobile Phone
				{
					queryString.append("mobilePh" + searchString );
					break;
				}
				case 20 : //Email Addresses
				{
					queryString.append("email" + searchString );
					break;
				}
				case 21 : //Status
				{
					queryString.append("status" + searchString  );
					break;
				}
				case 23 : //Notes
				{
					queryString.append("notes" + searchString );
					break;
				}
				case 24 : //Websites
				{
					queryString.append("web" + searchString );
					break;
				}
				case 25 : //Misc. Info
				{
					queryString.append("info" + searchString );
					break;
				}
				case 27 : //Custom1
				{
					queryString.append("custom1" + searchString );
					break;
				}
				case 28 : //Custom2
				{
					queryString.append("custom2" + searchString );
					break;
				}
				case 29 : //Custom3
				{
					queryString.append("custom3" + searchString );
					break;
				}
				case 30 : //Custom4
				{
					queryString.append("custom4" + searchString );
					break;
				}
				case 31 : //Custom5
				{
					queryString.append("custom5" + searchString );
					break;
				}
				case 32 : //Custom6
				{
					queryString.append("custom6" + searchString );
					break;
				}
				case 33 : //Custom7
				{
					queryString.append("custom7" + searchString );
					break;
				}
				case 34 : //Custom8
				{
					queryString.append("custom8" + searchString );
					break;
				}
				case 35 : //Custom9
				{
					queryString.append("custom9" + searchString );
					break;
				}
				case 36 : //Custom10
				{
					queryString.append("custom10" + searchString );
					break;
				}
			}
		}
		
		queryString.append( ")" );
		
		//category
		if ( findParams.categoryID != 0 )
		{
			queryString.append( " and (" + "category = " + java.lang.Integer.toString((findParams.categoryID)) + ")" );
		}
		
		//created date
		if ( findParams.createdDateCompare != 0 )
		{
			queryString.append( " and (" + "createDate");
			switch( findParams.createdDateCompare )
			{
				case 1 : queryString.append( " = " ); break;
				case 2 : queryString.append( " > " ); break;
				case 3 : queryString.append( " < " ); break;
				case 4 : queryString.append( " <= " ); break;
				case 5 : queryString.append( " >= " ); break;
			}
			queryString.append( java.lang.Long.toString( findParams.createdOn.getTime() )+ ")" );
		}
		
		//modified date
		if ( findParams.modifiedDateCompare != 0 )
		{
			queryString.append( " and (" + "lastMod ");
			switch( findParams.modifiedDateCompare )
			{
				case 1 : queryString.append( " = " ); break;
				case 2 : queryString.append( " > " ); break;
				case 3 : queryString.append( " < " ); break;
				case 4 : queryString.append( " <= " ); break;
				case 5 : queryString.append( " >= " ); break;
			}
			queryString.append( java.lang.Long.toString( findParams.modifiedOn.getTime() ) + ")" );
		}
		
		// Rows flagged deleted stay in the table when they have Palm sync status (see
		// DeleteContact), so this clause is what hides them from searches.
		queryString.append( " and (deleted = 0))" );		
		
		String selectStatement = queryString.toString();
	
		try
		{
			Statement statement = m_dbConnection.createStatement();

			if ( statement.execute(selectStatement) )
			{
				ResultSet resultset = statement.getResultSet();

				int nCount = 0;
				// The limit is read once per search from the server settings.
				int nMax = OTPServer.GetServer().GetMaxContactFindResults();

				while (resultset.next())
				{
					// The count includes rows later dropped by the privacy or number tests, so the
					// limit applies to rows read, not rows returned.
					nCount++;
					if ( bLimit && (nCount > nMax) )
					{
						// Hit the max - bail.
						result.m_bLimitExceeded = true;
						break;
					}
					IDNameElement contact = new IDNameElement();
					contact.m_id = resultset.getString(1);
					contact.m_Lastname = OTPSQLMgr.getString(resultset, 2);
					contact.m_Firstname = OTPSQLMgr.getString(resultset, 3);

					boolean bOK = true;
					// Column 4 is the private flag; the full contact is loaded to find its
					// creator, and the slip between that creator and the strategist decides
					// whether the row is kept.
					if ( resultset.getBoolean(4) == true )
					{
						OTPContact theContact = GetContactByUniqueID( contact.m_id );
						OTPPermissionSlip permission = GetPermissionSlip( theContact.GetCreatedBy().GetName() ,
										strategist );
						if ( !permission.CanViewPrivateContacts() )
						{
							bOK = false;
						}
					}
					if ( bOK )
					{
						// Do metric checking ... after verifying that the contact will be
						// shown to the user.
						if ( (findParams.fieldNum == 26) && (findParams.compareIndex > 0) )
						{
							// Get the Contact metric, which is in the number field.
							OTPContact theContact = GetContactByUniqueID( contact.m_id );
							// The contact is loaded again here, so a private row that passes the
							// number test costs two loads.
							int num = 0;
							int num2 = 0;
							int myNum = 0;
							String numString = theContact.GetNumber();
							// An empty number field leaves myNum at 0 with bOK still true, so the
							// contact is compared as the value 0.
							if ( numString.length() > 0 )
							{
								try
								{
									myNum = Integer.parseInt( numString );
								}
								catch( NumberFormatException nfe )
								{
									// The number field may hold other characters.
									// Pull out the digits and parse those.
									StringBuffer tempString = new StringBuffer();
									// "12-3a" fails parseInt; its digits "123" parse to 123. A
									// field with no digits at all drops the row.
									for( int i = 0; i < numString.length(); i++ )
									{
										if ( Character.isDigit( numString.charAt( i ) ) )
											tempString.append( numString.charAt( i ) );
									}
									if ( tempString.length() > 0 )
									{
										myNum = Integer.parseInt( tempString.toString() );
									}
									else
									{
										bOK = false;
									}
								}
							}
							if ( bOK ) // if could not parse th contact metric then bOK will have been set to false.
							{
								// "10..20" gives num 10 and num2 20; "15" gives num 15; an empty
								// string leaves num at 0. A search string that is not a number
								// throws NumberFormatException, which the outer catch handles,
								// returning the rows collected so far.
								int pos = findParams.searchString.indexOf( ".." );
								if ( pos > -1 ) // comparing with a range low..hi
								{
									String string1 = findParams.searchString.substring( 0, pos );
									String string2 = findParams.searchString.substring( pos+2,
																			findParams.searchString.length() );
									num = Integer.parseInt( string1 );
									num2 = Integer.parseInt( string2 );
								}
								else if ( findParams.searchString.length() > 0 )
								{
									num = Integer.parseInt( findParams.searchString );
								}
								// Now compare the desired value to the contact value.
								switch( findParams.compareIndex )
								{
									case 1 : bOK = myNum > num; break;
									case 2 : bOK = myNum < num; break;
									case 3 : bOK = myNum >= num; break;
									case 4 : bOK = myNum <= num; break;
									case 5 : bOK = (myNum >= num) && (myNum <= num2); break;
								}
							}
						}
						if ( bOK ) // could have been touched by number testing above.
							result.m_foundList.add( contact );
					}
				}

				resultset.close();
				resultset = null;
			}

			statement.close();
			statement = null;
		}
		catch( SQLException se )
		{
			OTPUtils.Log( "SQLException while getting contacts from database: "
					+ se.toString(), 2 );
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Matches the exact owner and user strings only, with no group or everyone fallback. It
	 * returns the first matching row loaded through SetContents, or null when no row matches or
	 * any exception occurs.
	 */
	@Override
	public OTPPermissionSlip FindPermissionSlip( OTPName owner, OTPName user )
	{
		OTPPermissionSlip result = null;
		try {
			Statement stmt = m_dbConnection.createStatement();
			String ownerContent = OTPUtils.EncodeCharactersForSQL( owner.toString() );
			String userContent = OTPUtils.EncodeCharactersForSQL( user.toString() );
			String statementString =
				"select * from "
					+ OTPPermissionSlip.GetOTPPermissionSlipTableName()
					+ " where permOwner = '"
					+ ownerContent
					+ "' and permUser = '"
					+ userContent + "'";
			if ( stmt.execute( statementString ) ) {
				ResultSet rs = stmt.getResultSet();
				if ( rs.next() ) {
					OTPPermissionSlip testSlip = new OTPPermissionSlip();
					testSlip.SetContents( rs );
					result = testSlip;
				}
				rs.close();
				rs = null;
			}
			else {
				Log( "Select permissions by owner and user statement failed", 2 );
			}
			stmt.close();
			stmt = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Loads a slip by unique id and returns it only when ReadFromDB found the row, as InDB
	 * reports; otherwise it returns null.
	 */
	public OTPPermissionSlip GetPermissionSlip( int uniqueID )
	{
		OTPPermissionSlip result = null;
		OTPPermissionSlip slip = new OTPPermissionSlip();
		slip.SetUniqueID( uniqueID );
		slip.ReadFromDB();
		if ( slip.InDB() )
			result = slip;
		return result;
	}

	/**
	 * An exact slip is returned as stored. Otherwise a new slip for the pair takes its permissions
	 * from the first match among: owner and user's group; owner's group and user; both groups;
	 * owner and everyone; owner's group and everyone; everyone and user; everyone and user's
	 * group; everyone and everyone. If none matches, the built-in everyone defaults apply. The new
	 * slip is not written to the database here.
	 */
	@Override
	public OTPPermissionSlip GetPermissionSlip( OTPName ownername, OTPName username )
	{
		OTPPermissionSlip result = null;
		result = FindPermissionSlip( ownername, username );
		// Prints every lookup to standard output, whether or not a stored slip is found.
		System.out.println( "GetPermissionSlip for " + ownername + "|" + username );
		if ( null == result )
		{
			result = new OTPPermissionSlip( ownername, username );
			OTPPermissionSlip foundSlip = null;
			
			//check if on same server before doing expensive test for groups
			if( ownername.GetServerName().equals( username.GetServerName()) )
			{
				// Either lookup may return null; each group step checks its user object first and
				// is skipped when it is null or not in a group.
				OTPUser user = GetOTPUserMain( username.GetUserName(), username.GetServerName());
				OTPUser owner = GetOTPUserMain( ownername.GetUserName(), ownername.GetServerName());
				if ( null != user ) {
					if ( user.InGroup() ) {
						foundSlip = FindPermissionSlip( ownername, user.GetGroup() );
					}
				}
				if ( null == foundSlip ) {
					if ( null != owner ) {
						if ( owner.InGroup() ) {
							foundSlip = FindPermissionSlip( owner.GetGroup(), username );
						}
					}
					if ( ( null == foundSlip ) && ( null != user ) && ( user.InGroup() ) ) {
						if ( null != owner ) {
							if ( owner.InGroup() ) {
								foundSlip = FindPermissionSlip( owner.GetGroup(), user.GetGroup() );
							}
						}
					}
					if ( null == foundSlip ) {
						foundSlip = FindPermissionSlip( ownername, m_EveryOneUser );
						if ( null == foundSlip ) {
							if ( null != owner ) {
								if ( owner.InGroup() ) {
									foundSlip = FindPermissionSlip( owner.GetGroup(), m_EveryOneUser );
								}
							}
							if ( null == foundSlip ) {
								foundSlip = FindPermissionSlip( m_EveryOneUser, username );
								if ( null == foundSlip ) {
									if ( null != user ) {
										if ( user.InGroup() ) {
											foundSlip = FindPermissionSlip( m_EveryOneUser, user.GetGroup() );
										}
									}
									if ( null == foundSlip ) {
										foundSlip = FindPermissionSlip( m_EveryOneUser, m_EveryOneUser );
									}
									if ( null == foundSlip ) {
										//create a default permission slip
										foundSlip = new OTPPermissionSlip( m_EveryOneUser, m_EveryOneUser );
										foundSlip.SetPermissions( OTPPermissionSlip.m_DefaultEveryOnePermissions );
									}
								}
							}
						}
					}
				}
				// foundSlip cannot be null here, because the last fallback always builds a default
				// slip; only its permissions are copied, so the returned slip keeps the requested
				// owner and user.
				result.SetPermissions( foundSlip.GetPermissions() );
			}
			else //guest from another server
			{
				result.SetPermissions( OTPPermissionSlip.m_DefaultGuestPermissions );
			}
		}
		return result;
	}
	
	/**
	 * Format "Comma Delimited" selects 2, "CGI Export" selects 3, and any other name selects 1,
	 * which is passed to ExportEventData. Tab-separated attendee names are qualified with this
	 * server's name, so "ann\tbob" on server cal becomes ann@cal and bob@cal. Each occurrence in
	 * the range is written to outStream.
	 */
	@Override
	public void GetEvents( Date startdate, Date enddate, String attList, String format,
							DataOutputStream outStream ) throws IOException
	{
		int evtformat = 1;
		if ( format.equals( "Comma Delimited" ) )
		{
			evtformat = 2;
		}
		if ( format.equals( "CGI Export" ) )
		{
			evtformat = 3;
		}
		
		String serverName = GetServer().GetServerName();
		Vector nameList = new Vector();
		
		StringTokenizer st = new StringTokenizer( attList, "\t" );
		while( st.hasMoreTokens() )
		{
			nameList.addElement( new String(st.nextToken() + "@" + serverName) );
		}
		DateRange dtRange = new DateRange( startdate, enddate );
		try {
			OTPEventIterator e = GetOTPEventIterator( dtRange, nameList, false );
			// Stops early once the server reports Done, leaving a partly written export.
			while( e.hasMoreElements() && !GetServer().Done() ) {
				OTPEvent foundEvent = (OTPEvent)e.nextElement();
				// Non-repeating events are always expanded; repeating events only when
				// TimesIntersect reports an overlap with the range.
				if ( !foundEvent.DoesRepeat() || foundEvent.TimesIntersect( dtRange ) ) {
					Vector occurances = foundEvent.GetEventOccurances( dtRange );
					Enumeration oe = occurances.elements();
					while( oe.hasMoreElements() ) {
						EventOccurance evtOccur = (EventOccurance)oe.nextElement();
						foundEvent.ExportEventData( evtformat, evtOccur, outStream );
					}
				}
			}
			e.close();
		}
		catch( Exception e )
		{
			Log( "Error getting events " + e.toString(), 2 );
		}
	}

	/**
	 * Builds the same server-qualified name list as the exporting overload, but hands the open
	 * iterator to the caller; the caller should close it as the exporting overload does. It
	 * returns null when building the iterator fails.
	 */
	@Override
	public OTPEventIterator GetEvents( Date startdate, Date enddate, String attList, boolean bIncludeDeleted ) throws IOException
	{
		String serverName = GetServer().GetServerName();
		Vector nameList = new Vector();
		
		StringTokenizer st = new StringTokenizer( attList, "\t" );
		while( st.hasMoreTokens() )
		{
			nameList.addElement( new String(st.nextToken() + "@" + serverName) );
		}
		DateRange dtRange = new DateRange( startdate, enddate );
		try {
			OTPEventIterator ei = GetOTPEventIterator( dtRange, nameList, bIncludeDeleted );
			return ei;
		}
		catch( Exception e )
		{
			Log( "Error getting events " + e.toString(), 2 );
		}
		return null;
	}

	/**
	 * Alarms for the event are removed first, stopping early if the server reports Done. The event
	 * is then flagged and committed when a sync still needs to see it, or removed outright.
	 */
	@Override
	public void DeleteEvent( OTPEvent event )
	{
		try {
			// Delete the reminders for this event.
			OTPAlarmIterator alarmiter = GetOTPAlarmIterator( event.GetEventID(), true );
			while( alarmiter.hasMoreElements() && !OTPServer.GetServer().Done() )
			{
				OTPAlarm otherUserAlarm = (OTPAlarm)alarmiter.nextElement();
				otherUserAlarm.RemoveFromDB();
			}
			alarmiter.close();
		}
		catch( Exception e )
		{
			Log( "Error getting reminders for deleted event " + e.toString(), 2 );
		}
		// Palm-synced events are flagged deleted, marked modified, given reconciled value 2 and
		// committed, so the row stays for the next sync.
		if ( event.HasPalmSyncStatus() ) { 
			event.SetDeleteFlag( true );
			event.Modified();
			event.SetReconciled( (short) 2 );
			event.CommitToDB();
		}
		else if( OTPServer.GetServer().OEMConnection() )
		{
			// Used for OEM sync operations.
			// An event that's still on the palm has a non-empty
			// custom1 field.
			if ( event.GetCustom1().length() > 0 )
			{
				event.SetDeleteFlag( true );
				event.SetReconciled( (short) 2 );
				event.CommitToDB();
			}
			else
			{
				event.RemoveFromDB();
			}
		}
		else
		{
			event.RemoveFromDB();
		}
	}

	/**
	 * Palm-synced contacts are flagged, marked modified and committed rather than removed;
	 * FindContacts hides them through its deleted = 0 clause. Other contacts are removed from the
	 * database.
	 */
	@Override
	public void DeleteContact( OTPContact contact )
	{
		if ( contact.HasPalmSyncStatus() ) { 
			contact.SetDeleteFlag( true );
			contact.Modified();
			contact.CommitToDB();
		}
		else {
			contact.RemoveFromDB();
		}
	}	
}
