/*
 * Saves mail settings into the otpserver row with id 0, and answers client summary and conflict
 * requests that arrive in an OTPMessage. Each setter writes one column through the shared static
 * connection. Each summary handler reads a version and its request fields, then walks a database
 * iterator. It writes each item into a second OTPMessage backed by a byte array, so the item count
 * can go into the reply ahead of the items. Every loop stops once GetServer().Done() turns true,
 * and the reply is then left incomplete. DoCheckForConflicts instead decodes an event and writes
 * the conflicts found for it straight to the message.
 */
package com.dalbetec.otserver.db;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.clientsupport.DateRange;
import com.dalbetec.otserver.clientsupport.EventConflict;
import com.dalbetec.otserver.clientsupport.EventOccurance;
import com.dalbetec.otserver.clientsupport.OTPMessage;
import com.dalbetec.otserver.db.objects.OTPAlarmSummaryIterator;
import com.dalbetec.otserver.db.objects.OTPCategory;
import com.dalbetec.otserver.db.objects.OTPCategoryIterator;
import com.dalbetec.otserver.db.objects.OTPContactSummaryIterator;
import com.dalbetec.otserver.db.objects.OTPCustomField;
import com.dalbetec.otserver.db.objects.OTPCustomFieldIterator;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPEventIterator;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.db.objects.OTPKeywordIterator;
import com.dalbetec.otserver.db.objects.OTPLabel;
import com.dalbetec.otserver.db.objects.OTPLabelIterator;
import com.dalbetec.otserver.db.objects.OTPPermissionSlipSummaryIterator;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserIterator;
import com.dalbetec.otserver.db.support.AlarmSummary;
import com.dalbetec.otserver.db.support.ContactSummary;
import com.dalbetec.otserver.db.support.EventInfo;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.db.support.PermissionSummary;
import com.dalbetec.otserver.utils.DebugTimer;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Answers the OTPDBAccess requests shown here; the summary handlers pass this object to the
 * iterators rather than touching the connection themselves.
 */
public class OTPLocalDB extends OTPDBAccess
{
	/**
	 * Static, so every instance shares one connection. Each setter checks it for null first, so
	 * until it is assigned every setting change is silently dropped.
	 */
	public static Connection m_dbConnection		= null;
    
