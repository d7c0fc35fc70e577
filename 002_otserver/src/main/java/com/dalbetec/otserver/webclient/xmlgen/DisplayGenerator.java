/*
 * Root of the XML display generators. CreateXML creates the document's root element, named by
 * GetRootName, with an "http-params" child that subclasses fill with params. Static Initialize
 * stores the server and parses lists.xml once into a document shared by every generator, so it
 * must run before any generator relies on m_Server or m_listsXMLDoc.
 */
package com.dalbetec.otserver.webclient.xmlgen;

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
   /***************************** PRIVATE VARIABLES *****************************/

   // XML
   public static final String XML_NAME      = "name";
   public static final String XML_VALUE     = "value";

   public static final String XML_HTTP_PARAMS = "http-params";   // name element for params
   public static final String XML_PARAM       = "param";         // child of http-params
   public static final String XML_PASS_PARAM  = "pass-param";    // child of http-params
   /**
    * Null until CreateXML runs.
    */
   protected Element m_httpParamsElement = null;

   // static list data
   protected static Document m_listsXMLDoc = null;
   /**
    * Static, so one server reference is shared by all generators. It is set only by Initialize.
    */
   protected static OTPServer m_Server = null;

   /******************************* CONSTRUCTOR *********************************/

   public DisplayGenerator()
   {
   }
   
   public String GetRootName()
   {
      return "otweb";
   }
   
   public void CreateXML(Document xmlDoc)
   {
      // create the root
      Element rootE = xmlDoc.createElement(GetRootName());
      xmlDoc.appendChild(rootE);
      
      // create the http-params block includes http param name and value pairs
      m_httpParamsElement = xmlDoc.createElement(XML_HTTP_PARAMS);
      rootE.appendChild(m_httpParamsElement);
   }

   public Element GetHttpParamsElement()
   {
      return m_httpParamsElement;
   }

   public static void Initialize(OTPServer server)
   {
      m_Server = server;
      
      try
      {
         // Resolved against the Jigsaw server's root directory.
         File listFile = new File(server.GetJigsawServer().getRootDirectory(), "WWW/otweb/xml/lists.xml");
         InputSource in = new InputSource(new FileReader(listFile));

         DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
         // do not resolve external entities
         myFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         myFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         myFactory.setExpandEntityReferences(false);
         DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
         m_listsXMLDoc = myBuilder.parse(in);
      }
      catch (Exception e)
      {
         // The failure is only printed to stderr. Initialize still returns normally, with m_Server
         // already set.
         e.printStackTrace(System.err);     
      }
   }

}
