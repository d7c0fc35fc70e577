/*
 * Writes the database contents to a stream in one of two ways. ExportWithTabs hands each event to
 * the event's own export method. ExportToXML writes a single UTF-8 XML document. In that document
 * a server-settings root element wraps sections for users, keywords, labels, events, permission
 * slips, messages, categories, contacts, custom fields and alarms, in that order. The target
 * format version in m_nDBVersion decides two things: whether each section reads through the "Old"
 * iterators and element readers (below 8) or the current ones, and which server attributes are
 * filled. The date range and attendee list narrow only the events and alarms.
 */
package com.dalbetec.otserver.db.support;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.clientsupport.DateRange;
import com.dalbetec.otserver.db.OTPDBAccess;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPAlarmIterator;
import com.dalbetec.otserver.db.objects.OTPCategory;
import com.dalbetec.otserver.db.objects.OTPCategoryIterator;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPContactIterator;
import com.dalbetec.otserver.db.objects.OTPCustomField;
import com.dalbetec.otserver.db.objects.OTPCustomFieldIterator;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPEventIterator;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.db.objects.OTPKeywordIterator;
import com.dalbetec.otserver.db.objects.OTPLabel;
import com.dalbetec.otserver.db.objects.OTPLabelIterator;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPPermissionSlipIterator;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserIterator;
import com.dalbetec.otserver.db.objects.OTPUserMessage;
import com.dalbetec.otserver.db.objects.OTPUserMessageIterator;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Class to handle all OTP Server Database export functions.
 */
public class OTPExportDB
{
  /**
   * Supplies every iterator and server setting read during export; it is set once, in the
   * constructor.
   */
  OTPDBAccess 				fDB;													//Associated database

	private int m_nDBVersion;         //Version of DB to export, the default is to use the latest version

    /**
     * Constructor - requires access to a database.
     */
    public OTPExportDB(OTPDBAccess database)
    {
	  	fDB = database;

			// With 12, ExportToXML takes the full-settings branch and the current iterator and
			// reader for every section.
			m_nDBVersion = 12;
    }

    /**
     * Sets which database version to export data
     */
    public void SetDBVersion(int nDBVersion)
    {
    	// No range check is made. Below 8 every section switches to the Old iterators, below 9
    	// users are read with nextOldElement, and below 11 the SMTP and email attributes are
    	// written empty.
    	m_nDBVersion = nDBVersion;
    }

    /**
     * Exports with Tabs
     */
    public void ExportWithTabs(DataOutputStream dos, DateRange withinDates, Vector attendees)
    {
      // Every exception is logged here and never rethrown, so the caller cannot tell a partial
      // export from a complete one.
      try
    	{
				OTPEventIterator ee = null;

				// With no date range the attendee list is ignored and every event is visited.
				if(withinDates != null)
					ee = fDB.GetOTPEventIterator(withinDates, attendees, false);
				else
					ee = fDB.GetOTPEventIterator();

		  	while(ee.hasMoreElements())
    		{
  				// The loop ends early once the server reports it is shutting down; the events
  				// already written stay in the stream.
  				if(OTPServer.GetServer().Done())
    				break;

    			// The try block wraps each event separately, so a failing event is logged and the
    			// loop moves on to the next one.
    			try
    			{
	    			OTPEvent event = (OTPEvent)ee.nextElement();

					if(event != null)
					{
		    			// Repeating events from a ranged iterator are checked again with
		    			// TimesIntersect. Non-repeating events, and all events when no range is
		    			// given, are exported without that check.
		    			if ( (withinDates != null) && (event.DoesRepeat()) )
		    			{
		    				//Each repeat needs to be exported, so perform the same contents as when writing to XML and see if we need to export the event
		    				if(event.TimesIntersect(withinDates))
		    				{
		    					event.ExportEventData(1L, null, dos);
		    				}
		    			}
		    			else
		    				event.ExportEventData(1L, null, dos);
					}
    			}
    			catch(Exception ex)
    			{
    				OTPUtils.Log("Error exporting events: " + ex, 2);
				}
    		}

  			ee.close();
    	}
    	catch(Exception e)
    	{
       		OTPUtils.Log("Error exporting events: " + e, 2);
    	}
    }

