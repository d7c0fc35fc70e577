/*
 * Static helpers for a server built on the Jigsaw web server and ICU4J, used for licensing, page
 * generation, text escaping, time conversion and binary I/O. Registration codes pack a seconds
 * timestamp and a user count into 15 letters, and the two decode methods read back the fields that
 * EncodeRegistrationDate placed. The admin, add-on, busy and session pages are built by loading an
 * HTML template from the server root and filling its |[token]| placeholders through ReplaceToken,
 * with licence state read from the OTPServer singleton. GenerateBusyReply and UpdateBusyReply
 * share the class lock, so the busy page is never read while it is being rewritten. Most encode
 * and decode helpers come in pairs, and each decode undoes its partner's substitutions in an order
 * that keeps the round trip exact.
 */
package com.dalbetec.otserver.utils;

import com.ibm.icu.text.DecimalFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPCustomField;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.tools.resources.ServerInterface;

/**
 * Utility class
 */
public class OTPUtils {
	/**
	 * Day and week lengths in seconds (24*60*60 and 7*86400), matching the seconds-based client
	 * times used elsewhere in this class.
	 */
	static public final long kOneDay = 86400;
	static public final long kOneWeek = 604800;
	
	
	//generate registration code
	static public String EncodeRegistrationDate(long dateTime, int numUsers) {
		
		//normalize time, and add user count
		DecimalFormat numUsersFormat = new DecimalFormat("00000");
		// Builds a 15-character letter code from milliseconds and a user count. The milliseconds
		// are cut to seconds, the count is padded to five digits, each digit 0-9 becomes A-J, and
		// a fixed permutation reorders the result. At least 15 digits are needed, which a 10-digit
		// seconds value with a count from 0 to 99999 gives exactly. Example: 1000000000000 ms with
		// 25 users gives "100000000000025", then "BAAAAAAAAAAAACF", then "AAAAAAFAAACABAA".
		String basicDate = Long.toString(dateTime/1000) + numUsersFormat.format(numUsers);
		
		StringBuffer newDate = new StringBuffer();
		for(int i = 0; i < basicDate.length(); i++) {
			switch (basicDate.charAt(i)) {
			case '0':
				newDate.append('A');
				break;
			case '1':
				newDate.append('B');
				break;
			case '2':
				newDate.append('C');
				break;
			case '3':
				newDate.append('D');
				break;
			case '4':
				newDate.append('E');
				break;
			case '5':
				newDate.append('F');
				break;
			case '6':
				newDate.append('G');
				break;
			case '7':
				newDate.append('H');
				break;
			case '8':
				newDate.append('I');
				break;
			case '9':
				newDate.append('J');
				break;
			default:
				break;
			}
		}
		
		//swap digit positions
		char [] swapArray = new char[15];
		
		String tempNum = newDate.toString();
		
		// Each slot takes the letter at the given source index; DecodeNumUsers and
		// DecodeRegistrationDate rely on these exact positions. Change all three methods together
		// or existing codes stop decoding.
		swapArray[0] = tempNum.charAt(3);
		swapArray[1] = tempNum.charAt(8);
		swapArray[2] = tempNum.charAt(12);
		swapArray[3] = tempNum.charAt(7);
		swapArray[4] = tempNum.charAt(9);
		swapArray[5] = tempNum.charAt(10);
		swapArray[6] = tempNum.charAt(14);
		swapArray[7] = tempNum.charAt(1);
		swapArray[8] = tempNum.charAt(4);
		swapArray[9] = tempNum.charAt(2);
		swapArray[10] = tempNum.charAt(13);
		swapArray[11] = tempNum.charAt(6);
		swapArray[12] = tempNum.charAt(0);
		swapArray[13] = tempNum.charAt(5);
		swapArray[14] = tempNum.charAt(11);
		
		String swappedString = new String(swapArray);
		
		return swappedString;
	}
	
	/**
	 * Recovers the user count from a code made by EncodeRegistrationDate. Any length other than 15
	 * returns 0. Letters outside A-J are dropped, and if that leaves nothing to parse, the
	 * NumberFormatException is caught and 0 is returned. Example: "AAAAAAFAAACABAA" reads
	 * positions 5,14,2,10,6 as A,A,A,C,F, giving "00025" and then 25.
	 */
	static public long DecodeNumUsers(String sRegCode) {
		
		int len = sRegCode.length();
		
		char [] swapArray = new char[5];
		
		long nNum = 0;
		
		if(len == 15) {
			//pick user count digits from positions 5,14,2,10,6
			swapArray[0] = sRegCode.charAt(5);
			swapArray[1] = sRegCode.charAt(14);
			swapArray[2] = sRegCode.charAt(2);
			swapArray[3] = sRegCode.charAt(10);
			swapArray[4] = sRegCode.charAt(6);
			
			String unswappedString = new String(swapArray);
			
			//generate numerical string
			StringBuffer sNumUsers = new StringBuffer();
			for(int i = 0; i < unswappedString.length(); i++) {
				switch (unswappedString.charAt(i)) {
				case 'A':
					sNumUsers.append('0');
					break;
				case 'B':
					sNumUsers.append('1');
					break;
				case 'C':
					sNumUsers.append('2');
					break;
				case 'D':
					sNumUsers.append('3');
					break;
				case 'E':
					sNumUsers.append('4');
					break;
				case 'F':
					sNumUsers.append('5');
					break;
				case 'G':
					sNumUsers.append('6');
					break;
				case 'H':
					sNumUsers.append('7');
					break;
				case 'I':
					sNumUsers.append('8');
					break;
				case 'J':
					sNumUsers.append('9');
					break;
				default:
					break;
				}
			}
			
			try {
				nNum = Long.parseLong(sNumUsers.toString());
				
			} catch (NumberFormatException ne) {
				nNum = 0;
			}
		}
		
		return nNum;
	}

	
	
