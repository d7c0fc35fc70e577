/*
 * Builds the XML for the dialog about editing a recurring event. The constructor keeps the date,
 * event id, offsets and view as strings and picks the form action from the two offsets. CreateXML
 * lets the superclass build its document and then copies those five values as attributes onto the
 * action element.
 */
package com.dalbetec.otserver.webclient.xmlgen;

import com.dalbetec.otserver.webclient.session.ClientSession;

import org.w3c.dom.Document;

public class AskRecurDialogDisplayGenerator extends DialogDisplayGenerator {

	/* ---------- Constants --------------- */
	public static final String XML_EVENTID = "eventid";
	public static final String XML_DATE = "date";
	public static final String XML_STARTOFFSET = "startoffset";
	public static final String XML_LENGTHOFFSET = "lengthoffset";
	public static final String XML_VIEW = "view";
	
	public AskRecurDialogDisplayGenerator(ClientSession session, String date, String eventid, String startoffset, String lengthoffset, String view )
	{
		super(session);
		m_date = date;
		m_eventid = eventid;
		m_startoffset = startoffset;
		m_lengthoffset = lengthoffset;
		
		// parseInt throws NumberFormatException for a null or non-numeric offset, so the generator
		// is never built with such input.
		int soffset = Integer.parseInt(m_startoffset);
		int loffset = Integer.parseInt(m_lengthoffset);
		
		// Both offsets zero or below pick the edit action. For example, "0" and "0" go to
		// OTPClientEditEvent, while "0" and "30" go to OTPClientChangeEvent.
		if(soffset <= 0 && loffset <=0)
			m_action = "/otweb/OTPClientEditEvent";
		else
			m_action = "/otweb/OTPClientChangeEvent";
		
		m_view = view;
	}
	
	public String GetRootName()
	{
		return "askrecurdialog";
	}
	
	public String GetAction()
	{
		return m_action;		
	}
	public String GetDisplayName()
	{
		return "Edit Recurring";
	}
  public void CreateXML(Document xmlDoc)
  {
  	super.CreateXML(xmlDoc);

  	// The offsets are written out as the original strings, not the parsed numbers.
  	m_actionElement.setAttribute(XML_DATE, m_date);
  	m_actionElement.setAttribute(XML_EVENTID, m_eventid);
  	m_actionElement.setAttribute(XML_STARTOFFSET, m_startoffset);
  	m_actionElement.setAttribute(XML_LENGTHOFFSET, m_lengthoffset);
  	m_actionElement.setAttribute(XML_VIEW, m_view);
  }
	private String m_date;
	private String m_eventid;
	private String m_action;
	private String m_startoffset;
	private String m_lengthoffset;
	private String m_view;

}