    /**
     * Exports this database to the given XML file.
     *
     * @param dos DataOutputStream for XML file.
     * @param withinDates to use to export only information from within these dates
     */
    public void ExportToXML(DataOutputStream dos, DateRange withinDates, Vector attendees) throws UnsupportedEncodingException, IOException, Exception
    {
			//First open the XML writer.
    	OutputStreamWriter writer = new OutputStreamWriter(dos, "UTF-8");

 		//Write the default XML data name tag
    writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

			//First write OT Server related data...
    String serverString;

    // The version attribute is always written as 12, whatever m_nDBVersion is. The branches only
    // choose which attributes carry values: below 8 the password, viewer and CGI attributes are
    // empty, from 8 to 10 those are filled but the SMTP ones stay empty, and from 11 on all are
    // filled.
    if (m_nDBVersion < 11)
    {
    	//Write old data for backwards compatibility	    //If we're before version 8 of the database, then don't add encrypted password and viewer username/password info...
		if (m_nDBVersion < 8)
			serverString = "<otpserverdata version=\"" + Integer.toString(12) + "\" licensecode=\"" + OTPServer.GetServer().GetAnnualCode() +
					"\" adminpw=\"\" adminloginreq=\"1\" viewername=\"\" viewerpw=\"\"  viewerloginreq=\"1\"" +
					" cgiinterpreter=\"\" cgicmdline1=\"\" cgicmdline2=\"\"" +
					" smtpmailhost=\"\" otemail=\"\" authreq=\"0\" smtpusername=\"\" smtppw=\"\" sslreq=\"0\"" +
					" sendupdates=\"0\" sendalerts=\"0\" sendtoemail=\"\" sendername=\"\">";
		else
			serverString = "<otpserverdata version=\"" + Integer.toString(12) + "\" licensecode=\"" + OTPServer.GetServer().GetAnnualCode() +
					"\" adminpw=\"" + OTPUtils.Encrypt(fDB.GetPassword()) + "\" adminloginreq=\"" + Boolean.toString(fDB.GetLoginRequired()) + "\" viewername=\"" + OTPUtils.EncodeForHTML(fDB.GetViewerName()) + "\" viewerpw=\"" +
					OTPUtils.Encrypt(fDB.GetViewerPassword()) + "\" viewerloginreq=\"" + Boolean.toString(fDB.GetViewerLoginRequired()) +
					"\" cgiinterpreter=\"" + OTPUtils.EncodeForHTML(fDB.GetCGIInterpreter()) + "\" cgicmdline1=\"" + OTPUtils.EncodeForHTML(fDB.GetCGICommandline1()) + "\" cgicmdline2=\""+ OTPUtils.EncodeForHTML(fDB.GetCGICommandline2()) +
					"\" smtpmailhost=\"\" otemail=\"\" authreq=\"0\" smtpusername=\"\" smtppw=\"\" sslreq=\"0\"" +
					" sendupdates=\"0\" sendalerts=\"0\" sendtoemail=\"\" sendername=\"\">";
    }
    else
    {	//Now export the latest collection of data
		// Text settings are XML-escaped, so a quote, ampersand or angle bracket in them reads back
		// unchanged on import.
		serverString = "<otpserverdata version=\"" + Integer.toString(12) + "\" licensecode=\"" + OTPServer.GetServer().GetAnnualCode() +
				"\" adminpw=\"" + OTPUtils.Encrypt(fDB.GetPassword()) + "\" adminloginreq=\"" + Boolean.toString(fDB.GetLoginRequired()) + "\" viewername=\"" + OTPUtils.EncodeForHTML(fDB.GetViewerName()) + "\" viewerpw=\"" +
				OTPUtils.Encrypt(fDB.GetViewerPassword()) + "\" viewerloginreq=\"" + Boolean.toString(fDB.GetViewerLoginRequired()) +
				"\" cgiinterpreter=\"" + OTPUtils.EncodeForHTML(fDB.GetCGIInterpreter()) + "\" cgicmdline1=\"" + OTPUtils.EncodeForHTML(fDB.GetCGICommandline1()) + "\" cgicmdline2=\""+ OTPUtils.EncodeForHTML(fDB.GetCGICommandline2()) +
				"\" smtpmailhost=\"" + OTPUtils.EncodeForHTML(fDB.GetSMTPHost()) + "\" otemail=\"" + OTPUtils.EncodeForHTML(fDB.GetSMTPEmail()) + "\" authreq=\"" + Boolean.toString(fDB.GetAuthReq()) + "\" smtpusername=\"" + OTPUtils.EncodeForHTML(fDB.GetSMTPUsername()) +
                "\" smtppw=\"" + OTPUtils.Encrypt(fDB.GetSMTPPassword()) + "\" sslreq=\"" + Boolean.toString(fDB.GetSSLReq()) +
                "\" sendupdates=\"" + Boolean.toString(fDB.GetSendEmailUpdates()) + "\" sendalerts=\"" + Boolean.toString(fDB.GetSendEmailAlerts()) +
                "\" sendtoemail=\"" + OTPUtils.EncodeForHTML(fDB.GetSendToEmail()) + "\" sendername=\"" + OTPUtils.EncodeForHTML(fDB.GetSendFromName()) + "\">";
    }

    // The root element opened here stays open until the end of the method; every section below is
    // nested inside it.
    writer.write(serverString);

    //Export the users...
    writer.write("<otpusers>");

		OTPUserIterator useriter = null;

		// The iterator and the element reader switch at different versions. With version 8, for
		// example, the current iterator GetOTPAllUserIterator(false, true) is used, but elements
		// are read with nextOldElement(8) because 8 is below 9.
		if(m_nDBVersion < 8)
			useriter = fDB.GetOldOTPAllUserIterator();
		else
			useriter = fDB.GetOTPAllUserIterator(false, true);

    while(useriter.hasMoreElements())
    {
			// Even after this early break the closing section tag below is still written, so the
			// output stays well formed. The same holds for every later section.
			if(OTPServer.GetServer().Done())
    		break;

			OTPUser otpUser = (OTPUser)(m_nDBVersion < 9 ? useriter.nextOldElement(m_nDBVersion) : useriter.nextElement());

			// Users that fail IsValid are left out without a log entry.
			if(otpUser.IsValid())
			  	writer.write(otpUser.GetContents());
    }

    useriter.close();

    writer.write("</otpusers>");

    //Export the keywords...
    writer.write("<otpkeywords>");

		OTPKeywordIterator ekey;

		if(m_nDBVersion < 8)
			ekey = fDB.GetOldOTPKeywordIterator();
		else
			ekey = fDB.GetOTPKeywordIterator(false);

    // Keywords, labels, permission slips, messages, categories and custom fields are written with
    // no null or validity check. A null element would throw out of the method.
    while(ekey.hasMoreElements())
    {
			if(OTPServer.GetServer().Done())
    		break;

			OTPKeyword keyword;

			if(m_nDBVersion < 8)
				keyword = (OTPKeyword)(ekey.nextOldElement());
			else
				keyword = (OTPKeyword)ekey.nextElement();

	  	writer.write(keyword.GetContents());
    }

    ekey.close();

		writer.write("</otpkeywords>");

    //Export the labels...
    writer.write("<otplabels>");

		OTPLabelIterator elabel;

		if(m_nDBVersion < 8)
			elabel = fDB.GetOldOTPLabelIterator();
		else
			elabel = fDB.GetOTPLabelIterator(false);

    while(elabel.hasMoreElements())
    {
			if(OTPServer.GetServer().Done())
    		break;

			OTPLabel label;

			if(m_nDBVersion < 8)
				label = (OTPLabel)(elabel.nextOldElement());
			else
				label = (OTPLabel)elabel.nextElement();

	  	writer.write(label.GetContents());
    }

    elabel.close();

    writer.write("</otplabels>");

    //Export the events...
    writer.write("<otpevents>");

		OTPEventIterator ee = null;

		if(withinDates != null)
			ee = fDB.GetOTPEventIterator(withinDates, attendees, true);
		else
		{
			if(m_nDBVersion < 8)
				ee = fDB.GetOldOTPEventIterator();
			else
				ee = fDB.GetOTPEventIterator();
		}

    while(ee.hasMoreElements())
    {
    	if(OTPServer.GetServer().Done())
    		break;

    	try
    	{
				OTPEvent event;

				if(m_nDBVersion < 8)
					event = (OTPEvent)ee.nextOldElement();
				else
					event = (OTPEvent)ee.nextElement();

				// A null or invalid event is skipped; only events that pass IsValid(true) reach
				// the range check.
				if((event != null) && (event.IsValid(true)))
				{
	    			if ( (withinDates != null) && (event.DoesRepeat()) )
	    			{
	    				//Each repeat needs to be exported, so perform the same contents as when writing to XML and see if we need to export the event
	    				if(event.TimesIntersect(withinDates))
	    				{
	    					writer.write(event.GetContents());
	    				}
	    			}
	    			else
	    				writer.write(event.GetContents());
				}
      	}
      	catch(Exception ex)
      	{
      		OTPUtils.Log("Error exporting events: " + ex, 2);
      		// Unlike ExportWithTabs, the error is rethrown. That ends the whole export: the
      		// remaining sections and closing tags are not written, and writer.close is not
      		// reached.
      		throw ex;
      	}
    }

    ee.close();

    writer.write("</otpevents>");

    //Export the permission slips...
    writer.write("<otppermissions>");

		OTPPermissionSlipIterator es;

		if(m_nDBVersion < 8)
			es = fDB.GetOldOTPPermissionSlipIterator();
		else
			es = fDB.GetOTPPermissionSlipIterator();

    while(es.hasMoreElements())
    {
    		if(OTPServer.GetServer().Done())
    			break;

			OTPPermissionSlip slip;
			if(m_nDBVersion < 8)
				slip = (OTPPermissionSlip)es.nextOldElement();
			else
				slip = (OTPPermissionSlip)es.nextElement();

		  	writer.write(slip.GetContents());
    }

    es.close();

    writer.write("</otppermissions>");

    //Export the user messages...
    writer.write("<otpmessages>");

		OTPUserMessageIterator em;

		if(m_nDBVersion < 8)
			em = fDB.GetOldOTPUserMessageIterator();
		else
			em = fDB.GetOTPUserMessageIterator(0);

    while(em.hasMoreElements())
    {
	    if(OTPServer.GetServer().Done())
	    	break;

		OTPUserMessage message;

		if(m_nDBVersion < 8)
			message = (OTPUserMessage)(em.nextOldElement());
		else
			message = (OTPUserMessage)em.nextElement();

	  	writer.write(message.GetContents());
		}

		em.close();

    writer.write("</otpmessages>");

    //Export the categories...
    writer.write("<otpcategories>");

		OTPCategoryIterator ecat;

		if(m_nDBVersion < 8)
			ecat = fDB.GetOldOTPCategoryIterator();
		else
			ecat = fDB.GetOTPCategoryIterator(false);

    while(ecat.hasMoreElements())
    {
			if(OTPServer.GetServer().Done())
    		break;

			OTPCategory category;

			if(m_nDBVersion < 8)
				category = (OTPCategory)ecat.nextOldElement();
			else
				category = (OTPCategory)ecat.nextElement();

	  	writer.write(category.GetContents());
    }

    ecat.close();

    writer.write("</otpcategories>");

    //Export the contacts...
    writer.write("<otpcontacts>");

		OTPContactIterator ec;

		if(m_nDBVersion < 8)
			ec = fDB.GetOldOTPContactIterator();
		else
			ec = fDB.GetOTPContactIterator();

    while(ec.hasMoreElements())
    {
			if(OTPServer.GetServer().Done())
    		break;

    	try
    	{
				OTPContact contact;

				if(m_nDBVersion < 8)
					contact = (OTPContact)ec.nextOldElement();
				else
					contact = (OTPContact)ec.nextElement();

				// As with alarms, a null contact is skipped, and so is one that fails IsValid,
				// before anything is written.
				if((contact != null) && (contact.IsValid()))
			  	writer.write(contact.GetContents());
      	}
      	catch(Exception ex)
      	{
      		OTPUtils.Log("Error exporting contacts: " + ex, 2);
      		// Rethrowing here also stops every section after contacts.
      		throw ex;
      	}
    }

    ec.close();

    writer.write("</otpcontacts>");

    //Export the custom fields...
    writer.write("<otpcustomfields>");

		OTPCustomFieldIterator ecst;

		if(m_nDBVersion < 8)
			ecst = fDB.GetOldOTPCustomFieldIterator();
		else
			ecst = fDB.GetOTPCustomFieldIterator();

    while(ecst.hasMoreElements())
    {
    	if(OTPServer.GetServer().Done())
    		break;

			OTPCustomField customfield;

			if(m_nDBVersion < 8)
				customfield = (OTPCustomField)ecst.nextOldElement();
			else
				customfield = (OTPCustomField)ecst.nextElement();

	  	writer.write(customfield.GetContents());
    }

    ecst.close();

    writer.write("</otpcustomfields>");

		//Export the alarms...
		writer.write("<otpalarms>");

		OTPAlarmIterator ae = null;

		// Alarms are filtered only when both a date range and an attendee list are given. For
		// example, a range with a null attendee list filters the events but exports every alarm.
		if((withinDates != null) && (attendees != null))
			ae = fDB.GetOTPAlarmIterator(withinDates, attendees, false);
		else
		{
			// Without both filters the choice of alarm iterator falls back to the version test, as
			// the other sections do.
			if(m_nDBVersion < 8)
				ae = fDB.GetOldOTPAlarmIterator();
			else
				ae = fDB.GetOTPAlarmIterator();
		}

    while(ae.hasMoreElements())
    {
    	if(OTPServer.GetServer().Done())
    		break;

    	try
    	{
				OTPAlarm alarm;

				if(m_nDBVersion < 8)
					alarm = (OTPAlarm)ae.nextOldElement();
				else
					alarm = (OTPAlarm)ae.nextElement();

				if((alarm != null) && (alarm.IsValid()))
				  	writer.write(alarm.GetContents());
      	}
      	catch(Exception ex)
      	{
      		OTPUtils.Log("Error exporting alarms: " + ex, 2);
      		// Rethrowing skips the closing alarm and root tags that follow.
      		throw ex;
      	}
    }

    ae.close();

		writer.write("</otpalarms>");

		writer.write("</otpserverdata>");

		// Closing the OutputStreamWriter flushes its buffered encoded characters and also closes
		// the DataOutputStream passed in, so the caller cannot write to dos afterwards.
		writer.close();
    }
}
