/*
 * Renders DOM documents through XSLT into either text pages or PDF output. CreateTemplates
 * compiles six stylesheets from the server root's WWW/otweb directory into static Templates, and
 * it must run before Transform(int, Document), because those fields start out null. That Transform
 * picks a template by type constant, builds a fresh Transformer for each call and returns the
 * output decoded as ISO-8859-1. The file-based Transform compiles its stylesheet on every call.
 * TransformFO sends the stylesheet's output as SAX events into FOP, which writes PDF bytes to the
 * caller's stream; it depends on the static FOP factory that the constructor sets.
 */
package com.dalbetec.otserver.webclient;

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

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.w3c.dom.Document;

public class XSLTHandler
{
	/**
	 * Compiled stylesheets shared by all instances; a Templates object may be used from many
	 * threads, which is why each call creates its own Transformer from it.
	 */
	private static Templates    m_dayXSL;
	private static Templates    m_weekXSL;
	private static Templates    m_monthXSL;
	private static Templates    m_plannerXSL;
	private static Templates    m_monthPlannerXSL;
	private static Templates    m_loginDialogXSL;

	/**
	 * Selectors for Transform(int, Document); no constant has the value 5, and any unmatched value
	 * falls back to the day stylesheet.
	 */
	public static final int     DayXSL             = 0;
	public static final int     WeekXSL            = 1;
	public static final int     MonthXSL           = 2;
	public static final int     PlannerXSL         = 3;
	public static final int     MonthPlannerXSL    = 4;
	public static final int     LoginDialogXSL     = 6;

	/**
	 * Static, but assigned in the constructor, so TransformFO needs at least one instance to have
	 * been built, and each new instance replaces the factory for all of them.
	 */
	private static FopFactory   fopFactory;

	public XSLTHandler()
	{
		fopFactory = FopFactory.newInstance();
	}

	/**
	 * Stylesheets compile in this order; a failure aborts the rest, leaving every later template
	 * as it was (null on the first run), and the error is only logged at level 2, not rethrown.
	 */
	public static void CreateTemplates(OTPServer server)
	{
		try
		{
			TransformerFactory tFactory = TransformerFactory.newInstance();

			File xslFile = new File(server.GetJigsawServer().getRootDirectory(), "WWW/otweb/day.xsl");
			m_dayXSL = tFactory.newTemplates(new StreamSource(xslFile));

			xslFile = new File(server.GetJigsawServer().getRootDirectory(), "WWW/otweb/week.xsl");
			m_weekXSL = tFactory.newTemplates(new StreamSource(xslFile));

			xslFile = new File(server.GetJigsawServer().getRootDirectory(), "WWW/otweb/month.xsl");
			m_monthXSL = tFactory.newTemplates(new StreamSource(xslFile));

			xslFile = new File(server.GetJigsawServer().getRootDirectory(), "WWW/otweb/planner.xsl");
			m_plannerXSL = tFactory.newTemplates(new StreamSource(xslFile));

			xslFile = new File(server.GetJigsawServer().getRootDirectory(), "WWW/otweb/monthplanner.xsl");
			m_monthPlannerXSL = tFactory.newTemplates(new StreamSource(xslFile));

			xslFile = new File(server.GetJigsawServer().getRootDirectory(), "WWW/otweb/login.xsl");
			m_loginDialogXSL = tFactory.newTemplates(new StreamSource(xslFile));
		}
		catch (TransformerConfigurationException tce)
		{
			String result = new String("Error in transformer configuration: ");
			OTPUtils.Log(result + tce.getMessage(), 2);
		}
	}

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
				// DayXSL and every unknown type share the day stylesheet.
				case DayXSL: // Fall through to default
				default:
					transformer = m_dayXSL.newTransformer();
					break;
			}

			// получаем выходной поток со страничкой
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();

			// трансформируем наш файл
			transformer.transform(new DOMSource(xmlDoc), new StreamResult(outStream));

			// Bytes are decoded as ISO-8859-1 whatever encoding the stylesheet's output declares;
			// each byte maps to exactly one char.
			String result = outStream.toString("iso-8859-1");

			outStream.close();
			return result;
		}
		catch (TransformerConfigurationException tce)
		{
			// Errors come back as the result string itself, so a caller can tell them apart only
			// by this message prefix.
			String result = new String("Error in transformer configuration: ");
			return result + tce.getMessage();
		}
		catch (TransformerException te)
		{
			String result = new String("Error during transform: ");
			return result + te.getMessage();
		}
	}

	/**
	 * Compiles stylesheetFile anew on each call, with no caching, unlike the type-based overload.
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
			String result = new String("Error in transformer configuration: ");
			return result + tce.getMessage();
		}
		catch (TransformerException te)
		{
			String result = new String("Error during transform: ");
			return result + te.getMessage();
		}
	}

	public boolean TransformFO(Document xmlDoc, File stylesheetFile, OutputStream out) throws IOException
	{
		try
		{
			// Step 1: Set up the user agent with the base URL for resolving resources
			FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
			// Relative resource references in the generated FO, such as images, resolve against
			// WWW/otweb under the server root.
			String baseURL = "file:///" + OTPServer.GetServer().GetJigsawServer().getRootDirectory().getPath()
				+ "/WWW/otweb/";
			foUserAgent.setBaseURL(baseURL);

			// Step 2: Construct fop with desired output format
			Fop fop = fopFactory.newFop("application/pdf", foUserAgent, out);

			// Step 3: Setup JAXP using the given stylesheet
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer(new StreamSource(stylesheetFile));

			// Step 4: Setup input and output for XSLT transformation
			// Setup input stream
			Source src = new DOMSource(xmlDoc);

			// Resulting SAX events (the generated FO) must be piped through to FOP
			Result res = new SAXResult(fop.getDefaultHandler());

			// Step 5: Start XSLT transformation and FOP processing
			transformer.transform(src, res);
			// The PDF has been written to out; the caller owns that stream and closes it.
			return true;
		}
		catch (TransformerConfigurationException tce)
		{
			OTPUtils.Log("Error in transformer configuration: " + tce.getMessage(), 2);
			return false;
		}
		catch (TransformerException te)
		{
			OTPUtils.Log("Error during transform: " + te.getMessage(), 2);
			return false;
		}
		catch (Exception e)
		{
			OTPUtils.Log("Error during transform: " + e.getMessage(), 2);
			return false;
		}
	}
}
