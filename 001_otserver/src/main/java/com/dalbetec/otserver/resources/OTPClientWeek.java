/*
 * Renders a calendar week view for a web-client session. get is synchronized for the whole
 * request. It copies the date, width and height query parameters onto instance fields, resolves
 * the session and calls generateForm. generateForm fills a DOM with WeekDisplayGenerator and
 * transforms it with the stylesheet XSLTHandler.WeekXSL. Posted forms are not processed; handle
 * always answers with an empty page.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.XSLTHandler;
import com.dalbetec.otserver.web.client.session.ClientSession;
import com.dalbetec.otserver.web.client.xmlgen.WeekDisplayGenerator;
import com.dalbetec.otserver.web.sessions.SessionID;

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

public class OTPClientWeek extends PostableFrame
{
    /**
     * Index that AttributeRegistry returns for the "name" attribute, filled in by the static
     * block.
     */
    protected static int ATTR_NAME = -1;

    /**
     * Registers the editable "name" attribute at class load. If the class cannot be found by name,
     * the JVM exits with status 1.
     */
    static
    {
        Class<?> c = null;
        Attribute a = null;
        try {
            c = Class.forName("com.dalbetec.otserver.resources.OTPClientWeek");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        a = new StringAttribute("name",null,Attribute.EDITABLE);
        ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
    }

    /**
     * Request state shared between get and generateForm, which takes no arguments. The 800 and 600
     * defaults hold only until the first GET, which overwrites both with whatever the query
     * carries.
     */
    protected ClientSession m_session = null;
    protected String m_requestedDate = null;
    protected String m_width = "800";
    protected String m_height = "600";
    protected int m_numDays = 5;

    /**
     * Passes the session and the stored date and size to the week generator, then transforms the
     * DOM with the stylesheet held in XSLTHandler.WeekXSL rather than a file path. Parser and IO
     * failures become error text in the page.
     */
    protected final HtmlGenerator generateForm()
    {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Week View");
        g.emitBODYTag(false);
        try
        {
            WeekDisplayGenerator weekGen = new WeekDisplayGenerator(m_session, m_requestedDate,m_width,m_height,false);
            DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
            Document responseXML = myBuilder.newDocument();
            weekGen.CreateXML(responseXML);
            XSLTHandler myHandler = new XSLTHandler();
            String response = myHandler.Transform(XSLTHandler.WeekXSL,responseXML);
            g.append(response);
        }
        catch(IOException e)
        {
            g.append("Error, week view xsl file not found");
        }
        catch (ParserConfigurationException pce)
        {
            g.append("Error, cannot configure document parser - "+pce.toString());
        }
        return g;
    }

    /**
     * Wraps a message in a page titled "Week View"; handle calls it with a null message.
     */
    protected HtmlGenerator generateReply(String msg)
    {
        HtmlGenerator g = new HtmlGenerator("Week View");
        g.emitBODYTag(false);
        g.append(msg);
        return g;
    }

    public OTPClientWeek()
    {
    }

    /**
     * The whole method is synchronized, so the fields written here and read by generateForm always
     * belong to the same request on this shared instance.
     */
    public synchronized Reply get(Request request) throws ProtocolException
    {
        try
        {
            Reply reply = createDefaultReply(request, 200);
            String query = request.getQueryString();
            InputStream in = new ByteArrayInputStream(query.getBytes());
            URLDecoder data = new URLDecoder(in, getOverrideFlag());
            data.parse();
            String encodedID = data.getValue("session");
            // Stored on the instance because generateForm reads them from fields, not from
            // arguments.
            m_requestedDate = data.getValue("date");
            m_width = data.getValue("width");
            m_height = data.getValue("height");
            // Decoding happens after the fields are written, so an expired session still
            // overwrites date, width and height.
            String ID = SessionID.Decode(encodedID);
            ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
            if (curSession != null)
            {
                curSession.KeepActive();
                m_session = curSession;
                reply.setStream(generateForm());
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
        catch (URLDecoderException e)
        {
            // A malformed query becomes a thrown 400 reply instead of a rendered page.
            Reply error = request.makeReply(400);
            error.setContent("Invalid request:unable to decode form data.");
            throw new HTTPException(error);
        }
        catch (IOException e)
        {
            Reply error = request.makeReply(400);
            error.setContent("Invalid request: unable to read form data.");
            throw new HTTPException(error);
        }
        catch (Exception e)
        {
            // Any other failure, such as a missing query string, becomes a 500 page with the
            // exception text.
            Reply reply = createDefaultReply(request, 500);
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            g.emitBODYTag(false);
            g.append(e.toString());
            reply.setStream(g);
            reply.setNoCache();
            return reply;
        }
    }

    /**
     * Answers every posted form with status 200 and an empty Week View page; the decoded data is
     * ignored.
     */
    public Reply handle(Request request, URLDecoder data)
    {
        Reply reply = createDefaultReply(request, 200);
        reply.setStream(generateReply(null));
        reply.setNoCache();
        return reply;
    }
}
