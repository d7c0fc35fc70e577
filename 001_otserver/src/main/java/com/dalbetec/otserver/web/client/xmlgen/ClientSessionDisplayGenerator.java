/*
 * Extends the shared session XML by adding the client's uid as an attribute of the session
 * parameter element. It also exposes the client session's display and publish preference objects
 * to subclasses.
 */
package com.dalbetec.otserver.web.client.xmlgen;

import com.dalbetec.otserver.db.objects.WebClientPrefs;
import com.dalbetec.otserver.db.objects.WebClientPublishPrefs;
import com.dalbetec.otserver.web.client.session.ClientSession;
import com.dalbetec.otserver.web.xmlgen.SessionDisplayGenerator;

import org.w3c.dom.Document;

/**
 * <p>Title: ClientSessionDisplayGenerator</p>
 *
 * <p>Description: adds client specific info to XML as well as preference objects
 * </p>
 *
 */
public class ClientSessionDisplayGenerator extends SessionDisplayGenerator
{
  public static final String XML_UID = "uid";

  public ClientSessionDisplayGenerator(ClientSession session)
  {
    super(session);
  }

  public void CreateXML(Document xmlDoc)
  {
    super.CreateXML(xmlDoc);

    // With no session the uid stays an empty string, so the uid attribute is always written.
    String uid = "";

    if (m_session != null)
      uid = ((ClientSession)m_session).GetUID();

    m_sessionParam.setAttribute(XML_UID, uid);
  }

  public WebClientPrefs GetPrefs()
  {
    // Both preference getters cast m_session with no null check, so they need a non-null
    // ClientSession.
    return ((ClientSession)m_session).GetPrefs();
  }

  public WebClientPublishPrefs GetPubPrefs()
  {
    return ((ClientSession)m_session).GetPubPrefs();
  }
}
