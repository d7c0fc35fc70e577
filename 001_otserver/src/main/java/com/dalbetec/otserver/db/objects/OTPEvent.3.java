package com.dalbetec.otserver.db.objects;

import com.ibm.icu.text.SimpleDateFormat;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.importexport.EventLabel;
import com.dalbetec.otserver.db.importexport.XMLElement;
import com.dalbetec.otserver.db.importexport.XMLString;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.OTPUtils;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Calendar event that can be written out in several XML shapes: a full export with every stored
 * field, a view for a logged-in user, a short summary, and a view used from a contact.
 */
public class OTPEvent extends DBObject implements Comparable
{
  private String m_eventName;
  private Date m_eventStart;
  private Date m_eventEnd;
  private Date m_eventCreated;
  private Date m_eventModified;
  private String m_eventLocation;
  private String m_eventID;
  private String m_eventAgenda;
  private String m_eventLink;
  private String m_Custom1;
  private String m_Custom1Name;
  private String m_Custom2;
  private OTPUser m_eventCreator;
  private OTPUser m_eventModifiedBy;
  private EventLabel m_oldEventLabel;
  private OTPLabel m_eventLabel;
  private OTPKeyword m_eventKeyword;
  private Vector< OTPUser > m_eventAttendees;
  private boolean m_usePersonLimits;
  private int m_minPersons;
  private int m_maxPersons;
  private Vector< String > m_eventContacts;
  private boolean m_useContactLimits;
  private int m_minContacts;
  private int m_maxContacts;
  private Vector< PalmSyncStatus > m_palmSyncStatusList;
  private Vector< BBSyncInfo > m_bbSyncInfoList;
  private RecurringInfo m_eventRecurringInfo;
  private int m_eventRevision;
  private int m_eventVersion;
  private int m_eventActualTime;
  private int m_eventGMTContext;
  private int m_eventPrivate;
  private boolean m_eventDeleted;
  private boolean m_eventSignInOut;
  private short m_eventReconciled;
  private boolean m_bWebAvailable;

