/*
 * Serves a page for replacing one set of labels with another label, or for removing them. On GET,
 * the page shows a registration page or a busy page, or else an HTML template with two label menus
 * filled in. On POST, it reads the chosen target label and a comma-separated list of label ids. If
 * the server is not busy, it starts an OTPLabelKeywordChanger to do the work and answers with the
 * busy page. The server-wide busy state from OTPServer decides whether a new changer may start, so
 * only the first POST made while the server is idle launches one.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPLabel;
import com.dalbetec.otserver.threads.OTPLabelKeywordChanger;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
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
 * Replaces a set of labels with another label (or removes them) by running
 * a background label keyword changer.
 *
 */
public class OTPReplaceLabels extends PostableFrame
{
    protected static int ATTR_NAME = -1;

    /**
     * Looks up this class by name and registers an editable "name" string attribute with the
     * Jigsaw attribute registry, keeping the returned index in ATTR_NAME; if the lookup fails, the
     * JVM exits.
     */
    static
    {
        Class clazz = null;
        Attribute attr = null;

        try
        {
            clazz =
                  Class.forName("com.dalbetec.otserver.resources.OTPReplaceLabels");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            System.exit(1);
        }
        
        attr = new StringAttribute("name", null, Attribute.EDITABLE);
        ATTR_NAME = AttributeRegistry.registerAttribute(clazz, attr);
    }

    /**
     * Generates the form
     *
     * @return An OTPHtmlGenerator object to append the reply to.
     */
    protected HtmlGenerator generateForm(String msg)
    {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Replace Labels");
        
        g.emitBODYTag(false);

        try
        {
            // The template path is resolved under the Jigsaw server root directory; if reading
            // fails, the IOException is ignored and the generator goes back with only its title
            // and body tag.
            File inf = new File(getServer().getRootDirectory(),
                                "WWW/Dalbetec/replacelabel.html");

            String template = OTPUtils.StringFromFile(inf);

            // Both placeholders take a labels menu from the server, built with opposite flags:
            // false for the labels to be replaced, true for the replacement choice.
            template = OTPUtils.ReplaceToken(template,
                                    "|[replacedlabelsmenu]|",
                                    OTPServer.GetServer().GetLabelsMenu(false));
            
            template = OTPUtils.ReplaceToken(template,
                                    "|[labelsmenu]|",
                                    OTPServer.GetServer().GetLabelsMenu(true));

            g.append( template );
        }
        catch(IOException e)
        {
        }

        return g;
    }

    /**
     * Generates the form
     *
     * @return An OTPHtmlGenerator object to append the reply to.
     */
    protected final HtmlGenerator generateForm()
    {
        // Checks run in order: an unregistered server gets the registration page, and a busy
        // server gets the busy page instead of the form.
        if ( OTPServer.GetServer().ServerRegistered() )
        {
            if ( OTPServer.GetServer().IsBusy() )
            {
                return OTPUtils.GenerateBusyReply(getServer(), false);
            }
            else
            {
                return generateForm("");
            }
        }
        else
        {
            return OTPUtils.GetRegistrationPage(getServer(), true);
        }
   }
    
    /**
     * Generates the reply.
     *
     * @return An OTPHtmlGenerator object to append the reply to.
     */
    protected HtmlGenerator generateReply(String msg)
    {
        return generateForm(msg);
    }
    
    protected final HtmlGenerator generateReply()
    {
        return generateReply("");
    }

    public Reply get(Request request)
    {
        Reply reply = createDefaultReply(request, HttpURLConnection.HTTP_OK);
        
        // Any exception while building the page becomes an error page that shows the exception
        // text, still with status 200.
        try
        {
             reply.setStream(generateForm());
        }
        catch (Exception e)
        {
             HtmlGenerator g =
                      new HtmlGenerator(OTPServer.GetServer().fAppName +
                                        " Error");
             g.append(e.toString());
             reply.setStream(g);
        }

        reply.setNoCache();
        return reply;
    }

    /**
     * Generates the reply
     */
    public Reply handle(Request request, URLDecoder data)
    {
        Reply       reply = createDefaultReply(request, HttpURLConnection.HTTP_OK);
        String   labelID = data.getValue("newid");
        // A non-numeric "newid" makes the Integer constructor throw NumberFormatException.
        Integer        ID = new Integer(labelID);

        String        labels = data.getValue("idlist");
        Vector<Integer> labelList = new Vector<Integer>();

        // Splits "idlist" on commas and drops the target id, so a label is never replaced with
        // itself; for example "3,5,7" with newid 5 gives [3, 7].
        StringTokenizer tokenString = new StringTokenizer(labels, ",", false);

        while (tokenString.hasMoreTokens())
        {
            String idString = tokenString.nextToken();
            Integer    id   = new Integer(idString);

            if (!id.equals(ID))
            {
                labelList.add(id);
            }
        }

        OTPLabel newLabel;

        // An id of 0 gives a null target label, which the changer receives in place of a
        // replacement.
        if (ID.intValue() != 0)
        {
            newLabel = OTPServer.GetServer().GetLabel(ID);
        }
        else
        {
            newLabel = null;
        }
        
        if (!OTPServer.GetServer().IsBusy())
        {
            // The busy template is switched to the label replace process page before the busy
            // reply is generated, so this reply comes from the updated page.
            OTPUtils.UpdateBusyReply("WWW/Dalbetec/labelreplaceprocess.html");
            reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
            
            OTPLabelKeywordChanger labelChanger =
                new OTPLabelKeywordChanger(OTPServer.GetServer(),
                                           labelList,
                                           newLabel);
            // The changer is started, not run inline, and this request returns the busy page
            // straight away.
            labelChanger.start();
        }
        else // Server is busy
        {
            reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
        }

        reply.setNoCache();

        return reply;
    }
}
