package com.dalbetec.otserver.db.iterators;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.EventInfo;
import com.dalbetec.otserver.utils.OTPUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

/*==================================
 | EVENT ITERATOR CLASS
 ===================================*/
public class OTPEventIterator implements Enumeration<Object>
{
  /**
   * Iterates over the ids of every event row; each nextElement call then reads the full event from
   * the database by that id.
   */
  public OTPEventIterator(OTPLocalDB localdb) throws Exception
  {
    MakeResultSet(localdb, "select id from " + OTPEvent.GetOTPEventTableName());
  }
  
  public OTPEventIterator(OTPLocalDB localdb, boolean bUseOldDBFormat, boolean bOEM) throws Exception
  {
    // The old format selects the XML column, so nextOldElement must be used instead of
    // nextElement; the old format wins even when bOEM is also set.
    if (bUseOldDBFormat)
    	MakeResultSet(localdb, "select objxmldata from " + OTPEvent.GetOTPEventTableName());
    else if (bOEM)
    	MakeResultSet(localdb, "select id from " + OTPEvent.GetOTPEventTableName() + " where reconciled <> 0");
    else
    	MakeResultSet(localdb, "select id from " + OTPEvent.GetOTPEventTableName());
  }
  
  /*----------------------------------------------------------------------------
	| OTPEventIterator::OTPEventIterator [Constructor]
  | Iterates over the rows returned by the given select statement
  |---------------------------------------------------------------------------*/
  public OTPEventIterator(OTPLocalDB localdb, String selectStatement) throws Exception
  {
    MakeResultSet(localdb, selectStatement);
  }
  
  public OTPEventIterator(OTPLocalDB localdb, OTPUser user, boolean bOwnerOnly) throws Exception
  {
  	// Upper-cased to match the stored creator, modifiedby and userid values, which are compared as
  	// exact strings.
  	String	testName = OTPUtils.EncodeCharactersForSQL(user.GetPathName().toUpperCase());
  	StringBuffer queryString = new StringBuffer();
  	
  	// Owner-only matches just the creator; the join below also matches modifiedby and attendee
  	// rows, and distinct removes the duplicates a multi-attendee event would give.
  	if (bOwnerOnly)
  		queryString.append("select id from " + OTPEvent.GetOTPEventTableName() + " where (creator = '" + testName + "')");
  	else
  	{
  		// This is the version for getting owned and attending events.
  		queryString.append("select distinct id from " + OTPEvent.GetOTPEventTableName() + " ev inner join eventattendees ea on ev.id = ea.eventid"
  		+ " where (ev.creator = '" + testName + "'" + " or ev.modifiedby = '" + testName + "'" + " or ea.userid = '" + testName + "')");
  	}
		MakeResultSet(localdb, queryString.toString());
  }
  
