/*
 * Shows a form for choosing the default category and applies the choice. On GET, access is checked
 * in order: an unregistered server gets the registration page, and a registered server without
 * Contacts active gets an unauthorized page. A busy server gets the busy page, and otherwise the
 * defaultcategory.html template is shown with the category menu filled in. On POST, the trimmed
 * category name goes to OTPServer.ChangeDefaultCategory. The form is shown again on success and
 * the busy page on failure.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

/**
 * Implements a way to view and change the default category.
 *
 */
public class OTPSetDefaultCategory extends PostableFrame
{
        /** The category name attribute
        */
        protected static int ATTR_NAME = -1;

        /**
         * Resolves this class by name, exiting the JVM if it can't, and registers the editable
         * "name" string attribute, whose registry index is kept in ATTR_NAME.
         */
        static
        {
            Class clazz = null;
            Attribute attr = null;

            try
            {
                clazz =
                    Class.forName("com.dalbetec.otserver.resources."+
                                  "OTPSetDefaultCategory");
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
     * Category name
     */
    protected String name;

    /** ID of the selected category
     */
    protected int id;

    /**
     * Generates the form
     *
     * @return An OTPHtmlGenerator object to append the reply to.
     */
    protected HtmlGenerator generateForm(String msg)
        {
            OTPHtmlGenerator g = new OTPHtmlGenerator("Set Default Category");

            g.emitBODYTag(false);

            try
            {
                // If the template can't be read, the IOException is ignored and only the title and
                // body tag are returned.
                File inf = new File(getServer().getRootDirectory(),
                                    "WWW/Dalbetec/defaultcategory.html");

                String template = OTPUtils.StringFromFile(inf);

                String categorylist = OTPServer.GetServer().GetCategoryMenu(true);

                template = OTPUtils.ReplaceToken(template,
                                        "|[categories]|",
                                        categorylist);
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
        if ( OTPServer.GetServer().ServerRegistered() )
        {
            // A registered server whose Contacts part is not active falls through to the
            // unauthorized page below.
            if ( OTPServer.GetServer().ContactsActive() )
            {
                if ( OTPServer.GetServer().IsBusy() )
                {
                    return OTPUtils.GenerateBusyReply(getServer(), false);
                }
                else
                {
                    return generateForm(null);
                }
            }

            return OTPUtils.GetUnathorizedPage(getServer(),
                                      OTPServer.GetServer().fAppName +
                                          " Contacts",
                                      "You do not have a registered copy of "+
                                          OTPServer.GetServer().fAppName +
                                          " Contacts.");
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
        return generateForm(null);
    }

    protected final HtmlGenerator generateReply()
    {
        return generateReply(null);
    }

    public Reply get(Request request)
    {
        Reply reply = createDefaultReply(request, HttpURLConnection.HTTP_OK);
        // Exceptions raised while building the page are shown as an error page with the exception
        // text.
        try
        {
             reply.setStream(generateForm());
        }
        catch (Exception e)
        {
            HtmlGenerator g =
                new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            g.append(e.toString());
            reply.setStream(g);
        }

        reply.setNoCache();
        return reply;
    }

    public Reply handle(Request request, URLDecoder data)
    {
         // Trimming removes stray whitespace from the posted name; a missing "category" parameter
         // would make trim throw NullPointerException.
         name = data.getValue("category").trim();
         Reply reply = createDefaultReply(request, HttpURLConnection.HTTP_OK);

         // A false result from ChangeDefaultCategory is answered with the busy page, and a true
         // result redraws the form through generateReply.
         if ( OTPServer.GetServer().ChangeDefaultCategory(name) )
         {
              reply.setStream(generateReply());
         }
         else
         {
              reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
         }

         reply.setNoCache();
         return reply;
    }
}