	//decode registration code
	static public long DecodeRegistrationDate(String sRegCode) {
	
		//assume 15 digits
		//swap digits to unswapped order
		//remove numusers
		
		int len = sRegCode.length();
		
		// Recovers the registration time in milliseconds from a 15-letter code. The ten letters at
		// the date positions map back to digits, are parsed as seconds and are multiplied by 1000,
		// so any sub-second part of the encoded time is lost. A wrong length or unparsable digits
		// yields 0. Example: "AAAAAAFAAACABAA" gives "1000000000", which returns 1000000000000.
		char [] swapArray = new char[10];
		
		long nDate = 0;
		
		if(len == 15) {
			//pick date digits from positions 12,7,9,0,8,13,11,3,1,4
			swapArray[0] = sRegCode.charAt(12);
			swapArray[1] = sRegCode.charAt(7);
			swapArray[2] = sRegCode.charAt(9);
			swapArray[3] = sRegCode.charAt(0);
			swapArray[4] = sRegCode.charAt(8);
			swapArray[5] = sRegCode.charAt(13);
			swapArray[6] = sRegCode.charAt(11);
			swapArray[7] = sRegCode.charAt(3);
			swapArray[8] = sRegCode.charAt(1);
			swapArray[9] = sRegCode.charAt(4);
			
			String unswappedString = new String(swapArray);
			
			//generate numerical string
			StringBuffer sRegDate = new StringBuffer();
			for(int i = 0; i < unswappedString.length(); i++) {
				switch (unswappedString.charAt(i)) {
				case 'A':
					sRegDate.append('0');
					break;
				case 'B':
					sRegDate.append('1');
					break;
				case 'C':
					sRegDate.append('2');
					break;
				case 'D':
					sRegDate.append('3');
					break;
				case 'E':
					sRegDate.append('4');
					break;
				case 'F':
					sRegDate.append('5');
					break;
				case 'G':
					sRegDate.append('6');
					break;
				case 'H':
					sRegDate.append('7');
					break;
				case 'I':
					sRegDate.append('8');
					break;
				case 'J':
					sRegDate.append('9');
					break;
				default:
					break;
				}
			}
			
			try {
				nDate = Long.parseLong(sRegDate.toString()) * 1000;
				
			} catch (NumberFormatException ne) {
				nDate = 0;
			}
		}
		
		return nDate;
	}
	
	
	//build registration page for server admin
	static public HtmlGenerator GetRegistrationPage(ServerInterface server, boolean bForceRegister) {
		// Uses a single-space update message and an empty licence message, so the page shows the
		// default expiry wording.
		return GetRegistrationPage(server, bForceRegister, false, " ", "");
	}
	
