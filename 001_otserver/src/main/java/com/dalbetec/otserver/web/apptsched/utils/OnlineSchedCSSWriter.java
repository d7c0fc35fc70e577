/*
 * Rebuilds the online scheduling stylesheet from style settings stored in the local database.
 * UpdateCSSFile opens a fresh writer on the file, writes one CSS rule per page element in a fixed
 * order, and closes the writer. WriteFontFamily emits the font-family line for the rule currently
 * being written, so it relies on the writer field that UpdateCSSFile has just opened. Each rule's
 * font size comes from its family name, and its colour is the stored value written after "#".
 */
package com.dalbetec.otserver.web.apptsched.utils;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Used to update the onlinesched.css file to reflect the style changes
 * made by an administrator.
 */
public class OnlineSchedCSSWriter 
{
	//Fonts
	protected static final String sansserif = "Arial, Geneva, Helvetica, Verdana";
	protected static final String serif = "Georgia, Times, Times New Roman";
	protected static final String mono = "Courier, Courier New";

	File m_cssFile;
	FileWriter m_cssFileWriter;

	public OnlineSchedCSSWriter()
	{	
		// The path is resolved against the embedded web server's root directory once, at
		// construction; the file itself is opened again on every update.
		m_cssFile = new File(OTPServer.GetServer().GetJigsawServer().getRootDirectory(), "WWW/otweb/onlinesched.css");
    }
	
