/*
 * Serves a client's current calendar view as a PDF over HTTP GET. get decodes the sessionid query
 * parameter and looks up the web client session. It then picks an XML generator and an XSL-FO
 * stylesheet from the session's published view format, builds a DOM document and writes it to
 * fo.xml under the server root. Finally it passes the document and stylesheet to
 * XSLTHandler.TransformFO and streams the bytes back as application/pdf. A POST gets an empty HTML
 * page, and the static block registers the frame's name attribute when the class is loaded.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.XSLTHandler;
import com.dalbetec.otserver.web.client.session.ClientSession;
import com.dalbetec.otserver.web.sessions.SessionID;
import com.dalbetec.otserver.web.client.xmlgen.DayDisplayGenerator;
import com.dalbetec.otserver.web.client.xmlgen.DetailListDisplayGenerator;
import com.dalbetec.otserver.web.client.xmlgen.MonthDisplayGenerator;
import com.dalbetec.otserver.web.client.xmlgen.PlannerDisplayGenerator;
import com.dalbetec.otserver.web.client.xmlgen.WeekDisplayGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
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
import org.w3c.www.mime.MimeTypeFormatException;

public class OTPClientPDF extends PostableFrame
{
    /**
     * Set by get to the session it found for the request; only assigned when the lookup succeeds.
     */
    protected ClientSession   m_session             = null;
    protected String          m_browserName;                                    

    /**
     * Index that AttributeRegistry returns for the name attribute; it stays -1 until the static
     * block below has run.
     */
    protected static int      ATTR_NAME             = -1;
    protected static String   foNS                  = "http://www.w3.org/1999/XSL/Format";

    /**
     * Wraps msg in a minimal HTML page titled OTPClientPDF; handle passes an empty string, so POST
     * replies carry a page with an empty body.
     */
    protected HtmlGenerator generateReply(String msg) {
        HtmlGenerator g = new HtmlGenerator("OTPClientPDF");
        g.emitBODYTag(false);
        g.append(msg);
        return g;
    }

    /* ----------------------------------------------------------------------
     * Registers the frame's name attribute
     * ---------------------------------------------------------------------- */
    static {
        // The class is looked up by its full name so the attribute can be registered against it;
        // if that lookup fails, the stack trace is printed and the whole process exits with status
        // 1.
        Class                  clazz     = null;
        Attribute              attribute = null;

        try {
            clazz = Class.forName("com.dalbetec.otserver.resources.OTPClientPDF");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }

        // Declares a string attribute called name with no default; registerAttribute returns its
        // index, which is kept in ATTR_NAME.
        attribute = new StringAttribute("name", null, 2);
        ATTR_NAME = AttributeRegistry.registerAttribute(clazz, attribute); 
    }

    /*
     *  Handle a get request.
     */
    public Reply get(Request request) throws ProtocolException
    {
        // Any exception the inner catch blocks do not handle, including failures while reading the
        // query or looking up the session, ends in the outer catch, which answers with status 500.
        try
        {
            // Get passed in parameters
            String query = request.getQueryString();
            // Construct a input stream with the passed in parameters to put in the data filter
            InputStream in = new ByteArrayInputStream(query.getBytes());
            // Read in parameters
            URLDecoder data = new URLDecoder(in, this.getOverrideFlag());
            // parse reads the whole query so getValue can return decoded parameters; this frame
            // reads the key sessionid, while the timezone and planner frames read session.
            data.parse();

            String encodedID = data.getValue("sessionid");
            // Get reply class because it's what we always return
            Reply reply = createDefaultReply(request, 200);
            // The encoded ID must be decoded before the lookup, and a null result from GetSession
            // is handled as an expired session.
            String ID = SessionID.Decode(encodedID);
            ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
            if(curSession != null)
            {
                // Keep session alive
                curSession.KeepActive();
                m_session = curSession;
                try
                {
                    DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
                    Document responseXML = myBuilder.newDocument();
                    File xslFile;

                    // The view format picks both the generator and its stylesheet: 1 week, 2
                    // month, 3 planner, 4 detail list, and any other value falls back to the day
                    // view. Each generator gets the session's published start date, empty width
                    // and height strings and true as its fifth argument, where the planner HTML
                    // frame passes false.
                    switch(curSession.GetPubPrefs().GetViewFormat()){
                    case 1:{
                        xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/week2fo.xsl");
                        WeekDisplayGenerator weekGen = new WeekDisplayGenerator(curSession, curSession.GetPubPrefs().GetViewStartDate(), "", "", true);
                        weekGen.CreateXML(responseXML);
                        break;
                    }
                    case 2:{
                        xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/month2fo.xsl");
                        MonthDisplayGenerator monthGen = new MonthDisplayGenerator(curSession, curSession.GetPubPrefs().GetViewStartDate(), "", "", true);
                        monthGen.CreateXML(responseXML);
                        break;
                    }
                    case 3:{
                        xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/planner2fo.xsl");
                        PlannerDisplayGenerator plannerGen = new PlannerDisplayGenerator(curSession, curSession.GetPubPrefs().GetViewStartDate(), "", "", true);
                        plannerGen.CreateXML(responseXML);
                        break;
                    }
                    case 4:{
                        xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/detail2fo.xsl");
                        DetailListDisplayGenerator detailGen = new DetailListDisplayGenerator(curSession, curSession.GetPubPrefs().GetViewStartDate(), "", "", true);
                        detailGen.CreateXML(responseXML);                    	
                        break;
                    }
                    default :{
                        xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/day2fo.xsl");
                        // The day generator takes one more string argument than the others, passed
                        // empty here.
                        DayDisplayGenerator dayGen = new DayDisplayGenerator(curSession, curSession.GetPubPrefs().GetViewStartDate(), "", "", true, "");
                        dayGen.CreateXML(responseXML);                                                      
                    }
                    }
                    // The generated XML is also written to a fixed file under the server root,
                    // indented and UTF-8 encoded, so every PDF request overwrites the same fo.xml.
                    File xmlFile = new File(getServer().getRootDirectory(), "WWW/otweb/xml/fo.xml");
                    FileOutputStream outStream = new FileOutputStream(xmlFile);		
                    org.apache.xml.serialize.XMLSerializer serialOut = new org.apache.xml.serialize.XMLSerializer(outStream, new org.apache.xml.serialize.OutputFormat(responseXML, "UTF-8", true));
                    serialOut.serialize(responseXML.getDocumentElement()); 
                    // Closing here flushes the file; the transform below works from the in-memory
                    // document, not from this file.
                    outStream.close();

                    MimeType myType = new MimeType("application/pdf");
                    // Set mime type to be returned to pdf
                    reply.setContentType(myType);
                    // The whole PDF is rendered into memory first, so its exact byte count can be
                    // set as the content length before the stream is attached.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    XSLTHandler myHandler = new XSLTHandler();
                    myHandler.TransformFO(responseXML, xslFile, out);
                    reply.setContentLength(out.size());
                    ByteArrayInputStream pdfStream = new ByteArrayInputStream(out.toByteArray());
                    reply.setStream(pdfStream);
                    // Closing a ByteArrayOutputStream has no effect, and its bytes were already
                    // copied into pdfStream.
                    out.close();
                }
                catch(MimeTypeFormatException e)
                {
                    // A failure while building the view is only logged at level 2. The reply keeps
                    // status 200 with a zero content length, so the client gets an empty body
                    // rather than an error page.
                    OTPUtils.Log("Unable to create application/pdf mime type, cannot publish view", 2);
                    reply.setContentLength(0);
                }
                catch(IOException e)
                {
                    OTPUtils.Log("IOException: " + e.getMessage() + ", cannot publish view", 2);
                    reply.setContentLength(0);
                }
                catch(ParserConfigurationException pce)
                {
                    OTPUtils.Log("Error, cannot configure document parser - " + pce.toString() + ", cannot publish view", 2);
                    reply.setContentLength(0);
                }
            }
            else
            {
                // Web client session expired, log to main log window
                OTPUtils.Log("Web client session expired, cannot publish view", 2);
                // Generate reply
                reply.setContentLength(0);
            }
            // One 200 reply object is returned on success, on a build failure and on an expired
            // session; only its content type, length and stream differ.
            return reply;
        }
        catch(Exception e)
        {
            //Generate error message
            Reply reply = createDefaultReply(request, 500);
            // The error page title uses the server's application name, and its body is the
            // exception's toString text.
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            g.emitBODYTag(false);
            g.append(e.toString());
            reply.setStream(g);
            reply.setNoCache();
            return reply;
        }
    }

    /*
     *  Handle a post request.
     *  @param request the request
     *  @return a reply
     */
    public Reply handle(Request request, URLDecoder data)
    {
        Reply       reply;
        // This frame takes no action on POST: the decoded form data is ignored, and an empty page
        // is returned with caching disabled.
        reply        = createDefaultReply(request, 200);
        reply.setStream(generateReply(""));
        reply.setNoCache();
        return reply;
    }
}
