/*
 * Admin page for web-client contact settings: a global limit on contact-find results, and, per
 * user, the names that user sees in their contact view. username is an instance field that
 * persists between requests. get sets it from the query string, handle sets it from the posted
 * form, and generateForm(msg) reads it to decide whether to fill the per-user menus.
 * generateForm() checks registration, the web client licence, the contacts licence and busy state
 * in that order, returning the matching page at the first check that fails. handle saves a valid
 * new limit before it processes names, so that limit is kept even when the names part fails.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

/**
 * Generate the Admin side screen for the web client contact preferences
 */

public class OTPWebClientContactPrefs extends PostableFrame {

    // Attribute to receive username
    protected static int ATTR_NAME = -1;

    /**
     * An empty string means no user is selected.
     */
    protected String username = "";

    static {
        // Registers a string attribute once at class load and keeps its index in ATTR_NAME. If the
        // class lookup fails, the process exits with status 1.
        Class cl = null;
        Attribute attr = null;
        try {
            cl = Class.forName(
                    "com.dalbetec.otserver.resources.OTPWebClientContactPrefs");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        attr = new StringAttribute("name", null, 2);
        ATTR_NAME = AttributeRegistry.registerAttribute(cl, attr);
    }

    /**
     * appname, maxcontactfind and namesmenu are filled on every call. With no selected user,
     * namesshown is emptied and namesavailable is left as its token. A selected user found on this
     * server fills both menus; an unknown user leaves both tokens in place. msg goes into
     * |[errmsg]|, and most callers pass a single space when there is nothing to report.
     */
    protected HtmlGenerator generateForm(String msg) {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Web Client Contact Preferences");
        g.emitBODYTag(false);

        try {

            File inf = new File(getServer().getRootDirectory(),
                                "WWW/Dalbetec/contactsadmin.html");
            String template = OTPUtils.StringFromFile(inf);
            template = OTPUtils.ReplaceToken(template, "|[appname]|",
                                             OTPServer.GetServer().fAppName);
            template = OTPUtils.ReplaceToken(template, "|[maxcontactfind]|",
                                             Integer.toString(OTPServer.
                    GetServer().GetMaxContactFindResults()));

            template = OTPUtils.ReplaceToken(template, "|[namesmenu]|",
                                             OTPServer.GetServer().
                                             GetNamesMenu(username, false,
                    false, false, false, true, null));

            // username is empty until get or handle sets a name.
            if (username.length() == 0) {
                template = OTPUtils.ReplaceToken(template, "|[namesshown]|",
                                                 "");
            } else {

                String serverName = OTPServer.GetServer().GetServerName();
                // The lookup includes this server's name. A null result leaves the per-user menus
                // unfilled.
                OTPUser user = OTPServer.GetServer().GetUser(username,
                        serverName);
                if (user != null) {
                    Vector viewlist = user.GetUserPrefs().GetNamesInContactView();

                    template = OTPUtils.ReplaceToken(template, "|[namesavailable]|",
                            OTPServer.GetServer().GetViewableContactNamesMenu(username, viewlist));

                    // create names shown menu
                    StringBuffer viewedMenu = new StringBuffer();
                    // Lists the viewed names in stored order, one HTML-encoded <OPTION> line per
                    // name. For example, a stored list of two names gives two option lines.
                    for (Enumeration ne = viewlist.elements();
                                      ne.hasMoreElements(); ) {
                        String viewedUser = (String) ne.nextElement();
                        viewedMenu.append("\n<OPTION>");
                        viewedMenu.append(OTPUtils.EncodeForHTML(viewedUser));
                        viewedMenu.append("</OPTION>");
                    } // for
                    template = OTPUtils.ReplaceToken(template, "|[namesshown]|",
                            viewedMenu.toString());
                }
            } // else
            // msg is inserted without encoding. Every message handle passes is a fixed string.
            template = OTPUtils.ReplaceToken(template, "|[errmsg]|", msg);
            g.append(template);

        } catch (IOException ioe) {
        }

        return g;
    }

    /**
     * If all four checks pass, the form is built with a blank message.
     */
    protected final HtmlGenerator generateForm() {
        // Registered?
        if (OTPServer.GetServer().ServerRegistered()) {
            if (OTPServer.GetServer().WebClientActive()) {
                if (OTPServer.GetServer().ContactsActive()) {
                    if (OTPServer.GetServer().IsBusy()) {
                        return OTPUtils.GenerateBusyReply(getServer(),
                                false);
                    }
                    return (generateForm(" "));
                }
                return OTPUtils.GetUnathorizedPage(getServer(),
                                                   "Web Client Contacts",
                                                   "You do not have a registered copy of " +
                                                   OTPServer.GetServer().
                                                   fAppName + " Contacts.");
            }
            return OTPUtils.GetUnathorizedPage(getServer(),
                                               "Web Client",
                                               "You do not have a registered copy of " +
                                               OTPServer.GetServer().
                                               fAppName + " Web Client.");
        }
        return (OTPUtils.GetRegistrationPage(getServer(), true));
    }

    /**
     * A POST reply reuses the full form, so the updated settings appear alongside the message.
     */
    protected HtmlGenerator generateReply(String msg) {
        return generateForm(msg);
    }

    protected final HtmlGenerator generateReply() {
        return (generateReply(" "));
    }

    // GET is like POST, except that the returned page is identical to
    // the one on which the form itself is (and so it has a form).

    public Reply get(Request request) {
        Reply reply = createDefaultReply(request, 200);
        try {
            // The query string is parsed as alternating key and value tokens, split on both '='
            // and '&'. The value of the last "name" key wins, so "name=a%20b" stores "a%20b",
            // which is then decoded and trimmed. If no name key is present, username keeps its
            // value from the previous request. Any exception raised while parsing ends in the
            // error page below.
            String qString = request.getQueryString();
            StringTokenizer st = new StringTokenizer(qString, "=&");
            while (st.hasMoreTokens()) {
                String tok1 = st.nextToken();
                String tok2 = st.nextToken();
                if (tok1.equals("name")) {
                    username = tok2;

                }
            }
            username = OTPUtils.DecodeCharacters(username).trim();
            // The "Select Name" entry is treated as no selection and clears username.
            if (username.equals("Select Name")) {
                username = "";
            }
            reply.setStream(generateForm());
        } catch (Exception e) {
            // (There was an error, display it instead)
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().
                    fAppName +
                    "OTPServer.GetServer().fAppName+ Error");
            g.append(e.toString());
            reply.setStream(g);
        }
        reply.setNoCache();
        return reply;
    }