	/**
	 * Fills the registration template. The branch checks run in a set order: expired demo,
	 * registered (demo or licensed), annual licence expired, annual licence required, and finally
	 * invalid serial. Every branch fills both |[demomessage]| and |[annuallicense]|, so neither
	 * placeholder is left in the page. A non-empty licensemsg replaces the default expiry text in
	 * the licence row. Any exception, including a missing template file, produces a plain error
	 * page instead.
	 */
	static public HtmlGenerator GetRegistrationPage(ServerInterface server, boolean bForceRegister, boolean bFirstRegister, String msg, String licensemsg) {
		try {
			OTPHtmlGenerator g = new OTPHtmlGenerator("Server Admin");
			
			g.emitBODYTag(false);
			
			File inf = new File(server.getRootDirectory(), "WWW/Dalbetec/otserial.html");
			
			String template = StringFromFile(inf);
			// The caution layer's visibility value comes from whether this is the first
			// registration.
			if(bFirstRegister)
				template = ReplaceToken(template, "|[cautionlayer]|", "visible");
			else
				template = ReplaceToken(template, "|[cautionlayer]|", "hidden");
			template = ReplaceToken(template, "|[appname]|", OTPServer.GetServer().fAppName);
			template = ReplaceToken(template, "|[servername]|", OTPServer.GetServer().GetServerName());
			template = ReplaceToken(template, "|[serialnumber]|", OTPServer.GetServer().GetSerialNumber());
			
			if(OTPServer.GetServer().WasDemo()) {
				//demo expired
				String demomsg;
				// The OEM flag picks the shorter messages that carry no vendor contact details.
				if(OTPServer.GetServer().OEMVersion())	
					demomsg = "<B>Demo expired</B>.";
				else
					demomsg = "<B>Demo expired</B>. Contact Northwind Software to obtain a license."+
							  "<br/>Call toll-free: 800-555-0100, click the Buy Now button below or "+
							  "visit our website: <a href=\"http://www.vendor.example\">www.vendor.example.</a>";
				template = ReplaceToken(template, "|[demomessage]|", demomsg);
				
				//remove annual fee info
				template = ReplaceToken(template, "|[annuallicense]|", "");
				
			} else if(OTPServer.GetServer().ServerRegistered()) {
				//registered
				if(OTPServer.GetServer().IsDemo()) {
					//server is in demo mode
					String demomsg;
					if(OTPServer.GetServer().OEMVersion())
						demomsg = "Server is running in demo mode.";
					else
						demomsg = "Server is running in demo mode. Contact Northwind Software to obtain a license."+
							  	  "<br/>Call toll-free: 800-555-0100, click the Buy Now button below or "+
							  	  "visit our website: <a href=\"http://www.vendor.example\">www.vendor.example.</a>";
					template = ReplaceToken(template, "|[demomessage]|", demomsg);
					
					template = ReplaceToken(template, "|[annuallicense]|", "");
				} else {
					//started server in license mode
				
					String regmsg;
					
					if(OTPServer.GetServer().OEMVersion())
						regmsg = "Server is registered.";
					else
						regmsg = ("Server is registered. To "+(OTPServer.GetServer().AnnualFee()? "renew your annual license or ":"")+
								"purchase add-ons for Office Tracker,<br/>call toll-free: 800-555-0100, click the Buy Now button below or "+
								"visit our website: <a href=\"http://www.vendor.example\">www.vendor.example.</a>");

					template = ReplaceToken(template, "|[demomessage]|", regmsg);
					
					// Only servers with an annual fee show the licence code row. The row reports
					// the days left, using "day" when exactly 1 and "days" otherwise, unless the
					// caller passed its own licensemsg.
					if(OTPServer.GetServer().AnnualFee()) {
						
						int numDays = OTPServer.GetServer().AnnualDaysLeft();
						
						template = ReplaceToken(template, "|[annuallicense]|", 
										"<tr><td width=\"20%\" align=\"right\" nowrap bgcolor=\"#FFFFFF\" class=\"borderrighttop\"><strong>License Code:</strong></td>"+
										"<td width=\"80%\" class=\"bordertop\" nowrap><input name=\"license_code\" type=\"text\" class=\"adminfonts\" value=\""+
										OTPServer.GetServer().GetAnnualCode()+"\" size=\"30\">&nbsp;<b>"+(licensemsg.length() > 0 ? licensemsg : (
										"This license expires in "+numDays+(numDays == 1? " day.":" days.")))+
										"</b></td></tr>");
					} else {
						template = ReplaceToken(template, "|[annuallicense]|", "");
					}
				}
			} else if(OTPServer.GetServer().AnnualExpired()) {
				//annual license expired
				String expiremsg;
				if(OTPServer.GetServer().OEMVersion())
					expiremsg = "You must renew your license.  Note the Annual License Code above and contact technical support.";
				else
					expiremsg = "To renew your license, copy your Annual License Code above and contact Northwind Software toll-free at 800-555-0100 or click the "+
								"Buy Now button below to visit us online at <a href=\"http://www.vendor.example\">www.vendor.example.</a>";
				template = ReplaceToken(template, "|[demomessage]|", expiremsg);
				
				//enter new license
				template = ReplaceToken(template, "|[annuallicense]|", 
									    "<tr><td width=\"20%\" align=\"right\" nowrap bgcolor=\"#FFFFFF\" class=\"borderrighttop\"><strong>Annual License Code:</strong></td>"+
									    "<td width=\"80%\" class=\"bordertop\" nowrap><input name=\"license_code\" type=\"text\" class=\"adminfonts\" value=\""+
									    OTPServer.GetServer().GetAnnualCode()+"\" size=\"30\">&nbsp;<b>"+(licensemsg.length() > 0 ? licensemsg : 
									    "This license has expired.")+"</b></td></tr>");
				
			} else if(OTPServer.GetServer().AnnualRequired()) {
				template = ReplaceToken(template, "|[demomessage]|", "Please enter/update your Annual License Code.");
				
				//enter new license
				template = ReplaceToken(template, "|[annuallicense]|", 
									    "<tr><td width=\"20%\" align=\"right\" nowrap bgcolor=\"#FFFFFF\" class=\"borderrighttop\"><strong>Annual License Code:</strong></td>"+
									    "<td width=\"80%\" class=\"bordertop\" nowrap><input name=\"license_code\" type=\"text\" class=\"adminfonts\" value=\""+
									    OTPServer.GetServer().GetAnnualCode()+"\" size=\"30\"></td></tr>");
			}else {
				//serial number invalid
				String expiremsg;
				if(OTPServer.GetServer().OEMVersion())
					expiremsg = "This serial number is not valid.  Please enter a vaild serial number.";
				else
					expiremsg = "This serial number is no longer valid. Contact Northwind Software toll-free at 800-555-0100 or click the "+
					"Buy Now button below to visit us online at <a href=\"http://www.vendor.example\">www.vendor.example.</a> for a valid serial number.";
				template = ReplaceToken(template, "|[demomessage]|", expiremsg);
				
				//remove annual fee info
				template = ReplaceToken(template, "|[annuallicense]|", "");
			}
			
			//insert update message
			template = ReplaceToken(template, "|[updatemsg]|", msg);
			
			//flag whether registration is forced
			if(bForceRegister)
				template = ReplaceToken(template, "|[forcereg]|", "yes");
			else
				template = ReplaceToken(template, "|[forcereg]|", "no");
			
			g.append(template);
			
			return g;
		} catch (Exception e) {
			HtmlGenerator g = new HtmlGenerator( OTPServer.GetServer().fAppName + " Error");
			g.append("Error in OTPUtils.GetRegistrationPage. ");
			g.append(e.toString());
			return g;
		}
	}
	
	
	//build add-ons page for features that are not licensed
	static public HtmlGenerator GetUnathorizedPage(ServerInterface server, String name, String msg) {
		// Loads the add-ons page, choosing the OEM or standard template by the server's OEM flag.
		// Only the OEM template gets |[appname]| filled. Both get the feature name and the update
		// message. Failures return an error page rather than throwing.
		try {
			OTPHtmlGenerator g = new OTPHtmlGenerator("Add-ons");
			
			g.emitBODYTag(false);
			
			File inf;
			
			if(OTPServer.GetServer().OEMVersion())
				inf = new File(server.getRootDirectory(), "WWW/Dalbetec/otoemaddons.html");
			else
				inf = new File(server.getRootDirectory(), "WWW/Dalbetec/otaddons.html");
			
			String template = StringFromFile(inf);
			
			if(OTPServer.GetServer().OEMVersion())
				template = ReplaceToken(template, "|[appname]|", OTPServer.GetServer().fAppName);
			
			//substitute add-on name
			template = ReplaceToken(template, "|[name]|", name);
			
			//insert update message
			template = ReplaceToken(template, "|[updatemsg]|", msg);

			//substitute infile in template
			g.append(template);
			
			return g;
		} catch (Exception e) {
			HtmlGenerator g = new HtmlGenerator( OTPServer.GetServer().fAppName + " Error");
			g.append("Error in OTPUtils.GetUnauthorizedPage. ");
			g.append(e.toString());
			return g;
		}
	}
	
	//build busy page if server is overloaded
	static public synchronized HtmlGenerator GenerateBusyReply(ServerInterface server, boolean bClientLogin) {
		// Serves the busy page as it is stored, with no token substitution. UpdateBusyReply has
		// already filled it. The client-login flag chooses between the web-client page and the
		// admin page. Only IOException is turned into an error page.
		try {
			OTPHtmlGenerator g = new OTPHtmlGenerator("Server Busy");

			g.emitBODYTag(false);

			File inf;
			
			if(bClientLogin)
				inf = new File(server.getRootDirectory(), "WWW/otweb/busy.html");
			else
				inf = new File(server.getRootDirectory(), "WWW/Dalbetec/busy.html");
			
			String template = StringFromFile(inf);
			
			g.append(template);

			return g;
		} catch (IOException e) {
			HtmlGenerator g = new HtmlGenerator( OTPServer.GetServer().fAppName + " Error");
			g.append("Error in OTPUtils.GenerateBusyReply. ");
			g.append(e.toString());
			return g;
		}
	}
	
	//update busy page if server is overloaded
	//(synchronized with GenerateBusyReply, which may read the page while a background change rewrites it)
	static public synchronized void UpdateBusyReply(String fileName, String token, String data) {
		// Regenerates the admin busy page from the template named by fileName, which is resolved
		// against the Jigsaw root. It fills the app name, the support phone and one caller-chosen
		// token, then overwrites the page that GenerateBusyReply serves when bClientLogin is
		// false. The bytes use the platform default charset. On an I/O failure it logs at level 2
		// and leaves the old page in place.
		byte [] content = null;
		try {
			File inf = new File(OTPServer.GetServer().GetJigsawServer().getRootDirectory(), fileName);
			
			String template = StringFromFile(inf);
			
			template = ReplaceToken(template, "|[appname]|", OTPServer.GetServer().fAppName);
			template = ReplaceToken(template, "|[supportphone]|", OTPServer.GetServer().fSupportPh);
			template = ReplaceToken(template, token, data);
			
			File tmplout = new File(OTPServer.GetServer().GetJigsawServer().getRootDirectory(), "WWW/Dalbetec/busy.html");
			
			FileOutputStream tmplouts = new FileOutputStream(tmplout);
			
			content = template.getBytes();
			
			tmplouts.write(content);

			tmplouts.close();
		} catch (IOException e) {
			OTPUtils.Log("Error updating busy file.", 2);
		}
	}
	
