package com.dalbetec.otserver.resources;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.AlarmEmailInfo;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.apptsched.session.OnlineSession;
import com.dalbetec.otserver.web.sessions.SessionID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serializer.DOMSerializer;
import org.apache.xml.serializer.OutputPropertiesFactory;
import org.apache.xml.serializer.Serializer;
import org.apache.xml.serializer.SerializerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;
import org.w3c.www.mime.MimeType;

//===================================
// OTOSReminder frame
//===================================
public class OTOSReminder extends PostableFrame
{
	protected static int ATTR_NAME = -1;
	
	protected static int ACTION_LOGIN = 0;
	
	protected OnlineSession m_session = null;
	protected OTPEvent m_event = null;
	protected String m_browserName = "";
	
	public static final int UNIT_MINUTES = 0;
	public static final int UNIT_HOURS = 1;
	public static final int UNIT_DAYS = 2;
	public static final int UNIT_WEEKS = 3;
	public static final int UNIT_MONTHS = 4;
	
	protected int m_advanceNotice = 30;
	protected int m_advanceUnits = UNIT_MINUTES;
	
   static
   {
      Class clazz = null;
      Attribute attribute = null;
      
      try
      {
         clazz = Class.forName("com.dalbetec.otserver.resources.OTOSReminder");
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
         System.exit(1);
      }
   
      attribute = new StringAttribute("name", null, Attribute.EDITABLE);
   
      ATTR_NAME = AttributeRegistry.registerAttribute(clazz, attribute);
   }
 
   protected HtmlGenerator  generateReply(String msg)
   {
      HtmlGenerator  g = new HtmlGenerator("Found Events");
      g.emitBODYTag(false);
      g.append(msg);
      return g;
   }
 
   //------------------------------------------------------------------------
   // Overriding method 'get'
   //------------------------------------------------------------------------
   
   public Reply get(Request request)
   {
      Reply reply = createDefaultReply(request, 200);
    
      reply.setStream(generateReply(null));
    
      reply.setNoCache();
      return reply;
   }
 
   //------------------------------------------------------------------------
   // Overriding method 'handle'
   //------------------------------------------------------------------------
   
