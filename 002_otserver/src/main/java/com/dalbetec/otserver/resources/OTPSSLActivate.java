/*
 * Serves an admin web page that switches the server between plain and SSL sockets by running the
 * JDK keytool and rewriting the server's property files. get renders a form from the stored SSL
 * settings. handle reads the posted form and then does one of two things: it deactivates SSL, or
 * it creates, self-signs, imports into or requests a certificate for a keystore, and then saves
 * new settings and renders a result page. Both entry points set the four path fields first, and
 * the keytool helpers and ConfigureServerForSSL read those fields, so they are meaningful only
 * after one of them has run. Every keytool call goes through RunKeytool, which polls the child
 * process and stops it after 30 seconds.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.settings.SSLSettings;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

/**
 * Jigsaw frame whose get answers page requests and whose handle receives the decoded form fields
 * of a post.
 */
public class OTPSSLActivate extends PostableFrame {

	///// Static Resource attributes
	protected static int ATTR_NAME = -1;
	// Register attributes
	static {
	  Class cls = null;
	  Attribute attr = null;
	  try {
	    // The class looks itself up by name to get the key for attribute registration; if the
	    // lookup fails, the whole JVM exits.
	    cls = Class.forName("com.dalbetec.otserver.resources.OTPSSLActivate");
	  } catch (Exception ex) {
	    ex.printStackTrace();
	    System.exit(1);
	  }
	  attr = new StringAttribute("name", null, 2);
	  ATTR_NAME    = AttributeRegistry.registerAttribute(cls, attr);
	}
	protected String username;
	protected String permname;
	protected String groupname;
	protected String selection = "-1";
	/**
	 * Set afresh by get and handle on each request from java.home and the server root directory;
	 * the keytool helpers and ConfigureServerForSSL build their commands and file operations from
	 * these four fields.
	 */
	protected String m_keytoolPath;
	protected String m_keystorePath;
	protected String m_certFilePath;
	protected String m_reqFilePath;
	