	static public void UpdateBusyReply(String fileName) {
		// An empty string clears the error-count placeholder.
		UpdateBusyReply(fileName, "|[errcount]|", "");
	}
	
	//build session expired page if web client session expires
	static public String GetWebClientSessionExpiredPage(ServerInterface server) {
		// Returns the web-client session-expired template as it is stored. On any failure it
		// returns a text message instead of throwing.
		try {
			File inf = new File(server.getRootDirectory(), "WWW/otweb/sessionexpired.html");
			
			return StringFromFile(inf);
		} catch (Exception e) {
			return "Error in OTPUtils.GetRegistrationPage: "+e.toString();
		}
	}
	
	
	/**
	 * Replaces every non-overlapping occurrence of token, scanning left to right. Inserted data is
	 * never scanned again, so data that contains the token cannot loop. A null data value removes
	 * the token. The token must be non-empty, because the scan moves forward by the token's
	 * length. Example: "a|x|b|x|" with token "|x|" and data "1" gives "a1b1".
	 */
	static public String ReplaceToken(String replacein, String token, String data) {
		
		if(data == null)
			data = "";
		
		StringBuffer result = new StringBuffer(replacein.length());
		
		int fromindx = 0;
		for(int foundat = replacein.indexOf(token, fromindx); foundat >= 0; foundat = replacein.indexOf(token, fromindx)) {
			
			result.append(replacein.substring(fromindx, foundat));
			
			result.append(data);
			
			// The next search starts after the matched token, not after the inserted data, because
			// the search always runs over the original string.
			fromindx = foundat + token.length();
		}
		
		// Copies whatever follows the last match. If there is no match, this copies the whole
		// input.
		result.append(replacein.substring(fromindx, replacein.length()));
		
		return result.toString();
	}
	
	/**
	 * Like ReplaceToken, but only the first occurrence is replaced. If the token is absent, the
	 * input is returned unchanged, and null data counts as empty.
	 */
	static public String ReplaceSingleToken(String replacein, String token, String data) {
		
		if(data == null)
			data = "";
		
		StringBuffer result = new StringBuffer(replacein.length());
		
		int fromindx = 0;
		
		int foundat = replacein.indexOf(token, fromindx);
		
		if(foundat >= 0) {
			
			result.append(replacein.substring(fromindx, foundat));
			
			result.append(data);
			
			fromindx = foundat + token.length();
		}
		
		result.append(replacein.substring(fromindx, replacein.length()));
		
		return result.toString();
	}
	
	
	/**
	 * Reads the whole file into one buffer sized from File.length and decodes it with the platform
	 * default charset. The caller gets FileNotFoundException or IOException if opening or reading
	 * fails.
	 */
	static public String StringFromFile(File inf) throws IOException {
		
		byte [] content = null;
		
		FileInputStream infs = new FileInputStream(inf);
		
		int fileLen = (int)inf.length();
		
		content = new byte[fileLen];
		
		infs.read(content);
		
		String result = new String(content);
		
		infs.close();
		
		return result;
	}
	
	
	/**
	 * Copies inFile's bytes over outFile, replacing any existing contents because append is false.
	 * Returns false instead of throwing when opening, reading or writing fails.
	 */
	static public boolean CopyFile(File inFile, File outFile) {
		
		boolean bRet = true;
	
		try {
			
			byte [] content = null;
			
			FileInputStream infs = new FileInputStream(inFile);
			
			int fileLen = (int)inFile.length();
			
			content = new byte[fileLen];
			
			infs.read(content);
			
			infs.close();
			
			FileOutputStream outs = new FileOutputStream(outFile, false);
			
			outs.write(content);
			
			outs.close();
		
		} catch (FileNotFoundException fe) {	
			bRet = false;
		} catch (IOException ie) {
			bRet = false;
		}
		
		return bRet;
	}
	
	
	/**
	 * Checks that dir exists and that a temporary "otp*.tmp" file can be created there and is
	 * writable. The file is deleted afterwards. Each failure is logged at level 2 with the
	 * absolute path, and the method returns false.
	 */
	static public boolean TestWriteDir(File dir) {
		
		boolean bOK = true;
		
		if(dir.isDirectory()) {
			try {
				File inf = File.createTempFile("otp", ".tmp", dir);
				
				try {
					if(!inf.canWrite()) {
						OTPUtils.Log("Unable to write to file in directory " + dir.getAbsolutePath(), 2);	
						bOK = false;
					}
				} catch ( SecurityException se) {
					OTPUtils.Log("No access to write to file in directory " + dir.getAbsolutePath(), 2);	
					bOK = false;
				}
				
				inf.delete();
				
			} catch ( SecurityException se) {
				OTPUtils.Log("No access to create file in directory " + dir.getAbsolutePath(), 2);	
				bOK = false;
			} catch (IOException ioe) {
				OTPUtils.Log("Unable to create file in directory " + dir.getAbsolutePath(), 2);	
				bOK = false;
			} catch (Exception e) {
				
				OTPUtils.Log("Error while attempting to create file in directory " + dir.getAbsolutePath(), 2);	
				
				bOK = false;
			}
		} else {
			OTPUtils.Log("Invalid directory " + dir.getAbsolutePath(), 2);	
			bOK = false;
		}
		
		return bOK;
	}
	
	
	//utilities to select form values
	static public String SetHTMLCB(String template, String key, boolean ischecked) {
		
		// Replaces the token with CHECKED when ischecked is true. Otherwise it puts in a space,
		// which removes the token and leaves the checkbox unchecked.
		if(ischecked)
			template = ReplaceToken(template, key, "CHECKED");
		else
			template = ReplaceToken(template, key, " ");
		
		return template;
	}
	
	/**
	 * Replaces every occurrence of the key with DISABLED.
	 */
	static public String SetHTMLCBInactive(String template, String key) {
		
		return ReplaceToken(template, key, "DISABLED");
	}
	
