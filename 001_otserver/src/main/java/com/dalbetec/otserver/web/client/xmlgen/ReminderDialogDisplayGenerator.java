/*
 * Builds the XML for a reminder dialog about one alarm, to be submitted to the reminder action
 * path. CreateXML adds the base dialog content, then any lists document, then an event element,
 * then an alarm element. For a repeating event, the event is first turned into an occurrence that
 * starts at the alarm time. The alarm element holds a due element that gives how far the event
 * start is from now, in days, hours and minutes. All dates are formatted in the session's time
 * zone.
 */
package com.dalbetec.otserver.web.client.xmlgen;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.EventOccurance;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.web.client.session.ClientSession;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ReminderDialogDisplayGenerator extends DialogDisplayGenerator
{
  public static final String XML_EVENT = "event";

    public static final String XML_ALARM = "alarm";
    public static final String XML_DUE = "due";
    public static final String XML_PAST = "past";
    public static final String XML_DAYS = "days";
    public static final String XML_HOURS = "hours";
    public static final String XML_MINUTES= "minutes";


    /**
     * The alarm this dialog reminds about; CreateXML reads it to find the event, so it must not be
     * null.
     */
    OTPAlarm     m_theAlarm;
    protected SimpleDateFormat m_dateTimeFormat = null;

  public ReminderDialogDisplayGenerator( ClientSession session, OTPAlarm forAlarm )
  {
    super( session );
    m_theAlarm = forAlarm;
    // The format is given a calendar in the client's time zone, so every date written through it
    // appears in the session's zone rather than the server's.
    m_dateTimeFormat = new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
    Calendar clientCal =  Calendar.getInstance(  m_session.GetTimeZone() );
    m_dateTimeFormat.setCalendar( clientCal );
  }

  public String GetRootName()
  {
    return "reminder";
  }
  
  public String GetDisplayName()
  {
    String name = "Reminder";
    return name;
  }
  public String GetAction()
  {
    return "/otweb/OTPClientReminder";
  }
  
  public void CreateXML( Document xmlDoc )
  {
    super.CreateXML( xmlDoc );
    
    Element rootE = xmlDoc.getDocumentElement();
    
    // get the XML for the lists
    if ( ( m_listsXMLDoc != null ) && ( m_listsXMLDoc.getDocumentElement() != null ) )
    {
      // A node owned by another DOM Document cannot be appended directly, so a deep copy is
      // imported into xmlDoc first.
      Node n = xmlDoc.importNode( m_listsXMLDoc.getDocumentElement(), true  );
      rootE.appendChild( n );
    }
    
    // the alarm
    Element alarmE = xmlDoc.createElement( XML_ALARM );
    m_theAlarm.GetAlarmContents( alarmE, m_dateTimeFormat );
    
    // the event (remember thats it could be an occurrence)
    OTPEvent theEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID( m_theAlarm.GetScheduledForItem() );
    
    // A repeating event stores one series, so a single occurrence is built here whose start is the
    // alarm time and whose end adds GetActualTime, treated as minutes.
    if ( theEvent.GetRecurringInfo().DoesRepeat() == true )
    {
      // This is an occurrence, need to create the occurance with the alarm time 
      EventOccurance evtOccur = new EventOccurance(  );
      evtOccur.SetStartDate( m_theAlarm.GetAlarmTime() );
      
      Calendar myCal = Calendar.getInstance( m_session.GetTimeZone()); 
      myCal.setTime( m_theAlarm.GetAlarmTime() );
      myCal.add( Calendar.MINUTE, theEvent.GetActualTime() );

      evtOccur.SetEndDate( myCal.getTime() );
      theEvent = theEvent.ChangeEventToOccurance( evtOccur );
    }
    
    Element eventE = xmlDoc.createElement( XML_EVENT );
    theEvent.GetEventContents( eventE, m_dateTimeFormat, "", false );
    rootE.appendChild( eventE ); 
    
    // the due information
    Date curTime = new Date( );
    
    // Positive means the start is still ahead and negative means it has passed; the sign is
    // recorded in the past attribute and then dropped.
    long whenDue = theEvent.GetEventStart().getTime() -  curTime.getTime();
    Element dueE = xmlDoc.createElement( XML_DUE );
    if ( whenDue < 0 )
    {
      //it's past
      dueE.setAttribute(XML_PAST, "yes" );
      whenDue = -whenDue;
    }
    else
    { 
      //it's in the future
      dueE.setAttribute(XML_PAST, "no" );
    }
    // Worked example: whenDue of 90,061,000 ms gives days 1, leaving 3,661,000 ms, so hours 1 and
    // minutes (3,661,000 − 3,600,000) / 60,000 = 1; any seconds are discarded.
    int days =  (int)( whenDue/ 1000  / 60 / 60 /24 );
    // What is left after whole days is under 86,400,000, so the int cast keeps it intact.
    int hours =   (int)(  whenDue - (days*86400000L))/ 1000  / 60 / 60 ;
    int minutes = (int)( whenDue - (days*86400000L) -  (hours*3600000) ) / 1000  / 60 ;

    dueE.setAttribute( XML_DAYS , Integer.toString( days ) );
    dueE.setAttribute( XML_HOURS , Integer.toString( hours ) );
    dueE.setAttribute( XML_MINUTES , Integer.toString( minutes ) );
    // The due element goes inside the alarm element, and the alarm element is added to the root
    // after the event, so the event comes first in the output.
    alarmE.appendChild( dueE );
    
    // put the alarm into the XML
    rootE.appendChild( alarmE );
  }
  
  
}