	// Builds the SSL settings page, showing msg as the error message.
	protected HtmlGenerator generateForm(String msg) {
		OTPHtmlGenerator g = 
		new OTPHtmlGenerator("Secure Socket Activation");
		g.emitBODYTag(false);
		try {
			// The template comes from WWW/Dalbetec/ssl.html under the server root; any IOException
			// while reading it or the certificate is caught, and the page is returned without
			// template content.
			File inf = new File(getServer().getRootDirectory(),
									"WWW/Dalbetec/ssl.html");
			String template = OTPUtils.StringFromFile(inf);
			SSLSettings settings = OTPServer.GetServer().GetSSLSettings();
			// Each stored setting is HTML-escaped before substitution, so quotes or angle brackets
			// in a value cannot break out of the form field markup.
			template = OTPUtils.ReplaceToken(template, "|[sitename]|",
										escapeHtml(settings.GetSiteName()));
			template = OTPUtils.ReplaceToken(template, "|[company]|",
										escapeHtml(settings.GetCompany()));
			template = OTPUtils.ReplaceToken(template, "|[orgunit]|",
										escapeHtml(settings.GetOrg()));
			template = OTPUtils.ReplaceToken(template, "|[city]|",
										escapeHtml(settings.GetCity()));
			template = OTPUtils.ReplaceToken(template, "|[state]|",
										escapeHtml(settings.GetState()));
			template = OTPUtils.ReplaceToken(template, "|[country]|",
										escapeHtml(settings.GetCountry()));
			template = OTPUtils.ReplaceToken(template, "|[password]|",
										escapeHtml(settings.GetPassword()));
			// If a certificate file from an earlier import exists, its text is shown in the
			// certificate field; otherwise the placeholder is blanked.
			File certFile = new File(m_certFilePath);
			if (certFile.exists()) {
				//Read in certificate
				FileInputStream fis = new FileInputStream(certFile);
				// The buffer is one byte longer than the file and is filled by a single read; the
				// String is decoded with the platform default charset.
				int nLen = (int) certFile.length() + 1;
				byte[] bytes = new byte[nLen];
				fis.read(bytes);
				fis.close();
				String certreq = new String(bytes);
				template = OTPUtils.ReplaceToken(template, "|[certificate]|",
												escapeHtml(certreq));
			} else {
				template = OTPUtils.ReplaceToken(template, "|[certificate]|",
												"");
			}
			// Once a keystore exists, every identity field gets the disabled attribute and the
			// Deactivate button is enabled, because handle reuses the stored values instead of the
			// posted ones; the hint text depends on whether SSL is already active.
			if (settings.Keystore()) {
				template = OTPUtils.ReplaceToken(template, "|[certaction]|", 
							"Update Certificate(s)");
				if (settings.Active()) {
					template = OTPUtils.ReplaceToken(template,
							"|[deactivatemsg]|",
							"To revert " 
							+ OTPServer.GetServer().fAppName
							+ " Server to normal sockets, click on the "
							+ "Deactivate SSL button and then shut down and "
							+ "restart the server.");
				} else {
					template = OTPUtils.ReplaceToken(template,
							"|[deactivatemsg]|",
							"To change any of your certificate information "
							+ "click on the Deactivate SSL button.");
				}
				template = OTPUtils.ReplaceToken(template, 
							"|[deactivatessldisable]|", "");
				template = OTPUtils.ReplaceToken(template,
														"|[sitedisable]|",
														"disabled");
				template = OTPUtils.ReplaceToken(template,
														"|[compdisable]|",
														"disabled");
				template = OTPUtils.ReplaceToken(template,
														"|[oudisable]|",
														"disabled");
				template = OTPUtils.ReplaceToken(template,
														"|[citydisable]|",
														"disabled");
				template = OTPUtils.ReplaceToken(template,
														"|[statedisable]|",
														"disabled");
				template = OTPUtils.ReplaceToken(template,
														"|[codisable]|",
														"disabled");
				template = OTPUtils.ReplaceToken(template,
														"|[pwdisable]|",
														"disabled");
				template = OTPUtils.ReplaceToken(template, "|[disablemsg]|",
						"You may not change any of the above fields once you create your certificate.  If you need to make changes, you must first Deactivate SLL and then create a new certificate.");
			} else {
				// Without a keystore the fields are editable and Deactivate is disabled; the
				// backslash warning matches EscapeCommas, which strips backslashes from the fields
				// that go into the keytool distinguished name.
				template = OTPUtils.ReplaceToken(template, "|[certaction]|", 
							"Create Certificate(s)");
				template = OTPUtils.ReplaceToken(template,
														"|[deactivatemsg]|",
						"Once you create a self-signed certificate, or import "
						+ "an external certificate, the "
						+ OTPServer.GetServer().fAppName	
						+ " Server will be reconfigured to use SSL and must be "
						+ "shut down and then restarted.");
				template = OTPUtils.ReplaceToken(template,
														"|[deactivatessldisable]|",
														"disabled");
				template = OTPUtils.ReplaceToken(template,
														"|[sitedisable]|",
														"");
				template = OTPUtils.ReplaceToken(template,
														"|[compdisable]|",
														"");
				template = OTPUtils.ReplaceToken(template,
														"|[oudisable]|",
														"");
				template = OTPUtils.ReplaceToken(template,
														"|[citydisable]|",
														"");
				template = OTPUtils.ReplaceToken(template,
														"|[statedisable]|",
														"");
				template = OTPUtils.ReplaceToken(template,
														"|[codisable]|",
														"");
				template = OTPUtils.ReplaceToken(template,
														"|[pwdisable]|",
														"");
				template = OTPUtils.ReplaceToken(template, "|[disablemsg]|",
						"Please do not use the backslash character '\\' in any "
						+ "of the above fields.");				
			}
			// msg is inserted without escaping; the callers in this class pass either fixed text
			// or an empty string.
			template = OTPUtils.ReplaceToken(template, "|[errmsg]|", msg);
			
			g.append(template);
		} catch (IOException ioe) {}
		return g;	
	}
		
	/**
	 * Checks run in a fixed order: an unregistered server gets the registration page, a registered
	 * server without the SSL feature gets the unauthorized page, a busy server gets the busy page,
	 * and only then is the form built with an empty error message.
	 */
	protected final HtmlGenerator generateForm() {
		if (OTPServer.GetServer().ServerRegistered()) {
			if (OTPServer.GetServer().SSLActive()) {
				if (OTPServer.GetServer().IsBusy())
				{
					return OTPUtils.GenerateBusyReply(getServer(), false);
				}
				else
				{
					return generateForm("");
				}
			}
			else
			{
				return OTPUtils.GetUnathorizedPage(getServer(), "Secure Sockets", "You do not have a registered copy of " + OTPServer.GetServer().fAppName + " Secure Sockets."); 
			}
		}
		else
		{
			return OTPUtils.GetRegistrationPage(getServer(), true);
		}
	}
	