  /**
   * Compares the fields, label, keyword and lists of this event with those of another event.
   */
  public boolean
  SameEvent(
    OTPEvent           otherEvent )
  {
      boolean bSame = false;

      // Every field here is dereferenced directly, so start, end, name, location, agenda, both
      // custom strings, custom1 name, link, creator, modifier and recurring info must be non-null
      // on this event. The old label is compared by reference only.
      if(m_eventStart.equals( otherEvent.m_eventStart ) &&
         m_eventEnd.equals( otherEvent.m_eventEnd ) &&
         m_eventName.equals( otherEvent.m_eventName ) &&
         m_eventLocation.equals( otherEvent.m_eventLocation ) &&
         m_eventAgenda.equals(  otherEvent.m_eventAgenda ) &&
		   m_Custom1.equals( otherEvent.m_Custom1 ) &&
	      m_Custom1Name.equals( otherEvent.m_Custom1Name ) &&
         m_eventLink.equals( otherEvent.m_eventLink ) && 
		   m_Custom2.equals( otherEvent.m_Custom2 ) &&
         m_eventCreator.SameUser( otherEvent.m_eventCreator) &&
         m_eventModifiedBy.SameUser( otherEvent.m_eventModifiedBy) &&
         m_oldEventLabel == otherEvent.m_oldEventLabel &&
         m_eventRevision == otherEvent.m_eventRevision &&
         m_eventVersion == otherEvent.m_eventVersion &&
         m_eventActualTime == otherEvent.m_eventActualTime &&
         m_eventPrivate == otherEvent.m_eventPrivate &&
         m_eventReconciled == otherEvent.m_eventReconciled &&
         m_eventRecurringInfo.SameRecurring(
                        otherEvent.m_eventRecurringInfo ) &&
         m_usePersonLimits == otherEvent.m_usePersonLimits &&
         m_minPersons == otherEvent.m_minPersons &&
         m_maxPersons == otherEvent.m_maxPersons &&
         m_useContactLimits == otherEvent.m_useContactLimits &&
         m_minContacts == otherEvent.m_minContacts &&
         m_maxContacts == otherEvent.m_maxContacts &&
         m_bWebAvailable == otherEvent.m_bWebAvailable )
      {
          boolean bKeepTesting = false;

          // Labels match when both are null or the same reference, or when both are non-null and
          // equal. Exactly one null leaves bKeepTesting false and skips every later test.
          if( m_eventLabel == otherEvent.m_eventLabel )
              bKeepTesting = true;
          else if( m_eventLabel != null && otherEvent.m_eventLabel != null )
              bKeepTesting = m_eventLabel.equals( otherEvent.m_eventLabel );

          if( bKeepTesting )
          {
              // Reset before the keyword test so a keyword mismatch overrides the label result.
              // Null handling follows the same rule as for labels.
              bKeepTesting = false;
              if( m_eventKeyword == otherEvent.m_eventKeyword )
                  bKeepTesting = true;
              else if( m_eventKeyword != null &&
                       otherEvent.m_eventKeyword != null )
                  bKeepTesting = m_eventKeyword.SameKeyword(
                                    otherEvent.m_eventKeyword );
          }                    

          // The lists are compared pairwise only after their sizes match, so advancing the other
          // event's enumeration in step with this one cannot run past its end.
          if( bKeepTesting &&
              m_eventAttendees.size() == otherEvent.m_eventAttendees.size() &&
              m_eventContacts.size() == otherEvent.m_eventContacts.size() &&
              m_palmSyncStatusList.size() == otherEvent.m_palmSyncStatusList.size() &&
              m_bbSyncInfoList.size() == otherEvent.m_bbSyncInfoList.size() )
          {
              {
		  Enumeration oae = otherEvent.m_eventAttendees.elements();
                  Enumeration ae = m_eventAttendees.elements();

                  // The loop stops at the first differing pair because bKeepTesting turns false,
                  // and order matters: the same attendees in another order do not count as the
                  // same event.
                  while( ae.hasMoreElements() && bKeepTesting )
                  {
                      OTPUser myUser = (OTPUser) ae.nextElement();
                      OTPUser otherUser = (OTPUser) oae.nextElement();

                      if( !myUser.SameUser( otherUser ) )
                          bKeepTesting = false;
                  }
              }
          
              {
                  Enumeration oce = otherEvent.m_eventContacts.elements();
                  Enumeration ce = m_eventContacts.elements();

                  while( ce.hasMoreElements() && bKeepTesting )
                  {
                      String myContact = (String) ce.nextElement();
                      String otherContact = (String) oce.nextElement();

                      if( !myContact.equals( otherContact ) )
                          bKeepTesting = false;
                  }
              }

              {
                  Enumeration ope = otherEvent.m_palmSyncStatusList.elements();
                  Enumeration pe = m_palmSyncStatusList.elements();

                  while( pe.hasMoreElements() && bKeepTesting )
                  {
                      PalmSyncStatus myPalm = (PalmSyncStatus) pe.nextElement();
                      PalmSyncStatus otherPalm = (PalmSyncStatus) ope.nextElement();

                      if( !myPalm.SamePalmSyncStatus( otherPalm ) )
                          bKeepTesting = false;
                  }
              }

              {
                  Enumeration<BBSyncInfo>      obe = otherEvent.m_bbSyncInfoList.elements();
                  Enumeration<BBSyncInfo>      be = m_bbSyncInfoList.elements();

                  while( be.hasMoreElements() && bKeepTesting )
                  {
                      BBSyncInfo myBB = be.nextElement();
                      BBSyncInfo otherBB = obe.nextElement();

                      if( !myBB.SameBBSyncInfo( otherBB ) )
                          bKeepTesting = false;
                  }
              }

              // Reached only when scalar fields, label, keyword and all four lists agree in size
              // and in order.
              bSame = bKeepTesting;
          }
      }

      return( bSame );
  }

    @Override
    public String
    GetContents() {
	// The root element is named "event", and all content comes from GetEventContents.
	final XMLString ds = new XMLString("event");

	GetEventContents(new XMLElement(ds.GetRootElement()));

	return(ds.toString());
    }

