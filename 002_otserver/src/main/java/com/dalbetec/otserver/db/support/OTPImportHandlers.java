/*
 * Rebuilds each database object's XML text from SAX events and hands it to the matching DBObject
 * for loading and storing. startElement appends each start tag with its attributes re-escaped into
 * a shared buffer. It clears the buffer whenever a tag that OTPLocalDB maps to an object begins.
 * endElement appends the closing tag, and when the tag maps to a DBObject it loads that object
 * from the buffer. The object is committed if m_db.CheckImportObject accepts it. The root
 * otpserverdata tag supplies the export version and, depending on that version, server settings,
 * so SetDB must be called before parsing.
 */
package com.dalbetec.otserver.db.support;

import com.dalbetec.otserver.db.OTPDBAccess;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.objects.DBObject;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.OutputStream;
import java.io.PrintStream;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class OTPImportHandlers extends DefaultHandler {
	
	private PrintStream out;
	/**
	 * Holds the XML of the object being rebuilt; it is cleared only when an object tag or the root
	 * tag starts, never at an element's end.
	 */
	private StringBuffer m_buffer;
	/**
	 * Stays 0 until the otpserverdata start tag is read; every object after that is loaded with
	 * this version.
	 */
	public int m_lOldDBVersion;
	public String m_oldLicenseCode;
	private OTPDBAccess m_db;
	public void SetDB(OTPDBAccess dbAccess) { m_db = dbAccess; }
	
	public OTPImportHandlers(){
		this(System.out);
		m_lOldDBVersion = 0;
	}

	/**
	 * A stream that is not a PrintStream is wrapped so that processingInstruction can call print
	 * on it.
	 */
	public OTPImportHandlers (OutputStream out){
		super();
		if (!(out instanceof PrintStream))
			out = new PrintStream(out);
		this.out = (PrintStream)out;
		m_buffer = new StringBuffer(2048);
		m_lOldDBVersion = 0;
	}
	
	private boolean compatable = false;
	public void setCompatable(boolean compatable){
		this.compatable = compatable;
	}
	public boolean isCompatable(){ return compatable; }

	

	/**
	 * Text content is discarded, so only element names, attributes and nesting reach the rebuilt
	 * XML.
	 */
	public void characters(char[] ch, int start, int length) {
	}

	public void ignorableWhitespace(char[] ch, int start, int length) {
		characters(ch, start, length);
	}
	
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		// Starting a new object drops whatever earlier tags left in the buffer, such as section
		// wrappers like otpusers.
		if (OTPLocalDB.IsTagForDBObject(qName)){
			m_buffer.setLength(0);
		}
		m_buffer.append('<');
		m_buffer.append(qName);
		int len = atts.getLength();
		for (int i= 0; i < len; ++i) {
			m_buffer.append(' ');
			m_buffer.append(atts.getQName(i));
			m_buffer.append("=\"");
			// SAX returns the values unescaped, so the four characters that would break the quoted
			// attribute are escaped again; for example, a&b becomes a&amp;b.
			String value = atts.getValue(i);
			int valueLength = value.length();			
			for (int j=0; j < valueLength; ++j){
				char ch = value.charAt(j);
				switch (ch) {
				case '<' :
					m_buffer.append("&lt;");
					break;
				case '>' :
					m_buffer.append("&gt;");
					break;
				case '&' :
					m_buffer.append("&amp;");
					break;
				case '"' :
					m_buffer.append("&quot;");
					break;
				default :
					m_buffer.append(ch);
				}
			}
			m_buffer.append('"');			
		}
		m_buffer.append('>');

		// The root start tag is closed at once so that the buffer holds a complete element
		// XMLString can parse on its own.
		if (qName.equals("otpserverdata")) {
			m_buffer.append("</otpserverdata>");
			XMLString ds = new XMLString();
			ds.parse(m_buffer.toString());
			XMLElement element = new XMLElement(ds.GetRootElement());
			m_lOldDBVersion = element.GetAttributeAsInteger("version");
			m_oldLicenseCode = element.GetAttribute("licensecode");
			// The settings depend on the version: 9 applies the login and CGI block only, while 11
			// or higher applies that block and the mail block.
			if(m_lOldDBVersion > 7) {
				m_db.SetPassword(OTPUtils.Decrypt(element.GetAttribute("adminpw")));
				m_db.SetLoginRequired(element.GetAttributeAsBoolean("adminloginreq"));
				m_db.SetViewerName(element.GetAttribute("viewername"));
				m_db.SetViewerPassword(OTPUtils.Decrypt(element.GetAttribute("viewerpw")));
				m_db.SetViewerLoginRequired(element.GetAttributeAsBoolean("viewerloginreq"));
				
				m_db.SetCGIInterpreter(element.GetAttribute("cgiinterpreter"));
				m_db.SetCGICommandline1(element.GetAttribute("cgicmdline1"));
				m_db.SetCGICommandline2(element.GetAttribute("cgicmdline2"));
			}
			if(m_lOldDBVersion > 10) {
				m_db.SetSMTPHost(element.GetAttribute("smtpmailhost"));
				m_db.SetSMTPEmail(element.GetAttribute("otemail"));
				m_db.SetAuthReq(element.GetAttributeAsBoolean("authreq"));
				m_db.SetSMTPUsername(element.GetAttribute("smtpusername"));
				m_db.SetSMTPPassword(OTPUtils.Decrypt(element.GetAttribute("smtppw")));
				m_db.SetSSLReq(element.GetAttributeAsBoolean("sslreq"));
		
				m_db.SetSendEmailUpdates(element.GetAttributeAsBoolean("sendupdates"));
				m_db.SetSendEmailAlerts(element.GetAttributeAsBoolean("sendalerts"));
				m_db.SetSendToEmail(element.GetAttribute("sendtoemail"));
				m_db.SetSendFromName(element.GetAttribute("sendername"));
			}
			
			// Clears the root tag so it does not end up in front of the first object's text.
			m_buffer.setLength(0);
		} else if (qName.equals("otpusers")) {			
			OTPUtils.Log("Importing users...",0);
		} else if (qName.equals("otpevents")){
			OTPUtils.Log("Importing events...",0);
		} else if (qName.equals("otppermissions")){
			OTPUtils.Log("Importing permissions...",0);
		} else if (qName.equals("otpmessages")){
			OTPUtils.Log("Importing messages...",0);
		} else if (qName.equals("otpcategories")){
			OTPUtils.Log("Importing categories...",0);
		} else if (qName.equals("otpcontacts")){
			OTPUtils.Log("Importing contacts...",0);
		} else if (qName.equals("otpcustomfields")){
			OTPUtils.Log("Importing custom fields...",0);
		} else if (qName.equals("otpkeywords")){
			OTPUtils.Log("Importing keywords...",0);
		} else if (qName.equals("otplabels")){
			OTPUtils.Log("Importing labels...",0);
		} else if (qName.equals("otpalarms")){
			OTPUtils.Log("Importing reminders...",0);				
		}
	}
	
	public void endElement(String uri, String localName, String qName){
		m_buffer.append("</");
		m_buffer.append(qName);
		m_buffer.append('>');
		// Section and nested child tags also come through here, but only a tag that maps to a
		// DBObject triggers a load; child tags appended earlier stay inside that object's text.
		DBObject dbObject = OTPLocalDB.GetDBObjectByXMLTag(qName);
		if (dbObject != null) {
			// An exception from loading or committing is printed and that object is skipped;
			// parsing goes on with the next element.
			try{				
				String bufferContents = m_buffer.toString();
				dbObject.SetContents(bufferContents, true, m_lOldDBVersion);
				if (m_db.CheckImportObject(dbObject))
					dbObject.CommitToDB();
			} catch(Exception ex){ex.printStackTrace(); return;}
		}
	}
	
	/**
	 * Processing instructions are echoed to out (System.out by default) rather than imported; with
	 * compatable set the data is printed unconditionally, otherwise only when it is non-null.
	 */
	public void processingInstruction(String target, String data) {
		out.print("<?");
		out.print(target);
		if(compatable) {
			out.print(' ');
			out.print(data);
		}
		else {
			if (data != null) {
				out.print(' ');
				out.print(data);
			}
		}
		out.print("?>");
	}



}