    @Override
	public void SetSMTPEmail( String newEmail )
	{
		try {
			if (m_dbConnection != null)
			{
				// The value is bound as a parameter, so any text, quotes included, is stored as
				// given. Row id 0 is the one settings row that every setter in this class updates.
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set otemail = ? where id = 0");
				stmt.setString( 1, newEmail );
				
				// Any SQL failure lands in the catch below, which only prints the stack trace, so
				// callers never learn that the setting was not saved.
				stmt.executeUpdate();
				
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

    @Override
	public void SetSendFromName( String sendFrom )
	{
		try {
			if (m_dbConnection != null)
			{
				// Same single-row update as SetSMTPEmail, here for the sender name column.
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set sendername = ? where id = 0");
				stmt.setString( 1, sendFrom );
				
				stmt.executeUpdate();
				
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) { e.printStackTrace(); }
	}
	
    @Override
	public void SetAuthReq( boolean bAuthReq )
	{
		try {
			if (m_dbConnection != null)
			{
				// The flag is stored as the digit 1 or 0. Only these two fixed strings are
				// concatenated into the SQL below, so no caller text reaches the statement.
				String sAuthReq = bAuthReq? "1":"0";
				
				Statement stmt = m_dbConnection.createStatement();
				
				stmt.executeUpdate("update otpserver set authreq = " + sAuthReq + " where id = 0" );
				
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) { e.printStackTrace(); }
	}
	
    @Override
	public void SetSMTPUsername( String sUser )
	{
		try {
			if (m_dbConnection != null)
			{
				// Parameter-bound update of the SMTP user name in row 0.
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set smtpusername = ? where id = 0");
				stmt.setString( 1, sUser );
				
				stmt.executeUpdate();
				
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

    @Override
	public void SetSMTPPassword( String sPW )
	{
		try {
			if (m_dbConnection != null)
			{
				// Parameter-bound update of the SMTP password column in row 0.
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set smtppw = ? where id = 0");
				stmt.setString( 1, sPW );
				
				stmt.executeUpdate();
				
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

    @Override
	public void SetSSLReq( boolean bSSLReq )
	{
		try {
			if (m_dbConnection != null)
			{
				// Stored as 1 or 0 in the same way as SetAuthReq.
				String sSSLReq = bSSLReq? "1":"0";
				
				Statement stmt = m_dbConnection.createStatement();
				
				stmt.executeUpdate("update otpserver set sslreq = " + sSSLReq + " where id = 0" );
				
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

    @Override
	public void SetSendEmailUpdates( boolean setting )
	{
		try {
			if (m_dbConnection != null)
			{
				// true becomes 1 and false becomes 0 in the sendupdates column.
				String sSendUpdates = setting ? "1":"0";
				
				Statement stmt = m_dbConnection.createStatement();
				
				stmt.executeUpdate("update otpserver set sendupdates = " + sSendUpdates
								   + " where id = 0" );
				
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) { e.printStackTrace(); }
    }
    
    @Override
	public void SetSendEmailAlerts( boolean setting )
	{
		try {
			if (m_dbConnection != null)
			{
				// true becomes 1 and false becomes 0 in the sendalerts column.
				String sSendAlerts = setting ? "1":"0";
				
				Statement stmt = m_dbConnection.createStatement();
				
				stmt.executeUpdate("update otpserver set sendalerts = " + sSendAlerts
								   + " where id = 0" );
				
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) { e.printStackTrace(); }
    }
    
    @Override
	public void SetSendToEmail( String sendTo )
	{
		try {
			if (m_dbConnection != null)
			{
                // Parameter-bound update of the destination address in row 0.
                PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set sendtoemail = ? where id = 0");
				stmt.setString( 1, sendTo );
				
				stmt.executeUpdate();
				
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) { e.printStackTrace(); }
    }
    
    @Override
	public void DoGetEventSummary( OTPMessage message ) throws java.io.IOException
	{
		// The timer is started before any reading and reported once at the end, so the time logged
		// covers parsing, the query and the reply.
		DebugTimer dt = new DebugTimer("Event Summary");
        String serverName = GetServer().GetServerName();
		// Read only to move past the version field; its value does not change how the request is
		// parsed.
		long version = message.readInt(); // Retrieve version
        
        // The range bounds arrive as client times and are converted with DateFromClientTime below
        // before they build dtRange.
        long startDateTime = message.readLong();
        long endDateTime = message.readLong();
        
        String requestedNames = new String();
		
		Vector<String> theNameList = new Vector<String>();
		
        // Names to get events for
		int numNames = message.readInt(); // Retrieve number of names in list.
		// Counts down from numNames, so a zero or negative count reads no names. If the server
		// finishes partway, the remaining names stay unread and the reply below is skipped.
		for ( int nn = numNames; (nn-- > 0) && !GetServer().Done(); )
		{
			String nameString = message.readString();
			// qualify the name with this server's name
			nameString += "@" + serverName;
			
			// Names are stored qualified, so the iterator is always given names of the form
			// name@serverName.
			theNameList.addElement( nameString );
			requestedNames += nameString + "\t";
		}
		
		if (!GetServer().Done())
		{
			// Items are written here, not to message, because the reply must start with the count,
			// which is known only after the loop. The bytes are appended after the count.
			OTPMessage messageBuffer = new OTPMessage( message );
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			messageBuffer.SetOutStream( new DataOutputStream(byteStream) );
            
            int eventsFound = 0;
            
            // Both ends of the range come from the request; this same range is used by the
            // iterator and by the per-event TimesIntersect check.
            DateRange dtRange = new DateRange( OTPUtils.DateFromClientTime(startDateTime), OTPUtils.DateFromClientTime(endDateTime) );
            
            try
            {
                OTPEventIterator e = new OTPEventIterator( this, dtRange, theNameList, false );
                
                while (e.hasMoreElements() && !GetServer().Done())
                {
                    // Only the id, revision and repeat setting from the iterator row are used;
                    // full event data is loaded just for repeating events.
                    EventInfo eventInfo = e.nextEventInfo();
                    // repeating events are loaded and checked against the requested range
                    if ( eventInfo.m_howoften != 0 )
                    {
                        OTPEvent event = new OTPEvent();
                        event.SetEventID( eventInfo.m_id );
                        event.ReadSummaryFromDB();
                        // A repeating event counts only when ReadSummaryFromDB still finds it and
                        // one of its times falls in dtRange; otherwise it is dropped without
                        // output.
                        if ( event.InDB() && event.TimesIntersect( dtRange ) )
                        {
                            eventsFound++;
                            messageBuffer.writeString( event.GetEventID() );
                            // Each entry is an id string followed by an int revision.
                            // Non-repeating events below use the same layout, so the client reads
                            // one format.
                            messageBuffer.writeInt( event.GetRevision() );
                        }
                    }
                    else
                    {
                        // non-repeating events are included as the iterator returns them
                        eventsFound++;
                        // Taken straight from the iterator row, with no extra read of the event.
                        messageBuffer.writeString( eventInfo.m_id );
                        messageBuffer.writeInt( eventInfo.m_revision );
                    }
                }
                
                // Reached only when the loop ends without an exception.
                e.close();
                
            } catch (Exception e) { OTPUtils.Log( "Error gathering event summary: " + e, 2 ); }
            
			// After a logged failure, the entries gathered so far are still sent. When the server
			// is done, nothing at all is written, not even the version.
			if (!GetServer().Done())
			{
				// Send results
				message.writeInt( 1 ); // Version 1
				// For example, two matching events give version 1, count 2, then two id and
				// revision pairs.
				message.writeInt(eventsFound);
				message.write(byteStream.toByteArray());
			}
		}
		
		dt.ReportTime();
	}
    
    @Override
	public void DoGetContactSummary( OTPMessage message ) throws java.io.IOException
	{
		DebugTimer dt = new DebugTimer("Contact Summary");
        String serverName = GetServer().GetServerName();
		// Read to move past the version; it is not used afterwards.
		long version = message.readInt(); // Retrieve version
		
		Vector<String> theNameList = new Vector<String>();
		
        // Names to get contacts for
		int numNames = message.readInt(); // Retrieve number of names in list.
		// Each list entry is a name followed by an int. Both are consumed per pass, so the stream
		// stays aligned even though the int is ignored.
		for ( int nn = numNames; (nn-- > 0) && !GetServer().Done(); )
		{
			String nameString = message.readString();
			// qualify the name with this server's name
			nameString += "@" + serverName;
			
			// Qualified with @serverName, as in DoGetEventSummary, before going to the iterator.
			theNameList.addElement( nameString );
            // skip the revision sent with each name
            message.readInt();
		}
		
		if (!GetServer().Done())
		{
			// Buffered for the same reason as in DoGetEventSummary: the count must precede the id
			// and revision pairs.
			OTPMessage messageBuffer = new OTPMessage( message );
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			messageBuffer.SetOutStream( new DataOutputStream(byteStream) );
            
            int contactsFound = 0;
            
            try
            {
                OTPContactSummaryIterator ci = new OTPContactSummaryIterator( this, theNameList );
				// Reported here, after the iterator is built, and again at the end, so the log
				// separates query setup from the rest.
				dt.ReportTime();
                
                while (ci.hasMoreElements() && !GetServer().Done())
                {
                    ContactSummary contact = (ContactSummary)ci.nextElement(); 
                    
                    // Same entry layout as the event summary: an id string, then an int revision.
                    messageBuffer.writeString( contact.m_id );
                    messageBuffer.writeInt( contact.m_revision );
                    contactsFound++;
                }
                
                ci.close();
                
            } catch (Exception e) { OTPUtils.Log( "Error gathering contact summary: " + e, 2 ); }
			
			// When the server is done, nothing is written, including the version.
			if (!GetServer().Done())
			{
				// Send results
				message.writeInt( 1 ); // Version 1
				message.writeInt(contactsFound);
				message.write(byteStream.toByteArray());
			}
		}
		
		dt.ReportTime();
	}
    
    @Override
	public void DoGetPermissionSummary( OTPMessage message ) throws java.io.IOException
	{
		DebugTimer dt = new DebugTimer("Permission Summary");
        
        // The version is read and discarded; the reply always declares version 3.
        message.readInt(); // version
		
        int nSize = message.readInt();
        // The name is read with the explicit length nSize sent just before it, unlike the
        // single-argument readString used by the other handlers.
        String username = message.readString( nSize );
        int summaryCount = 0;
        
        // send version information
        message.writeInt( 3 ); // version
		
		// The version has already gone directly into message, so only the count and the slips are
		// held back in this buffer.
		OTPMessage messageBuffer = new OTPMessage( message );
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        messageBuffer.SetOutStream( new DataOutputStream(byteStream) );
        
        // The user is looked up on this server only. When it is not found, no slips are gathered
        // and a count of 0 is still sent.
        OTPUser forName = GetOTPUserMain(username, GetServer().GetServerName());
        
        if (forName != null)
        {
            OTPName groupName = null;
            // groupName stays null for users outside a group, and is passed to the iterator that
            // way.
            if (forName.InGroup()) groupName = forName.GetGroup();
            
            try
            {
                OTPPermissionSlipSummaryIterator slipiter = new OTPPermissionSlipSummaryIterator( this, forName.GetName(), groupName );
                
                while (slipiter.hasMoreElements() && !GetServer().Done())
                {
                    PermissionSummary testSlip = (PermissionSummary)slipiter.nextElement();
                    
                    messageBuffer.writeInt( testSlip.m_id );
                    // Integer division truncates, so an m_lastmod of 1999 is sent as 1.
                    messageBuffer.writeLong( testSlip.m_lastmod / (long)1000 );
                    
                    summaryCount++;
                }
                
                slipiter.close();
                
            } catch (Exception e) { OTPUtils.Log( "Error gathering permission summary: " + e, 2 ); }
        }
        
        // Version 3 was written before this check, so if the server is done the reply holds only
        // the version, with no count.
        if (!GetServer().Done())
		{
			// Send results
			message.writeInt( summaryCount );
			message.write(byteStream.toByteArray());
		}
		
		dt.ReportTime();
	}
    
    @Override
	public void DoGetCustomFieldSummary( OTPMessage message ) throws java.io.IOException
	{
		message.readInt(); // version
		// The requested time is scaled by 1000 before being compared with revisions, so a request
		// value of 1700 filters on 1700000.
		long afterTime = message.readLong() * (long)1000;
                
        int summaryCount = 0;
        
        // send version information
        message.writeInt( 1 ); // version
		
		// Current time in whole seconds: 1234567 ms becomes 1234. It is written right after the
		// version, in the same unit the request time arrived in.
		Long serverTime = new Long(new Date().getTime()/(long)1000);
        message.writeLong( serverTime.longValue() );
		
		// Only the entries are buffered; the version and server time have already gone directly to
		// message.
		OTPMessage messageBuffer = new OTPMessage( message );
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        messageBuffer.SetOutStream( new DataOutputStream(byteStream) );
        
        try
        {
            OTPCustomFieldIterator fielditer = new OTPCustomFieldIterator( this, false );
            
            while (fielditer.hasMoreElements() && !GetServer().Done())
            {
                // The null check on the next line skips empty results from the iterator instead of
                // failing on them.
                OTPCustomField testField = (OTPCustomField)fielditer.nextElement();
                
                // only fields changed since the requested time
                if (testField != null && testField.GetRevision() >= afterTime)
                {
                    // Each entry is an int field number followed by a short type, six bytes per
                    // field.
                    messageBuffer.writeInt( testField.GetFieldNumber() );
                    messageBuffer.writeShort( testField.GetFieldType() );
                    summaryCount++;
                }
            }
            
            fielditer.close();
            
        } catch (Exception e) { OTPUtils.Log( "Error gathering custom field summary: " + e, 2 ); }
        
        // As in the other summaries, the version and time are sent even when the server is done,
        // but the count is not.
        if (!GetServer().Done())
		{
			// Send results
			message.writeInt( summaryCount );
			message.write(byteStream.toByteArray());
		}
    }
    
    @Override
	public void DoGetCategorySummary( OTPMessage message ) throws java.io.IOException
	{
		message.readInt(); // version
		// Same scaling and >= comparison as DoGetCustomFieldSummary; a revision equal to afterTime
		// is included.
		long afterTime = message.readLong() * (long)1000;
                
        int summaryCount = 0;
        
        // send version information
        message.writeInt( 1 ); // version
		
		// Whole seconds, written before any categories.
		Long serverTime = new Long(new Date().getTime()/(long)1000);
        message.writeLong( serverTime.longValue() );
		
		OTPMessage messageBuffer = new OTPMessage( message );
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        messageBuffer.SetOutStream( new DataOutputStream(byteStream) );
        
        try
        {
            // Iterates categories; each match contributes only its int unique id.
            OTPCategoryIterator catiter = new OTPCategoryIterator( this, false, false );
            
            while (catiter.hasMoreElements() && !GetServer().Done())
            {
                OTPCategory testCat = (OTPCategory)catiter.nextElement();
                
                // only categories changed since the requested time
                if (testCat != null && testCat.GetRevision() >= afterTime)
                {
                    // Four bytes per category; the client relies on the count written below to
                    // know how many to read.
                    messageBuffer.writeInt( testCat.GetUniqueID() );
                    summaryCount++;
                }
            }
            
            catiter.close();
            
        } catch (Exception e) { OTPUtils.Log( "Error gathering category summary: " + e, 2 ); }
        
        // Count first, then the buffered ids, as in the other summaries.
        if (!GetServer().Done())
		{
			// Send results
			message.writeInt( summaryCount );
			message.write(byteStream.toByteArray());
		}
    }
    
    @Override
	public void DoGetLabelSummary( OTPMessage message ) throws java.io.IOException
	{
		message.readInt(); // version
		// Scaled by 1000 like the other time-filtered summaries.
		long afterTime = message.readLong() * (long)1000;
        
        int summaryCount = 0;
        
        // send version information
        message.writeInt( 1 ); // version
		
		// Whole seconds of the current time, written directly after the version.
		Long serverTime = new Long(new Date().getTime()/(long)1000);
        message.writeLong( serverTime.longValue() );
		
		OTPMessage messageBuffer = new OTPMessage( message );
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        messageBuffer.SetOutStream( new DataOutputStream(byteStream) );
        
        try
        {
            // Each label whose revision is at least afterTime contributes its int unique id.
            OTPLabelIterator labeliter = new OTPLabelIterator( this, false, false );
            
            while (labeliter.hasMoreElements() && !GetServer().Done())
            {
                OTPLabel testLabel = (OTPLabel)labeliter.nextElement();
                
                // only labels changed since the requested time
                if (testLabel != null && testLabel.GetRevision() >= afterTime)
                {
                    messageBuffer.writeInt( testLabel.GetUniqueID() );
                    summaryCount++;
                }
            }
            
            labeliter.close();
            
        } catch (Exception e) { OTPUtils.Log( "Error gathering label summary: " + e, 2 ); }
        
        // Skipped when the server is done, leaving only the version and time in the reply.
        if (!GetServer().Done())
		{
			// Send results
			message.writeInt( summaryCount );
			message.write(byteStream.toByteArray());
		}
    }
    
    @Override
    public void DoGetKeywordSummary( OTPMessage message ) throws java.io.IOException
	{
		message.readInt(); // version
		// Scaled by 1000 like the other time-filtered summaries.
		long afterTime = message.readLong() * (long)1000;
        
        int summaryCount = 0;
        
        // send version information
        message.writeInt( 1 ); // version
		
		// Whole seconds of the current time, written directly after the version.
		Long serverTime = new Long(new Date().getTime()/(long)1000);
        message.writeLong( serverTime.longValue() );
		
		OTPMessage messageBuffer = new OTPMessage( message );
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        messageBuffer.SetOutStream( new DataOutputStream(byteStream) );
        
        try
        {
            // Each keyword whose revision is at least afterTime contributes its int unique id.
            OTPKeywordIterator keyiter = new OTPKeywordIterator( this, false, false );
            
            while (keyiter.hasMoreElements() && !GetServer().Done())
            {
                OTPKeyword testKey = (OTPKeyword)keyiter.nextElement();
                
                // only keywords changed since the requested time
                if (testKey != null && testKey.GetRevision() >= afterTime)
                {
                    messageBuffer.writeInt( testKey.GetUniqueID() );
                    summaryCount++;
                }
            }
            
            keyiter.close();
            
        } catch (Exception e) { OTPUtils.Log( "Error gathering keyword summary: " + e, 2 ); }
        
        // Count, then the buffered ids.
        if (!GetServer().Done())
		{
			// Send results
			message.writeInt( summaryCount );
			message.write(byteStream.toByteArray());
		}
    }
    
    @Override
	public void DoGetAlarmSummary( OTPMessage message ) throws java.io.IOException
	{
        // Stays 0 when the user is not found, so the client still gets a well-formed empty reply.
        int summaryCount = 0;
        message.readInt(); // Retrieve version
		// The single-argument readString is used here, unlike the length-prefixed read in
		// DoGetPermissionSummary.
		String userName = message.readString();
		
        if (!GetServer().Done())
		{
			// Grab the user stored on this server.
			OTPUser user = GetOTPUserMain(userName, OTPServer.GetServer().GetServerName());
			
			// Buffered so the count can precede the entries. Unlike the other summaries, no
			// version is written in this reply.
			OTPMessage messageBuffer = new OTPMessage( message );
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			messageBuffer.SetOutStream( new DataOutputStream(byteStream) );
            
            // A missing user skips the query, and a count of 0 is sent with an empty buffer.
            if (user != null)
            {
                try
                {
                    OTPAlarmSummaryIterator e = new OTPAlarmSummaryIterator( this, user );
                    while (e.hasMoreElements() && !GetServer().Done())
                    {
                        AlarmSummary alarm = (AlarmSummary)e.nextElement();
                        
                        // The id is sent length-prefixed: an int length, then exactly that many
                        // characters.
                        messageBuffer.writeInt( alarm.m_id.length() );
                        messageBuffer.writeString( alarm.m_id, alarm.m_id.length() );
                        // The revision is narrowed to int, which keeps only its low 32 bits.
                        messageBuffer.writeInt( (int)alarm.m_revision );
                        
                        summaryCount++;
                    }
                    
                    e.close();
                    
                } catch (Exception e) { OTPUtils.Log( "Error gathering reminder summary: " + e, 2 ); }
            }
            
            if (!GetServer().Done())
			{
				// Send results
				message.writeInt( summaryCount );
				message.write(byteStream.toByteArray());
			}
		}
    }
    
    @Override
	public void DoGetNamesSummary( OTPMessage message ) throws java.io.IOException
	{
		message.readInt(); // version
		// Read as an int rather than a long, unlike the other time-filtered summaries. It is
		// widened to long before the multiply, so 2000000000 becomes 2000000000000 without
		// wrapping.
		long afterTime = message.readInt() * (long)1000;
        
        int summaryCount = 0;
        
        // send version information
        message.writeInt( 1 ); // version
		
		Long serverTime = new Long(new Date().getTime()/(long)1000);
        // Sent as a 32-bit int, matching the int read for afterTime in this request.
        message.writeInt( serverTime.intValue() );
		
		// The version and server time go directly to message; only the names are buffered.
		OTPMessage messageBuffer = new OTPMessage( message );
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        messageBuffer.SetOutStream( new DataOutputStream(byteStream) );
        
        try
        {
            OTPUserIterator nameiter = new OTPUserIterator( this, false, false, true, false );
            
            while (nameiter.hasMoreElements() && !GetServer().Done())
            {
                OTPUser testName = (OTPUser)nameiter.nextElement();
                
                if (testName != null && testName.GetRevision() >= afterTime)
                {
                    // Each entry is just the user name string, with no revision or id attached.
                    messageBuffer.writeString( testName.GetUserName() );
                    summaryCount++;
                }
            }
            
            nameiter.close();
            
        } catch (Exception e) { OTPUtils.Log( "Error gathering names summary: " + e, 2 ); }
        
        // Count, then the buffered names.
        if (!GetServer().Done())
		{
			// Send results
			message.writeInt( summaryCount );
			message.write(byteStream.toByteArray());
		}
    }
    
    @Override
	public void DoCheckForConflicts( OTPMessage message ) throws java.io.IOException
	{
        // Grab the version
		int version = message.readInt();
        // The candidate event is decoded from the rest of the request; it is checked for
        // conflicts, not stored.
        OTPEvent newEvent = new OTPEvent();
		newEvent.ReadAsNeoObject( message );
        
        Vector<EventConflict> conflicts = new Vector<EventConflict>();
        // CheckForConflicts returns true when nothing clashes and otherwise fills conflicts. The
        // no-conflict reply is written even when the server is done; the other branch is skipped
        // then.
        if (CheckForConflicts( newEvent, true /*checkPermissions*/, false /*bScheduleAnyway*/, conflicts ))
        {
            // there were no conflicts!
            message.writeInt( 1 ); // Version 1
            // Res code good
            message.writeInt(0);
            // And no conflicts
            message.writeInt(0);
        }
        else if (!GetServer().Done())
        {
            // Used below to decide, name by name, whether to send a bare user name or a path name.
            String myServerName = OTPServer.GetServer().GetServerName();
            
            message.writeInt( 1 ); // Version 1
            
            // -1 here means conflicts were found.
            message.writeInt( -1 );
        
            // The number of conflicts follows the -1 result code; each conflict then carries its
            // own block.
            message.writeInt( conflicts.size() );
            
            Enumeration ec = conflicts.elements();
            while (ec.hasMoreElements() && !GetServer().Done())
            {
                EventConflict conflict = (EventConflict)ec.nextElement();
                
                EventOccurance occurance = conflict.GetOccurance();
                
                // The event id is written length-prefixed, as an int length followed by the
                // characters.
                message.writeInt( conflict.GetEvent().GetEventID().length() );
                message.writeString( conflict.GetEvent().GetEventID(), conflict.GetEvent().GetEventID().length() );
                // The start and end of the clashing occurrence are converted back to client time
                // as longs.
                message.writeLong( OTPUtils.LongClientTimeFromDate( occurance.GetStartDate() ) );
                message.writeLong( OTPUtils.LongClientTimeFromDate( occurance.GetEndDate() ) );
                
                // Embed the list of who is in conflict
                Vector namesInConflict = conflict.GetNamesInConflict();
                
                // ... or contact!
                if (namesInConflict != null)
                {
                
                    // A nonzero name count tells the client that user entries follow.
                    message.writeInt( namesInConflict.size() );
                
                    Enumeration nc = namesInConflict.elements();
                
                    while (nc.hasMoreElements() && !GetServer().Done())
                    {
                        OTPUser name = (OTPUser)nc.nextElement();
                        // Users on this server are sent by user name alone; users from other
                        // servers are sent by GetPathName.
                        if (myServerName.equals(name.GetServerName()))
                            message.writeString( name.GetUserName() );
                        else
                            message.writeString( name.GetPathName() );
                        
                        // Clients that send version 3 or above also get each user's type as an
                        // int, so the entry layout depends on the request version.
                        if (version > 2)
                            message.writeInt( name.GetUserTypeClientAsInt() );
                    }
                }
                else
                {
                    // A name count of 0 tells the client that a contact block follows instead: the
                    // contact name, the creator's user name, and the creator's type.
                    message.writeInt( 0 );
                    
                    String contactName = conflict.GetContactInConflict().GetName();
                    // When the contact has no personal name, the company name is sent in its
                    // place.
                    if (contactName.length() == 0) contactName = conflict.GetContactInConflict().GetCompanyName();
                    
                    message.writeString( contactName );
                    message.writeString( conflict.GetContactInConflict().GetCreatedBy().GetUserName() );
                    // The creator's type is always included here, unlike the user entries above,
                    // where it depends on the version.
                    message.writeInt( conflict.GetContactInConflict().GetCreatedBy().GetUserTypeClientAsInt() );
                }
            }    
        }
    }
    
}
