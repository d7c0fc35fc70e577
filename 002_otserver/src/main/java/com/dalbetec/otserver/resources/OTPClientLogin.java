/*
 * Serves the client login page and processes its posted form. A GET reads the user agent to set a
 * browser flag and renders the login form. A POST reads the submitted fields and checks the
 * credentials with the server. On success it creates a client session and renders the login
 * result; on failure it shows the form again until the third failed try. Both pages fill a fresh
 * DOM document through a display generator, turn it into HTML through an XSLT handler, and append
 * that HTML to a page generator. The user name, attempt count, session and browser flag are kept
 * in instance fields that the generators read, so each handler sets them before rendering.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.web.client.utils.TooManyClientsException;
import com.dalbetec.otserver.web.XSLTHandler;
import com.dalbetec.otserver.web.client.session.ClientSession;
import com.dalbetec.otserver.web.client.xmlgen.LoginDisplayGenerator;
import com.dalbetec.otserver.web.client.xmlgen.LoginResultDisplayGenerator;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Client;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

/**
 * Server Frame for logging in remote clients
 */

public class OTPClientLogin extends PostableFrame
{
    //index of the registered "name" attribute
    protected static int ATTR_NAME =  -1;

    /**
     *registers the attributes for <em>this</em> resource if needed.
     */
    static {
        // Registers an editable "name" string attribute for this class and keeps the registry
        // index in ATTR_NAME. If the class cannot be found by its own name, the stack trace is
        // printed and the JVM exits, so registration never runs with a null class.
        Class cls = null;
        Attribute attr = null;
        try {
            cls = Class.forName(
                "com.dalbetec.otserver.resources.OTPClientLogin");
        } catch ( Exception ex ) {
            ex.printStackTrace();
            System.exit(1);
        }
        attr = new StringAttribute("name", null, Attribute.EDITABLE);
        ATTR_NAME = AttributeRegistry.registerAttribute(cls, attr);
    }

    /**
     * Last submitted login name, trimmed; it is handed to LoginDisplayGenerator so the form can
     * show it again.
     */
    protected String m_username = null;
    /**
     * Failed attempts in the current sequence. get, generateReply and the blocked-login branches
     * of generateForm reset it to 0. Any value above 0 makes generateForm add a retry message.
     */
    protected int m_loginCount = 0;
    protected ClientSession m_session = null;
    /**
     * Set only by get from the user agent, and false until the first get. A POST renders with
     * whatever value the last GET left.
     */
    protected boolean m_bGoodBrowser;

