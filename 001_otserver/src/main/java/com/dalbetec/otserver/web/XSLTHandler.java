/*
 * Turns DOM documents into text or PDF with XSLT. CreateTemplates compiles six stylesheets from
 * the WWW/otweb folder under the server root into static Templates once. After that, the type-code
 * Transform builds a fresh Transformer from one of them on each call. The file-based Transform and
 * TransformFO instead compile the given stylesheet on every call. TransformFO feeds the XSLT
 * output as SAX events into FOP, which writes PDF to the caller's stream, through a FopFactory
 * that all callers share.
 */
package com.dalbetec.otserver.web;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.w3c.dom.Document;

public class XSLTHandler
{
	/**
	 * Compiled stylesheets shared by all instances. They stay null until CreateTemplates runs, and
	 * the type-code Transform calls newTransformer on them, so CreateTemplates must be called
	 * first.
	 */
	private static Templates m_dayXSL = null;
	private static Templates m_weekXSL = null;
	private static Templates m_monthXSL = null;
	private static Templates m_plannerXSL = null;
	private static Templates m_monthPlannerXSL = null;
	private static Templates m_loginDialogXSL = null;
	/**
	 * Type codes for the first Transform overload; any other value, such as 5 or -1, falls through
	 * to the day stylesheet.
	 */
	public static final int DayXSL = 0;
	public static final int WeekXSL = 1;
	public static final int MonthXSL = 2;
	public static final int PlannerXSL = 3;
	public static final int MonthPlannerXSL = 4;
	public static final int LoginDialogXSL = 6;

	/**
	 * Shared FOP factory, set by CreateTemplates and used only through the two synchronized
	 * helpers below.
	 */
	private static FopFactory fopFactory = null;

	/**
	 * Compiles the stylesheets one after another. A TransformerConfigurationException ends the
	 * sequence and is logged at level 2, so any stylesheets after the failing one keep their
	 * previous value. The FOP factory is created before any stylesheet, so it exists even when
	 * compiling fails.
	 */
	public static void CreateTemplates(OTPServer server)
	{
		try
		{
			// Step 1: Construct a FopFactory
			fopFactory = FopFactory.newInstance();

			TransformerFactory tFactory = TransformerFactory.newInstance();
			File xslFile;
			xslFile = new File(server.GetJigsawServer().getRootDirectory(), "WWW/otweb/day.xsl");
			m_dayXSL = tFactory.newTemplates(new StreamSource(xslFile));

			xslFile = new File(server.GetJigsawServer().getRootDirectory(), "WWW/otweb/week.xsl");
			m_weekXSL = tFactory.newTemplates(new StreamSource(xslFile));

			xslFile = new File(server.GetJigsawServer().getRootDirectory(), "WWW/otweb/month.xsl");
			m_monthXSL = tFactory.newTemplates(new StreamSource(xslFile));

			xslFile = new File(server.GetJigsawServer().getRootDirectory(), "WWW/otweb/planner.xsl");
			m_plannerXSL = tFactory.newTemplates(new StreamSource(xslFile));

			xslFile = new File(server.GetJigsawServer().getRootDirectory(), "WWW/otweb/monthplanner.xsl");
			m_monthPlannerXSL = tFactory.newTemplates(new StreamSource(xslFile));

			/*************** XSL for Login Dialog ********************/
			xslFile = new File(server.GetJigsawServer().getRootDirectory(), "WWW/otweb/login.xsl");
			m_loginDialogXSL = tFactory.newTemplates(new StreamSource(xslFile));

		}
		catch (TransformerConfigurationException tce)
		{
			OTPUtils.Log("Error in transformer configuration: " + tce.getMessage(), 2);
		}
	}

	/**
	 * Synchronized on the class, so calls into the shared factory from different threads do not
	 * overlap.
	 */
	private static synchronized FOUserAgent FOPUserAgent()
	{
		return fopFactory.newFOUserAgent();
	}

	/**
	 * Creates a renderer that writes PDF to out as it receives formatting-object events.
	 */
	private static synchronized Fop GetFOP(FOUserAgent foUserAgent, OutputStream out) throws FOPException
	{
		return fopFactory.newFop("application/pdf", foUserAgent, out);
	}

