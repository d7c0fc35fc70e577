/*
 * Renders the planner view of a web client session as an HTML page. get decodes the session, date,
 * width, height and numdays query parameters, keeps the date and size in fields and may change the
 * session's planner-days preference. It then builds planner XML with PlannerDisplayGenerator and
 * turns it into HTML through XSLTHandler. Failures to decode or read form data become a 400
 * HTTPException, and any other exception a 500 page; a POST only returns an empty page.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.XSLTHandler;
import com.dalbetec.otserver.web.client.session.ClientSession;
import com.dalbetec.otserver.web.sessions.SessionID;
import com.dalbetec.otserver.web.client.xmlgen.PlannerDisplayGenerator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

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

/**
 * A Jigsaw frame that handles planner view
 */
public class OTPClientPlanner extends PostableFrame
{
    /**
     * Set by get only when it finds a live session, and read by the no-argument generateForm.
     */
    protected ClientSession   m_session             = null;
    /**
     * Defaults for the no-argument generateForm. get overwrites these three with the request's
     * values before the session is checked, so they change even when the session has expired.
     */
    protected String          m_requestedDate       = null;
    protected String          m_width               = "800";
    protected String          m_height              = "600";

    protected static int      ATTR_NAME             = -1;

    //  U T I L I T Y *************************************************/

    /**
     * Create the planner view HTML page.
     */
    protected final HtmlGenerator generateForm() {
        return generateForm(m_session, m_requestedDate, m_width, m_height);
    }

    /**
     * Builds the DOM in memory, fills it from the generator and transforms it into HTML, which is
     * appended to the page. The fifth generator argument is false here, while the PDF frame passes
     * true for the same generator.
     */
    private HtmlGenerator generateForm(ClientSession session, String requestedDate, String width, String height) {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Planner View");
        g.emitBODYTag(false);

        // Generate page
        try
        {
            PlannerDisplayGenerator plannerGen = new PlannerDisplayGenerator(session, requestedDate, width, height, false);
            DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
            Document responseXML = myBuilder.newDocument();
            plannerGen.CreateXML(responseXML);
            XSLTHandler myHandler = new XSLTHandler();
            // Month layout uses view type 4, the regular planner view type 3
            String response = myHandler.Transform(plannerGen.MonthView()? 4 : 3, responseXML);
            g.append(response);
        }
        catch(IOException e)
        {
            // Both failures are reported inside the page body; the caller still sends it with
            // status 200.
            g.append("Error, planner view xsl file not found");
        }
        catch(ParserConfigurationException pce)
        {
            g.append("Error, cannot configure document parser - " + pce.toString());
        }
        return g;
    }

    /**
     * Wraps the given text in a html document.
     * @param msg the text to show
     */
    protected HtmlGenerator generateReply(String msg) {
        // handle calls this with null as the message.
        HtmlGenerator g = new HtmlGenerator("Planner View");
        g.emitBODYTag(false);
        g.append(msg);
        return g;
    }

    //  L I V E  C Y C L E *************************************************/

    /**
     * Registers the frame's name attribute
     */

    static { 
        Class                  clazz     = null;
        Attribute              attribute = null;

        try {
            // A failed lookup of this class prints the trace and ends the process with status 1;
            // otherwise the index of the name attribute is stored in ATTR_NAME.
            clazz = Class.forName("com.dalbetec.otserver.resources." + "OTPClientPlanner");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }

        attribute = new StringAttribute("name", null, 2);
        ATTR_NAME = AttributeRegistry.registerAttribute(clazz, attribute); 
    }

    /**
     *  Handle a get request.
     */
    public Reply get(Request request) throws ProtocolException
    {
        try {
            Reply reply = createDefaultReply(request, 200);

            // Get passed in parameters
            String query = request.getQueryString();
            // Construct a input stream with the passed in parameters to put in the data filter
            InputStream in = new ByteArrayInputStream(query.getBytes());
            // Read in parameters
            URLDecoder data = new URLDecoder(in, this.getOverrideFlag());
            data.parse();

            // Decode ID and get session
            String encodedID = data.getValue("session");
            String requestedDate = data.getValue("date");
            String width  = data.getValue("width");
            String height = data.getValue("height");
            m_requestedDate = requestedDate;
            m_width  = width;
            m_height = height;

            String numDays  = data.getValue("numdays");

            String ID = SessionID.Decode(encodedID);
            ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
            if(curSession != null)
            {
                // Keep session alive
                curSession.KeepActive();

                // same leaves the planner-days preference unchanged. Month, Weekdays, Fullweek and
                // FullweekMS map to the longer labels below, and any other value is stored as
                // sent; for example, numdays=Weekdays stores Weekdays M-F.
                if(!numDays.equals("same")){
                    if(numDays.equals("Month"))     numDays = "Full Month";
                    else if(numDays.equals("Weekdays")) numDays = "Weekdays M-F";
                    else if(numDays.equals("Fullweek")) numDays = "Full Week S-S";
                    else if(numDays.equals("FullweekMS")) numDays = "Full Week M-S";

                    // The preference is changed through GetPrefs, not GetPubPrefs, which is what
                    // the PDF frame reads its view settings from.
                    curSession.GetPrefs().SetPlannerDays(numDays);
                }

                m_session   = curSession;
                reply.setStream(generateForm(curSession, requestedDate, width, height));
            }
            else
            {
                HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
                g.emitBODYTag(false);
                String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
                g.append(response);
                reply.setStream(g);
            }

            reply.setNoCache();
            return reply;
        }
        catch(URLDecoderException e)
        {
            // Decoding and read failures leave the method by throwing an HTTPException that
            // carries a 400 reply, instead of returning a reply.
            Reply error = request.makeReply(400);
            error.setContent("Invalid request:unable to decode form data.");
            throw new HTTPException(error);
        }
        catch(IOException e)
        {
            Reply error = request.makeReply(400);
            error.setContent("Invalid request: unable to read form data.");
            throw new HTTPException(error);
        }
        catch(Exception e)
        {
            //Generate error message
            Reply reply = createDefaultReply(request, 500);
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            g.emitBODYTag(false);

            g.append(e.toString());
            reply.setStream(g);
            reply.setNoCache();
            return (reply);
        }
    }

    /**
     *  Handle a post request.
     *  @param request the request
     *  @return a reply
     */
    public Reply handle(Request request, URLDecoder data)
    {
        Reply       reply;

        // POST ignores the form data and returns the generateReply page with caching disabled.
        reply        = createDefaultReply(request, 200);

        reply.setStream(generateReply(null));
        reply.setNoCache();
        return reply;
    }
}