	/**
	 * Marks one option as selected by inserting SELECTED into the first "<OPTION>item" found. This
	 * is a prefix match, so "<OPTION>1" also matches "<OPTION>10" if that option comes first in
	 * the template.
	 */
	static public String GetHTMLMenu(String template, String selectedItem) {
		
		String token = new String("<OPTION>"+selectedItem);
		String replacewith = new String("<OPTION SELECTED>"+selectedItem);
		
		return ReplaceSingleToken(template, token, replacewith);
	}
	
	/**
	 * Builds 24 options whose values are 0 to 23, labelled in 12-hour form: 0 is "12:00 am", 12 is
	 * "12:00 pm" and 13 is "1:00 pm". The option whose value equals hour is selected, and an hour
	 * outside 0 to 23 selects nothing.
	 */
	static public String GetHourMenu(int hour) {
		StringBuffer menuBuffer = new StringBuffer();
		
		for(int i = 0; i < 24; i++) {
			if(hour == i)
				menuBuffer.append("<OPTION SELECTED VALUE=");
			else
				menuBuffer.append("<OPTION VALUE=");
			
			menuBuffer.append(Integer.toString(i));
			
			menuBuffer.append(">");
			
			String shour;

			if(i == 0)
				shour = "12:00 am";
			else if(i < 12)
				shour = Integer.toString(i) + ":00 am"; 
			else if(i == 12)
				shour = "12:00 pm";
			else
				shour = Integer.toString(i - 12) + ":00 pm"; 
			
			
			menuBuffer.append(shour);
			menuBuffer.append("\n");
		}
		
		return menuBuffer.toString();
	}
	
	
	/**
	 * Builds options 0, 1 and 2 for Minutes, Hours and Days. The option equal to unit is selected.
	 */
	static public String GetTimeUnitsMenu(int unit) {
		StringBuffer menuBuffer = new StringBuffer();
		
		for(int i = 0; i < 3; i++) {
			if(unit == i)
				menuBuffer.append("<OPTION SELECTED VALUE=");
			else
				menuBuffer.append("<OPTION VALUE=");
			
			menuBuffer.append(Integer.toString(i));
			
			menuBuffer.append(">");
			
			String sunit;

			if(i == 0)
				sunit = "Minutes";
			else if(i == 1)
				sunit = "Hours"; 
			else
				sunit = "Days"; 
			
			
			menuBuffer.append(sunit);
			menuBuffer.append("\n");
		}
		
		return menuBuffer.toString();
	}
	
	
	
	/**
	 * Builds options 1 to 12 with no VALUE attribute, so the submitted value is the shown text.
	 * GetHTMLMenu can then select one by its text.
	 */
	static public String GetHourMenu() {
		StringBuffer menuBuffer = new StringBuffer();
		
		for(int i = 1; i <= 12; i++) {
			menuBuffer.append("<OPTION>");
			menuBuffer.append(Integer.toString(i));
			menuBuffer.append("\n");
		}
		
		return menuBuffer.toString();
	}
	
	/**
	 * Builds twelve minute options in 5-minute steps. The first two get a leading zero, giving
	 * "00" and "05" and then "10" through "55".
	 */
	static public String GetMinuteMenu() {
		StringBuffer menuBuffer = new StringBuffer();
		
		for(int i = 0; i < 12; i++) {
			menuBuffer.append("<OPTION>");
			if(i < 2)
				menuBuffer.append("0");
			menuBuffer.append(Integer.toString(i*5));
			menuBuffer.append("\n");
		}
		
		return menuBuffer.toString();
	}

	static public String GetTODMenu() {
	
		return "<OPTION>AM\n<OPTION>PM\n";
	}
	