  /**
   * @param withinRange Date Range
   * @param attendees a Vector of Strings with the attendee names.
   * @param bMobileSync mobile sync call: events marked OTPEvent.kChangedForceMobileSync (reconciled
   *        = 5) are also returned when they no longer reach into the range, so the device gets
   *        their change.
   * @throws Exception 
   */
  public OTPEventIterator(OTPLocalDB localdb, DateRange withinRange, Vector attendees, boolean bIncludeDeleted, boolean bMobileSync) throws Exception
  {
    // Range bounds are milliseconds since the epoch, compared as raw numbers against the stored
    // date columns.
    String rngStart = Long.toString(withinRange.GetStartDate().getTime());
    String rngEnd =   Long.toString(withinRange.GetEndDate().getTime());
    StringBuffer queryString = new StringBuffer();
    
    // With attendees the rows carry id, revision and howoften so nextEventInfo can be used;
    // without attendees only the id is selected and nextEventInfo returns null.
    if (attendees != null)
  	{
    	// Let's just build the damn SQL.
   		if(localdb.IsHSQL())
   		{
   			// The HSQL form filters attendees in a distinct subquery, so each event is joined once
   			// and ev.startDate needs no place in the select list for the order by.
   			queryString.append("select ev.id, ev.revision, ev.howoften from otpevents ev inner join (" +
	    						"select distinct eventid from eventattendees where (userid in (");
   			
  	    	// Go through the attendees.
  	    	Enumeration fe = attendees.elements();
  	    	while (fe.hasMoreElements())
  	    	{
  	    		String name = (String)fe.nextElement();
  	    		queryString.append("'" + OTPUtils.EncodeCharactersForSQL(name.toUpperCase()) + "'");
  	    		// Separators go only between names; an empty attendee Vector leaves "in ()", which
  	    		// the shown code does not guard against.
  	    		if (fe.hasMoreElements())
  	    			queryString.append(", ");
  	    	}
  	    	
  	    	// Here the range tests are strict (< and >), while the other branch uses <= and >=, so
  	    	// an event touching a range edge is matched by only one of the two forms.
  	    	queryString.append(")))" + " ea on ev.id = ea.eventid" +
   				" where ((ev.startDate < " 	   + rngEnd +
   				" and ((ev.howoften = 0 and ev.endDate > " + rngStart + ")" +					// Non-repeating event (ends after range start.)
   				" or (ev.howoften <> 0 and ev.repeatuntil > " + rngStart + "))");		// Repeating event (repeats past range start.)
   			if (bMobileSync)
   				queryString.append(" or ev.reconciled = 5");	// OTPEvent.kChangedForceMobileSync
   			queryString.append(")");
   			
   			// No space precedes "and"; this relies on the preceding text ending in a closing
   			// parenthesis.
   			if (!bIncludeDeleted)
	    		queryString.append("and (ev.deleted = 0)");
	    }
   		else
   		{
   			// ev.startDate is in the distinct list because the query is ordered by it.
   			queryString.append("select distinct ev.id, ev.revision, ev.howoften, ev.startDate from " + 
	    					OTPEvent.GetOTPEventTableName() + " ev inner join eventattendees ea on ev.id = ea.eventid");
		    
		    queryString.append(" where ((ev.startDate <= " + rngEnd +
		    								" and ((ev.howoften = 0 and ev.endDate >= " + rngStart + ")" +					// Non-repeating event (ends on or after range start.)
		    								" or (ev.howoften <> 0 and ev.repeatuntil >= " + rngStart + "))");	// Repeating event (repeats on or past range start.)
		    if (bMobileSync)
		    	queryString.append(" or ev.reconciled = 5");	// OTPEvent.kChangedForceMobileSync
		    queryString.append(") and (");
		    
		    // When deleted rows are excluded this closes the date group and opens the attendee
		    // group; otherwise the "(" already opened wraps the attendee test directly.
		    if (!bIncludeDeleted)
		    	queryString.append("ev.deleted = 0) and (");
       	
	    	queryString.append("ea.userid in (");
	    	
	    	// Go through the attendees.
	    	Enumeration fe = attendees.elements();
	    	while (fe.hasMoreElements())
	    	{
	    		String name = (String)fe.nextElement();
	    		queryString.append("'" + OTPUtils.EncodeCharactersForSQL(name.toUpperCase())+ "'");
	    		if (fe.hasMoreElements())
	    			queryString.append(", ");
	    	}
	    	// Closes the in-list and the attendee group; the outer where parenthesis is closed
	    	// below for both database forms.
	    	queryString.append("))"); 
   		}
	    // Ordered by start date so callers receive events chronologically.
	    queryString.append(") order by ev.startDate");
	    
  	}
  	else
  	{
  		queryString.append("select id from " + OTPEvent.GetOTPEventTableName());
  		queryString.append(" where ((startDate < " + rngEnd + " and ((howoften = 0 and endDate > " + rngStart + ")" +				// Non-repeating event (ends after range start.)
  																							 " or (howoften <> 0 and repeatuntil > " + rngStart + "))");	// Repeating event (repeats past range start.)
  		if (bMobileSync)
  			queryString.append(" or reconciled = 5");	// OTPEvent.kChangedForceMobileSync
  		queryString.append(")");
  		
  		// No attendees: just use all events.
  		if (!bIncludeDeleted)
    		queryString.append("and (deleted = 0)");
    	
    	queryString.append(") order by startDate");
  		
  	}
  	
  	MakeResultSet(localdb, queryString.toString());
  }
  
