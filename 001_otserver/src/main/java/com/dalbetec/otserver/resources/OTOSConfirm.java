/*
 * Serves the page a registrant reaches to confirm an online appointment-scheduling registration.
 * The get handler decodes the session parameter from the query string and looks up the waiting
 * registrant by that ID. It then enables login on the registrant's contact, commits it, confirms
 * the registrant and hands the outcome flags to generateReply. generateReply builds an XML
 * document with OSRegCompleteDisplayGenerator and turns it into HTML through an XSL file, using
 * the session that get stored in m_session just before. Any exception in get yields a 500 page
 * showing the escaped exception text, and posts only get a failed-confirmation page.
 */
package com.dalbetec.otserver.resources;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.web.XSLTHandler;
import com.dalbetec.otserver.web.apptsched.registrant.OnlineRegistrant;
import com.dalbetec.otserver.web.apptsched.session.OnlineSession;
import com.dalbetec.otserver.web.apptsched.xmlgen.OSRegCompleteDisplayGenerator;
import com.dalbetec.otserver.web.sessions.SessionID;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

public class OTOSConfirm extends PostableFrame {
    /**
     * definition of tag 'name', the frame's name.
     */
    protected static int ATTR_NAME = -1;

    /**
     * Registers the editable "name" string attribute for this class and keeps its index in
     * ATTR_NAME. If the class cannot be loaded by that literal name, the whole process exits with
     * status 1, so the string must follow the class through any rename or move.
     */
    static
    {
	Class c = null;
	Attribute a = null;
	try {
	    //  The following string MUST correspond to the fully qualified name of the class.
	    c = Class.forName("com.dalbetec.otserver.resources.OTOSConfirm");
	}
	catch (Exception ex) {
	    ex.printStackTrace();
	    System.exit(1);
	}
	a = new StringAttribute("name", null, Attribute.EDITABLE);
	ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
    }

    /**
     * Session for the request being answered. get sets it, leaving it null when the registrant has
     * no live session, and generateReply passes it to the display generator, so it must be
     * assigned before generateReply is called.
     */
    protected OnlineSession m_session = null;

    /**
     * Generate the reply.
     * @return An HTML stream.
     */
    protected HtmlGenerator generateReply(boolean bOK, String errmsg, boolean bEvent, boolean bNew) {
	OTPHtmlGenerator g;

	g = new OTPHtmlGenerator("Online Appointment Scheduling Registration Confirmation");
	g.emitBODYTag(false);

	String msg;
	try {

	    // Get the file
	    File xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/osregcomplete.xsl");
	    // bOK, errmsg, bEvent and bNew go straight to the generator, which decides what the
	    // confirmation XML holds; the XSL file is resolved relative to the server's root
	    // directory.
	    OSRegCompleteDisplayGenerator loginGen = new OSRegCompleteDisplayGenerator(m_session, bOK, errmsg, bEvent, bNew);
	    // Create a parser.
	    DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();

	    DocumentBuilder myBuilder= myFactory.newDocumentBuilder();
	    Document responseXML= myBuilder.newDocument();

	    // The generator fills the empty document, and the transform then reads it together with
	    // the XSL file to produce the HTML text.
	    loginGen.CreateXML(responseXML);

	    XSLTHandler myHandler= new XSLTHandler();
	    msg= myHandler.Transform(responseXML, xslFile);
	} catch (IOException e) {
	    // Any IOException from generation or the transform, not only a missing file, ends up as
	    // this fixed message in the page.
	    msg= "Error,login registration complete xsl file not found.";
	} catch(ParserConfigurationException pce) {
	    msg= "Error, cannot configure document parser - "+ pce.toString();
	}

	// msg is set on every path, so the page carries either the transformed HTML or one of the
	// error texts.
	g.append(msg);
	return g;
    }

    /**
     * Escapes the five HTML-special characters, so an exception text can be placed in an error
     * page as plain text, e.g. "a<b" becomes "a&lt;b". A null argument throws.
     */
    private static String escapeHtml(String s) {
	StringBuilder sb = new StringBuilder(s.length());
	for (int i = 0; i < s.length(); i++) {
	    char ch = s.charAt(i);
	    switch (ch) {
	    case '&': sb.append("&amp;"); break;
	    case '<': sb.append("&lt;"); break;
	    case '>': sb.append("&gt;"); break;
	    case '"': sb.append("&quot;"); break;
	    case '\'': sb.append("&#39;"); break;
	    default: sb.append(ch);
	    }
	}
	return sb.toString();
    }

