/*
 * Serves a reminder dialog for a logged-in web client and records what the user chose. A GET with
 * a session and an alarm id renders that alarm through reminder.xsl. If the alarm is not found,
 * the GET instead renders a template page naming the user's next alarm due within ten minutes. A
 * POST either snoozes the alarm or dismisses it, under the database alarm lock, and then answers
 * with that same next-alarm page. m_session and m_alarm are instance state shared by both paths;
 * each path sets them while holding this object's monitor, before generateForm reads them.
 */
package com.dalbetec.otserver.resources;

import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.client.DateRange;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.XSLTHandler;
import com.dalbetec.otserver.web.client.session.ClientSession;
import com.dalbetec.otserver.web.sessions.SessionID;
import com.dalbetec.otserver.web.client.xmlgen.ReminderDialogDisplayGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.forms.URLDecoderException;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.HTTPException;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.ProtocolException;
import org.w3c.tools.resources.StringAttribute;

/**
 * Jigsaw frame that serves both the reminder dialog and the user's answer to it; its state is set
 * per request, not per user.
 */
public class OTPClientReminder extends PostableFrame{

	/**
	 * Registry index of the "name" attribute, filled once by the static block below.
	 */
	protected static int ATTR_NAME = -1;
	
	protected ClientSession m_session = null;
	protected String m_eventAction = "/otweb/OTPClientReminder";
	
	protected OTPAlarm m_alarm = null;


    static {
	//We execute this code only once:
	Class 	frameClass 	= null;
	Attribute nameAttribute = null;

	try {
	    // If this lookup fails the JVM exits, because the attribute cannot be registered without
	    // the class.
	    frameClass = Class.forName("com.dalbetec.otserver.resources.OTPClientReminder");
	} catch (Exception ex) {
	    ex.printStackTrace();
	    System.exit(1);
	}
		
	nameAttribute = new StringAttribute("name", null, 2);
	// Registers a string attribute "name" for this frame class and keeps the index the registry
	// returns.
	ATTR_NAME = AttributeRegistry.registerAttribute(frameClass, nameAttribute);
    }

    /**
     * Builds the dialog by letting ReminderDialogDisplayGenerator fill an empty DOM from m_session
     * and m_alarm, then transforming it with reminder.xsl. Callers must set both fields first and
     * hold this object's monitor. Any IOException produces the not-found text; other exceptions
     * reach the caller.
     */
    protected final HtmlGenerator generateForm() {
		OTPHtmlGenerator g = new OTPHtmlGenerator(OTPServer.GetServer().fAppName + " Reminder");
		g.emitBODYTag(false);
		try{
			File xslFile = new File( getServer().getRootDirectory(), "WWW/otweb/reminder.xsl");
	    	
	    	ReminderDialogDisplayGenerator reminderDialogGen= new ReminderDialogDisplayGenerator(m_session, m_alarm);
	        
	        DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
	        DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
	        Document responseXML = myBuilder.newDocument();
	        reminderDialogGen.CreateXML(responseXML);
	        
	        XSLTHandler myHandler = new XSLTHandler ();
	        String response = myHandler.Transform (responseXML, xslFile);
	        g.append(response);
	    	} catch(IOException e) {
	    		g.append("Error, reminder xsl file not found");
	    	} catch (ParserConfigurationException pce){
	    		g.append("Error, cannot configure document parser - " + pce.toString());
	    	}
		return g;
    }
    
    /**
     * Loads a page template from WWW/otweb and substitutes the alarm id and due time. Both may be
     * empty strings when no alarm is due, which leaves the tokens blank.
     */
    protected HtmlGenerator generateReply(String filename, String alarmID, String due) {
		OTPHtmlGenerator g = new OTPHtmlGenerator(OTPServer.GetServer().fAppName + " Reminder");
		g.emitBODYTag(false);
		try{
			File file = new File( getServer().getRootDirectory(), "WWW/otweb/" + filename);
			String template = OTPUtils.StringFromFile (file);
			template = OTPUtils.ReplaceToken (template, "|[alarmid]|", alarmID);
			template = OTPUtils.ReplaceToken (template, "|[alarmdue]|", due);
			g.append(template);
			
	    	} catch(IOException e) {
	    		g.append("Error, " + filename + " file not found");
	    	}
		return g;
    }

