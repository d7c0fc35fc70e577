/*
 * Serves a web dialog for choosing which names a client session shows. A GET looks up the session
 * from the "session" query parameter and renders the dialog with group "All" and nothing selected.
 * A form post arrives through handle with a semicolon-separated name list, which is either saved
 * to the session's preferences when finalchoice is "yes" or used to re-render the dialog for the
 * posted group. Rendering builds an XML document from the session, group and selection, then
 * transforms it with an XSL file under the server root. Those three inputs are instance fields
 * shared by all requests, so each request sets them and calls generateForm inside one synchronized
 * block.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.XSLTHandler;
import com.dalbetec.otserver.web.client.session.ClientSession;
import com.dalbetec.otserver.web.client.xmlgen.NamesShownDialogDisplayGenerator;
import com.dalbetec.otserver.web.sessions.SessionID;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.forms.URLDecoderException;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.HTTPException;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.ProtocolException;
import org.w3c.tools.resources.StringAttribute;

public class OTPClientNamesShown extends PostableFrame
{
/**
 * Index of the editable "name" attribute in the registry; it stays -1 until the static block below
 * registers it.
 */
protected static int ATTR_NAME		= -1;
static
{
Class cls = null;
Attribute attr = null;
// The attribute cannot be registered without the class object, so a lookup failure ends the whole
// process.
try {cls = Class.forName("com.dalbetec.otserver.resources.OTPClientNamesShown");}
catch (Exception ex) {ex.printStackTrace(); System.exit (1);}
attr = new StringAttribute ("name", null, Attribute.EDITABLE);
ATTR_NAME		= AttributeRegistry.registerAttribute(cls, attr);
}

protected ClientSession
	m_session	= null;
	
protected String
	m_action	= "/otweb/OTPClientNamesShown";
	
protected String
	m_groupName	= "All";
	
/**
 * Null means no names are selected, which is the state a GET always resets to.
 */
protected Vector
	m_selectedNames	= null;

/**
 * Reads m_session, m_groupName and m_selectedNames, so callers must set them first under the same
 * lock. The generator fills an empty DOM document, which the XSLT handler turns into markup.
 * IOException and parser configuration failures become an inline error message in the page instead
 * of propagating.
 */
protected final HtmlGenerator generateForm() {
OTPHtmlGenerator g = new OTPHtmlGenerator("Names Shown");
	g.emitBODYTag(false);
	
	try
    {
		File xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/namesshowndialog.xsl");
	
		NamesShownDialogDisplayGenerator namesDialogGen = new NamesShownDialogDisplayGenerator(m_session, m_groupName, m_selectedNames);
		
		DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder myBuilder    = myFactory.newDocumentBuilder();
		Document responseXML     = myBuilder.newDocument();
		namesDialogGen.CreateXML(responseXML);
		
		XSLTHandler myHandler = new XSLTHandler();
		String response = myHandler.Transform(responseXML,xslFile);
		g.append(response);
		}
	catch (IOException e)
		{
		g.append("Error, names shown dialog xsl file not found");
		}
	catch (ParserConfigurationException pce)
    	{
    	g.append("Error, cannot configure document parser - " + pce.toString());
    	}
	
	return g;
}

protected HtmlGenerator generateReply(String msg) {
HtmlGenerator g = new HtmlGenerator("Names Shown");
	g.emitBODYTag(false);
	g.append(msg);
	
	return g;
}

public Reply get(Request request) throws ProtocolException {
try {
	Reply reply = createDefaultReply(request, 200);
	String query = request.getQueryString();
	InputStream input = new ByteArrayInputStream(query.getBytes());
	URLDecoder data = new URLDecoder(input, getOverrideFlag());
	data.parse();
	
	String encodedID = data.getValue("session");
	// The query carries an encoded session ID; a null session from the manager means the ID is
	// unknown or expired, and the expired-session page is shown instead.
	String ID = SessionID.Decode(encodedID);
	ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
	if (curSession != null)
        {
		// Refreshes the session's activity before rendering, so opening the dialog counts as use.
		curSession.KeepActive();
		// Resets the shared fields to the defaults and renders while holding the lock, so a
		// concurrent post cannot swap the session or selection mid-render.
		synchronized (this)
			{
			m_session = curSession;
			m_selectedNames = null;
			m_groupName = "All";
			reply.setStream(generateForm());
			}
		}
	else
        {
        HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
        g.emitBODYTag(false);
        String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
        g.append(response);
        reply.setStream(g);
        }
	
	// Both the dialog and the error page are marked no-cache, so each visit regenerates them.
	reply.setNoCache();
	return reply;
	} 
catch (URLDecoderException e)
    {
	// Undecodable form data is raised as an HTTPException with status 400 rather than returned as
	// a normal reply.
	Reply error = request.makeReply(400);
	error.setContent("Invalid request:unable to decode form data.");
	throw new HTTPException(error);
    } 
catch (IOException e)
    {
	Reply error = request.makeReply(400);
	error.setContent("Invalid request: unable to read form data.");
	throw new HTTPException(error);
    }    
catch (Exception e)
    {
        // Any other failure yields a 500 page that shows the exception text.
        Reply reply = createDefaultReply(request, 500);   
        HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
        g.emitBODYTag(false);
        g.append(e.toString());
        reply.setStream(g);
        reply.setNoCache();
        return reply;
    }
}

/**
 * Handles the posted dialog form. The session field here is named "sessionid", while the GET query
 * uses "session".
 */
public Reply handle(Request request, URLDecoder data) {
Reply reply = createDefaultReply(request, 200);

try
    {
    // Get the active session from the id passed in from hidden form data
    String sessionID = data.getValue("sessionid");
    String ID = SessionID.Decode(sessionID);
    ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
    if (curSession != null)
        {
        String names = data.getValue("nameslist");
        Vector<String> namesList = new Vector<String>();
        // Delimiters are not returned as tokens, and empty fields are skipped. For example,
        // "ann;;bob" gives [ann, bob], and an empty string gives an empty list.
        StringTokenizer tokenString = new StringTokenizer(names, ";", false);
        while (tokenString.hasMoreTokens())
            {
            String username = tokenString.nextToken();
            namesList.add(username);
            }
        
        String finalchoice = data.getValue("finalchoice");
        // Only the exact value "yes" saves the list. Any other value re-renders the dialog with
        // the posted names preselected.
        if (finalchoice.equals("yes"))
            {
            // The same vector is stored in both the private and public preferences.
            curSession.GetPrefs().SetNamesInView(namesList);
            curSession.GetPubPrefs().SetNamesInView(namesList);

            OTPHtmlGenerator g = new OTPHtmlGenerator("Names Shown Updated");
            File inf = new File(getServer().getRootDirectory(), "WWW/otweb/namesshownsuccess.html");
            String template = OTPUtils.StringFromFile(inf);
            g.append(template);
            reply.setStream(g);
            }
        else
            {
            synchronized (this)
                {
                m_selectedNames = namesList;
                // The posted group replaces the default "All" for this render.
                m_groupName = data.getValue("group");
                m_session = curSession;
                reply.setStream(generateForm());
                }
            }
        }
    else
        {
        HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
        g.emitBODYTag(false);
        String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
        g.append(response);
        reply.setStream(g);
        }
    }
catch (IOException e)
	{
	// Reached when reading the success template fails; the page shows an error message but still
	// gets status 200.
	HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
	g.emitBODYTag(false);
	g.append("Error, names shown success file not found");
	reply.setStream(g);
	}

reply.setNoCache();
return reply;
}
}
