/*
 * Builds the XML for a dialog that asks how to edit a recurring event. The constructor stores the
 * date, event id, offsets and view as strings, and parses the two offsets to choose which servlet
 * path the dialog form posts to. CreateXML lets the base dialog build its content first, then
 * copies the five stored strings as attributes onto the inherited action element.
 */
package com.dalbetec.otserver.web.client.xmlgen;

import com.dalbetec.otserver.web.client.session.ClientSession;

import org.w3c.dom.Document;

/**
 * <p>Title: AskRecurDialogDisplayGenerator</p>
 *
 * <p>Description: Generates the ask recur dialog
 * </p>
 *
 */
public class AskRecurDialogDisplayGenerator extends DialogDisplayGenerator
{
  /**
   * Attribute names written onto the action element by CreateXML; the form target itself comes
   * from GetAction.
   */
  public static final String XML_EVENTID = "eventid";
  public static final String XML_DATE = "date";
  public static final String XML_STARTOFFSET = "startoffset";
  public static final String XML_LENGTHOFFSET = "lengthoffset";
  public static final String XML_VIEW = "view";

  private String m_date;
  private String m_eventid;
  private String m_action;
  private String m_startoffset;
  private String m_lengthoffset;
  private String m_view;

  public AskRecurDialogDisplayGenerator(ClientSession session,
                                        String date,
                                        String eventid,
                                        String startoffset,
                                        String lengthoffset,
                                        String view)
  {
    super(session);
    m_date = date;
    m_eventid = eventid;
    m_startoffset = startoffset;
    m_lengthoffset = lengthoffset;

    // Both offsets must be integer strings: null or text such as "abc" makes Integer.parseInt
    // throw NumberFormatException and construction fails. The strings kept above are still what go
    // into the XML. For example, "0" and "15" give a non-zero length offset and pick the
    // change-event action.
    int soffset = Integer.parseInt(m_startoffset);
    int loffset = Integer.parseInt(m_lengthoffset);

    // Any non-zero start or length offset routes the form to the change-event action; zero
    // offsets go to the plain edit action.
    if ((soffset != 0) || (loffset != 0))
      m_action = "/otweb/OTPClientChangeEvent";
    else
      m_action = "/otweb/OTPClientEditEvent";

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
    // The base call must come first, because the attributes below are set on m_actionElement from
    // the superclass.
    super.CreateXML(xmlDoc);

    m_actionElement.setAttribute(XML_DATE, m_date);
    m_actionElement.setAttribute(XML_EVENTID, m_eventid);
    m_actionElement.setAttribute(XML_STARTOFFSET, m_startoffset);
    m_actionElement.setAttribute(XML_LENGTHOFFSET, m_lengthoffset);
    m_actionElement.setAttribute(XML_VIEW, m_view);
  }
}
