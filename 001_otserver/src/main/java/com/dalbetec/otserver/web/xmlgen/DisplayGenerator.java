package com.dalbetec.otserver.web.xmlgen;

import com.dalbetec.otserver.OTPServer;

import java.io.File;
import java.io.FileReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class DisplayGenerator
{
	// Generic display generator class.  Provides some basic functionality
	// that all display generators need like setting up the root element
	// and supplying it with an element capable of storing submitted HTTP
	// parameters.
	
	// Support constants
	public static final String XML_NAME = "name";
	public static final String XML_VALUE = "value";
	public static final String XML_HTTP_PARAMS = "http-params";
	public static final String XML_PARAM = "param";
	public static final String XML_PASS_PARAM = "pass-param";
	
	public String GetRootName()
	{
		// This should be overridden in derived classes.
		return "otweb";
	}
	
	/**
	 * Sets m_httpParamsElement, so this must run before GetHttpParamsElement or any subclass
	 * appends parameters. The document must have no root yet, since a second root element is
	 * rejected.
	 */
	public void CreateXML(Document xmlDoc)
	{
		// Create the skeleton of the xml and set references to elements
		// we'll be wanting to save.
		
		// Create a default empty root node.
		Element e = xmlDoc.createElement(GetRootName());
		xmlDoc.appendChild(e);
		
		m_httpParamsElement =  xmlDoc.createElement(XML_HTTP_PARAMS);
		e.appendChild(m_httpParamsElement);
	}
	
	public Element GetHttpParamsElement()
	{
		return m_httpParamsElement;
	}
	
	/**
	 * Must run once before any generator reads m_listsXMLDoc. If reading or parsing fails, the
	 * error is only printed and m_listsXMLDoc stays null.
	 */
	public static void Initialize(OTPServer server)
	{
		// Save a pointer to our server in case we ever need it.
		m_Server = server;
	
		try
		{
			// Create our XML Document object, which will allow us to parse
			// the lists.xml below the server root directory.
			File listFile = new File(server.GetJigsawServer().getRootDirectory(), "WWW/otweb/xml/lists.xml");
			InputSource in = new InputSource(new FileReader(listFile));
			DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities.
			myFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			myFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
			m_listsXMLDoc = myBuilder.parse(in);
		}
		catch(Exception e)
		{
			// Error!
			e.printStackTrace(System.err);
		}
	}
	
	// This points to the XML element which contains our http
	// parameter elements.
	protected Element m_httpParamsElement = null;
	
	// Parsed contents of lists.xml.
	protected static Document m_listsXMLDoc = null;
	
	// A pointer to the server.
	protected static OTPServer m_Server = null;
	
}