   public Reply handle(Request request, URLDecoder data)
   {
      Reply reply = createDefaultReply(request, 200);
      OTPHtmlGenerator g = new OTPHtmlGenerator("Reminder", MimeType.TEXT_XML);
      g.emitBODYTag(false);
      
      // Read the request parameters
      String sessionid = data.getValue("session");
      String alarmaction = data.getValue("alarmaction");
      
      // Find the associated session
      String ID = SessionID.Decode(sessionid);
      
      try
      {
         DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
         DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
         Document responseXML = myBuilder.newDocument();
         Element root = responseXML.createElement("result");
         
         int nRetValue = 0; // No error
         
         OnlineSession curSession = null;
         
         // Find the associated session data
         curSession = OTPServer.GetServer().GetOnlineSchedManager().GetSession(ID);
         
         if (curSession == null && !alarmaction.equals("test"))
         {
            nRetValue = 4; // Session not found
         }	
         else
         {
            m_session = curSession;
            
            // Even if this is a test, if the session still exists we should keep it alive
            if (curSession != null)
            {
               curSession.KeepActive();
            }
            
            String alarmid = data.getValue("alarmid");

            String eventid = data.getValue("eventid");
            OTPEvent event = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(eventid);

            if (alarmaction.equals("delete"))
            {
            	// If we're deleting the alarm, get the alarm and delete it
            	OTPAlarm userAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmByUniqueID(alarmid);
            	OTPContact contact = OTPServer.GetServer().GetDBAccess().GetContactByEmail(curSession.GetEmail());
            	if (userAlarm != null && contact != null && contact.GetID().equals(userAlarm.GetScheduledFor()))
            	{
            		// Remove the alarm for the event; only the logged in contact's own alarm
            		userAlarm.RemoveFromDB();
            		OTPServer.GetServer().AlarmsChanged();
            	}
            	
            	// Increment the revision number
            	if (event != null && contact != null)
            	{
	            	event.SetRevision(event.GetRevision() + 1);
	            	
	            	// Mark it as modified
	   		      event.Modified();
	   		      event.SetEventModifiedBy(contact.GetCreatedBy()); // Set to logged in user, not event creator
	   		      Calendar curCal = Calendar.getInstance(curSession.GetTimeZone());
	   		      event.SetModifiedDate(curCal.getTime());
	   		      
	               // Put the event back in the database
	               event.CommitToDB();
	               
   		      	// Notify the server that we need to flush the cache
   		      	OTPServer.GetServer().EventsChanged();
            	}
            	else if (event == null)
            	{
            		nRetValue = 2; // Couldn't find event
            	}
            	else
            	{
               	nRetValue = 3; // Couldn't find contact
            	}
            }
            else
            {
            	// Get the parameters for the alarm
            	String notice = data.getValue("timebefore");
            	m_advanceNotice = Integer.parseInt(notice);
            	String advanceUnits = data.getValue("timeunits");
            	m_advanceUnits = Integer.parseInt(advanceUnits);
   	         
   	   		if (event != null)
   	         {
   		      	OTPAlarm userAlarm;
   		      	
               	// Find the associated alarm, if one was passed in
               	if (alarmid.equals("0"))
               	{
               		userAlarm = new OTPAlarm();
               		userAlarm.InitID();
	               	if (event.DoesRepeat())
	               	{
		               	// For a repeating event, use the occurrence date sent by the client
		                  String date = data.getValue("eventdate");
		                  
		                  // The string from the XML document will be of the following format MMM dd, yyyy
		                  
		                  // Set up the date parser using the user's time zone
		                  Calendar clientCal = (curSession != null) ? Calendar.getInstance(curSession.GetTimeZone()) : Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
		               	SimpleDateFormat clientDateFormat = new SimpleDateFormat("MMM dd, yyyy");
		               	clientDateFormat.setCalendar(clientCal);
		               	
		               	// Convert the date, falling back to now if it doesn't parse correctly
		               	Date occurDate = null;
		               	try
		               	{
		               		occurDate = clientDateFormat.parse(date);
		               	}
		               	catch (ParseException pe)
		               	{
		               		occurDate = new Date();
		               		OTPUtils.Log("Bad date format in reminder command!!!", 2);
		               	}
		               	
		               	// We finally have a date to work with!!!
		               	clientCal.setTime(occurDate);
		               	
		               	// Store the occurrence date plus the time of day of the event's start
		               	Date start = event.GetEventStart();
		               	Calendar otherClientCal = (curSession != null) ? Calendar.getInstance(curSession.GetTimeZone()) : Calendar.getInstance(OTPServer.GetServer().GetTimeZone());
		               	otherClientCal.setTime(start);
		               	clientCal.add(Calendar.HOUR_OF_DAY, otherClientCal.get(Calendar.HOUR_OF_DAY));
		               	clientCal.add(Calendar.MINUTE, otherClientCal.get(Calendar.MINUTE));
		               	event.SetEventStart(clientCal.getTime());
		               	
		               	// Do the same for the end
		               	Date end = event.GetEventEnd();
		               	clientCal.setTime(occurDate);
		               	otherClientCal.setTime(end);
		               	clientCal.add(Calendar.HOUR_OF_DAY, otherClientCal.get(Calendar.HOUR_OF_DAY));
		               	clientCal.add(Calendar.MINUTE, otherClientCal.get(Calendar.MINUTE));
		               	event.SetEventEnd(clientCal.getTime());
	               		
	               		// Since this is a single occurrence, reset the recurring info
		               	event.GetRecurringInfo().m_HowOften = 0;
	               	}
               	}
               	else
               	{
               		userAlarm = OTPServer.GetServer().GetDBAccess().GetAlarmByUniqueID(alarmid);
               		if (userAlarm == null)
               		{
               			userAlarm = new OTPAlarm();
               			userAlarm.InitID();
               			alarmid = "0";
               		}
               	}
               	
               	// Now pass off the parameters to the current alarm
      			int advanceNotice = m_advanceNotice;
      			switch (m_advanceUnits)
      			{
      				case UNIT_HOURS:
      					advanceNotice = m_advanceNotice * 60;
      					break;
      				case UNIT_DAYS:
      					advanceNotice = m_advanceNotice * 24 * 60;
      					break;
      				case UNIT_WEEKS:
      					advanceNotice = m_advanceNotice * 7 * 24 * 60;
      					break;
      				case UNIT_MONTHS:
      					advanceNotice = m_advanceNotice * 30 * 24 * 60;
      					break;
      			}

      			userAlarm.SetAdvanceNotice(advanceNotice);
      			
            	// Find out if we can actually set an alarm this far in the future
      			if (userAlarm.SetNextAlarmTime(event, false))
      			{
      				if (alarmaction.equals("save"))
      				{
               			OTPContact contact = OTPServer.GetServer().GetDBAccess().GetContactByEmail(curSession.GetEmail());
		               	if (contact != null && (alarmid.equals("0") || contact.GetID().equals(userAlarm.GetScheduledFor())))
		               	{
	               			// Save this alarm
	               			userAlarm.SetAdvanceNotice(advanceNotice);
			               	if (alarmid.equals("0"))
			               	{
			               		// For new alarms, we need to set the alarm with the contact information
				               	userAlarm.SetAlarmTime(event.GetEventStart());
				               	userAlarm.SetEmailAlarmTime(event.GetEventStart());
				               	userAlarm.SetScheduledBy(contact.GetID());
				               	userAlarm.SetScheduledByType(OTPAlarm.kContact);
				               	userAlarm.SetScheduledFor(contact.GetID());
				               	userAlarm.SetScheduledForType(OTPAlarm.kContact);
				               	userAlarm.SetScheduledForItem(event.GetEventID());
				               	userAlarm.DisplayAlarm(false);
				               	userAlarm.EmailAlarm(true);
							}
			               	// Recompute the alarm time now that the alarm is filled in
			               	boolean bCanSetAlarm = userAlarm.SetNextAlarmTime(event, false);
			               	if (bCanSetAlarm)
			               	{
			               		if (alarmid.equals("0"))
			                     {
			               			// For new alarms, we need to schedule it via email
			               			Vector<AlarmEmailInfo> alarmEmailList = new Vector<AlarmEmailInfo>();
			               			AlarmEmailInfo info = new AlarmEmailInfo(contact.GetID(), OTPAlarm.kSendToContact);
			               			alarmEmailList.add(info);
			               			userAlarm.SetEmailAlarmList(alarmEmailList);
			               		}
			               		else
			               		{
			               			// Mark the alarm as modified
			               		   Calendar curCal = Calendar.getInstance(curSession.GetTimeZone());
			               		   userAlarm.SetScheduledOn(curCal.getTime());
			               		   
			               			// Increment the revision number
			               			userAlarm.SetRevision(userAlarm.GetRevision() + 1);
			               		}
			               			
								// Now that we've set the new alarm time and alarm information, recommit to DB
			               		userAlarm.CommitToDB();
			               		
			               		// Notify the server that we need to flush the cache
			         		   OTPServer.GetServer().AlarmsChanged();
			         		   
			         		   // Save the alarm id to the response
			         		   root.setAttribute("alarmid", userAlarm.GetUniqueID());
					         }
      					else
      					{
	               			nRetValue = 1; // Couldn't create alarm
      					}
		               }
		               else
		               {
                     	nRetValue = 3; // Couldn't find contact, or the alarm is not the contact's
		               }
      				}
	         	}
	         	else
	         	{
   		      	nRetValue = 1; // Couldn't create alarm
	         	}
   	      }
   	      else
   	      {
               nRetValue = 2; // Couldn't find event
   	      }
            }
         }

         // Create the return xml and add it to the outgoing message
         root.setAttribute("retvalue", Integer.toString(nRetValue));
         responseXML.appendChild(root);
         Properties props = OutputPropertiesFactory.getDefaultMethodProperties("xml");
         Serializer ser = SerializerFactory.getSerializer(props);
         ByteArrayOutputStream outStream = new ByteArrayOutputStream();
         ser.setOutputStream(outStream);
         DOMSerializer dser = ser.asDOMSerializer();
         dser.serialize(responseXML);
         String response = outStream.toString("iso-8859-1");
         
         // This is just a return message for the client, not a page to be viewed by anyone
         g.append(response);
      }
      catch (IOException e)
      {
         g.append("Error, io exception during xml creation");
      }
      catch (ParserConfigurationException pce)
      {
         g.append("Error, cannot configure document parser - " + pce.toString());
      }
      
      reply.setStream(g);
    
      reply.setNoCache();
      return reply;
   }   

}

//============================================
// End of OTOSReminder class
//============================================