	/**
	 * Fills WWW/Dalbetec/sslresponse.html with the three result messages and, if a certificate
	 * signing request file exists, its escaped text, so the administrator can copy it to a
	 * Certificate Authority.
	 */
	protected HtmlGenerator generateReply(String msg, String msg2, String restartmsg) {
		OTPHtmlGenerator g = 
		new OTPHtmlGenerator("Secure Socket Layer");
		g.emitBODYTag(false);
		try {
			File inf = new File(getServer().getRootDirectory(),
									"WWW/Dalbetec/sslresponse.html");
			String template = OTPUtils.StringFromFile(inf);
			template = OTPUtils.ReplaceToken(template,"|[msg]|", msg);
			template = OTPUtils.ReplaceToken(template,"|[msg2]|", msg2);
			template = OTPUtils.ReplaceToken(template,"|[restartmsg]|", restartmsg);
			File certreqFile = new File(m_reqFilePath);
			if (certreqFile.exists()) {
				//Read in certificate request
				FileInputStream fis = new FileInputStream(certreqFile);
				int nLen = (int) certreqFile.length() + 1;
				byte[] bytes = new byte[nLen];
				fis.read(bytes);
				fis.close();
				String certreq = new String(bytes);
				template = OTPUtils.ReplaceToken(template,"|[certreq]|", escapeHtml(certreq));
			} else {
				template = OTPUtils.ReplaceToken(template,"|[certreq]|", "");
			}
			g.append(template);
		} catch (IOException ioe) {}
		return g;	
	}

	/* Generate the default form. */
	public Reply get(Request request) {
		// Any exception from building the form becomes a page showing the exception text; the
		// no-cache flag makes the browser fetch the current SSL state on each visit.
		Reply reply = createDefaultReply(request, 200);
		// Example: a java.home of /opt/jre gives /opt/jre/bin/keytool; the keystore, request and
		// certificate files all sit in the keystore folder under the server root.
		m_keytoolPath = System.getProperty("java.home") + "/bin/keytool";
		m_keystorePath = getServer().getRootDirectory().getPath() + "/keystore/otserver.keystore";
		m_reqFilePath = getServer().getRootDirectory().getPath() + "/keystore/otserver.csr";
		m_certFilePath = getServer().getRootDirectory().getPath() + "/keystore/otserver.cer";
		try {
			reply.setStream(generateForm());
		} catch (Exception ex) {
			HtmlGenerator g = 
				new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.append(ex.toString());
			reply.setStream(g);
		}
		reply.setNoCache();
		return reply;
	}

