package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.iterators.OTPUserIterator;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

/**
 * <P>Title: <I>OTP List Names</I></P>
 * <P>Description: <BR> This file is responsible for the processing of 
 *	the name list form.
 *	The sever returns HTML pages in response to these operations.  
 *	These operations include listing all names in the database,
 *	or only the names belonging to a selected group.</P>
 */



public class OTPListNames extends PostableFrame {

    /**
     * The "name" attribute, the resource name.
     */
     
    protected static int ATTR_NAME = -1;

    /**
     * Build a new empty resource.
     */
    static {
	// Registers the editable "name" attribute once, when the class loads, and stores the registry
	// index in ATTR_NAME.
	Class resourceClass = null;
	Attribute attribute = null;
	try {
	    resourceClass =
		Class.forName("com.dalbetec.otserver.resources.OTPListNames");
	} catch (Exception ex) {
	    ex.printStackTrace();
	    // If this class cannot be found, the whole server process exits, not just this resource.
	    System.exit(1);
	}
	attribute = new StringAttribute("name", null, Attribute.EDITABLE);
	// ATTR_NAME stays -1 until this registration returns.
	ATTR_NAME = AttributeRegistry.registerAttribute(resourceClass, 
							attribute);
    }

    /**
     * The resource's username.
     */
     
    protected String username;

    /**
     * This method returns the HTML lines for the names of this server.
     * For "All", every name is listed; otherwise only the visible 
     * names belonging to the given group are listed.

     */
     
    String GetNameLines(String group) {
        
        StringBuffer namelines = new StringBuffer(128);
        
        // Any failure is printed and the lines built so far are returned, so the page can show a
        // partial or empty list. A null group also throws at the "All" test and ends up here.
        try {
            String serverName = OTPServer.GetServer().GetServerName();
                    
            OTPUserIterator useriter = OTPServer.GetServer().GetDBAccess().GetOTPUserIterator(true,false);
            
            // The match with "All" is exact and case-sensitive. Any other value is treated as a
            // group name.
            if (group.equals("All")) {
                while (useriter.hasMoreElements()) {
                    
                    OTPUser otpUser = (OTPUser)useriter.nextElement();
                    // When the server name is null, no server filter applies and users from every
                    // server are listed.
                    if (serverName != null && !otpUser.GetServerName().equals(serverName)) 
                        continue;

                    namelines.append(GetNameLine(otpUser));
                }        
            }
            else {        
                
                // The group is looked up as a user on this server. An unknown group gives no lines
                // at all.
                OTPUser otpUserGroup = OTPServer.GetServer().GetUser(group,serverName);
                
                if (otpUserGroup != null) {
                    while (useriter.hasMoreElements()) {
                
                        OTPUser otpUser = (OTPUser)useriter.nextElement();
                        // Only group listings skip users that are not visible; the "All" listing
                        // includes them.
                        if (otpUser.IsVisible()) {
                            
                            if (serverName != null && !otpUser.GetServerName().equals(serverName)) 
                                continue;
                        
                            // The group object decides membership; users outside it are skipped.
                            if (!otpUserGroup.IsNameInGroup(otpUser)) 
                                continue;                        
                        
                            namelines.append(GetNameLine(otpUser));
                        }
                    }        
                }
            }
                    
            useriter.close();
        } catch (Exception e) {
            System.out.println("Failure in GetNameLines " + e);
        }

        // Empty when no user matches or when the listing failed before the first line.
        return namelines.toString();
    }
    
    String GetNameLine(OTPUser otpUser) throws IOException {
        
        // The template is read from disk again for every user, so a long list reads the file once
        // per line.
        File inf = new File(getServer().getRootDirectory(), 
                                "WWW/Dalbetec/nameline.html");
        String template = OTPUtils.StringFromFile(inf);

        // Replace tokens
        String userName = otpUser.GetUserName();

        String mailAddress = otpUser.GetMailAddress();
        // An empty address is shown as "unknown".
        if (mailAddress.length() == 0) mailAddress = "unknown";

        String info = otpUser.GetNotes();

        String userline = new String(template);

        // URL String: encode as needed for URL        
        String userNameLink = OTPUtils.EncodeCharacters(userName);
    
        userline = OTPUtils.ReplaceToken(userline, "|[name]|", OTPUtils.EncodeForHTML(userName));
    	userline = OTPUtils.ReplaceToken(userline, "|[namelink]|", userNameLink);
    	// Every line shows "Guest" as the permission holder.
    	userline = OTPUtils.ReplaceToken(userline, "|[permHolder]|", "Guest");
    	userline = OTPUtils.ReplaceToken(userline, "|[mailaddress]|", OTPUtils.EncodeForHTML(mailAddress));
    	userline = OTPUtils.ReplaceToken(userline, "|[info]|", OTPUtils.EncodeForHTML(info));
    	
    	// Users outside any group show "None".
    	String groupName = "None";
    	    	    	
    	if (otpUser.InGroup()) {
    	    groupName = otpUser.GetGroupName();
    	}  	
    	
    	userline = OTPUtils.ReplaceToken(userline, "|[group]|", OTPUtils.EncodeForHTML(groupName));
        userline = OTPUtils.ReplaceToken(userline, "|[nametype]|", otpUser.GetUserType());
        
    	return userline;
    }
    