	/**
	 * Synchronized because the writer is a shared field that both this method and WriteFontFamily
	 * write through, so two overlapping updates would interleave output in one file. Returns false
	 * only on IOException; any other exception propagates to the caller.
	 */
	public synchronized boolean UpdateCSSFile()
	{
		boolean bRet = true;
		try
		{
			OTPLocalDB db = OTPServer.GetServer().GetDBAccess();
			// FileWriter truncates the existing file, so every update rewrites the whole
			// stylesheet rather than patching it.
			m_cssFileWriter = new FileWriter(m_cssFile);
			String textfamily; 
			int fontSize = 11;  //For Courier
			
			//Text
			textfamily = db.GetOnlineApptSchedTextFamily();
			m_cssFileWriter.write(".text{\r\n");
			WriteFontFamily(textfamily);
			// Size rule reused by every rule that sets a size: an exact "Arial", "Mono" or "Serif"
			// gets 12px, any name containing "Times" gets 13px, and anything else gets 11px. For
			// example, "Times New Roman" gives 13 and "Georgia" gives 11.
			if ((textfamily.equals("Arial")) || (textfamily.equals("Mono")) || (textfamily.equals("Serif")))
				fontSize = 12;
			else if (textfamily.contains("Times"))
				fontSize = 13;
			else
				fontSize = 11;
			// All output uses CRLF line endings, and every rule closes with "}" on its own line.
			m_cssFileWriter.write("font-size: " + fontSize + "px;\r\n");
			m_cssFileWriter.write("color: #" + db.GetOnlineApptSchedTextColor() + ";\r\n}\r\n");
			
			//Bold Text
			m_cssFileWriter.write(".boldtext{\r\n");
			textfamily = db.GetOnlineApptSchedBoldTextFamily();
			WriteFontFamily(textfamily);
			if ((textfamily.equals("Arial")) || (textfamily.equals("Mono")) || (textfamily.equals("Serif")))
				fontSize = 12;
			else if (textfamily.contains("Times"))
				fontSize = 13;
			else
				fontSize = 11;
			m_cssFileWriter.write("font-size: " + fontSize + "px;\r\n");
			m_cssFileWriter.write("color: #" + db.GetOnlineApptSchedBoldTextColor() + ";\r\n");
			m_cssFileWriter.write("font-weight: bold;\r\n}\r\n");
			
			//Input Text
			m_cssFileWriter.write(".inputtext{\r\n");
			textfamily = db.GetOnlineApptSchedInputTextFamily();
			WriteFontFamily(textfamily);
			if ((textfamily.equals("Arial")) || (textfamily.equals("Mono")) || (textfamily.equals("Serif")))
				fontSize = 12;
			else if (textfamily.contains("Times"))
				fontSize = 13;
			else
				fontSize = 11;
			m_cssFileWriter.write("font-size: " + fontSize + "px;\r\n");
			m_cssFileWriter.write("color: #" + db.GetOnlineApptSchedInputTextColor() + ";\r\n}\r\n");
			
			//Button Text
			m_cssFileWriter.write(".buttontext{\r\n");
			textfamily = db.GetOnlineApptSchedButtonTextFamily();
			WriteFontFamily(textfamily);
			if ((textfamily.equals("Arial")) || (textfamily.equals("Mono")) || (textfamily.equals("Serif")))
				fontSize = 12;
			else if (textfamily.contains("Times"))
				fontSize = 13;
			else
				fontSize = 11;
			m_cssFileWriter.write("font-size: " + fontSize + "px;\r\n");
			m_cssFileWriter.write("color: #" + db.GetOnlineApptSchedButtonTextColor() + ";\r\n}\r\n");
			
			//Event Text
			m_cssFileWriter.write(".eventtext{\r\n");
			textfamily = db.GetOnlineApptSchedEventTextFamily();
			WriteFontFamily(textfamily);
			if ((textfamily.equals("Arial")) || (textfamily.equals("Mono")) || (textfamily.equals("Serif")))
				fontSize = 12;
			else if (textfamily.contains("Times"))
				fontSize = 13;
			else
				fontSize = 11;
			m_cssFileWriter.write("font-size: " + fontSize + "px;\r\n");
			m_cssFileWriter.write("color: #" + db.GetOnlineApptSchedEventTextColor() + ";\r\n}\r\n");
			
			//Frame
			String framecolor = db.GetOnlineApptSchedFrameColor();
			String backgroundcolor = db.GetOnlineApptSchedBackgroundColor();
			m_cssFileWriter.write(".frame{\r\n");
			m_cssFileWriter.write("border-width: 1px;\r\n");
			m_cssFileWriter.write("border-style: solid;\r\n");
			m_cssFileWriter.write("background-color: #" + backgroundcolor + ";\r\n");
			m_cssFileWriter.write("border-color: #" + framecolor + ";\r\n}\r\n");
			
			//Topbar
			String topbarcolor = db.GetOnlineApptSchedTopBarColor();
			m_cssFileWriter.write(".topbar{\r\n");
			// The top bar reuses the plain text family and size instead of having a family of its
			// own; only its background colour is separate.
			textfamily = db.GetOnlineApptSchedTextFamily();
			WriteFontFamily(textfamily);
			if ((textfamily.equals("Arial")) || (textfamily.equals("Mono")) || (textfamily.equals("Serif")))
				fontSize = 12;
			else if (textfamily.contains("Times"))
				fontSize = 13;
			else
				fontSize = 11;
			m_cssFileWriter.write("font-size: " + fontSize + "px;\r\n");
			m_cssFileWriter.write("background-color: #" + topbarcolor + ";\r\n}\r\n");

			//Link Text
			m_cssFileWriter.write(".link{\r\n");
			textfamily = db.GetOnlineApptSchedLinkTextFamily();
			WriteFontFamily(textfamily);
			if ((textfamily.equals("Arial")) || (textfamily.equals("Mono")) || (textfamily.equals("Serif")))
				fontSize = 12;
			else if (textfamily.contains("Times"))
				fontSize = 13;
			else
				fontSize = 11;
			m_cssFileWriter.write("font-size: " + fontSize + "px;\r\n");
			m_cssFileWriter.write("color: #" + db.GetOnlineApptSchedLinkTextColor() + ";\r\n}\r\n");

			//Topbar Text
			m_cssFileWriter.write(".topbarlink{\r\n");
			textfamily = db.GetOnlineApptSchedTopbarLinkTextFamily();
			WriteFontFamily(textfamily);
			if ((textfamily.equals("Arial")) || (textfamily.equals("Mono")) || (textfamily.equals("Serif")))
				fontSize = 12;
			else if (textfamily.contains("Times"))
				fontSize = 13;
			else
				fontSize = 11;
			m_cssFileWriter.write("font-size: " + fontSize + "px;\r\n");
			m_cssFileWriter.write("color: #" + db.GetOnlineApptSchedTopbarLinkTextColor() + ";\r\n}\r\n");
			
			//Event Link Text
			m_cssFileWriter.write(".eventlink{\r\n");
			textfamily = db.GetOnlineApptSchedEventLinkTextFamily();
			WriteFontFamily(textfamily);
			if ((textfamily.equals("Arial")) || (textfamily.equals("Mono")) || (textfamily.equals("Serif")))
				fontSize = 12;
			else if (textfamily.contains("Times"))
				fontSize = 13;
			else
				fontSize = 11;
			m_cssFileWriter.write("font-size: " + fontSize + "px;\r\n");
			m_cssFileWriter.write("color: #" + db.GetOnlineApptSchedEventLinkTextColor() + ";\r\n}\r\n");
			
			// Closing flushes the buffered output, and without it the rules written above may
			// never reach the file.
			m_cssFileWriter.close();
		}
		catch (IOException ioe)
		{
			OTPUtils.LogException(ioe);
			bRet = false;
		}
		return bRet;
	}
	
	/**
	 * Writes out the font-family css attribute for a particular css object
	 * Will write either font-family: Arial, sans-serif;
	 * or font-family: Georgia, serif;
	 * or font-family: Courier, mono;
	 * @param familyname
	 * @throws IOException
	 */
	public void WriteFontFamily(String familyname) throws IOException
	{
		//Write font-family attribute
		m_cssFileWriter.write("font-family: ");
		// The name is tested as a case-sensitive substring of each fallback list, with sans-serif
		// checked before serif and mono used as the default. For example, "Helvetica" writes
		// "Helvetica, sans-serif;", "Georgia" writes "Georgia, serif;", and "Courier" falls
		// through to "Courier, mono;".
		if ((sansserif.indexOf(familyname)) != -1)
			m_cssFileWriter.write(familyname + ", sans-serif;\r\n");
		else if ((serif.indexOf(familyname)) != -1)
			m_cssFileWriter.write(familyname + ", serif;\r\n");
		else
			m_cssFileWriter.write(familyname + ", mono;\r\n");
	}
}