	/* Handle incoming form values. */
	public Reply handle(Request request, URLDecoder data) {
		Reply reply = createDefaultReply(request, 200);
		m_keytoolPath = System.getProperty("java.home") + "/bin/keytool";
		m_keystorePath = getServer().getRootDirectory().getPath() + "/keystore/otserver.keystore";
		m_reqFilePath = getServer().getRootDirectory().getPath() + "/keystore/otserver.csr";
		m_certFilePath = getServer().getRootDirectory().getPath() + "/keystore/otserver.cer";
		// While the server reports busy, no form value is read and no settings change.
		if (OTPServer.GetServer().IsBusy())
		{
			reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
		}
		else
		{
			// Missing fields come back from getValue as whatever the decoder returns for an absent
			// name; choice is dereferenced directly, as are sitename and password when no keystore
			// exists, so the form must send them.
			String choice =   data.getValue("sslsubmit");
			String sitename = data.getValue("sitename");
			String company =  data.getValue("company");
			String orgunit =  data.getValue("orgunit");
			String city =     data.getValue("city");
			String state =    data.getValue("state");
			String country =  data.getValue("country");
			String password = data.getValue("password");
			String selfsign = data.getValue("selfsign");
			String external = data.getValue("external");
			SSLSettings sslSettings = OTPServer.GetServer().GetSSLSettings();
			boolean bActive = sslSettings.Active();
			boolean bKeystore = sslSettings.Keystore();
			String msg = "";
			String msg2 = "";
			String restartmsg = "";
			boolean bError = false;
			// With a keystore in place, the posted identity values are ignored and the stored ones
			// are used, so the keystore alias and password stay the same as when it was created.
			if (bKeystore == true) {
				password = sslSettings.GetPassword();
				sitename = sslSettings.GetSiteName();
				company =  sslSettings.GetCompany();
				orgunit =  sslSettings.GetOrg();
				city =     sslSettings.GetCity();
				state =    sslSettings.GetState();
				country =  sslSettings.GetCountry();				
			} else if ((sitename.length() == 0) || (password.length() == 0)) {
				msg = "You must enter a sitename and password for your certificate at minimum.";
				reply.setStream(generateForm(msg));
				return reply;
			}
			// Deactivation rewrites the props files and deletes the keystore, request and
			// certificate files; only if that succeeds are both flags cleared for the saved
			// settings.
			if (choice.equals("Deactivate SSL")) {
				if (ConfigureServerForSSL(false, "") == true) {
					bActive = false;
					bKeystore = false;
					restartmsg = OTPServer.GetServer().fAppName + " Server has been reconfigured to use normal sockets.  You must shut down and restart the server to complete this process.";
					msg2 = "Note: All users, including the " + OTPServer.GetServer().fAppName + " Administrator will need to use http://sitename:8001/Admin to access the server Admin pages or http://sitename:8001 to access the web client from this point forward.";
				} else {
					msg = "Error reconfiguring server for SSL.  Unable to update props files, please contact " +
								OTPServer.GetServer().fAppName +
									" techinal support.";
				}
			}
			else //Import a pasted certificate or create a new one
			{
				// Pasted certificate text takes precedence over the self-sign and external
				// options; those are looked at only when the field is empty.
				String certText = data.getValue("certificate");
				if (certText.length() > 0) {
					//Write certificate to a file
					try	{
						File certfile = new File(m_certFilePath);
						if (certfile.exists() == false) {
							certfile.createNewFile();
						}
						// The file is opened without append, so each import replaces the earlier
						// certificate with the posted text, encoded in the platform default
						// charset.
						FileOutputStream fos = new FileOutputStream(certfile, false);
						fos.write(certText.getBytes());
						fos.close();
						File keystoreFile = new File(m_keystorePath);
						//Need to create a keystore.
						if (keystoreFile.exists() == false) {
							// A keystore is generated only if none exists yet, because the
							// certificate must be imported under an existing key alias.
							bError = !(CreateKeystore(sitename, password, company,
									orgunit, city, state, country));
						}
						bKeystore = true;
						if (bError == false) {
							// The steps run as a chain of import into the keystore, then props
							// rewrite; each step runs only if the one before succeeded, and the
							// first failure picks the message shown.
							bError = !(UpdateKeystore(sitename, password));
							if (bError == false) {
								bError = !(ConfigureServerForSSL(true, password));
								if (bError == false) {
									bActive = true;
									msg = "Certificate updated.";
									restartmsg = "The server secure socket certificate has been updated. You must shut down and restart the " + OTPServer.GetServer().fAppName + " Server to complete this process and allow your users to log in securely.  Follow the instructions for shutting down and restaring in the Administrators Guide.";
								} else {
									msg = "Error reconfiguring server for SSL.  Unable to update props files, please contact " +
												OTPServer.GetServer().fAppName +
													" techinal support.";
								}
							} else {
								msg = "Error updating certificate.  Unable to reconfigure server to use SSL.  Please contact " +
											OTPServer.GetServer().fAppName +
												" technical support.";
							}
						} else {
							msg = "Error updating certificate.  Unable to reconfigure server to use SSL.  Please contact " +
										OTPServer.GetServer().fAppName +
											" technical support.";
						}
					} catch (Exception e) {
						msg = "Error accessing certificate.  Unable to reconfigure server to use SSL.  Please contact " +
									OTPServer.GetServer().fAppName +
										" technical support.";
					}
				} else {
					// With neither option chosen and no pasted certificate, the form is shown
					// again with an error and the method returns before the settings are saved.
					if ((selfsign == null) && (external == null)) {
						msg = "Please select a self-signed or external certificate request, or paste a certificate in the field above.";
						reply.setStream(generateForm(msg));
						return reply;
					}
					File keystoreFile = new File(m_keystorePath);
					//Need to create a keystore.
					if (keystoreFile.exists() == false) {
						bError = !(CreateKeystore(sitename, password, company,
								orgunit, city, state, country));
					}
					bKeystore = true;
					if (bError == false) {
						// Both options may be checked: self-signing runs first, then the request
						// is generated, and the request messages use += so both results show
						// together, e.g. "A certificate file has been created and self-signed.  A
						// certificate request has been created. ...".
						if (selfsign != null) {
							bError = !(SelfSignKeystore(sitename, password));
							if (bError == false) {
								bError = !(ConfigureServerForSSL(true, password));
								if (bError == false) {
									bActive = true;
									msg = "A certificate file has been created and self-signed.  ";
									restartmsg = "The server has been reconfigured to use secure sockets. You must shut down and restart the " + OTPServer.GetServer().fAppName + " Server to complete this process and allow your users to log in securely.  Follow the instructions for shutting down and restaring in the Administrators Guide.";
									msg2 = "Note: All users, including the " + OTPServer.GetServer().fAppName +
												" Administrator will need to use https://sitename to access the server Admin pages or https://sitename/otweb to access the web client from this point forward.";
								} else {
									msg = "Error reconfiguring server for SSL.  Unable to update props files, please contact " +
												OTPServer.GetServer().fAppName +
													" techinal support.";
								}
							}
							else {
								msg = "Error self-signing keystore file for certificate.  Unable to reconfigure server to use SSL.  Please contact " +
											OTPServer.GetServer().fAppName +
												" technical support.";
							}
						}
						if (external != null) {
							bError = !(GenerateCertRequest(sitename, password));
							if (bError == false) {
								File certreqFile = new File(m_reqFilePath);
								if (certreqFile.exists()) {
									msg += "A certificate request has been created.  You must copy and paste this request into an email or web form for a Certificate Authority to obtain your externally authorized certificate.  When you recieve the certificate from the Certificate Authority you will need to import it from the main ssl page.";
								} else {
									msg += "Unable to locate the certificate request. " +
										"Please contact " + OTPServer.GetServer().fAppName + 
											" technical support.";
								}
							}
							else {
								msg += "Unable to generate the certificate request. " +
									"Please contact " + OTPServer.GetServer().fAppName + 
										" technical support.";
							}
						}
					}
					else	{
						msg = "Error creating keystore file for certificate.  Unable to reconfigure server to use SSL.  Please contact " +
									OTPServer.GetServer().fAppName +
										" technical support.";
					}
				}
			}
			// Settings are saved on every path that reaches here, failures included, built from
			// the local flags and from identity values that are either posted or reused.
			SSLSettings settings = new SSLSettings(
											bKeystore, bActive, sitename, company,
											orgunit,   city,    state,    country,
											password);
			OTPServer.GetServer().SetSSLSettings(settings);
			
			reply.setStream(generateReply(msg, msg2, restartmsg));
			reply.setNoCache();
		}
		return reply;
	}
	