  /**
   * @param id The ID of the keyword or label.
   * @param bLabel  Is label
   * @throws Exception 
   */
  public OTPEventIterator(OTPLocalDB localdb, int id, boolean bLabel) throws Exception
  {
    // The id is numeric, so it goes into the query without quotes or encoding.
    String idString = Integer.toString(id);
  	StringBuffer queryString = new StringBuffer();
  	
  	if(bLabel)
  		queryString.append("select id from " + OTPEvent.GetOTPEventTableName() + " where (label = " + idString + " )");
  	else
  		queryString.append("select id from " + OTPEvent.GetOTPEventTableName() + " where (keyword = " + idString + " )");
  	
		MakeResultSet(localdb, queryString.toString());
  }
  
  /*----------------------------------------------------------------------------
  | PRIVATE IMPLEMENTATION
  ---------------------------------------------------------------------------*/
  private Statement		m_statement = null;
  private ResultSet   m_resultset = null;
  
  /**
   * The calling application must close the result set created on the database, we allow it by calling the close() method.
   */
  public void close()
  {
  	try 
  	{
  		// Closing twice or before a result set exists throws inside the try and is ignored, so
  		// close may be called more than once.
  		m_resultset.close();
  		m_resultset = null;
  		m_statement.close();
  		m_statement= null;
		}
		catch (Exception e) {}
  	
  }
  
  /**
   * With no connection nothing is set, so the result set stays null and hasMoreElements simply
   * returns false.
   */
  private void MakeResultSet(OTPLocalDB localdb, String selectStatement) throws Exception
  {
  	if (localdb.m_dbConnection != null)
  	{
  		try
  		{
  			m_statement = localdb.m_dbConnection.createStatement();
  			// execute returns false for an update count; that case is only logged and leaves the
  			// iterator empty.
  			if (m_statement.execute(selectStatement))
  				m_resultset = m_statement.getResultSet();
  			else
  				OTPUtils.Log("Event Iterator select statement failed", 2);
  		}
      catch (SQLException se)
      {
        OTPUtils.Log("SQLException while getting events from database: " + se.toString(), 2);
        throw se;
      }
      catch (Exception ex)
      {
      	ex.printStackTrace();
      	throw ex;
      }
  	}
  }
  
  /*----------------------------------------------------------------------------
 	| OTPEventIterator::hasMoreElements
  | Moves to the next row of the result set and returns false when no more
  | events remain
  |---------------------------------------------------------------------------*/
   public boolean hasMoreElements()
   {
     boolean result = false;
     
     try
     {
       // Advances the cursor, so each hasMoreElements call consumes a row and must be paired with
       // exactly one next call; errors read as the end.
       result = m_resultset.next();
     }
     catch(Exception e) {}
     
     return result;
   }

  /*----------------------------------------------------------------------------
  | OTPEventIterator::nextElement
  | Loads the event of the current row from the database, or returns null
  | if it cannot be loaded
  |---------------------------------------------------------------------------*/
   public Object	nextElement()
   {
     OTPEvent result = null;
     
     try 
     { 
       result = new OTPEvent();
       // Only the first column is read, so this works with every query above that selects the id
       // first.
       result.SetEventID(m_resultset.getString(1));
       result.ReadFromDB();
       // A row whose event can no longer be read yields null rather than ending iteration; callers
       // must skip nulls.
       if (!result.InDB())
         result = null;
     }
     catch(Exception ex)
     {
       result = null;
     }
     
     return result;
   }
   
   public EventInfo  nextEventInfo()
   {
     EventInfo result = null;
     
     try 
     { 
       result = new EventInfo();
       result.m_id = m_resultset.getString(1);
       // Needs the three-column attendee queries; on id-only queries column 2 is missing and null
       // is returned.
       result.m_revision = m_resultset.getInt(2);
       result.m_howoften = m_resultset.getShort(3);
     }
     catch(Exception ex)
     {
       result = null;
     }
     
     return result;
   }
   
   public Object nextOldElement()
   {
     OTPEvent result = null;
     
     try 
     { 
       result = new OTPEvent();
       // Column 1 holds the encoded XML from the old format query, decoded before parsing.
       result.SetContents(OTPUtils.DecodeCharactersForSQL(m_resultset.getString(1)), false, OTPServer.GetServer().GetDBAccess().GetVersion());
     }
     catch(Exception ex)
     {
       result = null;
     }
     
     return result;
   }
}
