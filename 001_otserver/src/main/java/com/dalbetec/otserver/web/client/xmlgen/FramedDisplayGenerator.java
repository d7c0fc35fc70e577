/*
 * Builds the XML for a framed page as four param elements under the base HTTP params element. The
 * view param holds the frame name, main view, width and height. The titlebar param names a
 * schedule bar for the four schedule views and a contact bar otherwise. The date param holds the
 * requested date reformatted, or today when none is given or it cannot be parsed. The contact
 * param holds the command.
 */
package com.dalbetec.otserver.web.client.xmlgen;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.web.client.session.ClientSession;

import java.text.ParseException;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Frame generator configured by the constructor and two optional setters, which must be called
 * before CreateXML to take effect.
 */
public class FramedDisplayGenerator extends ClientSessionDisplayGenerator
{
   public static final String HTTP_VIEW = "view";
   public static final String HTTP_TITLEBAR = "titlebar";
   public static final String HTTP_DATE = "date";
   public static final String HTTP_CONTACT = "contact";
   
   public static final String XML_MAINVIEW = "mainview";
   public static final String XML_WIDTH = "width";
   public static final String XML_HEIGHT = "height";
   public static final String XML_COMMAND = "command";
   
   private String m_mainView;
   private String m_width;
   private String m_height;
   private String m_viewName;
   private String m_requestedDate;
   private String m_command;
   private SimpleDateFormat m_dateFormat;
   
   /**
    * The fields are reset to empty strings and then overwritten by the arguments. mainView must
    * not be null, because CreateXML calls equals on it.
    */
   public FramedDisplayGenerator(ClientSession session, String name, String mainView, String width, String height)
   {
      super(session);
      m_mainView = "";
      m_width = "";
      m_height = "";
      m_viewName = "";
      m_requestedDate = "";
      m_command = "";
      m_dateFormat = null;
      m_viewName = name;
      m_mainView = mainView;
      m_width = width;
      m_height = height;
      // One formatter in the session's calendar is used both to parse the requested date and to
      // write the date param, so input is expected in the same abbreviated-month form.
      m_dateFormat = new SimpleDateFormat("MMM dd, yyyy");
      Calendar clientCal = Calendar.getInstance(m_session.GetTimeZone());
      m_dateFormat.setCalendar(clientCal);
   }

   public String GetRootName()
   {
      return "frame";
   }
   
   public void SetRequestedDate(String date)
   {
      m_requestedDate = date;
   }
   
   public void SetCommand(String command)
   {
      m_command = command;
   }
   
   public void CreateXML(Document xmlDoc)
   {
      super.CreateXML(xmlDoc);
      Element paramE = xmlDoc.createElement("param");
      paramE.setAttribute("name", "view");
      paramE.setAttribute("value", m_viewName);
      paramE.setAttribute(XML_MAINVIEW, m_mainView);
      paramE.setAttribute(XML_WIDTH, m_width);
      paramE.setAttribute(XML_HEIGHT, m_height);
      m_httpParamsElement.appendChild(paramE);
      paramE = xmlDoc.createElement("param");
      paramE.setAttribute("name", "titlebar");
      String titlebar;
      // Only the day, week, month and planner views get the schedule bar; any other main view gets
      // the contact bar.
      if(m_mainView.equals("OTPClientDay") || m_mainView.equals("OTPClientWeek")
            || m_mainView.equals("OTPClientMonth") || m_mainView.equals("OTPClientPlanner"))
         titlebar = "schedulebar.html";
      else
         titlebar = "contactbar.html";
      paramE.setAttribute("value", titlebar);
      m_httpParamsElement.appendChild(paramE);
      paramE = xmlDoc.createElement("param");
      paramE.setAttribute("name", "date");
      Calendar cal = Calendar.getInstance(m_session.GetTimeZone());
      // A null or empty requested date leaves the calendar at the current time.
      if(m_requestedDate != null && m_requestedDate.equals("") == false)
      {
         try
         {
            // A ParseException is ignored, so an unreadable date silently falls back to today.
            Date reqDate = m_dateFormat.parse(m_requestedDate);
            cal.setTime(reqDate);
         } catch (ParseException e)
         {
         }
      }
      // The value is always re-formatted through the same pattern, whatever form the parsed input
      // took.
      paramE.setAttribute("value", m_dateFormat.format(cal.getTime()));
      m_httpParamsElement.appendChild(paramE);
      paramE = xmlDoc.createElement("param");
      paramE.setAttribute("name", "contact");
      // The contact param carries its command in a "command" attribute and has no value attribute.
      paramE.setAttribute("command", m_command);
      m_httpParamsElement.appendChild(paramE);
   }
}
