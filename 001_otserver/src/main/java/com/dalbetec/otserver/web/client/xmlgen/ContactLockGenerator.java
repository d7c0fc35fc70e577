/*
 * Adds a contact to a lock result message. The base lock generator writes its result content
 * first. Then the contact passed in is written as a contact element under the document root, using
 * the inherited date formats and the session user name.
 */
package com.dalbetec.otserver.web.client.xmlgen;

import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.utils.LockResult;
import com.dalbetec.otserver.web.client.session.ClientSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>Title: ContactLockGenerator</p>
 *
 * <p>Description: Display generator to produce a result message with a contact
 * </p>
 *
 */
public class ContactLockGenerator extends LockGenerator
{
  public static final String XML_CONTACT = "contact";
  public static final String HTTP_LOGGEDUSER = "loggeduser";

  private OTPContact m_contact;

  public ContactLockGenerator(ClientSession session,
                              LockResult lockResult,
                              OTPContact contact)
  {
    super(session, lockResult);

    m_contact = contact;
  }

  public void CreateXML(Document xmlDoc)
  {
    // After the lock result comes the contact element, appended as the last child of the root.
    super.CreateXML(xmlDoc);

    Element rootE = xmlDoc.getDocumentElement();
    String sessionUsername = m_session.GetUsername();

    Element contactE = xmlDoc.createElement(XML_CONTACT);
    // m_contact must not be null here, because it is dereferenced without a check.
    m_contact.GetContactContents(contactE, m_dateTimeFormat,
                                 m_dateFormat, sessionUsername);
    rootE.appendChild(contactE);
  }
}
