/*
 * Builds a DOM document or parses one from a string, and serializes it back to text. The
 * constructor that takes a name creates a document with a root element of that name. The
 * constructor with no arguments only prepares a builder, so parse must run before toString or
 * GetRootElement. Construction errors are printed and leave the affected fields null.
 */
package com.dalbetec.otserver.db.importexport;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class XMLString
{

	private DocumentBuilderFactory m_myFactory;
	private DocumentBuilder m_myBuilder;
	private Document m_myDoc;

	public XMLString(String name) {
		try {

			m_myFactory = DocumentBuilderFactory.newInstance();
			// Applied before newDocumentBuilder so the builder is created with these settings.
			DisableExternalEntities(m_myFactory);
			m_myBuilder = m_myFactory.newDocumentBuilder();
			m_myDoc = m_myBuilder.newDocument();
			Element newelement = m_myDoc.createElement(name);
			m_myDoc.appendChild(newelement);

		} catch(Exception e) {
			e.printStackTrace(System.err);
		}
	}

	public XMLString() {
		try {
			m_myFactory = DocumentBuilderFactory.newInstance();
			DisableExternalEntities(m_myFactory);
			m_myBuilder = m_myFactory.newDocumentBuilder();
		} catch(Exception e) {
			e.printStackTrace(System.err);
		}
	}

	// keeps parsed documents from pulling in external entities or DTDs
	private static void DisableExternalEntities(DocumentBuilderFactory factory) {
		try {
			// All three calls share one try block, so if one feature is unsupported, the features
			// after it are not set either.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// parser does not support these features; keep its defaults
		}
	}


	public void parse(String xml) {
		try {
			InputSource source = new InputSource(new StringReader(xml));
			// Replaces the current document only on success. On failure the old document stays,
			// and the caller gets an IllegalArgumentException that carries the cause.
			m_myDoc = m_myBuilder.parse(source);
		} catch (Exception e) {
			System.out.println("Exception in XMLString::parse: " + xml);
			e.printStackTrace(System.err);
			throw new IllegalArgumentException("Could not parse XML", e);
		}
	}

	@Override
	public String toString() {
		try {
			StringWriter stringwriter = new StringWriter();
			OutputFormat format = new OutputFormat();
			// Output carries no leading XML declaration.
			format.setOmitXMLDeclaration(true);		
			format.setStandalone(false);
			XMLSerializer serializer = new XMLSerializer(stringwriter, format);
			serializer.serialize(m_myDoc);
			return stringwriter.toString();
		} catch(Exception e) {
			e.printStackTrace(System.err);
			// A serialization failure returns an empty string rather than throwing.
			return new String();
		}
	}


	public Element GetRootElement() {
		Element root = m_myDoc.getDocumentElement();
		return root;
	}	

}