	///////////////////////////////////////////////////////////////////////////////////////
	/// Purpose: Transforms the supplied Document using the specified stylesheet type
	///////////////////////////////////////////////////////////////////////////////////////
	public String Transform(int nType, Document xmlDoc) throws IOException
	{
		try
		{
			Transformer transformer;
			switch (nType)
			{
				case WeekXSL:
					transformer = m_weekXSL.newTransformer();
					break;
				case MonthXSL:
					transformer = m_monthXSL.newTransformer();
					break;
				case PlannerXSL:
					transformer = m_plannerXSL.newTransformer();
					break;
				case MonthPlannerXSL:
					transformer = m_monthPlannerXSL.newTransformer();
					break;
				case LoginDialogXSL:
					transformer = m_loginDialogXSL.newTransformer();
					break;
				case DayXSL:
				default:
					transformer = m_dayXSL.newTransformer();
					break;
			}

			// The output bytes are decoded as ISO-8859-1, so the stylesheet's output must use that
			// encoding for the text to come back unchanged. Closing a ByteArrayOutputStream has no
			// effect.
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			transformer.transform(new DOMSource(xmlDoc), new StreamResult(outStream));
			String result = outStream.toString("iso-8859-1");

			outStream.close();

			return result;
		}
		catch (TransformerConfigurationException tce)
		{
			// Errors are returned as the result text instead of being thrown, so the caller gets
			// the message where the transformed output would be.
			return "Error in transformer configuration: " + tce.getMessage();
		}
		catch (TransformerException te)
		{
			return "Error during transform: " + te.getMessage();
		}
	}

	/**
	 * Compiles the stylesheet file afresh on each call rather than using the cached templates,
	 * then returns the result and errors the same way as the type-code overload.
	 */
	public String Transform(Document xmlDoc, File stylesheetFile) throws IOException
	{
		try
		{
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer(new StreamSource(stylesheetFile));
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			transformer.transform(new DOMSource(xmlDoc), new StreamResult(outStream));
			String result = outStream.toString("iso-8859-1");

			outStream.close();

			return result;
		}
		catch (TransformerConfigurationException tce)
		{
			return "Error in transformer configuration: " + tce.getMessage();

		}
		catch (TransformerException te)
		{
			return "Error during transform: " + te.getMessage();
		}

	}

	/**
	 * Returns true once the document has been rendered to PDF in out. Any exception during setup
	 * or transformation is logged at level 2 and yields false.
	 */
	public boolean TransformFO(Document xmlDoc, File stylesheetFile, OutputStream out) throws IOException
	{
		try
		{
			// Setup output
			FOUserAgent foUserAgent = FOPUserAgent();
			// The base URL makes relative references in the generated formatting objects resolve
			// against the WWW/otweb folder under the server root.
			String baseURL = "file:///" + OTPServer.GetServer().GetJigsawServer().getRootDirectory().getPath() + "/WWW/otweb/";
			foUserAgent.setBaseURL(baseURL);

			// Step 2: Construct fop with desired output format
			Fop fop = GetFOP(foUserAgent, out);

			// Step 3: Setup JAXP using the supplied stylesheet
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer(new StreamSource(stylesheetFile));

			// Step 4: Setup input and output for XSLT transformation
			Source src = new DOMSource(xmlDoc);
			// Resulting SAX events (the generated FO) must be piped through to
			// FOP
			Result res = new SAXResult(fop.getDefaultHandler());

			// Step 5: Start XSLT transformation and FOP processing
			transformer.transform(src, res);
			return true;
		}
		catch (TransformerConfigurationException tce)
		{
			OTPUtils.Log("Error in transformer configuration: " + tce.getMessage(), 2);
		}
		catch (TransformerException te)
		{
			OTPUtils.Log("Error during transform: " + te.getMessage(), 2);
		}
		catch (Exception e)
		{
			OTPUtils.Log("Error during transform: " + e.getMessage(), 2);
		}
		return false;
	}
}
