/*
 * Adds or renames users on request and answers with an XML list of all users. get decodes action,
 * username and usertype from the query string. The action "add" creates the user and, for a
 * Person, also stores sharing info. Any other action renames from oldusername, carrying over the
 * old group, mail address, notes, export and BCC flags and password. The reply is a namelist root
 * with ok set to yes or no and one user element per user. A POST through handle only returns an
 * empty page.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserIterator;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serializer.DOMSerializer;
import org.apache.xml.serializer.OutputPropertiesFactory;
import org.apache.xml.serializer.Serializer;
import org.apache.xml.serializer.SerializerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.ProtocolException;
import org.w3c.tools.resources.StringAttribute;
import org.w3c.www.mime.MimeType;

public class OTPWizardSetup
extends PostableFrame
{
	
	/**
	 * The name attribute
	 */

    protected static int ATTR_NAME = -1;

    // Initialize the frame class

    static {
	Class cls = null;
	Attribute attribute = null;
	try {
	    // A failed class lookup ends the process before any attribute is registered.
	    cls = Class.forName("com.dalbetec.otserver.resources.OTPWizardSetup");
	} catch (Exception ex) {
	    ex.printStackTrace();
	    System.exit(1);
	}
	attribute = new StringAttribute("name", null, 2);
	// The registry's returned index replaces the -1 placeholder.
	ATTR_NAME = AttributeRegistry.registerAttribute(cls, attribute);
    }

	/*
	 * Generate a body-less page containing the given message
	 */
	protected HtmlGenerator generateReply(String msg) {
    	
			// The page body is just msg, with the body tag left out.
			HtmlGenerator generator = new HtmlGenerator ("Add/Edit Name");
	        generator.emitBODYTag(false);
			generator.append(msg); 

			return generator;
	}

		/**
	 * Handle the form submission.
	 * @param request The request.
	 * @param data The decoded form data.
    	 */
    	public Reply handle(Request request, URLDecoder data) {
		Reply reply = createDefaultReply(request, 200);
		// Form posts produce no update; the reply is built from a null message.
		reply.setStream(generateReply(null));
		reply.setNoCache();
		return reply;
    	}

    
    /**
     * Build a reply in response to the given request.
     * @param request The HTTP request object.
     */
    public Reply get(Request request) throws ProtocolException {
	    	
	    	try
	    	{
	    		Reply reply = createDefaultReply(request, 200);
	    		// The query string is decoded with the same URLDecoder used for form bodies. A
	    		// request with no query makes getBytes throw, which the outer catch turns into a
	    		// 500.
	    		String query = request.getQueryString();

		    	InputStream input = new ByteArrayInputStream(query.getBytes());
		    	URLDecoder data = new URLDecoder(input, getOverrideFlag());
		    	data.parse();
		    	
		    	String requestType = data.getValue("action");
		    	String username = data.getValue("username");
		    	String usertype = data.getValue("usertype");
		    	
		    	boolean bOK = true;
		    	
		    	// was this add user or edit user?
		    	if (requestType.equals("add"))
		    	{
			    	// A return of 1 means the user was added. Any other value marks the result as
			    	// failed.
			    	int nRet = OTPServer.GetServer().AddUserName(username, usertype, "None", "", "", false, "");
			    	if (nRet == 1)
			    	{
		    			// added ok, if this was a person set up its sharing info
		    			if (usertype.equals("Person"))
		    			{ 
		    				// The permission slip uses the same name on both sides.
		    				OTPName myName = new OTPName(username, OTPServer.GetServer().GetServerName());
		    				OTPPermissionSlip sharinginfo = new OTPPermissionSlip (myName, myName);
		    				OTPServer.GetServer().SetSharing(sharinginfo);
		    			}
		    		}
		    		else
		    			bOK = false;
		    	}
		    	else
		    	{
		    		String oldusername = data.getValue("oldusername");
			    	// The old user is fetched before renaming so that its remaining fields can be
			    	// passed to the rename call.
			    	OTPUser oldUser = OTPServer.GetServer().GetUser(oldusername);
			    	
			    	// rename the user, keeping the rest of the old user's settings
			    	int nRet = OTPServer.GetServer().ChangeUserName(oldusername, username, usertype, 
			    		((oldUser.InGroup()) ? oldUser.GetGroupName(): "None"), oldUser.GetMailAddress(),
			    		oldUser.GetNotes(), oldUser.ExportEvents(), oldUser.BCCMe(), oldUser.GetPassword());
			    		
		    		// Return 2 means the rename also needs ApplyNameChange, which is given the old
		    		// and new user records. Return 1 is success with nothing more to do, and any
		    		// other value is a failure.
		    		if (nRet == 2)
		    		{ // apply the name change from the old user to the new one
		    			OTPUser newUser = OTPServer.GetServer().GetUser(username);
		    			OTPServer.GetServer().ApplyNameChange(oldUser, newUser);
		    		}
		    		else if (nRet!=1)
		    			bOK = false;
		    		
		    	}
		    	
		    	// The page is sent as text/xml with no body tag, so the response is the serialized
		    	// XML alone.
		    	OTPHtmlGenerator generator = new OTPHtmlGenerator("Result",MimeType.TEXT_XML);
		        generator.emitBODYTag(false);

			    try {
			    	DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
					Document responseXML = myBuilder.newDocument();
					
					Element root = responseXML.createElement("namelist");
					responseXML.appendChild(root);
					root.setAttribute("ok",bOK ? "yes" : "no");
		    				    	
					// Every user the iterator yields becomes a user element with name and type.
					// The iterator is closed after the loop.
					OTPUserIterator userIter = OTPServer.GetServer().GetDBAccess().GetOTPUserIterator(true, false);
					
					while (userIter.hasMoreElements())
					{
						OTPUser curUser = (OTPUser) userIter.nextElement();
				    	Element userinfo = responseXML.createElement("user");
				    	
				    	userinfo.setAttribute("name",curUser.GetUserName());
				    	userinfo.setAttribute("type",curUser.GetUserType());
				    				    		    	
						root.appendChild(userinfo);
					}
					
					userIter.close();

					// The DOM is serialized with default XML output properties into a string,
					// which is then appended to the page.
					Properties props = OutputPropertiesFactory.getDefaultMethodProperties ("xml");
					Serializer ser = SerializerFactory.getSerializer (props);
					Writer owriter = new StringWriter ();
					ser.setWriter (owriter);
					DOMSerializer dser = ser.asDOMSerializer ();
					dser.serialize (responseXML);
					String response = owriter.toString ();	
			    	
					generator.append(response);
		    	}
		    	catch (IOException exception)
		    	{ 
		    		generator.append("Error, io exception during xml creation");
		    	}
		    	catch (ParserConfigurationException pce)
		    	{
		    		generator.append("Error, cannot configure document parser - " + pce.toString());
		    	}
		    	
		    	reply.setStream(generator);
				reply.setNoCache();
	
		        return reply;
		    }
	catch(Exception exception) {
	    // Any exception not caught above, including the lookups and parsing, gives a 500 reply
	    // with the exception text.
	    Reply reply = createDefaultReply(request, 500);
	    HtmlGenerator generator = 
		new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
	    generator.emitBODYTag(false);
	    generator.append(exception.toString());
	    reply.setStream(generator);
	    reply.setNoCache();
	    return reply;
	}
	}
    
}