	/**
	 * The argument is a menu index, not a port number: 0 is Default, 1 is Submission (587) and 2
	 * is Other. The matching index is selected.
	 */
	static public String GetTCPPortMenu(int port) {
		//get menu for TCP port
		
		StringBuffer menuBuffer = new StringBuffer();
		
		for(int i = 0; i < 3; i++) {
			if(port == i)
				menuBuffer.append("<OPTION SELECTED VALUE=");
			else
				menuBuffer.append("<OPTION VALUE=");
			
			//insert option value
			menuBuffer.append(i);
			
			menuBuffer.append(">");
			
			if(i == 0)
				menuBuffer.append("Default");
			else if(i == 1)
				menuBuffer.append("Submission (587)");
			else
				menuBuffer.append("Other...");
			
			menuBuffer.append("\n");
		}
		
		return menuBuffer.toString();
	}
	
	
	/**
	 * An index of 0 selects Find Appointments, and any other value selects Log-in.
	 */
	static public String GetOSStartPageMenu(int nPage) {
		String menu;
		if(nPage == 0)
			menu = "<OPTION SELECTED>Find Appointments\n<OPTION>Log-in\n";
		else
			menu = "<OPTION>Find Appointments\n<OPTION SELECTED>Log-in\n";

		
		return menu;
	}
	
	
	/**
	 * Builds one clickable div with a checkbox for each letter code in itemorder, naming both the
	 * div id and the checkbox with the view prefix plus the code. itemdisplay is read position by
	 * position, so it must be at least as long as itemorder, and '1' means checked. A code outside
	 * the switch gets a checkbox with no label.
	 */
	static public String GetItemListLayout(String view, String itemorder, String itemdisplay) {
		//generate item layout page
		
		StringBuffer listBuffer = new StringBuffer();
		
		for(int i = 0; i < itemorder.length(); i++) {
			listBuffer.append("<div id=\"");
			
			listBuffer.append(view);
			
			listBuffer.append(itemorder.charAt(i));
			
			listBuffer.append("\" onclick=\"selectMe(this)\"><input name=");
			listBuffer.append(view);
			listBuffer.append(itemorder.charAt(i));
			listBuffer.append(" type=\"checkbox\" ");
			
			if(itemdisplay.charAt(i) == '1')
				listBuffer.append("checked=\"yes\"/>");
			else
				listBuffer.append("/>");
			
			//name for this item
			
			switch (itemorder.charAt(i)) {
			case 'S':
				listBuffer.append("Start Time");
				break;
			case 'E':
				listBuffer.append("End Time");
				break;
			case 'K':
				listBuffer.append("Keyword");
				break;
			case 'L':
				listBuffer.append("Label");
				break;
			case 'U':
				listBuffer.append("Custom Fields");
				break;
			case 'D':
				listBuffer.append("Description");
				break;
			case 'C':
				listBuffer.append("Linked Contacts");
				break;
			case 'N':
				listBuffer.append("Names");
				break;
			}
			
			listBuffer.append("</div>\n");
		}
		
		return listBuffer.toString();
	}
	
	
	/**
	 * Works like GetItemListLayout, but "contact" is inserted into ids and names, and the digits 1
	 * to 9 and 0 map to custom fields 1 to 10. For a digit, the name comes from the custom field
	 * record in the database. If no record is found, the label falls back to "Custom N", for
	 * example '0' becomes "Custom 10".
	 */
	static public String GetContactItemListLayout(String view, String itemorder, String itemdisplay) {
		//generate contact item layout page
		
		StringBuffer listBuffer = new StringBuffer();
		
		for(int i = 0; i < itemorder.length(); i++) {
			listBuffer.append("<div id=\"");
			
			listBuffer.append(view);
			listBuffer.append("contact");
			listBuffer.append(itemorder.charAt(i));
			
			listBuffer.append("\" onclick=\"selectMe(this)\"><input name=");
			listBuffer.append(view);
			listBuffer.append("contact");
			listBuffer.append(itemorder.charAt(i));
			listBuffer.append(" type=\"checkbox\" ");
			
			if(itemdisplay.charAt(i) == '1')
				listBuffer.append("checked=\"yes\"/>");
			else
				listBuffer.append("/>");
			
			//name for this item
			
			switch (itemorder.charAt(i)) {
			case '0':
				OTPCustomField otpCustomField = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(10, (short)0);
				if(otpCustomField != null)
					listBuffer.append(otpCustomField.GetName());
				else
					listBuffer.append("Custom 10");
				break;
			case 'N':
				listBuffer.append("Name");
				break;		
			case '1':
				otpCustomField = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(1, (short)0);
				if(otpCustomField != null)
					listBuffer.append(otpCustomField.GetName());
				else
					listBuffer.append("Custom 1");
				break;
			case '2':
				otpCustomField = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(2, (short)0);
				if(otpCustomField != null)
					listBuffer.append(otpCustomField.GetName());
				else
					listBuffer.append("Custom 2");
				break;
			case 'O':
				listBuffer.append("Company");
				break;
			case 'C':
				listBuffer.append("Category");
				break;
			case 'H':
				listBuffer.append("Home Phone");
				break;
			case 'P':
				listBuffer.append("Business Phone");
				break;
			case 'F':
				listBuffer.append("Fax");
				break;
			case 'M':
				listBuffer.append("Mobile Phone");
				break;
			case 'E':
				listBuffer.append("E-mail");
				break;
			case 'T':
				listBuffer.append("Title");
				break;
			case 'I':
				listBuffer.append("Info");
				break;
			case 'A':
				listBuffer.append("Address");
				break;
			case 'W':
				listBuffer.append("Web");
				break;
			case '3':
				otpCustomField = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(3, (short)0);
				if(otpCustomField != null)
					listBuffer.append(otpCustomField.GetName());
				else
					listBuffer.append("Custom 3");
				break;
			case '4':
				otpCustomField = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(4, (short)0);
				if(otpCustomField != null)
					listBuffer.append(otpCustomField.GetName());
				else
					listBuffer.append("Custom 4");
				break;
			case 'U':
				listBuffer.append("Number");
				break;
			case 'D':
				listBuffer.append("Date");
				break;
			case 'S':
				listBuffer.append("Status");
				break;
			case '5':
				otpCustomField = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(5, (short)0);
				if(otpCustomField != null)
					listBuffer.append(otpCustomField.GetName());
				else
					listBuffer.append("Custom 5");
				break;
			case '6':
				otpCustomField = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(6, (short)0);
				if(otpCustomField != null)
					listBuffer.append(otpCustomField.GetName());
				else
					listBuffer.append("Custom 6");
				break;
			case '7':
				otpCustomField = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(7, (short)0);
				if(otpCustomField != null)
					listBuffer.append(otpCustomField.GetName());
				else
					listBuffer.append("Custom 7");
				break;
			case '8':
				otpCustomField = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(8, (short)0);
				if(otpCustomField != null)
					listBuffer.append(otpCustomField.GetName());
				else
					listBuffer.append("Custom 8");
				break;
			case '9':
				otpCustomField = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(9, (short)0);
				if(otpCustomField != null)
					listBuffer.append(otpCustomField.GetName());
				else
					listBuffer.append("Custom 9");
				break;
			}
			
			listBuffer.append("</div>\n");
		}
		
		return listBuffer.toString();
	}
	
	/**
	 * URL-encodes as UTF-8, which turns spaces into '+'. If the encoder throws, the input is
	 * returned unchanged.
	 */
	static public String EncodeCharacters(String source) {
		String result = source;
		
        try {   
        	result = URLEncoder.encode(source, "UTF-8");
        }
        catch(Exception e) {	
        }
        
        return result;
	}
	
	/**
	 * URL-decodes as UTF-8. If decoding throws, for example on a malformed % sequence, the input
	 * is returned unchanged.
	 */
	static public String DecodeCharacters(String source) {
		String result = source;
		
       try {   
    	   result = URLDecoder.decode(source, "UTF-8");
       }
       catch(Exception e) {	
       }
       
       return result;
	}
	
	static public String EncodeQuotesForXML(String source) {
		return ReplaceToken(source, "\"", "'");
	}
	
	static public String DecodeQuotesForXML(String source) {
		return ReplaceToken(source, "'", "\"");
	}
	
	
	/**
	 * The ampersand is escaped first, so the entities added by the later steps are not escaped
	 * again. For example, "<" becomes "&lt;" and not "&amp;lt;". Only CRLF pairs become <BR/>, so
	 * a lone \n is left as it is.
	 */
	static public String EncodeForHTML(String source) {
		String result = source;
		
		result = ReplaceToken(result, "&", "&amp;");
		
		result = ReplaceToken(result, "\"", "&quot;");
		
		result = ReplaceToken(result, "<", "&lt;");
		
		result = ReplaceToken(result, ">", "&gt;");
		
		result = ReplaceToken(result, "\r\n", "<BR/>");
		
        return result;
	}
	
	/**
	 * Replaces tabs, CRs and LFs with their percent codes. DecodeLineEndings reverses this in the
	 * same order.
	 */
	static public String EncodeLineEndings(String source) {
		
		String result = ReplaceToken(source, "\t", "%09");
		result = ReplaceToken(result, "\r", "%0D");
		result = ReplaceToken(result, "\n", "%0A");
		
        return result;
	}
	