	/**
	 * Replaces the five HTML-special characters with entities and passes null through; for example
	 * a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Prepares a value for the keytool -dname string by removing every backslash and then putting
	 * a backslash before each comma that separates two pieces; for example Sales\East, West
	 * becomes SalesEast\, West.
	 */
	String EscapeCommas(String inString)
	{
		int index;
		String outString = inString;

		if (inString != null) {

			// Get rid of back-slashes
			while (outString.indexOf("\\") > -1) {
				index = outString.indexOf("\\");
				outString = outString.substring(0, index) + outString.substring(index + 1);
			}
			
			// Put in back-slashes
			String[] substrings = outString.split(",");
			// String.split drops trailing empty pieces, so a value ending in a comma loses that
			// comma when other commas exist ("a,b," gives a\,b) and is left unchanged when it is
			// the only comma ("a," stays a,).
			if (substrings.length > 1) {
				StringBuffer newString = new StringBuffer();
				for (int i = 0; i < substrings.length; i++) {
					newString.append(substrings[i]);
					if (i != substrings.length - 1) {
						newString.append("\\,");
					}
				}
				outString = newString.toString();
			}
		}
		return outString;
	}
	
	/**
	 * Runs keytool from an argument array with no shell, so values with spaces stay single
	 * arguments; the result is false on a nonzero exit code, a timeout or any exception, and
	 * nothing is thrown to the caller.
	 */
	boolean RunKeytool(String[] commandStrings, String subCommand)
	{
		boolean bRet = true;
		try 
		{
			Runtime rtime = Runtime.getRuntime();
			Date startTime = new Date();
			int retCode = 0;
			boolean bKeepWaiting = true;
			Process keytoolProcess = rtime.exec(commandStrings);
			// Poll for the exit code, killing keytool after 30 seconds
			while (bKeepWaiting == true) {
				try 
				{
					// exitValue throws IllegalThreadStateException while the process is still
					// running, so the loop checks repeatedly without sleeping until it exits or
					// the limit passes.
					retCode = keytoolProcess.exitValue();
					bKeepWaiting = false;
				} 
				catch (IllegalThreadStateException itse) 
				{
					Date curTime = new Date();
					// After more than 30000 ms the process is destroyed and the code is forced to
					// -1, which is then logged as a failed command.
					if ((curTime.getTime() - startTime.getTime()) > 30000) {
						bKeepWaiting = false;
						retCode = -1;
						keytoolProcess.destroy();
					}
				}
			}
			if (retCode != 0) {
				OTPUtils.Log(
					"Keytool " +
					subCommand +
					" command return code: " +
					Integer.toString(retCode), 2);
				bRet = false;
			}			
		}
		catch(SecurityException se)
		{
			OTPUtils.Log(
					"SecurityException when attempting to run keytool " +
					subCommand +
					" command, unable to create subprocess.",
					2);
			bRet = false;
		}
		catch(IOException ioe)
		{
			OTPUtils.Log(
					"IOException when attempting to run keytool " +
					subCommand + " command.",
					2);
			bRet = false;
		}
		catch(NullPointerException npe)
		{
			OTPUtils.Log(
					"NullPointerException when attempting to run keytool " +
					subCommand + " command.",
					2);
			bRet = false;
		}
		catch(IndexOutOfBoundsException ioobe)
		{
			OTPUtils.Log(
					"IndexOutOfBoundsException when attempting to run keytool " +
					subCommand + " command.",
					2);
			bRet = false;
		}
		catch(Exception e)
		{
			OTPUtils.Log(
					"Exception when attempting to run keytool " +
					subCommand + " command.",
					2);
			bRet = false;
		}
		return bRet;
	}