    /**
     * This method returns the name list page for the given group.
     * It is used to produce the web page for the server.
     *
     * <P>Actually checks first to make sure the server is 
     * registered and not busy.</P>
     
     * Called by OTPListNames in 'get' and 'handle'
     */
     
    protected HtmlGenerator generateForm(String group) { 
        // Registration is checked before busy, so an unregistered server always gets the
        // registration page, even while busy.
        if (OTPServer.GetServer().ServerRegistered()) { 
            if (OTPServer.GetServer().IsBusy()) {
                return OTPUtils.GenerateBusyReply(getServer(), false);
        } else {

        OTPHtmlGenerator g = new OTPHtmlGenerator("Name List");

        g.emitBODYTag(false);

        try {
        
    	File inf = new File(getServer().getRootDirectory(), "WWW/Dalbetec/namestable.html");
        String template = OTPUtils.StringFromFile(inf);

        // Group List: HTML code for options for <SELECT> tag
        String groupslist = OTPServer.GetServer().GetGroupsMenu(group,true,false); // show all groups
        template = OTPUtils.ReplaceToken(template, "|[groupslist]|", groupslist);

        // Name Lines: HTML code for List Names
        String namelines = GetNameLines(group);
        template = OTPUtils.ReplaceToken(template, "|[nameline]|", namelines);

        // Add the converted template string to the response page object
        g.append(template);

        } catch (IOException e) {
            // If the table template cannot be read, the page has only its body tag and no name
            // table.
            System.out.println("Failure in generateForm " + e);
        }

        return g;
        } // !busy
        } else // !serverregistered 
        {
            return OTPUtils.GetRegistrationPage(getServer(), true);
        }
    }

    /**
     * This method generates a simple page that indicates 
     * that the name has been added.
     * <P>msg is an optional message to append at the bottom 
     * of the page.</P>
     */
     
    protected HtmlGenerator generateReply(String msg) {
        HtmlGenerator g = new HtmlGenerator("Name Added");

        g.append("<h1>The name: ", username, " has been added!</h1>");
        // With a null msg, no rule or message is added.
        if (msg != null)
            g.append("<hr>", msg, "</hr>");

        return g;
    }

    /**
     * This method generates the name added page without 
     * an additional message.
     */
     
    protected final HtmlGenerator generateReply() {
        return generateReply(null);
    }

    public Reply get(Request request) {
        Reply reply = createDefaultReply(request, 200);
        try {
            // Used when there is no query string or it has no "group" key.
            String groupname = "All";

            // test for a group query string

            String qString = request.getQueryString();
            
            if (qString != null) {
                // Splitting on both '=' and '&' makes tokens alternate key, value. For example,
                // "group=Sales&x=1" gives group/Sales, then x/1. The tokenizer drops empty tokens,
                // so an empty value shifts the pairing. An odd token count makes nextToken throw,
                // and the catch below handles it.
                StringTokenizer st = new StringTokenizer (qString,"=&");
                while (st.hasMoreTokens()) {
                    String tok1 = st.nextToken();
                    String tok2 = st.nextToken();
                    
                    // If "group" appears more than once, the last value wins.
                    if (tok1.equals("group")) 
                        groupname = tok2;
                }
                
                // Decoding happens after the split, so an encoded '=' or '&' inside the group name
                // does not break the pairs.
                groupname = OTPUtils.DecodeCharacters(groupname).trim();
                
            }
            
            reply.setStream(generateForm(groupname));
        } catch (Exception e) {
            // The exception text becomes the whole page.
            HtmlGenerator g = new HtmlGenerator (OTPServer.GetServer().fAppName+" Error");
            g.append(e.toString());
            reply.setStream(g);
        }
        
        // No caching, so each visit reflects the current database.
        reply.setNoCache();
        return reply;
    }

    /**
     * post requests come when a group gets selected, to list the names of that group.
     */
     
    public Reply handle(Request request, URLDecoder data) {
        String groupSelect = data.getValue("group");
               
        Reply reply = createDefaultReply(request, 200);    
        reply.setStream(generateForm(groupSelect));

        reply.setNoCache();
        return reply;
    }
}