	static public String DecodeLineEndings(String source) {
		
		String result = ReplaceToken(source, "%09", "\t");
		result = ReplaceToken(result, "%0D", "\r");
		result = ReplaceToken(result, "%0A", "\n");
		
        return result;
	}
	
	
	
	
	/**
	 * The percent sign is encoded first. Otherwise the % in each later code would be encoded again
	 * as %25.
	 */
	static public String EncodeCharactersForSQL(String source) {
		/*encode (%) as %25; encode (') as %27; encode (\) as %5C; encode (&) as %26;
		 *encode a carriage return (\r) as %0D and a newline character (\n) as %0A
		*/
		
		String result = ReplaceToken(source, "%", "%25");
		
		result = ReplaceToken(result, "'", "%27");
		
		result = ReplaceToken(result, "\\", "%5C");
		
		result = ReplaceToken(result, "&", "%26");
		
		result = ReplaceToken(result, "\r", "%0D");
		
		result = ReplaceToken(result, "\n", "%0A");
		
        return result;
	}
	
	/**
	 * %25 is decoded last, so text produced by encoding a literal "%27" is not turned into an
	 * apostrophe. Example: "%27" encodes to "%2527". Decoding leaves that alone until the final
	 * step, which gives back "%27".
	 */
	static public String DecodeCharactersForSQL(String source) {
		//decode %26 to (&); %5C to (\); %0D to (\r); %0A to (\n); %27 to (') and %25 to (%)
		
		String result = ReplaceToken(source, "%26", "&");
		
		result = ReplaceToken(result, "%5C", "\\");
		
		result = ReplaceToken(result, "%0D", "\r");
		
		result = ReplaceToken(result, "%0A", "\n");
		
		result = ReplaceToken(result, "%27", "'");
		
		result = ReplaceToken(result, "%25", "%");
	
        return result;
	}
	
	
	/**
	 * Replaces the parentheses, square brackets and commas with fixed percent codes.
	 * DecodeForNotification maps the same codes back.
	 */
	static public String EncodeForNotification(String source) {
		//encode (, ), [, ] and , as %40, %41, %91, %93 and %44, respectively
		
		String result = ReplaceToken(source, "(", "%40");
		
		result = ReplaceToken(result, ")", "%41");
		
		result = ReplaceToken(result, "[", "%91");
		
		result = ReplaceToken(result, "]", "%93");
		
		result = ReplaceToken(result, ",", "%44");
	
        return result;
	}
	
	static public String DecodeForNotification(String source) {
		
		String result = ReplaceToken(source, "%40", "(");
		
		result = ReplaceToken(result, "%41", ")");
		
		result = ReplaceToken(result, "%91", "[");
		
		result = ReplaceToken(result, "%93", "]");
		
		result = ReplaceToken(result, "%44", ",");
		
        return result;
	}
	
	
	/*
	 * Obfuscate a string as hex: length prefix, each byte XORed with the next,
	 * even positions appended and odd positions prepended
	 */
	
	static public String Encrypt(String inString) {
		// Returns a hex string for a non-empty input and an empty string for an empty one. Each
		// byte is XORed with the original next byte, and the last byte is kept as it is.
		// Even-index bytes go on the end and odd-index bytes go on the front, and then a
		// 2-hex-digit character count is prefixed. Example: "AB" is bytes 41,42, which become 03
		// and 42, then "4203", then "024203".
		String retString = "";
		
		if(inString.length() > 0) {
			StringBuffer encString = new StringBuffer();
		
			String lengthString = String.format("%02x", (inString.length()));
		
			byte[] strBytes = inString.getBytes();
		
			String byteString;
		
			for(int i = 0; i < strBytes.length; i++) {
				int oneByte = (int)strBytes[i] & 0xFF;
			
				if(i < (strBytes.length-1)) {
					//not last byte, XOR with next and stuff it
					int nextByte = (int)strBytes[i+1] & 0xFF;
					oneByte ^= nextByte;
				}
			
				byteString = String.format("%02x", oneByte);
			
				if((i % 2) == 0)
					encString.append(byteString);
				else
					encString.insert(0, byteString);
			}
		
			encString.insert(0, lengthString);
		
			retString = encString.toString();
		}
		
		return retString;
	}
	
	/**
	 * Undoes Encrypt. It reads the two-digit length, then walks i from the last index down to 0.
	 * Even indices are taken from the right end moving left, and odd indices from just after the
	 * prefix moving right, which reverses the append and prepend order. Example: "024203" gives
	 * i=1 "42" and i=0 "03".
	 */
	static public String Decrypt(String inString) {
		String retString = "";
		
		if(inString.length() > 0) {
			
			String lengthStr = inString.substring(0, 2);
		
			int length = Integer.parseInt(lengthStr, 16);
		
			byte [] decString = new byte[length];
		
			int endPos = 2;
			int begPos = inString.length();
		
			String encByte;
		
			for(int i = length-1; i >= 0; i--) {
				if((i % 2) == 0) {
					encByte = inString.substring(begPos-2, begPos);
					begPos -= 2;
				} else {
					encByte = inString.substring(endPos, endPos+2);
					endPos += 2;
				}
			
				byte oneByte = Byte.parseByte(encByte, 16);
				decString[i] = oneByte;
			}
		
			// The XOR is undone from the second-to-last byte backwards. Each byte was XORed with
			// the original next byte, and that byte has already been restored when it is needed.
			// Example: 03^42 gives 41.
			for(int i = decString.length-2; i >= 0; i--) {
				int firstByte = (int)decString[i] & 0xFF;
				int secondByte = (int)decString[i+1] & 0xFF;
				firstByte ^= secondByte;
				decString[i] = (byte)firstByte;
			}
		
			retString = new String(decString);	
		}	
		return retString;
	}
		
	
	/**
	 * The mask 2*MAX_VALUE+1 is 0xFFFFFFFF, so the int's bits are read as unsigned. For example,
	 * -1 becomes 4294967295.
	 */
	static public long Int2ULong(int time) {
		long mtime = time;
		long timemask = Integer.MAX_VALUE;
		timemask += Integer.MAX_VALUE;
		timemask += 1;
		mtime &= timemask;
		return mtime;
	}
	
	/**
	 * The mask is 0xFFFF, so the short is read as unsigned. For example, -1 becomes 65535.
	 */
	static public int Short2UInt(short aShort) {
		int value = aShort;
		int mask = Short.MAX_VALUE;
		mask += Short.MAX_VALUE;
		mask += 1;
		value &= mask;
		return value;
	}
	