	/**
	 * Generates an RSA key pair under the alias sitename, using the one password for both the key
	 * and the store. Only the cn value is not escaped; for example, a sitename of host and an
	 * orgunit of Sales, East give "cn=host, ou=Sales\, East, o=...".
	 */
	boolean CreateKeystore(String sitename, String password,
							String company, String orgunit,
							String city, String state,
							String country) {
		String subCmd = "-genkey";
		boolean bRet = true;
		String keytoolDname = "cn=" +
								sitename  + ", ou=" +
								EscapeCommas(orgunit)    + ", o=" +
								EscapeCommas(company)  + ", l=" +
								EscapeCommas(city)+ ", s=" +
								EscapeCommas(state) + ", c=" +
								EscapeCommas(country);
		String[] keytoolCmd = {
					m_keytoolPath,
					subCmd,
					"-alias",
					sitename,
					"-keypass",
					password,
		   		    "-keystore",
					m_keystorePath,
					"-keyalg",
					"RSA",
					"-storepass",
					password,
					"-dname",
					keytoolDname};

		bRet = RunKeytool(keytoolCmd, subCmd);
		return bRet;
	}
	
	/**
	 * Replaces the certificate under the sitename alias with a self-signed one; no -keypass is
	 * given, so keytool has only the store password, which CreateKeystore made the same as the key
	 * password.
	 */
	boolean SelfSignKeystore(String sitename, String password) {
		String subCmd = "-selfcert";
		boolean bRet = true;
		String[] keytoolCmd = {
					m_keytoolPath,
					subCmd,
					"-alias",
					sitename,
		   		    "-keystore",
					m_keystorePath,
					"-keyalg",
					"RSA",
					"-storepass",
					password};
		bRet = RunKeytool(keytoolCmd, subCmd);
		return bRet;
	}
	
