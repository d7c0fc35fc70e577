/*
 * Serves the online appointment scheduling login page as a Jigsaw postable frame: get finds or
 * creates an online session from the "session" query value and shows the login form, and handle
 * checks posted credentials. Each page is built as a DOM document by a display generator, run
 * through an XSL stylesheet under the server root, and appended to an HTML generator. generateForm
 * renders the login screen with a status or licensing message, and generateReply renders either
 * the main screen or the appointment screen. Request state (session, username, event, alarm text,
 * date, failed-attempt count, browser name) sits in instance fields shared by the entry points and
 * both generators, and get and handle are synchronized on the frame so one request cannot
 * overwrite another's fields mid-render. Any exception in get or handle becomes a 500 reply whose
 * body is the exception text.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPAlarm;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.web.XSLTHandler;
import com.dalbetec.otserver.web.apptsched.registrant.OnlineRegistrant;
import com.dalbetec.otserver.web.apptsched.session.OnlineSession;
import com.dalbetec.otserver.web.apptsched.session.OnlineSessionManager;
import com.dalbetec.otserver.web.apptsched.xmlgen.OSApptDisplayGenerator;
import com.dalbetec.otserver.web.apptsched.xmlgen.OSLoginDisplayGenerator;
import com.dalbetec.otserver.web.apptsched.xmlgen.OSMainDisplayGenerator;
import com.dalbetec.otserver.web.sessions.SessionID;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Client;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

public class OTOSLogin extends PostableFrame
{
	/**
	 * Index the attribute registry returns for the editable "name" attribute; it stays -1 until
	 * the static block has run.
	 */
	protected static int	           ATTR_NAME	          = -1;

	/**
	 * Registers the "name" string attribute for this class when the class loads; if the class
	 * lookup fails, the JVM exits with status 1.
	 */
	static
	{
		Class clazz = null;
		Attribute attribute = null;
		try
		{
			clazz = Class.forName("com.dalbetec.otserver.resources.OTOSLogin");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			System.exit(1);
		}
		attribute = new StringAttribute("name", null, Attribute.EDITABLE);
		ATTR_NAME = AttributeRegistry.registerAttribute(clazz, attribute);
	}

	/**
	 * Reply type that makes generateReply render the main screen; any other value is passed to the
	 * appointment display generator as its action.
	 */
	protected static int	          ACTION_MAIN	      = -1;

	protected String	              m_username	      = null;
	/**
	 * Consecutive failed login attempts, read back from the posted "logincount" field;
	 * generateForm shows a retry message when it is positive, and handle stops showing the form
	 * once it reaches 3.
	 */
	protected int	                  m_loginCount	      = 0;
	protected String	              m_browserName	    = "";
	protected OnlineSession	          m_session	        = null;
	protected OTPEvent	              m_event	          = null;
	/**
	 * Readable alarm lead time for the appointment screen, such as "2 hours before appointment",
	 * or "None" when there is no alarm.
	 */
	protected String	              m_alarm	          = "None";
	protected String	              m_date	          = null;

	/**
	 * With bAcceptingLogins false the message explains that scheduling is unavailable or not
	 * registered, unless a demo or license has expired. errmsg must be non-null whenever
	 * m_loginCount is positive, because its length is read.
	 */
	protected final HtmlGenerator generateForm(boolean bAcceptingLogins, String errmsg)
	{
		OTPHtmlGenerator g = new OTPHtmlGenerator("Online Appointment Scheduling Login");
		g.emitBODYTag(false);
		try
		{
			File xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/oslogin.xsl");

			// check for demo expired or no registered copy
			if (bAcceptingLogins
			    || OTPServer.GetServer().WasDemo()
				|| OTPServer.GetServer().AnnualExpired())
			{
				if (OTPServer.GetServer().WasDemo())
				{
					if (OTPServer.GetServer().OEMVersion())
					{
						errmsg = "Your demo has expired.";
					}
					else
					{
						errmsg = "Your demo has expired. To obtain a license, call toll-free: 1-800-555-0100 or visit <a href=\"http://www.vendor.example\">www.vendor.example.</a>";
					}
				}
				else
				{
					if (OTPServer.GetServer().AnnualExpired())
					{
						if (OTPServer.GetServer().OEMVersion())
							errmsg = "This license has expired.";
						else
							errmsg = "This license has expired. To renew, call toll-free: 1-800-555-0100 or visit <a href=\"http://www.vendor.example\">www.vendor.example.</a>";
					}
					else
					{
						// Shown only after at least one failed attempt, and only when the caller
						// gave no message of its own; the disabled-account text from handle is
						// kept.
						if (m_loginCount > 0 && errmsg.length() == 0)
							errmsg = "Log in unsuccessful, please try again.<br/>Note: E-mail and passwords are case sensitive.";

					}
				}
			}
			else
			{
				// Reached only when logins are off and nothing has expired: either the server is
				// busy or the scheduling setting is disabled, or clients or online scheduling are
				// not active, which gives the registration message.
				if (OTPServer.GetServer().IsBusy()
					|| OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedDisabled())
				{
					errmsg = "Online Appointment Scheduling is temporarily unavailable.  Please try again later.";
				}
				else
				{
					if (OTPServer.GetServer().OEMVersion())
						errmsg = "You do not have a registered copy of " + OTPServer.GetServer().fAppName + " Online Appointment Scheduling.";
					else
						errmsg = "You do not have a registered copy of Example Suite Online Appointment Scheduling.  To purchase it, call toll-free: 1-800-555-0100 or visit <a href=\"http://www.vendor.example\">www.vendor.example.</a>";
				}
			}
			OSLoginDisplayGenerator loginGen = new OSLoginDisplayGenerator(m_session, m_loginCount, m_username, errmsg, bAcceptingLogins, m_browserName);

			DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
			Document responseXML = myBuilder.newDocument();
			loginGen.CreateXML(responseXML);
			XSLTHandler myHandler = new XSLTHandler();
			String response = myHandler.Transform(responseXML, xslFile);
			g.append(response);
		}
		catch (IOException e)
		{
			g.append("Error, oslogin xsl file not found");
		}
		catch (ParserConfigurationException pce)
		{
			g.append("Error, cannot configure document parser - " + pce.toString());
		}

		return g;
	}

	/**
	 * The main screen shows errmsg. Any other type renders the appointment screen from m_event,
	 * m_alarm and m_date as handle set them, and errmsg is not used there.
	 */
	protected HtmlGenerator generateReply(int type, String errmsg)
	{
		OTPHtmlGenerator g = new OTPHtmlGenerator("Online Appointment Scheduling Login Result");
		g.emitBODYTag(false);
		try
		{
			File xslFile = null;
			Document responseXML = null;

			// Resets the failed-attempt count whenever a result page is built, including the
			// lock-out case in handle.
			m_loginCount = 0;

			if (type == ACTION_MAIN)
			{
				xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/osmain.xsl");
				OSMainDisplayGenerator loginGen = new OSMainDisplayGenerator(m_session, m_browserName, errmsg, true);

				DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
				responseXML = myBuilder.newDocument();
				loginGen.CreateXML(responseXML);
			}
			else
			{
				xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/osappt.xsl");
				OSApptDisplayGenerator apptschedGen = new OSApptDisplayGenerator(m_session, m_browserName, m_event, m_alarm, m_date, type, "");

				DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
				responseXML = myBuilder.newDocument();
				apptschedGen.CreateXML(responseXML);

			}
			XSLTHandler myHandler = new XSLTHandler();
			String response = myHandler.Transform(responseXML, xslFile);
			g.append(response);
		}
		catch (IOException e)
		{
			g.append("Error, xsl file not found.");
		}
		catch (ParserConfigurationException pce)
		{
			g.append("Error, cannot configure document parser - " + pce.toString());
		}

		return g;
	}

	/**
	 * The session from the "session" query value is reused and kept active. If none is found, a
	 * new session is created, but only when clients are accepted, scheduling is active and the
	 * setting is not disabled; otherwise there is no session. The login form is always rendered
	 * with the count at zero.
	 */
	public synchronized Reply get(Request request)
	{
		try
		{
			// Never changes here, so sessions created by this method are always made with the flag
			// false.
			boolean bPDA = false;
			Reply reply = createDefaultReply(request, 200);
			m_browserName = request.getUserAgent();
			m_session = null;
			m_username = null;
			m_event = null;

			// Check session to see if it exists
			if (OTPServer.GetServer().AcceptClients()
				&& OTPServer.GetServer().OnlineSchedulingActive()
				&& !OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedDisabled())
			{
				String query = request.getQueryString();
				if (query != null)
				{
					InputStream in = new ByteArrayInputStream(query.getBytes());
					URLDecoder data = new URLDecoder(in, getOverrideFlag());
					data.parse();
					String sessionid = data.getValue("session");
					if (sessionid != null && !sessionid.isEmpty())
					{
						// The query value is encoded; SessionID.Decode turns it into the key the
						// session manager looks up.
						String ID = SessionID.Decode(sessionid);

						OnlineSessionManager manager = OTPServer.GetServer().GetOnlineSchedManager();
						m_session = manager.GetSession(ID);
						if (m_session != null)
						{
							m_session.KeepActive();
						}
					}
				}
				if (m_session == null)
				{
					Client connectedClient = request.getClient();
					InetAddress inetAddress = ((connectedClient.getInetAddress()));
					// m_username was cleared above, so the new session starts without a user name.
					OnlineSession newSession = OTPServer.GetServer().GetOnlineSchedManager().CreateNewSession(m_username, inetAddress, false, bPDA);
					m_session = newSession;
				}
			}
			else
			{
				m_session = null;
			}

			m_loginCount = 0;

			// The same three conditions as the session check decide the form's login flag.
			reply.setStream(generateForm(OTPServer.GetServer().AcceptClients()
										     && OTPServer.GetServer().OnlineSchedulingActive()
										     && !OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedDisabled(), ""));
			reply.setNoCache();
			return reply;

		}
		catch (Exception e)
		{
			Reply reply = createDefaultReply(request, 500);
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.emitBODYTag(false);
			g.append(e.toString());
			reply.setStream(g);
			reply.setNoCache();
			return reply;
		}

	}

	/**
	 * The form must post logincount, email, lastname and pword, because each is trimmed; sessionid
	 * is optional.
	 */
	public synchronized Reply handle(Request request, URLDecoder data)
	{
		try
		{
			m_browserName = request.getUserAgent();

			// Integer.decode also accepts hex ("0x") and leading-zero octal forms, and non-numeric
			// text ends in the 500 reply.
			m_loginCount = Integer.decode(data.getValue("logincount").trim()).intValue();

			String email = data.getValue("email").trim();
			String lastUsername = data.getValue("lastname").trim();
			String password = data.getValue("pword").trim();
			String sessionid = data.getValue("sessionid");
			Reply reply = createDefaultReply(request, 200);
			boolean bPDA = false;

			OnlineSession curSession = null;
			if (sessionid != null && !sessionid.isEmpty())
			{
				String ID = SessionID.Decode(sessionid);
				curSession = OTPServer.GetServer().GetOnlineSchedManager().GetSession(ID);
			}

			// Login proceeds while clients are accepted and scheduling is not disabled. It also
			// proceeds when disabled, but only if the existing session already holds a selected
			// event.
			if (OTPServer.GetServer().AcceptClients()
				&& (!OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedDisabled()
				|| (OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedDisabled() && curSession != null && !curSession.SelectedEvent().isEmpty())))
			{
				if (curSession == null)
				{
					Client connectedClient = request.getClient();
					InetAddress inetAddress = ((connectedClient.getInetAddress()));
					curSession = OTPServer.GetServer().GetOnlineSchedManager().CreateNewSession(m_username, inetAddress, false, bPDA);
					m_session = curSession;
				}
				else
				{
					curSession.KeepActive();
					m_session = curSession;
				}

				// Check if email/alternate id is in re-register registry
				OnlineRegistrant registrant = OTPServer.GetServer().GetOnlineRegManager().GetConfirmedRegistrant(email);
				if (registrant != null)
				{
					m_session.SetFindInfo(registrant.GetFindInfo());
					m_session.SelectEvent(registrant.GetEventID(), registrant.GetDate());
				}
				// A null contact means the email and password did not match.
				OTPContact contact = OTPServer.GetServer().CheckOnlineSchedulingLogin(email, password);
				if (contact != null)
				{
					m_username = contact.GetName();
					if (contact.IsLoginEnabled())
					{
						curSession.SetUsername(m_username);
						curSession.SetEmail(email);
						curSession.LoggedIn(true);

						if (registrant != null)
						{
							OTPServer.GetServer().GetOnlineRegManager().RemoveRegistrant(registrant);
						}

						// check for forward redirect to appt scheduling screen
						String eventid = curSession.SelectedEvent();
						int type = ACTION_MAIN;
						String msg = "";
						if (!eventid.isEmpty())
						{
							OTPEvent event = OTPServer.GetServer().GetDBAccess().GetEventByUniqueID(eventid);
							if (event != null && !event.ContactLimitMet())
							{
								if (event.GetContacts().contains(contact.GetID()))
								{
									type = OSApptDisplayGenerator.ACTION_ALREADYSCHED;
									OTPAlarm alarm = OTPServer.GetServer().GetDBAccess().GetAlarmForUser(event.GetEventID(), contact.GetID());
									if (alarm != null)
									{
										int advTime = alarm.GetAdvanceNotice();
										// advTime is in minutes. 60, and values above 99, become
										// whole hours by integer division (150 gives "2 hours").
										// Hours that are a multiple of 24 become days. Days that
										// are a multiple of 7 become weeks (10080 minutes gives "1
										// week"); otherwise a multiple of 30 becomes months (43200
										// minutes gives "1 month"). Values from 61 to 99 stay in
										// minutes, so 90 gives "90 minutes".
										if (advTime == 60 || advTime > 99)
										{
											// use hours, days, or weeks
											int hours = advTime / 60;
											if (hours % 24 == 0)
											{
												int days = hours / 24;
												if (days % 7 == 0)
												{
													int weeks = days / 7;
													m_alarm = Integer.toString(weeks) + (weeks == 1 ? " week" : " weeks") + " before appointment";
												}
												else if (days % 30 == 0)
												{
													int months = days / 30;
													m_alarm = Integer.toString(months) + (months == 1 ? " month" : " months") + " before appointment";
												}
												else
													m_alarm = Integer.toString(days) + (days == 1 ? " day" : " days") + " before appointment";
											}
											else
											{
												m_alarm = Integer.toString(hours) + (hours == 1 ? " hour" : " hours") + " before appointment";
											}
										}
										else
										{
											m_alarm = Integer.toString(advTime) + (advTime == 1 ? " minute" : " minutes") + " before appointment";
										}
									}
									else
									{
										m_alarm = "None";
									}
								}
								else
								{
									m_alarm = "None";
									type = OSApptDisplayGenerator.ACTION_CONFIRM;
								}
								// Kept for generateReply, which passes the event and date to the
								// appointment display.
								m_event = event;
								m_date = curSession.SelectedDate();
							}
							else
							{
								type = OSApptDisplayGenerator.ACTION_FULL;
							}
							// Clears the selection so it leads to the appointment screen only
							// once.
							curSession.SelectEvent("", "");
						}
						reply.setStream(generateReply(type, msg));
					}
					else
					{
						// login account is disabled
						String msg = "Log-in is currently disabled for this account.  Contact " + OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedCompany() + " at " + OTPServer.GetServer().GetDBAccess().GetOnlineApptSchedCompanyPhone() + " for more information.";
						// The non-empty message replaces the retry text in generateForm, and the
						// failed-attempt count is not raised.
						reply.setStream(generateForm(true, msg));
					}
				}
				else
				{
					// The count rises when no previous name was posted or when it matches
					// m_username as left by earlier requests; a different name restarts it at 1.
					if (lastUsername.equals("")
						|| lastUsername.equals(m_username))
						m_loginCount++;
					else
						m_loginCount = 1;

					// more than 3 consecutive failed login attempts -- don't show login screen
					if (m_loginCount < 3)
					{
						String msg = "";
						reply.setStream(generateForm(true, msg));
					}
					else
					{
						m_username = "";
						reply.setStream(generateReply(ACTION_MAIN, ""));
					}
				}
			}
			else
			{
				// Scheduling is unavailable, so request state is cleared and the form is rendered
				// with logins off, which selects the unavailable or expiry message.
				m_loginCount = 0;
				m_session = null;
				m_username = null;
				m_event = null;
				reply.setStream(generateForm(false, ""));
			}
			reply.setNoCache();
			return reply;

		}
		catch (Exception e)
		{
			Reply reply = createDefaultReply(request, 500);
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.emitBODYTag(false);
			g.append(e.toString());
			reply.setStream(g);
			reply.setNoCache();
			return reply;
		}
	}

	public OTOSLogin()
	{
		m_loginCount = 0;
		m_session = null;
		m_username = null;
		m_event = null;
	}
}