    /**
     * Builds the login form page. It picks a license or availability notice, decides whether
     * logins are offered, and renders both through LoginDisplayGenerator. errmsg must not be null
     * because its length is read.
     */
    protected final HtmlGenerator generateForm(boolean bAcceptingLogins, String errmsg, boolean bPDA)
    {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Client Login");
        g.emitBODYTag(false);
        try {
            String demomsg = "";
            boolean bAllowLogins = true;

            // This branch runs only when logins are not being accepted and the server is neither a
            // lapsed demo nor past its annual expiry. Those two states are handled by their own
            // branches below, which also block logins.
            if (!bAcceptingLogins && !OTPServer.GetServer().WasDemo() && !OTPServer.GetServer().AnnualExpired())
            {
                //database is busy?
                if (OTPServer.GetServer().IsBusy())
                {
                    // When the database is busy, a notice is shown but bAllowLogins stays true, so
                    // the form is still offered. The count is reset so no retry message is added.
                    demomsg = "The Server is upgrading the database and is not currently accepting client logins to preserve data integrity.  Please try again later.";
                    m_loginCount = 0;
                }
                else
                {
                    // When the server is not busy, logins are disabled and an unregistered-copy
                    // notice is shown. OEM builds name the application instead of giving sales
                    // contact details.
                    bAllowLogins = false;
                    if (OTPServer.GetServer().OEMVersion())
                        demomsg = "You do not have a registered copy of " + OTPServer.GetServer().fAppName + " Web Client.";
                    else
                        demomsg = "You do not have a registered copy of Example Planner Web Client.  Call toll-free: 1-800-555-0100<br/>or visit our website to purchase this add-on: <a href=\"http://www.vendor.example\">www.vendor.example.</a>";
                    m_loginCount = 0;
                }
            }
            else if (OTPServer.GetServer().IsDemo())
            {
                // A running demo shows the days remaining and keeps logins allowed.
                final int nDaysLeft = OTPServer.GetServer().DemoDaysLeft();
                if (OTPServer.GetServer().OEMVersion())
                    demomsg = "Your demo will expire in " + Integer.toString(nDaysLeft) + " days.";
                else
                    demomsg = "Your demo will expire in " + Integer.toString(nDaysLeft) + " days.  Call toll-free: 1-800-555-0100<br/>or visit our website to obtain a license: <a href=\"http://www.vendor.example\">www.vendor.example.</a>";
            }
            else if (OTPServer.GetServer().WasDemo()) {
                if (OTPServer.GetServer().OEMVersion())
                    demomsg = "Your demo has expired.";
                else
                    demomsg = "Your demo has expired. Call toll-free: 1-800-555-0100<br/>or visit our website to obtain a license: <a href=\"http://www.vendor.example\">www.vendor.example.</a>";
                // An expired demo disables the form.
                bAllowLogins = false;
            }
            else if (OTPServer.GetServer().AnnualExpired()) {
                if (OTPServer.GetServer().OEMVersion())
                    demomsg = "This license has expired.";
                else
                    demomsg = "This license has expired. Call toll-free: 1-800-555-0100<br/>or visit our website to renew your license: <a href=\"http://www.vendor.example\">www.vendor.example.</a>";
                // An expired annual license also disables the form.
                bAllowLogins = false;
            }
            else if (OTPServer.GetServer().AnnualFee()) {
                // Annual licenses warn only in the final week. For example, 7 days left gives "7
                // days", 1 gives "1 day", and 8 or more gives no notice.
                final int nDaysLeft = OTPServer.GetServer().AnnualDaysLeft();
                if(nDaysLeft < 8) {
                    if (OTPServer.GetServer().OEMVersion())
                        demomsg = "This license will expire in " + Integer.toString(nDaysLeft) + ((nDaysLeft == 1) ? " day" : " days") + ".";
                    else
                        demomsg = "This license will expire in " + Integer.toString(nDaysLeft) + ((nDaysLeft == 1) ? " day" : " days") + ".  Call toll-free: 1-800-555-0100<br/>or visit our website to renew your license: <a href=\"http://www.vendor.example\">www.vendor.example.</a>";
                }
            }

            // After a failed try with no specific error, a generic retry text is used. A message
            // passed in by the caller, such as the no-password notice, takes precedence.
            if (m_loginCount > 0 && errmsg.length() == 0)
                errmsg = "Log in unsuccessful, please try again.  Note: Names and passwords<br/>are case sensitive.  Names must be of type 'Person' to log in.";

            LoginDisplayGenerator loginGen = new LoginDisplayGenerator(m_loginCount, m_username, errmsg,
                                                                       demomsg,
                                                                       bAllowLogins, m_bGoodBrowser);

            // A new empty DOM is built on each call. The generator fills it, and Transform renders
            // it with the same numeric selector the logout page uses.
            DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
            Document responseXML = myBuilder.newDocument();

            loginGen.CreateXML(responseXML);

            XSLTHandler myHandler = new XSLTHandler();
            String response = null;
            response = myHandler.Transform(6, responseXML);
            g.append(response);
        } catch (IOException e) {
            // Failures are written into the page instead of becoming an HTTP error, so the caller
            // still sends its own status.
            g.append("Error, login xsl file not found");
        } catch (ParserConfigurationException pce) {
            g.append("Error, cannot configure document parser - " + pce.toString());
        }

        return g;
    }