    /**
     * Confirms the registration named by the session query parameter. A request with no query
     * string makes getBytes throw, which lands in the catch below and returns the 500 error page.
     */
    public Reply get(Request request) {
	try {
	    // These defaults describe the not-found case: not confirmed, treated as a new
	    // registration, and no event.
	    boolean bOK = false;
	    boolean bNew = true;
	    Reply reply = createDefaultReply(request, Reply.OK);
	    String query= request.getQueryString();
	    InputStream in = new ByteArrayInputStream(query.getBytes());
	    URLDecoder data = new URLDecoder(in, getOverrideFlag());
	    data.parse();
	    boolean bEvent = false;

	    TimeZone zone = OTPServer.GetServer().GetTimeZone();

	    String msg = "";

	    //Get the session ID
	    String sessionid = data.getValue("session");
	    // The decoded value serves both as the registrant key here and as the session key further
	    // down.
	    String ID = SessionID.Decode(sessionid);

	    // Cleared first so that a session left from an earlier request is not shown when this one
	    // has none.
	    m_session = null;
	    OnlineRegistrant waitingReg = OTPServer.GetServer().GetOnlineRegManager().GetRegistrant(ID);

	    if(waitingReg != null) {
		bNew = waitingReg.IsNewRegistrant();

		OTPContact newContact = waitingReg.GetContact();

		OTPUser user = OTPServer.GetServer().GetUser(OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedOwner());

		// Only a contact that is not yet stored gets a fresh ID, creator and owner; an existing
		// contact keeps its own and is just updated below.
		if(!newContact.InDB()) {
		    //The contact has not been commited to the database, so insert
		    //and initialize the ID...
		    newContact.InitID();
		    newContact.SetCreatedBy(user);
		    newContact.SetOwnedBy(user);
		}

		// Every confirmed contact, new or existing, gets login enabled, a last-modified time taken
		// in the server's time zone, and the online scheduling owner as modifier. Its revision is
		// also raised by one, e.g. 3 becomes 4.
		newContact.EnableLogin(true);
		Calendar curCal = Calendar.getInstance(zone);
		newContact.SetLastModified(curCal.getTime());
		newContact.SetModifiedBy(user);
		newContact.SetRevision(newContact.GetRevision()+1);

		newContact.Modified();
		newContact.CommitToDB();

		// Other parts of the server are told the contact set changed only after the commit has
		// returned.
		OTPServer.GetServer().ContactsChanged();

		bOK = true;

		// bEvent comes from the live session's selected event when there is one, otherwise from
		// the event ID saved with the registrant; an empty string means no event.
		OnlineSession session = OTPServer.GetServer().GetOnlineSchedManager().GetSession(ID);

		if(session != null) {
		    //Keep this session active.
		    session.KeepActive();
		    m_session = session;
		    bEvent = !session.SelectedEvent().isEmpty();
		} else {
		    bEvent = !waitingReg.GetEventID().isEmpty();
		}

		// Runs only after the commit succeeded. If CommitToDB or anything before it throws, the
		// registrant is not confirmed and the error page is returned instead.
		OTPServer.GetServer().GetOnlineRegManager().ConfirmRegistrant(waitingReg);
	    } else {
		// The presence of an exists parameter, whatever its value, marks an account-update link,
		// so the message changes and bNew is cleared.
		String exists = data.getValue("exists");

		if(exists != null) {
		    msg = "We were unable to locate your update request.  This may be because you have already completed the update to your account.";
		    bNew = false;
		}
		else {
		    msg = "We were unable to locate your registration information.  This may be because you have already registered.";
		}
	    }

	    reply.setStream(this.generateReply(bOK, msg, bEvent, bNew));
	    reply.setNoCache();
	    return reply;
	} catch (Exception e) {
	    Reply reply = createDefaultReply(request, Reply.INTERNAL_SERVER_ERROR);
	    HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
	    g.emitBODYTag(false);
	    // The exception text is escaped before it is placed into the page.
	    g.append(escapeHtml(e.toString()));
	    reply.setStream(g);
	    reply.setNoCache();
	    return reply;
	}
    }

    /**
     * We don't care about posts.
     */
    public Reply handle(Request request, URLDecoder data) {
	// Posts are not processed: the reply is the confirmation page with bOK false, an empty message
	// and no session.
	Reply reply = createDefaultReply(request, Reply.OK);
	m_session = null;
	reply.setStream(this.generateReply(false, "", false, true));
	reply.setNoCache();
	return reply;
    }
}