	/**
	 * Widening to long before multiplying by 1000 keeps large second counts from overflowing int
	 * arithmetic.
	 */
	static public Date DateFromClientTime(int time) {
		
		long mtime = (long)time;
		mtime *= 1000;
		
		return new Date(mtime);
	}

	static public Date DateFromClientTime(long time) {
			
		long mtime = time;
		mtime *= 1000;
			
		return new Date(mtime);
	}
	
	/**
	 * Works on a copy, so the caller's Date is not changed. Daylight time is checked at the
	 * original instant. If it applies, the time moves one hour later when bRevert is true and one
	 * hour earlier otherwise. Outside daylight time the copy is returned unchanged.
	 */
	static public Date AdjustClientDateForDST(Date oldDate, TimeZone zone, boolean bRevert) {
		//shifts the date by one hour when it falls in daylight time
		
		Date theDate = new Date(oldDate.getTime());
		
		if(zone.inDaylightTime(theDate)) {
			
			long newDate = theDate.getTime();
			
			if(bRevert)
				newDate += (1000 * 60 * 60);
			else
				newDate -= (1000 * 60 * 60);
			
			theDate.setTime(newDate);
		}
		
		return theDate;
	}
		
	/**
	 * Cuts milliseconds down to whole seconds. The (int) cast keeps only the low 32 bits.
	 */
	static public int IntClientTimeFromDate(Date adate) {
		
		long secs = adate.getTime();
		secs /= 1000;
			
		return (int)secs;
	}
	
	static public long LongClientTimeFromDate(Date adate) {
		
		long secs = adate.getTime();
		secs /= 1000;
			
		return secs;
	}
	
	/**
	 * Both arguments and the result are in seconds. ICU fills offsets with the raw and daylight
	 * offsets in milliseconds for this instant, and the false flag means the input is GMT.
	 * Example: a zone at -5 hours with no DST maps 36000 to 18000.
	 */
	static public long GMTToLocal(long gmtTime, TimeZone zone) {
		//convert GMT time to local time
		int offsets[] = new int[2];
		zone.getOffset(gmtTime * 1000, false, offsets);
		
		long localTime = gmtTime + ((offsets[0] + offsets[1]) / 1000);
		
		return localTime;
	}
	
	/**
	 * This is the inverse of GMTToLocal. The true flag tells ICU that the instant is local wall
	 * time, so the offsets are chosen for the local reading.
	 */
	static public long LocalToGMT(long localTime, TimeZone zone) {
		//convert local time to GMT time
		int offsets[] = new int[2];
		zone.getOffset(localTime * 1000, true, offsets);
		
		long gmtTime = localTime - ((offsets[0] + offsets[1]) / 1000);
		
		return gmtTime;
	}
	
	static public String GetTimezoneID(TimeZone zone) {
	
		//use zone.getID() when possible if the timezone string doesn't get through the 
		//ICU4J framework, use the zone.getDisplayName and pray for the best
		String tzID = zone.getID();
		// The ID is looked up again. If the lookup gives back a different ID, ICU did not
		// recognise it.
		TimeZone testZone = TimeZone.getTimeZone(tzID);
		if(!tzID.equals(testZone.getID())) {
			Date curDate = Calendar.getInstance().getTime();
			// Falls back to the short display name, choosing the daylight or standard form by
			// whether the zone is in daylight time now.
			tzID = zone.getDisplayName(zone.inDaylightTime(curDate), TimeZone.SHORT);
		}
		
		return tzID;
	}
	
	/**
	 * Formats the date in GMT as year-month-day. The month is shifted by 1 because Calendar.MONTH
	 * starts at 0. Month and day are not zero-padded.
	 */
	static public String GetSQLDate(Date aDate) {
		
		
		TimeZone timeZone = TimeZone.getTimeZone("GMT+0:0");
		
		Calendar myCalendar = Calendar.getInstance(timeZone, Locale.getDefault());
			
		myCalendar.setTime(aDate);
			
		return new String(Integer.toString(myCalendar.get(Calendar.YEAR))+"-"+
						  Integer.toString(myCalendar.get(Calendar.MONTH)+1)+"-"+
				 		  Integer.toString(myCalendar.get(Calendar.DATE)));
	}
	
	static public long Max(long a, long b) {
		return (a > b ? a : b);
	}
	
	static public long Min(long a, long b) {
		return (a < b ? a : b);
	}
	
	
	/**
	 * Reads exactly maxLength bytes and throws EOFException if the stream ends first. The string
	 * stops at the first zero byte, or uses all maxLength bytes if there is none, and is decoded
	 * with the platform default charset.
	 */
	static public String readStringFromStream(DataInputStream importStream, int maxLength) throws IOException {
		byte [] strBuffer = new byte[maxLength];
		
		importStream.readFully(strBuffer);
		
		int strbuflen = 0;
		
		while(strbuflen < maxLength && strBuffer[strbuflen] != 0) {
			strbuflen++;
		}
		
		return new String(strBuffer, 0, strbuflen);
	}
	
	
	
	/* 
	 * Utilities for Byte Order Conversion 
	 */
	  
	static public int swapword(int i) {
		// Swaps the two bytes of a 16-bit value, so 0x1234 becomes 0x3412. The input should be in
		// 0 to 65535, because % 256 gives a negative low byte for negative input.
		int hi = i >>> 8;
		int low =  i % 256;
		i = (low << 8) + hi;		
		return i;
	}
		
	/**
	 * Reverses all four bytes by swapping the bytes inside each 16-bit half and then exchanging
	 * the halves. Example: 0x12345678 has halves 0x1234 and 0x5678, which become 0x3412 and
	 * 0x7856, giving 0x78563412.
	 */
	static public int swapint(int i) {
		int hi = (i) >>> 16;
		int low = i << 16;
		low = low >>> 16;		
		hi = (OTPUtils.swapword(hi));
		low = (OTPUtils.swapword(low));
		i =  (low << 16) + hi;	
		return i;
	}
	
	
	/**
	 * Sends the message to the server's logger at level nType and also prints it to standard
	 * output.
	 */
	static public void Log(String logstr, int nType) {
		OTPServer.GetServer().GetLogger().log(logstr, nType);
		System.out.println(logstr);	
	}
	
	
	/**
	 * Logs only the exception's toString, at the same level 2 used by the error paths above. No
	 * stack trace is written.
	 */
	static public void LogException(Exception e) {

		OTPUtils.Log(e.toString(), 2);

	}

}