	/**
	 * Writes a certificate signing request for the sitename key to the request path, which
	 * generateReply then reads and shows.
	 */
	boolean GenerateCertRequest(String sitename, String password) {
		String subCmd = "-certreq";
		boolean bRet = true;
		String[] keytoolCmd = {
					m_keytoolPath,
					subCmd,
					"-alias",
					sitename,
					"-keypass",
					password,
		   		    "-keystore",
					m_keystorePath,
					"-keyalg",
					"RSA",
					"-storepass",
					password,
					"-file",
					m_reqFilePath};
		bRet = RunKeytool(keytoolCmd, subCmd);
		return bRet;
	}
	
	/**
	 * Imports the pasted certificate file under the sitename alias; -trustcacerts lets keytool
	 * also use its cacerts store when checking the reply's chain.
	 */
	boolean UpdateKeystore(String sitename, String password) {
		String subCmd = "-import";
		boolean bRet = true;
		String[] keytoolCmd = {
					m_keytoolPath,
					subCmd,
					"-alias",
					sitename,
					"-keypass",
					password,
		   		    "-keystore",
					m_keystorePath,
					"-keyalg",
					"RSA",
					"-trustcacerts",
					"-storepass",
					password,
					"-file",
					m_certFilePath};
		bRet = RunKeytool(keytoolCmd, subCmd);
		return bRet;
	}
	
	/**
	 * Changes the server's own Properties object and then writes it to disk, so the changes reach
	 * the files but the socket type changes only after a restart. Activation points the client
	 * factory at the SSL factory and records the keystore path and password; deactivation removes
	 * those keys and deletes all three keystore files.
	 */
	boolean ConfigureServerForSSL(boolean bActivate, String password) {
		boolean bRet = true;
		Properties serverProp = getServer().getProperties();
		String servername, comment;
		if (bActivate == true) {
			serverProp.put("org.w3c.jigsaw.http.ClientFactory","org.w3c.jigsaw.https.socket.SSLSocketClientFactory");
			serverProp.put("org.w3c.jigsaw.ssl.keystore.path", m_keystorePath);
			serverProp.put("org.w3c.jigsaw.ssl.keystore.password", password);
			servername = "otphttpsd";
			comment = "Updated for SSL by " + OTPServer.GetServer().fAppName + " Server";
		} else {
			serverProp.remove("org.w3c.jigsaw.http.ClientFactory");
			serverProp.remove("org.w3c.jigsaw.ssl.keystore.path");
			serverProp.remove("org.w3c.jigsaw.ssl.keystore.password");
			servername = "otphttpd";
			File keystoreFile = new File(m_keystorePath);
			if (keystoreFile.exists() == true) {
				keystoreFile.delete();
			}
			File certreqFile = new File(m_reqFilePath);
			if (certreqFile.exists() == true) {
				certreqFile.delete();
			}
			File certfile = new File(m_certFilePath);
			if (certfile.exists() == true) {
				certfile.delete();
			}

			comment = "Updated by " + OTPServer.GetServer().fAppName + " Server";
		}
		File file = null;
		FileOutputStream out = null;
		// http-server.props is written only if it already exists; a missing file leaves the result
		// true and moves on to server.props.
		file = new File(getServer().getRootDirectory(), "config/http-server.props");
		if (file.exists() == true) 
		{
			try 
			{
				out = new FileOutputStream(file);
				serverProp.store(out, comment);
			} 
			catch (Exception ex) 
			{
				bRet = false;
			}
			finally
			{
				// out stays null if the stream could not be opened; the inner catch absorbs the
				// resulting exception from close.
				try {out.close();} catch(Exception e) {}
			}
		}
		if (bRet == true) {
			// server.props is loaded, one key is changed and the whole file is written back;
			// Properties.store does not keep the file's original comments or key order.
			Properties p = new Properties();
			FileInputStream in = null;
			file = new File(getServer().getRootDirectory(), "config/server.props");
			try 
			{
				in = new FileInputStream(file);
				p.load(in);
				in.close();
				// The daemon class entry is set to the name chosen above for the active or
				// inactive case, and the other keys in the file are kept.
				p.put("http-server.org.w3c.jigsaw.daemon.class", servername);
				out = new FileOutputStream(file);
				p.store(out, comment);
			} catch (Exception ex) {
				bRet = false;
			}
			finally 
			{
				// The first close already ran after load, so this second one either repeats it or
				// hits a null stream; both cases are absorbed by the catch.
				try {in.close(); out.close();} catch(Exception e) {}
			}			
		}
		return bRet;
	}
}
