/*
 * Builds the XML parameters for a framed page: the view with its size, the title bar to load, the
 * date to show, and a contact command. Values set through the constructor and the two setters are
 * turned into "param" children of the inherited HTTP params element when CreateXML runs. The
 * setters therefore need to be called before CreateXML.
 */
package com.dalbetec.otserver.webclient.xmlgen;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.dalbetec.otserver.webclient.session.ClientSession;

import java.text.ParseException;
import java.util.Date;

public class FramedDisplayGenerator extends SessionDisplayGenerator
{
	// HTTP params for initialization
	public final static String HTTP_VIEW = "view";
	public final static String HTTP_TITLEBAR = "titlebar";
	public final static String HTTP_DATE = "date";
	public final static String HTTP_CONTACT = "contact";

	// Params for this action
	public final static String XML_MAINVIEW = "mainview";
	public final static String XML_WIDTH = "width";
	public final static String XML_HEIGHT = "height";
	public final static String XML_COMMAND = "command";
	
	private String m_mainView = "";
	private String m_width = "";
	private String m_height = "";
	private String m_viewName = "";
	private String m_requestedDate = "";
	private String m_command = "";
	private SimpleDateFormat m_dateFormat = null;
	
	public FramedDisplayGenerator(ClientSession session, String name, String mainView, String width, String height)
	{
		super(session);
		m_viewName = name;
		m_mainView = mainView;
		m_width = width;
		m_height = height;
		// The date format uses the client's time zone, so parsing and formatting in CreateXML both
		// take place in the client's calendar.
		m_dateFormat = new SimpleDateFormat(LockGenerator.DATE_PATTERN);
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
	
	public void CreateXML(org.w3c.dom.Document xmlDoc)
	{
		super.CreateXML(xmlDoc);
		
		org.w3c.dom.Element paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name","view");
		paramE.setAttribute("value",m_viewName);
		paramE.setAttribute(XML_MAINVIEW,m_mainView);
		paramE.setAttribute(XML_WIDTH,m_width);
		paramE.setAttribute(XML_HEIGHT,m_height);
		m_httpParamsElement.appendChild(paramE);
		
		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name","titlebar");
		// Schedule views get the schedule bar, everything else the contact bar
		String titlebar;
		// Only the day, week, month and planner views get the schedule bar. Every other main view,
		// including an empty one, gets the contact bar.
		if(m_mainView.equals("OTPClientDay") || m_mainView.equals("OTPClientWeek") 
						|| m_mainView.equals("OTPClientMonth") || m_mainView.equals("OTPClientPlanner"))
		{
			titlebar = "schedulebar.html";
		}
		else
		{
			titlebar = "contactbar.html";
		}
		paramE.setAttribute("value",titlebar);
		m_httpParamsElement.appendChild(paramE);

		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name","date");
		Calendar cal =  Calendar.getInstance(m_session.GetTimeZone());
		// A null or empty requested date means today. An unparsable date is ignored and also falls
		// back to today's date in the client's zone.
		if(m_requestedDate != null && !m_requestedDate.equals(""))
		{
			try{
				Date reqDate = m_dateFormat.parse(m_requestedDate);
				cal.setTime(reqDate);
			}catch(ParseException pe){}
		}
		// A date that parses is formatted again with the same pattern, so the client always
		// receives one consistent date format.
		paramE.setAttribute("value",m_dateFormat.format(cal.getTime()));
		m_httpParamsElement.appendChild(paramE);

		paramE = xmlDoc.createElement("param");
		paramE.setAttribute("name",HTTP_CONTACT);
		// The command is empty unless SetCommand was called.
		paramE.setAttribute(XML_COMMAND,m_command);
		m_httpParamsElement.appendChild(paramE);
	}	
}
