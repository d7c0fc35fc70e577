/*
 * Answers a GET whose query string carries session, name and type with an XML "grouplist" of
 * "user" elements, each holding a name and a value attribute. get decodes the session id,
 * refreshes the live session and picks the entries from name and type. "All" with "contacts"
 * returns only the logged-in user; "All" with any other type walks every user from the database
 * iterator; any other name walks that group's member list. Except for the "contacts" cases, a user
 * is listed only when the session user's permission slip on that user allows viewing the schedule,
 * and for "event" also adding events. Expired sessions get an HTML page, and any exception becomes
 * a 500 HTML reply.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.OTPUserIterator;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.webclient.session.ClientSession;
import com.dalbetec.otserver.webclient.session.SessionID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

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

/**
 * Jigsaw frame resource; the list comes from get, while POSTs to handle get an empty page.
 */
public class OTPClientGetGroupList extends PostableFrame
{
	/**
	 * Index of the registered name attribute.
	 */
	protected static int ATTR_NAME = -1;
	
    protected ClientSession m_session = null;

	// Static initialization
	static {
		// register the name attribute for this class
		Class myClass = null;
		Attribute attribute = null;
		
		try
		{
			// Looks up its own class so the attribute can be registered against it; if that fails,
			// the JVM exits with status 1.
			myClass = Class.forName( "com.dalbetec.otserver.resources.OTPClientGetGroupList" );
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
			System.exit( 1 );
		}
		// The "name" attribute is registered with no default value.
		attribute = new StringAttribute( "name", null, 2 );
		ATTR_NAME  = AttributeRegistry.registerAttribute(myClass, attribute);
	}
	
    /**
     * Builds an HTML page titled "Contact Record" with msg appended as the body; handle calls it
     * with null.
     */
    protected HtmlGenerator generateReply(String msg) {
        HtmlGenerator g = new HtmlGenerator("Contact Record");
        g.emitBODYTag(false);
        g.append(msg);
        return g;
    }
    
    /**
     * Posted form data is ignored; the reply is always 200 with an empty generated page and no
     * caching.
     */
    public Reply handle(Request request, URLDecoder data) {
        Reply reply = createDefaultReply(request, 200);
        reply.setStream(generateReply(null));
        reply.setNoCache();
        return reply;
    }
    
