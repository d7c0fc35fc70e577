/*
 * Serves the add-name page. A GET renders newname.html filled with the group menu, a name-type
 * menu preset to "Person", the application name and the mailer state. A POST normalises and
 * validates the entered name before asking the OTPServer singleton to add it. A newly added
 * "Person" also gets a sharing entry that names itself on both sides. Every POST outcome except
 * the busy case redisplays the form through generateForm(errmsg, msg) with an error or update
 * message; the username field holds the name from the latest POST and is shared by all requests to
 * this frame instance.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.File;
import java.io.IOException;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

public class OTPAddName extends PostableFrame {
 
    protected static int ATTR_NAME = -1;
    /**
     * Holds the normalised name from the most recent handle call; it is overwritten by each POST.
     */
    protected String username;
 
    static {
        Class cls = null;
        Attribute attribute = null;
        try {
            cls = Class.forName("com.dalbetec.otserver.resources.OTPAddName");
        } catch (Exception ex) { 
            ex.printStackTrace(); 
            System.exit(1); 
        }                                
        attribute = new StringAttribute("name", null, Attribute.EDITABLE);
        ATTR_NAME = AttributeRegistry.registerAttribute(cls, attribute);
    }

    protected HtmlGenerator generateForm(String errmsg, String msg) {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Add Name");
        g.emitBODYTag(false);
        try { 
            File inf = new File(getServer().getRootDirectory(), 
                                "WWW/Dalbetec/newname.html");
            String template = OTPUtils.StringFromFile(inf);
            // The group menu is built with an empty string as its selection argument.
            String groupslist =         
                OTPServer.GetServer().GetGroupsMenu("", false, false);
            template = OTPUtils.ReplaceToken(template, "|[appname]|", 
                                         OTPServer.GetServer().fAppName);
            template = OTPUtils.ReplaceToken(template, "|[groups]|", groupslist);
            template = OTPUtils.ReplaceToken(template, "|[errormessage]|", errmsg);
            template = OTPUtils.ReplaceToken(template, "|[updatemsg]|", msg);
            // The bcc-me checkbox token is set inactive on each freshly drawn form.
            template = OTPUtils.SetHTMLCBInactive(template, "|[bccmecb]|");
            // Tells the page whether the mailer is initialized, as the text "true" or "false".
            template = OTPUtils.ReplaceToken(template, "|[emailactive]|", 
                Boolean.toString(OTPServer.GetServer().GetMailer().Initialized()));
            File menufile =                 
                             new File(getServer().getRootDirectory(), 
                                "WWW/Dalbetec/nametypemenu.html");
            String nametypemenu = OTPUtils.StringFromFile(menufile);
            // Marks "Person" as the chosen entry of the name-type menu before it is placed into
            // the template.
            nametypemenu = OTPUtils.GetHTMLMenu(nametypemenu, "Person");
            template = OTPUtils.ReplaceToken(template, "|[nametypemenu]|", nametypemenu);                    
            // The tip block is hidden through an inline style.
            template = OTPUtils.ReplaceToken(
                                    template, 
                                    "|[tipvisible]|", "display:none");                                                                             
            g.append(template);
        } catch (IOException ex) { }
        return g;
    }
        
    protected final HtmlGenerator generateForm() {
        if (OTPServer.GetServer().ServerRegistered()) {
            if (OTPServer.GetServer().IsBusy()) 
                return OTPUtils.GenerateBusyReply(getServer(), false);
            else return generateForm(null, null);
        } else 
            return OTPUtils.GetRegistrationPage(getServer(), true);
    }
    
    protected HtmlGenerator generateReply (String msg) {
        return this.generateForm(null, msg);
    }

    public Reply get(Request request) {
        Reply reply = createDefaultReply(request, 200);
        try {
            reply.setStream(generateForm());
        } catch (Exception ex) {
           // Any exception while drawing the form is shown as its toString under an "<app name>
           // Error" title.
           HtmlGenerator g = new HtmlGenerator
                (OTPServer.GetServer().fAppName + " Error");
            g.emitBODYTag(false);
            g.append(ex.toString());
            reply.setStream(g);
        }
        reply.setNoCache();
        return reply;
    }

    public Reply handle(Request request, URLDecoder data) {
        username = data.getValue("username").trim();  
        String userType = data.getValue("nametype").trim();  
        String userMail = data.getValue("email").trim();  
        String userGroup = data.getValue("group");        
        String userNotes = data.getValue("notes");                
        String password = data.getValue("password");        
        Reply reply = createDefaultReply(request, 200);
        // Reserved names are compared case-insensitively against the trimmed input, before inner
        // spaces are collapsed.
        if (!username.equalsIgnoreCase("Everyone") &&
               !username.equalsIgnoreCase("Guest")) {            
            // collapse runs of spaces between the name's words
            String[] names = username.split(" ");
            // Example: "Ann   Lee" splits on single spaces into "Ann", "", "", "Lee"; empty pieces
            // are skipped, giving "Ann Lee " and, after the trim below, "Ann Lee".
            StringBuffer newName = new StringBuffer();
            for (int i=0; i<names.length; ++i) {
                if (names[i].length() > 0) {
                    newName.append(names[i].trim());
                    newName.append(" ");
                }
            }
            username = newName.toString().trim();
            // A name made only of spaces collapses to an empty string and is rejected here.
            if (username.length() > 0) {
                String bccmecb = data.getValue("bccmecb"); 
                // A checkbox sends a value only when ticked, so any non-null value means bcc is
                // on.
                boolean bccme = ((bccmecb != null) ? true : false);                
                int nRet = OTPServer.GetServer().AddUserName
                    (username, 
                     userType, 
                     userGroup, 
                     userMail, 
                     userNotes, 
                     bccme, 
                     password);
                // AddUserName result: 1 means added, -1 means busy, and anything else is shown as
                // an existing name; these codes differ from those used by AddLabel.
                if (nRet == 1) {
                    if (userType.equals("Person")) {
                        // The new person is paired with this server's name, and a permission slip
                        // naming that person on both sides is stored through SetSharing.
                        OTPName myName =                              
                            new OTPName(username, OTPServer.GetServer().GetServerName());
                        OTPPermissionSlip sharinginfo = 
                                new OTPPermissionSlip(myName, myName);  
                         OTPServer.GetServer().SetSharing(sharinginfo);                    
                    }
                    reply.setStream(generateReply
                        ("Name added, click Show Names List at left to view all names."));
                } else if (nRet == -1) {
                    reply.setStream
                        (OTPUtils.GenerateBusyReply(this.getServer(), false));
                } else {
                    reply.setStream(generateForm
                        ("Name already exists in db, so it was not added.", ""));
                }
            } else {
                reply.setStream(generateForm
                    ("You must enter a name for this resource.", ""));
            }
        } else {
             // The message echoes the trimmed input in its original letter case.
             reply.setStream(generateForm(username + 
                " is reserved for sharing privileges purposes, so it was not added.", ""));
        }
        // Not cacheable, so a reload shows the current result rather than a stored page.
        reply.setNoCache();
        return reply;
  }
}
