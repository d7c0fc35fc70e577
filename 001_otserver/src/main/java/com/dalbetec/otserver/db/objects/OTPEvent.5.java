package com.dalbetec.otserver.db.objects;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.bbclient.BBClientMessage;
import com.dalbetec.otserver.client.winclient.WinClientMessage;
import com.dalbetec.otserver.utils.OTPUtils;
import com.syncbuilder.storage.appointment.Record;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class OTPEvent extends DBObject implements Comparable 
{	
	private RecurringInfo	m_eventRecurringInfo;
	private Date				m_eventStart;
	private Date				m_eventEnd;
	private Date				m_eventCreated;
	private Date				m_eventModified;				
	private String 				m_eventName;
	private OTPKeyword			m_eventKeyword;
	private String				m_eventID;
	private String 				m_eventAgenda;
	private String 				m_eventLink;
	private String 				m_Custom1;
	private String 				m_Custom1Name;
	private String 				m_Custom2;

	private OTPUser				m_eventCreator;
	private OTPUser				m_eventModifiedBy;

	private OTPLabel			m_eventLabel;
	
	private Vector<OTPUser>    m_eventAttendees;
	private boolean				m_usePersonLimits;
	private int					m_minPersons;	
	private int					m_maxPersons;

	private Vector<String>     m_eventContacts;
	private boolean				m_useContactLimits;
	private int					m_minContacts;
	private int					m_maxContacts;
	
	private int					m_eventRevision;
	private int					m_eventVersion;
	private int					m_eventActualTime;
	private int					m_eventGMTContext;		
	private int					m_eventPrivate;	
	
	private short				m_eventReconciled;
	
	private boolean             m_bWebAvailable;

    public boolean ReadAsNeoObject(WinClientMessage server) throws IOException
	{
		server.readInt();
		m_eventVersion 		= server.readInt();
		m_eventGMTContext    = 2;
		m_eventRevision      	= server.readInt();		
		
		m_eventStart			= OTPUtils.DateFromClientTime(server.readLong());
		m_eventEnd			= OTPUtils.DateFromClientTime(server.readLong());
		m_eventPrivate       = server.readInt();	
		m_eventActualTime 	= server.readInt();
	
		m_eventCreated		= OTPUtils.DateFromClientTime(server.readLong());
		m_eventModified		= OTPUtils.DateFromClientTime(server.readLong());
		m_eventName 			= server.readString(256);
        		
		boolean	bKeyword = server.readBoolean();				    		
		if(bKeyword)
		{
		    m_eventKeyword = new OTPKeyword();
		    m_eventKeyword.ReadAsNeoObject(server);
		    
		    m_eventKeyword = OTPServer.GetServer().GetKeyword(m_eventKeyword.GetUniqueID());
		}
		else
		{
		    m_eventKeyword = null;
		}
							
		int	nLen;
		nLen = server.readInt();
		m_eventID = server.readString(nLen);				
				
		int    nRet = m_eventRecurringInfo.ReadAsNeoObject(server);
		if(nRet == 1)
		{
		    OTPUtils.Log("Duplicate recurring exception found in event" + m_eventName, 1);
		}else if(nRet == 2)
		{
		    OTPUtils.Log("Invalid recurring exception found in event" + m_eventName, 1);
		}
		
		nLen = server.readInt();
		m_Custom1  = server.readString(nLen);
		
		nLen = server.readInt();
		m_Custom1Name = server.readString(nLen);
		
		nLen = server.readInt();
		m_Custom2 = server.readString(nLen);		
						
		nLen = server.readInt();
		m_eventLink = server.readString(nLen);
		
		m_usePersonLimits = server.readBoolean();
		m_minPersons = server.readInt();
		m_maxPersons = server.readInt();
		
		m_useContactLimits = server.readBoolean();
		m_minContacts = server.readInt();
		m_maxContacts = server.readInt();
		
		m_bWebAvailable = server.readBoolean();

		// reconciled flag is only taken from the stream when BB sync info exists
		if(HasBBSyncInfo())
		{
		    m_eventReconciled = server.readShort();
		}
		else
		{
		    server.readShort();
		}
		
		
		boolean bLabel = server.readBoolean();
		if(bLabel)
		{
		    m_eventLabel = new OTPLabel();
		    m_eventLabel.ReadAsNeoObject(server);
	        
	        m_eventLabel = OTPServer.GetServer().GetLabel(m_eventLabel.GetUniqueID());	        
		}
		else
		{
		    m_eventLabel = null;
		}
		
		m_eventAgenda	= new String();
		
		server.readInt();
		int		total = server.readInt();
		byte[] 	dataBuff;
		int 	descLength = total;
		if (descLength > 0)
		{
			dataBuff = readAgendaBytes( server, descLength );
			if ( dataBuff[ descLength - 1 ] == 0 )
				descLength--;
			m_eventAgenda = new String( dataBuff, 0, descLength );
		}
		
		server.readInt();
		
		int numAttendees = server.readInt();
		
		m_eventAttendees = new Vector<OTPUser>();		
		Vector<String> newAttendees = new Vector<String>();
		
		while (numAttendees-- > 0)
		{
		    OTPUser streamUser = new OTPUser();
		    streamUser.ReadAsNeoObject(server);
		    
		    server.readBoolean();
		    
		    if(streamUser.GetUserName().length() == 0)
		    {
                OTPUtils.Log("Error in attendee data for event: " + m_eventName + 
                        ",numAttendees: " + Integer.toString(numAttendees), 
                        2);		        
		        return false;
		    }
		    
            OTPUser clientUser = OTPServer.GetServer().GetUserMain(streamUser);		    		    		    
		    if(clientUser != null)
		    {
		        newAttendees.removeAllElements();
		        newAttendees.addElement(clientUser.GetPathName());
		        if(!ContainsAttendees(newAttendees))
		            m_eventAttendees.addElement(clientUser);		        
		    }
		    else
		    {
    			OTPUtils.Log("Invalid attendee for event: " + m_eventName + ", attendee " + streamUser.GetUserName() + " does not exist on server and was removed from event.",
					      1);		        
		    }		        
		}

		if(m_eventAttendees.size() == 0)
		{
			OTPUtils.Log("Error in attendee data for event: " + m_eventName + ", event has no attendees.",
					      2);
			return false;
		}	
		
		// creator
		OTPUser streamOwner = new OTPUser();
		streamOwner.ReadAsNeoObject(server);
		m_eventCreator = OTPServer.GetServer().GetUserMain(streamOwner);
		
		m_eventContacts = new Vector<String>();
		// modified by
		OTPUser streamModifier = new OTPUser();
		streamModifier.ReadAsNeoObject(server);
		m_eventModifiedBy = OTPServer.GetServer().GetUserMain(streamModifier);
		
		int	numContacts = server.readInt();
		while(numContacts-->0)				
		{
		    nLen = server.readInt();
		    String streamContact = server.readString(nLen);
		    m_eventContacts.addElement(streamContact);
		}

		return true;
	}

	private static byte[] readAgendaBytes(WinClientMessage server, int length) throws IOException
	{
		ByteArrayOutputStream collected = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[ Math.min(length, 8192) ];
		int remaining = length;
		while (remaining > 0)
		{
			if (remaining < chunk.length)
				chunk = new byte[ remaining ];
			server.read( chunk );
			collected.write(chunk, 0, chunk.length);
			remaining -= chunk.length;
		}
		return collected.toByteArray();
	}

	public void WriteAsNeoObject(WinClientMessage server) throws IOException
	{
		// magic
		server.writeInt(8943);
		server.writeInt(m_eventVersion);
		server.writeInt(m_eventRevision);   
	
		server.writeLong(OTPUtils.LongClientTimeFromDate(m_eventStart));		
		server.writeLong(OTPUtils.LongClientTimeFromDate(m_eventEnd));

		server.writeInt(m_eventPrivate);	// private		
		server.writeInt(m_eventActualTime);  
	
		server.writeLong(OTPUtils.LongClientTimeFromDate(m_eventCreated));		
		server.writeLong(OTPUtils.LongClientTimeFromDate(m_eventModified));
		
		server.writeString(m_eventName, 256);
		if(m_eventKeyword !=null)
		{
		    server.writeBoolean(true);
		    m_eventKeyword.WriteAsNeoObject(server);
		}
		else
		{
		    server.writeBoolean(false);
		}
		
		
		server.writeInt(m_eventID.length());
		server.writeString(m_eventID, m_eventID.length());
	
		m_eventRecurringInfo.WriteAsNeoObject(server);
		
		server.writeInt(m_Custom1.length());
		server.writeString(m_Custom1, m_Custom1.length());
		server.writeInt(m_Custom1Name.length());
		server.writeString(m_Custom1Name, m_Custom1Name.length());
		server.writeInt(m_Custom2.length());
		server.writeString(m_Custom2, m_Custom2.length());
		server.writeInt(m_eventLink.length());
		server.writeString(m_eventLink, m_eventLink.length());
		
		server.writeBoolean(m_usePersonLimits);
		server.writeInt(m_minPersons);
		server.writeInt(m_maxPersons);
		
		server.writeBoolean(m_useContactLimits);
		server.writeInt(m_minContacts);
		server.writeInt(m_maxContacts);
		
        server.writeBoolean(m_bWebAvailable);
	    server.writeShort(m_eventReconciled);

		if(m_eventLabel != null)
		{
		    server.writeBoolean(true);
		    m_eventLabel.WriteAsNeoObject(server);
		}
		else
		{
		    server.writeBoolean(false);		    
		}		
		server.writeInt(1413830740);

		int agendaLength = m_eventAgenda.length();
		server.writeInt(agendaLength);

		if (agendaLength > 0)
		{
			byte[] buffer = m_eventAgenda.getBytes();
			server.write(buffer);			
		}
		
	    server.writeInt(0);
		
		server.writeInt(m_eventAttendees.size());      // Write size of list
		Enumeration ne = m_eventAttendees.elements();
		while (ne.hasMoreElements())                       // Write items in list
		{
			OTPUser attendee	= (OTPUser) ne.nextElement();			
			attendee.WriteAsNeoObject(server);
			OTPAlarm userAlarm =  OTPServer.GetServer().GetDBAccess().GetAlarmForUser(GetEventID(), attendee.GetUserName());
			if(userAlarm != null)
			    server.writeBoolean(true);
			else
			    server.writeBoolean(false);
		}
		
		
		// creator
		m_eventCreator.WriteAsNeoObject(server);;
		
		// modified by
		m_eventModifiedBy.WriteAsNeoObject(server);;

		server.writeInt(m_eventContacts.size());      // Write size of list
		Enumeration ne1 = m_eventContacts.elements();
		while (ne1.hasMoreElements())                       // Write items in list
		{
			String contact	= (String) ne1.nextElement();
			
			server.writeInt(contact.length());
			server.writeString(contact, contact.length());
		}	
	}
	
	public void WriteAsOEMObject( WinClientMessage server ) throws IOException
	{
		server.writeInt(m_eventID.length());
		server.writeString(m_eventID, m_eventID.length());		
		//name
		server.writeInt(m_eventName.length());
		server.writeString(m_eventName, m_eventName.length());
		
   	    SimpleDateFormat clientDateFormat= new SimpleDateFormat("MM/dd/yy");
   	    clientDateFormat.setTimeZone(OTPServer.GetServer().GetTimeZone());

		SimpleDateFormat clientTimeFormat= new SimpleDateFormat("hh:mm a");
		clientTimeFormat.setTimeZone(OTPServer.GetServer().GetTimeZone());
		
		String dateString = clientDateFormat.format(m_eventStart);
		String timeString = clientTimeFormat.format(m_eventStart);
		
		server.writeInt(dateString.length());
		server.writeString(dateString, dateString.length());
		server.writeString(timeString, timeString.length());
		
		dateString = clientDateFormat.format(m_eventEnd);
		timeString = clientTimeFormat.format(m_eventEnd);
		
		server.writeInt(dateString.length());
		server.writeString(dateString, dateString.length());
		server.writeString(timeString, timeString.length());
     	
		if(m_eventLabel != null)
		{
		    m_eventLabel.WriteAsOEMObject(server);
		}
		else
		{
		    server.writeInt(0);//label (null)
		    server.writeInt(0);//cate (null)
		}

		if(m_eventKeyword != null)
		{
		    m_eventKeyword.WriteAsOEMObject(server);
		}
		else
		{
		    server.writeInt(0);//keyword (null)
		}
        	
		int agendaLength = m_eventAgenda.length();
		server.writeInt(agendaLength);
		
		//agenda
		if (agendaLength > 0)
		{
			byte[] buffer = m_eventAgenda.getBytes();
			server.write(buffer);			
		}

		//custom
		server.writeInt(m_Custom1.length());
		server.writeString(m_Custom1, m_Custom1.length());	

		server.writeInt(m_Custom1Name.length());
		server.writeString(m_Custom1Name, m_Custom1Name.length());				
		
		server.writeInt(m_Custom2.length());
		server.writeString(m_Custom2, m_Custom2.length());		
	}
		
	
	public void SetEventContents(String eventOwner, Record palmRecord,  long reTime, String itemsToSync)
	{
	    if(itemsToSync.contains("T"))
	    {
	        long lstartTime = palmRecord.begin.getTime();
	        long lendTime = palmRecord.end.getTime();
	                
	        lstartTime += reTime;
	        Date startDate = new Date(lstartTime);
	        
	        lendTime += reTime;
	        Date endDate = new Date(lendTime);

	        m_eventStart = startDate;
	        m_eventEnd = endDate;
	    }
	    
	    if(itemsToSync.contains("D"))
	    {
	        m_eventName = palmRecord.description;
	    }
	    
	    if(palmRecord.note != null)
	    {
	        if(itemsToSync.contains("A"))
	            m_eventAgenda = palmRecord.note;
	    }
	    
        if(m_eventCreator.GetUserName().length() == 0 && m_eventCreator.GetServerName().length() == 0)
        {
            m_eventCreator = OTPServer.GetServer().GetDBAccess().GetOTPUserMain(eventOwner, OTPServer.GetServer().GetServerName());
        }
        else
            m_eventModified.setTime(Calendar.getInstance(OTPServer.GetServer().GetTimeZone()).getTime().getTime());                          
        
        m_eventModifiedBy = OTPServer.GetServer().GetDBAccess().GetOTPUserMain(eventOwner, OTPServer.GetServer().GetServerName());
        
        if(m_eventAttendees.isEmpty())
        {
            m_eventAttendees.add(m_eventCreator);
        }
        
        m_eventVersion = 6;		
		m_eventActualTime = (int) ((m_eventEnd.getTime() - m_eventStart.getTime())/1000);//calculate	
		m_eventPrivate		= palmRecord.isSecret() ? 1 : 0;
    	
		if(itemsToSync.contains("T"))
		{
		    m_eventRecurringInfo.SetRecurringContents(m_eventStart, palmRecord, reTime);
		}
	}

	public String ReadBBInfo(BBClientMessage bbMessage, String timeZone, 
	        String itemsToSync) throws IOException
	{
		String retVal = new String();
		long s = bbMessage.readLong();
		long e = bbMessage.readLong();	
		boolean bAllday = bbMessage.readBoolean();
		
        if(itemsToSync.contains("T"))
        {
    		m_eventStart = new Date(s);
    		m_eventEnd = new Date(e);		
    		
    		if(bAllday)
    		{
    	        TimeZone tzGMT = TimeZone.getTimeZone("GMT");
    	        Calendar calGMT = Calendar.getInstance(tzGMT);
    	        
    	        TimeZone tz = TimeZone.getTimeZone(timeZone);
    	        Calendar cal = Calendar.getInstance(tz);
    		    
    		    calGMT.setTimeInMillis(m_eventStart.getTime());
    		    cal.set(calGMT.get(Calendar.YEAR), calGMT.get(Calendar.MONTH), 
    		            calGMT.get(Calendar.DAY_OF_MONTH),0,0,0);
    		    m_eventStart = new Date(cal.getTimeInMillis());
    		    
    		    calGMT.setTimeInMillis(m_eventEnd.getTime());
    		    cal.set(calGMT.get(Calendar.YEAR), calGMT.get(Calendar.MONTH), 
    		            calGMT.get(Calendar.DAY_OF_MONTH),0,0,0);
    		    cal.add(Calendar.SECOND, -1);
    		    m_eventEnd = new Date(cal.getTimeInMillis());
    		}	
    		m_eventActualTime = (int) ((m_eventEnd.getTime() - m_eventStart.getTime())/1000);//calculate		    
        }
		
		int nLen = bbMessage.readInt();
		String name = bbMessage.readString(nLen);
		if(itemsToSync.contains("D"))
		{
	        int nStart = name.indexOf("<<");
	        int nEnd = name.indexOf(">>");
	        if(nStart >= 0 && nEnd > 0 && nEnd > nStart)
	        {	            
	            m_eventName = name.substring(0, nStart) + name.substring(nEnd + 2);
	        }
	        else
	            m_eventName = name;		
		}
		
		boolean bPrivate = bbMessage.readBoolean();
		if(!itemsToSync.isEmpty()){
    		if(bPrivate)
    		    m_eventPrivate = 1;
    		else
    		    m_eventPrivate = 0;
		}
		
		nLen = bbMessage.readInt();
		String location = bbMessage.readString(nLen);
		
		OTPKeyword keyword = OTPServer.GetServer().GetDBAccess().GetOTPKeyword(location);
        if(itemsToSync.contains("K"))
        {
    		if(keyword != null)
    			m_eventKeyword = keyword;		    
        }
		
		nLen = bbMessage.readInt();
		String agenda = bbMessage.readString(nLen);
		
        if(itemsToSync.contains("A"))
        {
    		m_eventAgenda = agenda;		    
        }

        short howOften = (short) bbMessage.readInt();
        if(itemsToSync.contains("T"))
        {            
            m_eventRecurringInfo.m_HowOften = howOften;
            m_eventRecurringInfo.m_refTimeZone = timeZone;
        }
        
		if(m_eventRecurringInfo.m_HowOften != 0)
		{
			long repeatUntil = bbMessage.readLong();			
			int nFreq = bbMessage.readInt();
			int nDayInWeek = bbMessage.readInt();
			int nDayInMonth = bbMessage.readInt();
			int nWeekInMonth = bbMessage.readInt();
			int numExceptions = bbMessage.readInt();
			Vector<Date> exceptions = new Vector<Date>();
			for(int i=0; i< numExceptions; i++)
				exceptions.add(new Date(bbMessage.readLong()));
			
	        if(itemsToSync.contains("T"))
	        {            
				TimeZone tz = TimeZone.getTimeZone(timeZone);
		        Calendar cal = Calendar.getInstance(tz);	        
		        
		        // no end date: default the repeat range from the start
		        if(repeatUntil == 0)
		        {
		            cal.setTimeInMillis(m_eventStart.getTime());
		            if(nFreq == 4)
		                cal.add(Calendar.YEAR, 5);
		            else
		                cal.add(Calendar.YEAR, 1);
		        }
		        else
		            cal.setTimeInMillis(repeatUntil);
		        
		        m_eventRecurringInfo.m_RepeatUntil = cal.getTime();
	
		        m_eventRecurringInfo.m_Frequency = nFreq;
		        m_eventRecurringInfo.m_DailyExceptions = nDayInWeek;
		        m_eventRecurringInfo.m_MonthlyExceptions = nDayInMonth;
		        if(m_eventRecurringInfo.m_HowOften == 3 || m_eventRecurringInfo.m_HowOften == 4)
		        {
		            m_eventRecurringInfo.m_WeeklyExceptions = nWeekInMonth;		            
		            if(m_eventRecurringInfo.m_HowOften == 3)
		            {
		                if(nDayInMonth == 0)
		                {
				            cal.setTimeInMillis(m_eventStart.getTime());
		                    m_eventRecurringInfo.m_MonthlyExceptions = 1<<(cal.get(Calendar.DAY_OF_MONTH)-1);
		                }
		            }
		            
		            if(m_eventRecurringInfo.m_HowOften == 4)
		            {
		                if(nWeekInMonth != 0)
		                {
		                    m_eventRecurringInfo.m_Frequency = 12;
		                    m_eventRecurringInfo.m_HowOften = 3;

				            cal.setTimeInMillis(m_eventStart.getTime());
		                    m_eventRecurringInfo.m_MonthlyExceptions = 1<<(cal.get(Calendar.DAY_OF_MONTH)-1);
		                }
		            }
		            
		            
		        }
		        else
		        {
		            m_eventRecurringInfo.m_MonthlyExceptions = 0;
		        	m_eventRecurringInfo.m_WeeklyExceptions = 31;
		        	if(m_eventRecurringInfo.m_HowOften == 1)
		        		m_eventRecurringInfo.m_DailyExceptions = 127;
		        }
		        
		        m_eventRecurringInfo.m_exceptions = exceptions;
	        }
		}
		
		int numAttendees = bbMessage.readInt();		
		// drop attendees with a mail address, except the creator
		Enumeration<OTPUser> ue = new Vector<OTPUser>(m_eventAttendees).elements();
		while(ue.hasMoreElements())
		{
			OTPUser attendee	= (OTPUser) ue.nextElement();
			if(attendee.GetMailAddress().length() == 0)
			    continue;
			
			if(attendee.SameUser(m_eventCreator))
			    continue;
			
			m_eventAttendees.remove(attendee);
		}
		
		m_eventContacts.removeAllElements();
		
		for(int i = 0; i < numAttendees; i++)
		{
			boolean bFound = false;
			
			nLen = bbMessage.readInt();
			if(nLen > 0)
			{				
				String email = new String (bbMessage.readString(nLen));
        		if(itemsToSync.contains("N"))
        		{
    				OTPUser user = OTPServer.GetServer().GetDBAccess().GetUserByEmail(email);
    				if(user != null)
    				{
    					m_eventAttendees.add(user);
    					bFound = true;
    				}        		    
        		}

        		
        		if(!bFound && itemsToSync.contains("C"))
        		{
    				OTPContact contact = OTPServer.GetServer().GetDBAccess().GetContactByEmail(email);
    				if(contact != null)
    				{
    				    bFound = true;
    				    m_eventContacts.add(contact.GetID());
    				}        		    
        		}        		
        		
        		if(!bFound)
        		{
        			if(retVal.length() > 0)
        				retVal += ";";
        			
        			retVal += email;
        		}        		
			}
		}
		
		return retVal;				
	}
}