    /**
     * "&" is replaced first so that the entities added afterwards are not escaped again; for
     * example "a<b&c" becomes "a&lt;b&amp;c".
     */
    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    //Answer to a GET Request:
    public Reply get(Request request) throws ProtocolException  {
	try {
	    Reply reply = createDefaultReply(request, 200);
	    //Take a look for arguments:
	    String query = request.getQueryString();
		
	    InputStream in = new ByteArrayInputStream(query.getBytes());
	    URLDecoder data = new URLDecoder(in, getOverrideFlag());
	    data.parse();	   
	    String encodedID = data.getValue("session");
	    String alarmID = data.getValue("alarmid");
	    String filename = "";
	    
	    // The session parameter arrives encoded and must be decoded before the session manager can
	    // look it up.
	    String ID = SessionID.Decode(encodedID);
    	ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
    	if (curSession != null){
    		// Refreshes the session so that an open reminder dialog keeps it from expiring.
    		curSession.KeepActive();
    		OTPAlarm theAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmByUniqueID(alarmID);
            if (theAlarm != null) {
                // Setting the shared fields and rendering inside one synchronized block stops a
                // concurrent handle() from swapping them mid-render.
                synchronized (this) {
                    m_session = curSession;
                    m_alarm = theAlarm;
                    reply.setStream(generateForm());
                }
            } else {	// we check to see if there are any other alarms waiting 
            			// for the user
            	filename = "checkingalarms.html";
            	// The ten-minute window starts at the current time, read in the client's time
            	// zone.
            	Calendar clientCal = Calendar.getInstance(curSession.GetTimeZone());
            	Date from = clientCal.getTime();
            	clientCal.add(Calendar.MINUTE, 10);
            	Date to = clientCal.getTime();
            	DateRange range = new DateRange(from, to);
            	// look though the alarms to see if we find a valid one in the next ten minutes
            
		    	OTPAlarm dueAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmDue(range, curSession.GetUsername());
		    	// Cleared so that the template gets blank values rather than the unknown id when
		    	// no alarm is due.
		    	alarmID = "";
		    	String alarmDue = "";
		    	if (dueAlarm != null)
		    	{
		    		alarmID = dueAlarm.GetUniqueID();
		    		// The due time is sent as milliseconds since the epoch, written as a decimal
		    		// string.
		    		alarmDue = Long.toString(dueAlarm.GetNextAlarmTime().getTime());
		    	}
            	reply.setStream(generateReply(filename, alarmID, alarmDue));
            }
        }
        else{
        	HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.emitBODYTag(false);
    		String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
    		g.append(response);
			reply.setStream(g);
        }
	//Always has to set:
	reply.setNoCache();
	return reply;
	} catch (URLDecoderException e) {
	    // Undecodable form data is rejected with a 400 that is thrown, not returned.
	    Reply error = request.makeReply(400);
	    error.setContent("Invalid request:"+
			     "unable to decode form data.");
	    throw new HTTPException(error);
	} catch (java.io.IOException e) {
	    Reply error = request.makeReply(400);
	    error.setContent("Invalid request: "+
			     "unable to read form data.");
	    throw new HTTPException(error);	    
	} catch (Exception e) {
		// Any other failure becomes a 500 page that shows the exception text.
		Reply reply = createDefaultReply(request, 500);
        HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
		g.emitBODYTag(false);
		g.append(e.toString());
		reply.setStream(g);
		reply.setNoCache();
		return reply;
	}
    }