    /**
     * Full export of every stored field into intoElement, with the recurrence, creator, modifier,
     * labels, keyword and lists added as child elements of the same document.
     */
    public void
    GetEventContents(
	final XMLElement                intoElement) {
	{
	    // Multi-line text fields pass through EncodeLineEndings so the line breaks come through as
	    // attribute values. Location and ID are written as they are.
	    intoElement.SetAttribute("name",
				     OTPUtils.EncodeLineEndings(m_eventName));
	    intoElement.SetAttribute("start",
				     m_eventStart);
	    intoElement.SetAttribute("end",
				     m_eventEnd);
	    intoElement.SetAttribute("created",
				     m_eventCreated);
	    intoElement.SetAttribute("modified",
				     m_eventModified);
	    intoElement.SetAttribute("location",
				     m_eventLocation);
	    intoElement.SetAttribute("id",
				     m_eventID);
	    intoElement.SetAttribute("agenda",
				     OTPUtils.EncodeLineEndings(m_eventAgenda));
	    intoElement.SetAttribute("link",
				     OTPUtils.EncodeLineEndings(m_eventLink));
	    intoElement.SetAttribute("custom1",
				     OTPUtils.EncodeLineEndings(m_Custom1));
	    intoElement.SetAttribute("custom1name",
				     OTPUtils.EncodeLineEndings(m_Custom1Name));
	    intoElement.SetAttribute("custom2",
				     OTPUtils.EncodeLineEndings(m_Custom2));
	    intoElement.SetAttribute("usepersonlimits",
				     m_usePersonLimits);
	    intoElement.SetAttribute("minpersons",
				     m_minPersons);
	    intoElement.SetAttribute("maxpersons",
				     m_maxPersons);
	    intoElement.SetAttribute("usecontactlimits",
				     m_useContactLimits);
	    intoElement.SetAttribute("mincontacts",
				     m_minContacts);
	    intoElement.SetAttribute("maxcontacts",
				     m_maxContacts);
	    intoElement.SetAttribute("revision",
				     m_eventRevision);
	    intoElement.SetAttribute("version",
				     m_eventVersion);
	    intoElement.SetAttribute("actualtime",
				     m_eventActualTime);
	    intoElement.SetAttribute("gmtcontext",
				     m_eventGMTContext);
	    intoElement.SetAttribute("private",
				     m_eventPrivate);
	    intoElement.SetAttribute("deleted",
				     m_eventDeleted);
	    intoElement.SetAttribute("signinout",
				     m_eventSignInOut);
	    intoElement.SetAttribute("reconciled",
				     m_eventReconciled);
	    intoElement.SetAttribute("webavailable",
				     m_bWebAvailable);
	    // The time zone written is the default one from XMLElement, not one stored on the event.
	    // Readers need it to interpret the date attributes above.
	    intoElement.SetAttribute("timezone",
				     XMLElement.GetDefaultTimeZoneID());
	}

	{
	    // Child elements must be created from the owner document of intoElement before they are
	    // appended, because DOM nodes cannot be moved between documents without importing them.
	    Element recurringElement =
		intoElement.GetElement().getOwnerDocument().createElement("recurring");
	    m_eventRecurringInfo.GetRecurringContents(new XMLElement(recurringElement));
	    intoElement.GetElement().appendChild(recurringElement);
	}

	{
            Element creatorElement =
		intoElement.GetElement().getOwnerDocument().createElement("creator");
	    // Creator and modifier are exported as name and server only, not as full user contents.
	    creatorElement.setAttribute("name", m_eventCreator.GetUserName());
	    creatorElement.setAttribute("server", m_eventCreator.GetServerName());
	    intoElement.GetElement().appendChild(creatorElement);
	}

	{
            Element modifierElement =
		intoElement.GetElement().getOwnerDocument().createElement("modifiedby");
	    modifierElement.setAttribute("name", m_eventModifiedBy.GetUserName());
	    modifierElement.setAttribute("server", m_eventModifiedBy.GetServerName());
	    intoElement.GetElement().appendChild(modifierElement);
	}

	// The old label, keyword and label are optional. No child element is written when they are
	// null.
	if(m_oldEventLabel != null) {
            Element labelElement =
		intoElement.GetElement().getOwnerDocument().createElement("label0");
	    m_oldEventLabel.GetLabelContents(new XMLElement(labelElement));
	    intoElement.GetElement().appendChild(labelElement);
	}

	if(m_eventKeyword != null) {
	    Element keywordElement =
		intoElement.GetElement().getOwnerDocument().createElement("ekeyword");
	    // Keyword and label are written by unique ID only, not by content.
	    keywordElement.setAttribute("keywordid", new Integer(m_eventKeyword.GetUniqueID()).toString());
	    intoElement.GetElement().appendChild(keywordElement);
	}

	if(m_eventLabel != null) {
	    Element labelElement =
		intoElement.GetElement().getOwnerDocument().createElement("elabel");
	    labelElement.setAttribute("labelid", new Integer(m_eventLabel.GetUniqueID()).toString());
	    intoElement.GetElement().appendChild(labelElement);
	}

	{
	    // Children are numbered by position, for example attendees0, attendees1, so the export
	    // keeps list order in the element names rather than in a repeated tag.
	    int attendeeIndex = 0;

	    Enumeration ne = m_eventAttendees.elements();
	    while(ne.hasMoreElements()) {
		final OTPUser attendee = (OTPUser)ne.nextElement();
                Element owner =
		    intoElement.GetElement().getOwnerDocument().createElement("attendees" + attendeeIndex);
		XMLElement attendeeElement =
		    new XMLElement(owner);
		attendeeElement.SetAttribute("name", attendee.GetUserName());
		attendeeElement.SetAttribute("server", attendee.GetServerName());
		intoElement.GetElement().appendChild(owner);
		attendeeIndex++;
	    }
	}

	{
	    // Contacts are exported as unique IDs only, under numbered tags such as linkedcontact0.
	    int contactsIndex = 0;

	    Enumeration ne = m_eventContacts.elements();
	    while(ne.hasMoreElements()) {
		final String contact = (String)ne.nextElement();
                Element contactElement =
		    intoElement.GetElement().getOwnerDocument().createElement("linkedcontact" +
									     contactsIndex);
		XMLElement linkedContactElement =
		    new XMLElement(contactElement);
		linkedContactElement.SetAttribute("uniqueid", contact);
		intoElement.GetElement().appendChild(contactElement);
		contactsIndex++;
	    }
	}

	{
	    int palmSyncIndex = 0;

	    Enumeration ne = m_palmSyncStatusList.elements();
	    while(ne.hasMoreElements()) {
		final PalmSyncStatus status = (PalmSyncStatus)ne.nextElement();
                Element statusElement =
		    intoElement.GetElement().getOwnerDocument().createElement("palmsyncstatus" +
									      palmSyncIndex);
		// Each sync status writes its own contents into its numbered element.
		status.GetPalmSyncStatusContents(new XMLElement(statusElement));
		intoElement.GetElement().appendChild(statusElement);
		palmSyncIndex++;
	    }
	}

	{
	    int bbSyncIndex = 0;

	    Enumeration<BBSyncInfo> ne = m_bbSyncInfoList.elements();
	    while(ne.hasMoreElements()) {
		final BBSyncInfo status = ne.nextElement();
                Element statusElement =
		    intoElement.GetElement().getOwnerDocument().createElement("bbsyncinfo" +
									      bbSyncIndex);
		status.GetBBSyncInfoContents(new XMLElement(statusElement));
		intoElement.GetElement().appendChild(statusElement);
		bbSyncIndex++;
	    }
	}
    }

