/*
 * Handles a GET whose query string carries action, username and usertype: "add" creates a user,
 * and a new Person also gets a default sharing permission; any other action renames oldusername to
 * username, copying the old user's settings. Either way the reply is an XML document whose root
 * namelist has ok set to "yes" or "no" and one user element, with name and type, per user from the
 * database iterator. Any exception not caught inside get produces a 500 reply with the exception
 * text instead. A POST ignores its form data and returns a page with no message.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.iterators.OTPUserIterator;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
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

public class OTPWizardSetup extends PostableFrame {

	protected static int ATTR_NAME = -1;

	static {
		// Registers an editable string attribute called "name" for this class; if the class cannot
		// be loaded, the process exits with status 1.
		Class cls = null;
		Attribute attribute = null;
		try {
			cls = Class.forName("com.dalbetec.otserver.resources.OTPWizardSetup"); //$NON-NLS-1$
		} 
		catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
		attribute = new StringAttribute("name", null, Attribute.EDITABLE); //$NON-NLS-1$
		// ATTR_NAME keeps the index the registry returns for that attribute.
		ATTR_NAME = AttributeRegistry.registerAttribute(cls, attribute);
	}

	/**
	 * Builds a page titled "Add/Edit Name" holding only msg; handle is the only caller shown and
	 * passes null.
	 */
	protected HtmlGenerator generateReply(String msg) {
		HtmlGenerator g = new HtmlGenerator("Add/Edit Name"); //$NON-NLS-1$
		g.emitBODYTag(false);
		g.append(msg);
		return g;
	}


	/**
	 * Handle a POST request. Attributes have been parsed
	 * into the data object.
	 * @param request The request object.
	 * @param data The form data.
	 * @return A valid reply to the POST request.
	 */

	public Reply handle(Request request, URLDecoder data) {
		Reply reply = createDefaultReply(request, 200);
		// The posted data is not read; the reply is the generateReply page with a null message.
		reply.setStream(generateReply(null));
		reply.setNoCache();
		return reply;
	}

	public Reply get(Request request) throws ProtocolException {
		try
		{
			Reply reply = createDefaultReply(request, 200);
			
			String query = request.getQueryString();
	        // The query string is decoded with the same URLDecoder used for posted forms, so
	        // parameters are read the same way as form fields.
	        InputStream in = new ByteArrayInputStream(query.getBytes());
	        URLDecoder data = new URLDecoder(in, getOverrideFlag());
	        data.parse();
			
	        String requestType = data.getValue("action");
	        String username = data.getValue("username");
	        String usertype = data.getValue("usertype");
	        
	        // bOK starts true and is cleared only by a failed add or rename, so it decides the ok
	        // attribute of the XML root.
	        boolean bOK = true;
	        // do something different depending on action
	        if( requestType.equals( "add" ) )
	        {
	        	// Only a return of 1 counts as a created user; any other value sets bOK to false,
	        	// and no default permission is added.
	        	int nRet = OTPServer.GetServer().AddUserName(username, usertype, "None", "", "" , false , "" , false );
	        
		        if (nRet==1) // if new user was successfully created add default collection permissions
		        {
		        	if ( usertype.equals("Person") )
		        	{
			        	// The name is qualified with this server's name before being used as both
			        	// sides of the permission slip.
			        	OTPName myName = new OTPName( username , OTPServer.GetServer().GetServerName() );
			        		        	
			        	OTPPermissionSlip sharinginfo = new OTPPermissionSlip( myName , myName );
			        	OTPServer.GetServer().SetSharing( sharinginfo ); // set default permission: to self       
		        	}
		        }
		        else
		        {
		        	bOK = false;
		        }
	        }
	        else // Edit Name
	        {
	        	String oldusername = data.getValue("oldusername");
	        	// The old user is read before the rename so its fields can be passed through; the
	        	// group name is sent only when the user is in a group, otherwise "None".
	        	OTPUser oldUser = OTPServer.GetServer().GetUser( oldusername );
	        	
	        	int nRet = OTPServer.GetServer().ChangeUserName( oldusername , username , usertype , oldUser.InGroup() ? oldUser.GetGroupName() : "None" , 
	    				oldUser.GetMailAddress() , oldUser.GetNotes() , oldUser.ExportEvents() , oldUser.BCCMe() , oldUser.GetPassword() , oldUser.DisplayNotes() );
	    		
	    		// A result of 2 means the name change still has to be applied
	    		if( nRet == 2 )
	    		{
	    			OTPUser newUser = OTPServer.GetServer().GetUser( username );
	    			OTPServer.GetServer().ApplyNameChange( oldUser , newUser );
	    		}	    		
	    		else if( nRet != 1 )
	    		{
	    			// Results 1 and 2 both count as success; any other value makes the reply say
	    			// ok="no".
	    			bOK = false;
	    		}	    		
	        }
	        
			// Send results as parsed XML doc with status
	        OTPHtmlGenerator g = new OTPHtmlGenerator("Result" , MimeType.TEXT_XML); //$NON-NLS-1$
			g.emitBODYTag(false);
			try 
			{
				   // Create a new xml document
				   DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
				   DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
				   Document responseXML = myBuilder.newDocument();

				   // Create root element <namelist>
				   Element root = responseXML.createElement("namelist");
				   responseXML.appendChild(root);

				   // The user list is written whatever the result, so a failed add still returns
				   // namelist with ok="no" followed by every user.
				   root.setAttribute( "ok" , bOK ? "yes" : "no" );
				   
				   // Now dump the user names to the xml
				   OTPUserIterator userIter = OTPServer.GetServer().GetDBAccess().GetOTPUserIterator( true , false );
				   while( userIter.hasMoreElements() )
				   {
						OTPUser curUser = (OTPUser)userIter.nextElement();
						
						// Create a name element and append it
						Element userinfo = responseXML.createElement("user");
						
						userinfo.setAttribute( "name" , curUser.GetUserName() );
						userinfo.setAttribute( "type" , curUser.GetUserType() );
						
						root.appendChild(userinfo);
				   }
				   // The iterator is closed only after the loop completes; an exception inside the
				   // loop skips this call.
				   userIter.close();
				   
			        // Serialize the xml dom
				   Properties props = OutputPropertiesFactory.getDefaultMethodProperties("xml");
				   // The DOM is serialized with the default xml output properties into a string,
				   // which is then appended to the text/xml generator.
				   Serializer ser = SerializerFactory.getSerializer(props);
				   
				   Writer owriter = new StringWriter();
				   ser.setWriter(owriter);
				   DOMSerializer dser = ser.asDOMSerializer();
				   dser.serialize(responseXML);
				   String response = owriter.toString();
			        
			       // Append the response to the reply
				   g.append(response);
			   
			}
			catch (IOException e) 
			{
				// Failures while building the XML are reported as plain text inside the reply,
				// which keeps status 200.
				g.append("Error, io exception during xml creation");
			}
			catch (ParserConfigurationException pce) 
			{
					g.append("Error, cannot configure document parser - " + pce.toString());
			}

			reply.setStream(g);
			reply.setNoCache(); 
			return reply;
		}
		catch ( Exception e )
		{		
			// Unexpected error
	        Reply reply = createDefaultReply(request, 500);
	    	HtmlGenerator g = new HtmlGenerator( OTPServer.GetServer().fAppName + " Error"); //$NON-NLS-1$
			g.emitBODYTag(false);
			g.append( e.toString() );
			reply.setStream(g);
			reply.setNoCache();
			// Any other exception, including one from the add or rename calls, ends here with
			// status 500 and an HTML page naming the exception.
			return reply;
		}    	
	}

}