    //Answer to a POST Request:
    public synchronized Reply handle(Request request, URLDecoder data){
    	// Synchronized because this method writes m_session and m_alarm, which generateForm also
    	// reads.
    	Reply reply = createDefaultReply(request, 200);
	    try {
    	String sessionID = data.getValue("sessionid");
    	String alarmID = data.getValue("alarmid");
    	String response = data.getValue("Choice");
    	String filename = "";
    	
    	String ID = SessionID.Decode(sessionID);
    	ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
    	if (curSession != null){
    		m_session = curSession;
    		try {
	    		// All alarm reads and writes below happen under the database alarm lock; the
	    		// finally block always releases it, even when parsing or committing throws.
	    		OTPServer.GetServer().GetDBAccess().LockAlarms(true);
	    		m_alarm = OTPServer.GetServer().GetDBAccess().GetAlarmByUniqueID(alarmID);
	    		if (m_alarm != null)
	    		{
	    			if (response.equals("Snooze"))
	    			{
			    		Calendar clientCal = Calendar.getInstance(curSession.GetTimeZone());
	    				String snoozeDays = data.getValue("alarmdays");
	    				String snoozeHours = data.getValue("alarmhours");
	    				String snoozeMins = data.getValue("alarmminutes");
	    				// The snooze fields are combined into minutes. For example, days=1,
	    				// hours=2 and minutes=30 give 1440+120+30 = 1590. A non-numeric field
	    				// throws and ends in the 500 page.
	    				int addMinutes =  (Integer.parseInt(snoozeDays)*24*60) + (Integer.parseInt(snoozeHours)*60) + Integer.parseInt(snoozeMins);
	    				
	    				// The snooze counts from now in the client's time zone, not from the
	    				// alarm's earlier due time.
	    				clientCal.add(Calendar.MINUTE, addMinutes);
	    				m_alarm.SetNextAlarmTime(clientCal.getTime());
	    				// Revised() is called before CommitToDB, as in every commit of an alarm
	    				// here.
	    				m_alarm.Revised();
	    				m_alarm.CommitToDB();
	    			} else {										// if not then dismiss it
	    				// Any choice other than "Snooze" counts as a dismissal, which works on the
	    				// event the alarm is scheduled for.
	    				OTPEvent theEvent = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(m_alarm.GetScheduledForItem());
	    				if (theEvent != null)
	    				{
	    					boolean bDone = true;
	    					// is this a recurring event ?
	    					if (theEvent.GetRecurringInfo().DoesRepeat())
	    					{ 
	    						// we need to set the new alarm time 
	    						if (m_alarm.SetNextAlarmTime(theEvent, true))
	    						{
		    						m_alarm.Revised();
		    						m_alarm.CommitToDB();
		    						bDone = false;
	    						}
	    					}
	    					if (bDone)
		    				{
	    						// A reconciled value of 2, or no other email alarms, lets the
	    						// alarm be deleted; otherwise it is kept and flagged with 1.
	    						if (m_alarm.GetReconciled() == 2 || !m_alarm.OtherEmails(false))
		    					{
		    						// if alarm has been reconciled or there are no other email alarms
		    						// then we will assume it has been read by the user
		    						m_alarm.RemoveFromDB();
		    					} else {
		    						// we need to mark the alarm as reconciled so that the desktop app knows about it
		    						m_alarm.SetReconciled((short) 1);
		    						m_alarm.CommitToDB();
		    					}
		    					// The event's revision is bumped and the server told of the
		    					// change, even though only its alarm changed.
		    					theEvent.SetRevision(theEvent.GetRevision()+1);
		    					theEvent.CommitToDB();
		    					OTPServer.GetServer().EventsChanged();
		    				}
	    				} else {
	    					// An alarm whose event no longer exists is simply deleted.
	    					m_alarm.RemoveFromDB();
	    				}
    				}
    				
    			} else {
    				if (response.equals("Snooze"))
    				{
    					filename = "missingalarm.html";
    				} else {
    					filename = "checkingalarms.html";
    				}
    			}
    			 
	    		
			} finally {
	    		OTPServer.GetServer().GetDBAccess().UnlockAlarms();
	    	}
	    		
	    	// Called after the lock is released, on every path that had a live session.
	    	OTPServer.GetServer().AlarmsChanged();
					
	    	filename = "checkingalarms.html";
	    	Calendar clientCal = Calendar.getInstance(curSession.GetTimeZone());
	    	Date from = clientCal.getTime();
	    	clientCal.add(Calendar.MINUTE, 10);
	    	Date to = clientCal.getTime();
	    	DateRange range = new DateRange(from, to);
	    	// look though the alarms to see if we find a valid one in the next ten minutes
	    
	    	OTPAlarm dueAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmDue(range, m_session.GetUsername());
	    	alarmID = "";
	    	String alarmDue = "";
	    	if (dueAlarm != null)
	    	{
	    		alarmID = dueAlarm.GetUniqueID();
	    		alarmDue = Long.toString(dueAlarm.GetNextAlarmTime().getTime());
	    	}
	    	reply.setStream(generateReply(filename, alarmID, alarmDue));
	    	
	    	
	    	
    	}
        else{
        	HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.emitBODYTag(false);
    		response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
    		g.append(response);
			reply.setStream(g);
        }
	    } catch (Exception e) {
		// The 200 reply is replaced by a 500 that shows the exception text, escaped so that it
		// renders as plain text.
		reply = createDefaultReply(request, 500);
        HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
		g.emitBODYTag(false);
		g.append(escapeHtml(e.toString()));
		reply.setStream(g);
	    }
    
	//Always has to set:
	reply.setNoCache();
	return reply;

    }
}