    /**
     * Renders the login result from m_session and the success flag. With true, m_session must
     * already hold the new session. handle sets it and calls this method inside the same lock.
     */
    protected HtmlGenerator generateReply(boolean bLoginOK)
    {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Client Login Result");
        g.emitBODYTag(false);
        String msg;
        try {
            //reset count
            m_loginCount = 0;

            // The stylesheet is resolved under the server's root directory rather than through a
            // numeric selector.
            File xslFile =
                new File(getServer().getRootDirectory(), "WWW/otweb/loginresult.xsl" );

            LoginResultDisplayGenerator view = new LoginResultDisplayGenerator(m_session, bLoginOK);

            DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
            Document responseXML = myBuilder.newDocument();

            view.CreateXML(responseXML);

            XSLTHandler myHandler = new XSLTHandler();
            msg = myHandler.Transform(responseXML, xslFile);
        } catch (IOException e) {
            // On error, msg replaces the whole result, and the page is still returned.
            msg = "Error,login result xsl file not found.";
        } catch (ParserConfigurationException pce) {
            msg = "Error, cannot configure document parser - " + pce.toString();
        }

        g.append( msg );
        return g;
    }

    /**
     * Serves a fresh login form with status 200 and caching disabled.
     */
    public Reply get(Request request) {
        try {
            Reply reply = createDefaultReply(request, 200);
            String browserInfo = request.getUserAgent();
            // Trace: "...(compatible; MSIE 7.0; Windows NT 5.1)" is cut to "MSIE 7.0; ..." and
            // then at the first ';' to "MSIE 7.0". That gives version "7.0", major 7 and minor 0,
            // so the browser is flagged good. If ';' or '.' is missing, substring or parseInt
            // throws and the request falls to the 500 handler below.
            int nIndex = browserInfo.indexOf("MSIE");
            if (nIndex >= 0)
            {
                //Mozilla/4.0 (compatible; MSIE 7.0; America Online Browser 1.1; Windows NT 5.1; .NET CLR 1.0.3705)
                String browserName = browserInfo.substring(nIndex);
                int nIndex2 = browserName.indexOf(";");
                browserName = browserName.substring(0, nIndex2);

                String browserVer = browserName.substring(browserName.indexOf(" ")+1);
                String browserMajorVer = browserVer.substring(0, browserVer.indexOf("."));
                String browserMinorVer = browserVer.substring(browserVer.indexOf(".")+1);
                int majorVer = Integer.parseInt(browserMajorVer);
                int minorVer = Integer.parseInt(browserMinorVer);

                // Any MSIE version with a major number below 7 is flagged not good.
                if (majorVer >= 7 && minorVer >= 0)
                    m_bGoodBrowser = true;
                else
                    m_bGoodBrowser = false;
            }
            else
                m_bGoodBrowser = true;
            boolean bPDA = false;
            // The count is cleared so the new form carries no retry message.
            m_loginCount = 0;

            // Logins count as accepted only if the server accepts clients and the web client is
            // active. Otherwise generateForm picks the busy or blocked notice.
            reply.setStream(generateForm(OTPServer.GetServer().AcceptClients() &&
                                         OTPServer.GetServer().WebClientActive(), "", bPDA));

            reply.setNoCache();
            return reply;
        } catch( Exception e ) {
            // Any other failure yields a 500 page showing the exception text, escaped.
            Reply reply = createDefaultReply(request, 500);
            HtmlGenerator g =
                    new HtmlGenerator( OTPServer.GetServer().fAppName + " Error" );
            g.emitBODYTag(false);
            g.append( escapeHtml(e.toString()) );
            reply.setStream(g);

            reply.setNoCache();
            return reply;
        }
    }