    /**
     * Short summary form: one element with attributes only and no child elements. The start date
     * and start time are formatted separately from m_eventStart.
     */
    public void
    GetEventContentsOS(
	final Element                intoElement,
	final SimpleDateFormat           dateFormat,
	final SimpleDateFormat           timeFormat) {
	intoElement.setAttribute("uniqueid",
				 m_eventID);
	intoElement.setAttribute("description",
				 m_eventName);
	intoElement.setAttribute("date",
				 dateFormat.format(m_eventStart));
	intoElement.setAttribute("starttime",
				 timeFormat.format(m_eventStart));
	// Attendees are flattened into one attribute by GetAttendeesString() for this summary form.
	intoElement.setAttribute("resource",
				 GetAttendeesString());
	// A single space, not an empty string, is written when there is no keyword or label.
	if(m_eventKeyword != null) {
	    intoElement.setAttribute("keyword",
				     m_eventKeyword.GetName());
	}
	else {
	    intoElement.setAttribute("keyword",
				     " ");
	}
	if(m_eventLabel != null) {
	    intoElement.setAttribute("label",
				     m_eventLabel.GetName());
	}
	else {
	    intoElement.setAttribute("label",
				     " ");
	}
    }

    /**
     * View for a logged-in user. Dates use the caller's format, and free-text fields are
     * HTML-encoded when bEncodeForHtml is set. Custom fields are written as stored in either case.
     */
    public void
    GetEventContents(
	final Element                intoElement,
	final SimpleDateFormat           dateFormat,
	final String                 loggedUser,
	final boolean                bEncodeForHtml) {
	if(bEncodeForHtml)
	    intoElement.setAttribute("name",
				     OTPUtils.EncodeForHTML(m_eventName));
	else
	    intoElement.setAttribute("name",
				     m_eventName);
	intoElement.setAttribute("start",
				 dateFormat.format(m_eventStart));
	intoElement.setAttribute("end",
				 dateFormat.format(m_eventEnd));
	intoElement.setAttribute("created",
				 dateFormat.format(m_eventCreated));
	intoElement.setAttribute("modified",
				 dateFormat.format(m_eventModified));
	intoElement.setAttribute("id",
				 m_eventID);
	if(bEncodeForHtml)
	    intoElement.setAttribute("agenda",
				     OTPUtils.EncodeForHTML(m_eventAgenda));
	else
	    intoElement.setAttribute("agenda",
				     m_eventAgenda);
	intoElement.setAttribute("custom1",
				 m_Custom1);
	intoElement.setAttribute("custom2",
				 m_Custom2);
	if(bEncodeForHtml)
	    intoElement.setAttribute("link",
				     OTPUtils.EncodeForHTML(m_eventLink));
	else
	    intoElement.setAttribute("link",
                                     OTPUtils.EncodeForHTML(m_eventLink));
	intoElement.setAttribute("usepersonlimits",
				 Boolean.toString(m_usePersonLimits));
	intoElement.setAttribute("minpersons",
				 Integer.toString(m_minPersons));
	intoElement.setAttribute("maxpersons",
				 Integer.toString(m_maxPersons));
	intoElement.setAttribute("usecontactlimits",
				 Boolean.toString(m_useContactLimits));
	intoElement.setAttribute("mincontacts",
				 Integer.toString(m_minContacts));
	intoElement.setAttribute("maxcontacts",
				 Integer.toString(m_maxContacts));
	intoElement.setAttribute("revision",
				 Integer.toString(m_eventRevision));
	// Stored actual time is divided by 60 with integer division, so 150 becomes "2" and any value
	// under 60 becomes "0".
	intoElement.setAttribute("actualtime",
				 Integer.toString(m_eventActualTime/60));
	intoElement.setAttribute("private",
				 Integer.toString(m_eventPrivate));
	intoElement.setAttribute("webavailable",
				 Boolean.toString(m_bWebAvailable));
        // Reports ContactLimitMet() under the web availability name.
        intoElement.setAttribute( "webavailfull",
                                  Boolean.toString( ContactLimitMet()) );
	{
	    Element recurringElement =
		intoElement.getOwnerDocument().createElement("recurring");
	    m_eventRecurringInfo.GetRecurringContents(recurringElement, dateFormat);
	    intoElement.appendChild(recurringElement);
	}

	{
	    Element creatorElement =
		intoElement.getOwnerDocument().createElement("creator");
	    m_eventCreator.GetUserContents(creatorElement, loggedUser);
	    intoElement.appendChild(creatorElement);
	}

	{
	    Element modifierElement =
		intoElement.getOwnerDocument().createElement("modifiedby");
	    // The modifier is written with an empty logged user, unlike the creator and attendees,
	    // which receive loggedUser.
	    m_eventModifiedBy.GetUserContents(modifierElement, "");
	    intoElement.appendChild(modifierElement);
	}

	if(m_eventKeyword != null) {
	    Element keywordElement =
		intoElement.getOwnerDocument().createElement("ekeyword");
	    m_eventKeyword.GetKeywordContents(keywordElement);
	    intoElement.appendChild(keywordElement);
	}

	if(m_eventLabel != null) {
	    Element labelElement =
		intoElement.getOwnerDocument().createElement("elabel");
	    m_eventLabel.GetLabelContents(labelElement);
	    intoElement.appendChild(labelElement);
	}

	{
	    Enumeration ne = m_eventAttendees.elements();
	    while(ne.hasMoreElements()) {
		final OTPUser attendee = (OTPUser)ne.nextElement();
		Element attendeeE =
		    intoElement.getOwnerDocument().createElement("attendee");
		attendee.GetUserContents(attendeeE, loggedUser);
		intoElement.appendChild(attendeeE);
	    }
	}

	// Contacts appear only when the server reports contacts active. An ID that no longer resolves
	// to a contact is skipped without any output.
	if(OTPServer.GetServer().ContactsActive()) {
	    Enumeration ne = m_eventContacts.elements();
	    while(ne.hasMoreElements()) {
		final String contactID = (String)ne.nextElement();
		final OTPContact contact =
		    OTPServer.GetServer().GetContact(contactID);

		if(contact != null) {
		    Element contactE =
			intoElement.getOwnerDocument().createElement("contact");
		    contact.GetContactContents(contactE, bEncodeForHtml, true, dateFormat);

                    // An empty loggedUser leaves every contact marked viewable. Otherwise the
                    // sharing slip from the contact's owner to the logged user on this server
                    // decides.
                    String sMayView = "yes";
                    if( loggedUser.length() > 0 ) {
                        final OTPPermissionSlip myslip =
                            OTPServer.GetServer().GetSharing(
                                contact.GetOwnedBy().GetName(),
                                new OTPName( loggedUser, OTPServer.GetServer().GetServerName() ) );
                        // Lacking contact view rights hides every contact. Private contacts also
                        // need the private-contact right.
                        if( !myslip.CanViewContacts() )
                            sMayView = "no";
                        else if( contact.IsPrivate() ) {
                            sMayView = (myslip.CanViewPrivateContacts() ? "yes" : "no");
                        }
                    }
                    contactE.setAttribute( "mayview", sMayView );

		    intoElement.appendChild(contactE);
		}
	    }
	}
    }