    /**
     * Handles the posted form in two steps: the contact-find limit first, then the shown-names
     * list for the user chosen in "namesfor". The early return for an out-of-range limit skips the
     * second step entirely.
     */
    public Reply handle(Request request, URLDecoder data) {
        Reply reply = createDefaultReply(request, 200);

        boolean bChange = false;

        // First bit Get the max contact find results
        String sMaxcontact = data.getValue("maxcontactfind"); // must match name on web form
        try {
            // The parse sits inside the try block. A missing or non-numeric value therefore
            // reaches the NumberFormatException handler below, because parseInt throws it for null
            // as well.
            int nMaxContactFind = Integer.parseInt(sMaxcontact);
            // The range is checked only when the value differs from the current limit. For
            // example, changing it to 0 or 501 is rejected, while 1 and 500 are accepted.
            if (nMaxContactFind != OTPServer.GetServer().
                GetMaxContactFindResults()) {
                if (nMaxContactFind <= 0 || nMaxContactFind > 500) {
                    reply.setStream(generateReply(
                            "Max contact find value must be a number between 1 and 500."));
                    reply.setNoCache();
                    return reply; // all done
                }

                OTPServer.GetServer().
                        SetMaxContactFindResults(nMaxContactFind); // set it
                // bChange lets the "Select Name" path report that the limit was saved.
                bChange = true;
            } // if max has changed

            // Second bit, get names to show for this user
            this.username = data.getValue("namesfor");
            if (this.username.equals("Select Name")) {
                this.username = "";
                reply.setStream(generateForm(bChange ?
                                             "Web client contact settings updated." : ""));
            } else { // choose a name - change prefs
                String serverName = OTPServer.GetServer().GetServerName();
                OTPUser changedUser = OTPServer.GetServer().GetUser(username,
                        serverName);
                if (changedUser != null) {

                    // "chosennames" is split on ';'. A token is kept only if the single-argument
                    // GetUser finds it, so unknown names are dropped silently. For example,
                    // "a;b;zz" with zz unknown stores [a, b].
                    String users = data.getValue("chosennames");
                    Vector userList = new Vector();
                    StringTokenizer tokenString = new StringTokenizer(users,
                            ";", false);
                    while (tokenString.hasMoreTokens()) {
                        // This local variable shadows the username field, which still holds the
                        // user being edited.
                        String username = tokenString.nextToken();
                        OTPUser user = OTPServer.GetServer().GetUser(username);
                        if (user != null)
                            userList.add(username);
                    }

                    // An empty filtered list is refused, and that user's preferences are left
                    // unchanged.
                    if (userList.size() > 0) {
                        changedUser.GetUserPrefs().SetNamesInContactView(userList);

                        // A false result from ChangeUserPrefs is answered with the busy page, not
                        // an error message.
                        if (OTPServer.GetServer().ChangeUserPrefs(changedUser)) {
                            reply.setStream(generateReply(
                                    "Web client contact settings updated."));
                        } else {
                            reply.setStream(OTPUtils.GenerateBusyReply(getServer(),
                                    false));
                        }
                    } else {
                        reply.setStream(generateForm(
                                "You must select at least one name to view"));
                    }
                } else {
                    // No preferences are changed for a user who is not found, though a new
                    // contact-find limit set above stays saved.
                    reply.setStream(
                            generateReply(
                                    "User not found in database, user contact preferences not updated."));
                }
            }
        } catch (NumberFormatException nfe) {
            // Reached for a missing or non-numeric limit. At that point nothing has been saved.
            reply.setStream(generateReply(
                    "Max contact find value must be a number between 1 and 500."));
        }
        reply.setNoCache();
        return reply;
    }
}