    /**
     * Check the login data and start a client session
     * @param request
     * @param data The data sent in the Form
     * @return Reply
     */
    public Reply handle(Request request, URLDecoder data) {
        try {
            // Integer.decode also accepts hex or octal prefixes. A non-numeric value throws and
            // produces the 500 page.
            m_loginCount = Integer.decode(data.getValue("logincount").trim()).intValue();
            m_username = data.getValue( "login" ).trim();
            String password = data.getValue( "password" ).trim();
            // The name from the previous attempt; a different name restarts the failure count.
            String lastUsername = data.getValue("lastname").trim();
            String timezone = data.getValue("timezone");
            String uid = data.getValue("uid");

            Reply reply = createDefaultReply(request, 200);
            boolean bPDA = false;
            if (OTPServer.GetServer().AcceptClients())
            {
                // Only a result of 1 is success. A result of 2 gets a specific message in demo
                // mode; any other value counts as a plain failure.
                int nRet = OTPServer.GetServer().CheckClientLogin( m_username, password );
                if ( nRet == 1 )
                {
                    Client connectedClient = request.getClient();
                    InetAddress inetAddress = connectedClient.getInetAddress();

                    OTPUser user = OTPServer.GetServer().GetUser(m_username);
                    // The user's viewable names list is refreshed before the session is created.
                    user.UpdateViewedNamesList(); //update the viewable names list
                    // A TooManyClientsException thrown inside this try is answered by the catch
                    // below, which shows the form with a capacity message.
                    ClientSession newClient = OTPServer.GetServer().GetWebClientManager().CreateNewSession(m_username, inetAddress, timezone, uid, bPDA);
                    // m_session is shared by all requests to this frame. Setting it and rendering
                    // under one lock keeps another login from swapping in its session before the
                    // page is built.
                    synchronized (this) {
                        m_session = newClient;
                        reply.setStream(generateReply(true));
                    }
                }
                else
                {
                    //allow three tries to login
                    if (!lastUsername.equals("") && !m_username.equals(lastUsername))
                        m_loginCount = 1;
                    else
                        m_loginCount+=1;

                    // The third failure shows the result page with false, which also resets the
                    // count.
                    if (m_loginCount < 3)
                    {
                        String msg = "";
                        // The name is escaped because it is placed inside HTML.
                        if (nRet == 2 && OTPServer.GetServer().IsDemo())
                            msg = escapeHtml(m_username) + " does not have a password. Please leave the password field blank & try again. Contact your " + OTPServer.GetServer().fAppName + " Server Administrator to set a password.";
                        reply.setStream(generateForm(true, msg, bPDA));
                    }
                    else
                        reply.setStream(generateReply(false));
                }
            }
            else
                reply.setStream(generateForm(false, "", bPDA));

            reply.setNoCache();
            return reply;
        }
        catch (TooManyClientsException tmce)
        {
            // Capacity errors still return 200, showing the form with logins offered and the
            // capacity message.
            Reply reply = createDefaultReply(request, 200);
            boolean bPDA = false;
            reply.setStream(generateForm(true, "Server user count exceeded.  Please try again later or contact Example Planner at 800-555-0100 to upgrade your allowed user count.", bPDA));
            reply.setNoCache();
            return reply;
        }
        catch (Exception e){
            // Any other failure becomes a 500 page with the exception text escaped.
            Reply reply = createDefaultReply(request, 500);
            HtmlGenerator g =
                    new HtmlGenerator( OTPServer.GetServer().fAppName + " Error" );
            g.emitBODYTag(false);
            g.append( escapeHtml(e.toString()) );
            reply.setStream(g);

            reply.setNoCache();
            return reply;
        }
    }

    /**
     * The field initializer already sets the count to 0, so this assignment only repeats it.
     */
    public OTPClientLogin()
    {
        m_loginCount = 0;
    }

    /**
     * Replaces the five HTML-special characters with entities and returns "" for null. For
     * example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
     */
    private static String escapeHtml(String s)
    {
        if (s == null)
            return "";
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