    /**
     * View used when listing events for a contact. The name is always HTML-encoded, and contacts,
     * creator and modifier are not included.
     */
    public void
    GetEventContentsForContact(
	final Element                intoElement,
	final String                 loggedUser,
        final SimpleDateFormat           dtFormat,
        final SimpleDateFormat           dFormat) {
	intoElement.setAttribute("name",
				 OTPUtils.EncodeForHTML(m_eventName));
	intoElement.setAttribute("start",
                                 dtFormat.format(m_eventStart));
	intoElement.setAttribute("end",
                                 dtFormat.format(m_eventEnd));
	intoElement.setAttribute("id",
				 m_eventID);
        intoElement.setAttribute("date",
                                 dFormat.format(m_eventStart));
        // Tells the reader whether the event repeats without writing the recurrence details.
        intoElement.setAttribute("doesrecur",
                                 Boolean.toString(m_eventRecurringInfo.DoesRepeat()));
        // Same integer division by 60 as the full event view, so 150 is written as "2".
        intoElement.setAttribute("actualtime",
                                 Integer.toString(m_eventActualTime/60));
	intoElement.setAttribute("custom1",
				 m_Custom1);
	intoElement.setAttribute("custom2",
				 m_Custom2);
	if(m_eventKeyword != null) {
	    Element keywordElement =
		intoElement.getOwnerDocument().createElement("ekeyword");
	    m_eventKeyword.GetKeywordContents(keywordElement);
	    intoElement.appendChild(keywordElement);
	}

	if(m_eventLabel != null) {
	    Element labelElement =
		intoElement.getOwnerDocument().createElement("elabel");
	    m_eventLabel.GetLabelContents(labelElement);
	    intoElement.appendChild(labelElement);
	}

	{
	    Enumeration ne = m_eventAttendees.elements();
	    while(ne.hasMoreElements()) {
		final OTPUser attendee = (OTPUser)ne.nextElement();
		Element attendeeE =
		    intoElement.getOwnerDocument().createElement("attendee");
		attendee.GetUserContents(attendeeE, loggedUser);
		intoElement.appendChild(attendeeE);
	    }
	}
    }
}