    public Reply get(Request request)
    throws ProtocolException
{
    try
    {
        // Starts as 200; only a missing named group lowers it to 500 further down.
        Reply reply = createDefaultReply(request, 200);
        String query = request.getQueryString();
        // A request with no query string leaves query null, so getBytes throws and the outer catch
        // answers 500.
        InputStream in = new ByteArrayInputStream( query.getBytes() );
        URLDecoder data = new URLDecoder( in, this.getOverrideFlag() );
    	data.parse();
    	String encodedID = data.getValue("session");
    	String groupName = data.getValue("name");
    	String type = data.getValue("type");
    	
    	// The decoded id keys the web-client manager; a null session means it expired or never
    	// existed.
    	String ID = SessionID.Decode( encodedID );
        ClientSession curSession= OTPServer.GetServer().GetWebClientManager().GetSession( ID );
        if ( curSession != null )
        {
            // The session is refreshed before any work, so a valid request keeps it alive.
            curSession.KeepActive();
	        ClientSession m_session = curSession;
	    	// The generator is given the XML MIME type, so the serialized tree below is the
	    	// response body.
	    	OTPHtmlGenerator g = new OTPHtmlGenerator("Group List", MimeType.TEXT_XML);
			g.emitBODYTag(false);		
			DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
	 		DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
	 		//create a DOM tree
	 		Document responseXML = myBuilder.newDocument();
	 		Element root = responseXML.createElement("grouplist");
	 		responseXML.appendChild( root );

	 		// Cleared only when a named group cannot be found, which switches the reply to a 500
	 		// without XML.
	 		boolean bOK = true;
	 		// The literal "All", compared case-sensitively, selects the server-wide listing
	 		// instead of one group.
	 		if ( groupName.equals( "All" ) )
			{
	 			if ( type.equals( "contacts" ) )
	 			{
	 				// Ensure a user can only get his/her own info
	 				String loggedUser = m_session.GetUsername();
	 				// With "contacts", only the logged-in user's own record is returned, whatever
	 				// users exist.
	 				OTPUser user = OTPServer.GetServer().GetUser( loggedUser );
	                Element userinfo = responseXML.createElement("user");
	                userinfo.setAttribute("name", user.GetUserName());
	                userinfo.setAttribute("value", user.GetGroupName());
	                root.appendChild( userinfo );
	 			}
	 			else
	 			{
			 		OTPUserIterator useriter = OTPServer.GetServer().GetDBAccess().GetOTPUserIterator( true, false );
			 		String serverName = OTPServer.GetServer().GetServerName();
				    // Stops early if the server reports Done(), in which case the list holds only
				    // the users read so far.
				    while( useriter.hasMoreElements() && !OTPServer.GetServer().Done() )
		            {
			            OTPUser otpUser = (OTPUser) useriter.nextElement();
			            // The slip describes what the session user, named on this server, may do
			            // with otpUser's data.
			            OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing( otpUser.GetName(),  new OTPName( m_session.GetUsername(), OTPServer.GetServer().GetServerName() ) );
			            // A null server name disables the server filter; otherwise users of other
			            // servers are skipped even when the slip allows viewing.
			            if ( ( ( serverName == null ) || otpUser.GetServerName().equals( serverName ) ) && sessionuserSlip.CanViewSchedule() )
			            {
			            	boolean bAdd = true;
			            	if ( type.equals( "event" ) )
			            	{
				            	if ( !sessionuserSlip.CanAddEvents() )
				            		bAdd = false;
			            	}
			            	if ( bAdd )
			            	{
			            		Element userinfo = responseXML.createElement("user");
	                            userinfo.setAttribute("name", otpUser.GetUserName());
	                            if ( type.equals("event") )
	                            	userinfo.setAttribute("value", otpUser.GetUserName() + ":" + otpUser.GetGroupName() + "|" + Boolean.toString( sessionuserSlip.CanAddAlarms() ) );
	                            else
	                            	userinfo.setAttribute("value", otpUser.GetGroupName());
	                            root.appendChild( userinfo );
			            	}
		            	}
		            }
				    // Closes the database iterator once the loop ends, including after an early
				    // stop.
				    useriter.close();
	 			}
			}
	 		else
	 		{
	            // The group is fetched as a user record; its GetGroupList vector supplies the
	            // members as OTPUser objects.
	            OTPUser group =  OTPServer.GetServer().GetUser(groupName);
	            if(group!= null)
	            {
	                Vector names = group.GetGroupList();
	                for( Enumeration nameEnum = names.elements(); nameEnum.hasMoreElements();)
	                {
	                    OTPUser otpUser = (OTPUser) nameEnum.nextElement();
	                    // For "contacts", members are not checked against any slip; only the
	                    // member matching the logged-in username is emitted.
	                    if ( type.equals( "contacts" ) )
	                    {
	    	                // Ensure a user can only get his/her own info
			 				String loggedUser = m_session.GetUsername();
			 				if ( loggedUser.equals(otpUser.GetUserName()) )
			 				{
				                Element userinfo = responseXML.createElement("user");
					            userinfo.setAttribute("name", otpUser.GetUserName());
					            userinfo.setAttribute("value", otpUser.GetGroupName());
					            root.appendChild( userinfo );
			 				}
	                    }
	                    else
	                    {
		                    // Same slip rules as the "All" branch, but with no server-name filter.
		                    OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing( otpUser.GetName(),  new OTPName( m_session.GetUsername(), OTPServer.GetServer().GetServerName() ) );
		                    if ( sessionuserSlip.CanViewSchedule() )
		                    {
		                    	boolean bAdd = true;
				            	if ( type.equals( "event" ) )
				            	{
					            	if ( !sessionuserSlip.CanAddEvents() )
					            		bAdd = false;
				            	}
				            	if ( bAdd )
				            	{
			                		Element userinfo = responseXML.createElement("user");
		                            userinfo.setAttribute("name", otpUser.GetUserName());
		                            if ( type.equals("event") )
		                            	userinfo.setAttribute("value", otpUser.GetUserName() + ":" + otpUser.GetGroupName() + "|" + Boolean.toString( sessionuserSlip.CanAddAlarms() ) );
		                            else
		                            	userinfo.setAttribute("value", otpUser.GetGroupName());
		                            root.appendChild( userinfo );
				            	}
		                    }
	                    }
	                }
	            }
	            else
	            {
	            	bOK = false;
	            }
	 		}
	        
			if ( bOK )
			{
		   		try 
		   		{
		   			// Default XML output properties; the tree is written to a byte buffer and then
		   			// read back as ISO-8859-1 text.
		   			Properties props = OutputPropertiesFactory.getDefaultMethodProperties("xml");
					Serializer ser = SerializerFactory.getSerializer(props);
				    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			        ser.setOutputStream( outStream );
			        DOMSerializer dser = ser.asDOMSerializer();
			        dser.serialize( responseXML );
			        String response = outStream.toString( "iso-8859-1" );
			        g.append(response);
		        } catch (IOException e) {
		            // On an I/O failure, error text goes in place of the XML while the status
		            // stays 200.
		            g.append("Error, io exception during xml creation");
		        }
			}
			else
			{
				reply.setStatus( 500 );
	    		reply.setReason( "Group does not exist on server" );
			}
   			reply.setStream(g);
        }
        else
        {
        	// Expired session: an HTML page from OTPUtils is sent with status 200 instead of XML.
        	HtmlGenerator g = new HtmlGenerator( OTPServer.GetServer().fAppName + " Error");
            g.emitBODYTag(false);
           	String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
            g.append(response);
   			reply.setStream(g);
		}
        reply.setNoCache();
        return reply;
    }
    catch( Exception e ) 
    {
	    // Any exception, including missing query parameters, gives a 500 page showing the
	    // exception's text.
	    Reply reply = createDefaultReply(request, 500);
    	HtmlGenerator g = new HtmlGenerator( OTPServer.GetServer().fAppName + " Error");
        g.emitBODYTag(false);
        g.append( e.toString() );
    	reply.setStream(g);
        reply.setNoCache();
        return reply;
    }    
}
}
