/*
 * Extends the lock response by appending the contact as a contact element under the document root.
 * The contact fills that element itself, using the session user name and the inherited date
 * formats.
 */
package com.dalbetec.otserver.webclient.xmlgen;

import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.utils.LockResult;
import com.dalbetec.otserver.webclient.session.ClientSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ContactLockGenerator extends LockGenerator {

	/* ---------- Constants --------------- */
	public static final String XML_CONTACT = "contact";
	public static final String HTTP_LOGGEDUSER = "loggeduser";
	
	public ContactLockGenerator(ClientSession session, LockResult lockResult, OTPContact contact )
	{
		super(session, lockResult);
		// The contact must not be null, because CreateXML calls GetContactContents on it without a
		// check.
		m_contact = contact;
	}
	

  public void CreateXML(Document xmlDoc)
  {
  	super.CreateXML(xmlDoc);
 	// The root is read after the superclass has built the document, so the contact is appended
 	// after the superclass's elements.
 	Element rootE = xmlDoc.getDocumentElement();
  	
  	// send the contact
  	String sessionUsername = m_session.GetUsername();
  	
 		Element contactE = xmlDoc.createElement(XML_CONTACT);
		m_contact.GetContactContents(contactE, m_dateTimeFormat, m_dateFormat, sessionUsername);
 		
 		rootE.appendChild(contactE);
  	
  }

  private OTPContact m_contact;
}
