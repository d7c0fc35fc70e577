/*
 * Sends plain-text email over SMTP or SMTPS through JavaMail, using connection properties built
 * from the host, port, authentication and SSL settings held in the instance. SetMailInfo rebuilds
 * those properties, and each send or host test opens a fresh session and transport from them, then
 * closes the transport. Send failures are written to the server log and reported through the
 * server's status message. Rejected addresses are collected into a comma-separated string that is
 * returned to the caller. All public methods are synchronized, so settings cannot change while a
 * send is in progress.
 */
package com.dalbetec.otserver.utils;

import com.dalbetec.otserver.OTPServer;
import com.sun.mail.smtp.SMTPAddressFailedException;
import com.sun.mail.smtp.SMTPSendFailedException;
import com.sun.mail.smtp.SMTPTransport;

import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class OTPMailer 
{
	private OTPServer fServer;
	private String m_mailhost;
	private String m_port;
	private boolean m_bAuth;
	private String m_username;
	private String m_password;
	private boolean m_bSSL;
	private Properties m_props;
	
	public OTPMailer( OTPServer server, String mailhost, String sPort, boolean bAuth, String username, String password, boolean bSSL)
	{
		fServer = server;
		SetMailInfo( mailhost, sPort, bAuth, username, password, bSSL );

	}

	public synchronized void SetMailInfo( String mailhost, String sPort, boolean bAuth, String username, String password, boolean bSSL)
	{
		this.m_mailhost = mailhost;
		this.m_port = sPort;
		this.m_bAuth = bAuth;
		this.m_username = username;
		this.m_password = password;
		this.m_bSSL = bSSL;
		
		// The properties object is replaced on every call, so keys left by an earlier SSL or
		// non-SSL setting do not linger. The "smtps"/"smtp" prefix must match the transport name
		// requested in SendEMail and TestHostConnection, or these keys are ignored.
		m_props = new Properties();
        m_props.put("mail." + (m_bSSL ? "smtps" : "smtp") + ".host", m_mailhost);
        m_props.put("mail." + (m_bSSL ? "smtps" : "smtp") + ".port", m_port);
        // let delivery go on to the valid recipients when some addresses are rejected
        m_props.put("mail." + (m_bSSL ? "smtps" : "smtp") + ".sendpartial", "true");
        
        if( m_bAuth )
        {
            m_props.put("mail." + (m_bSSL ? "smtps" : "smtp") + ".auth", "true");
        }

        if( m_bSSL )
        {
            // Lets the SMTPS transport close without waiting for the server's reply to QUIT.
            m_props.put("mail.smtps.quitwait", "false");
        }
	}
	
	public synchronized boolean Initialized()
	{
        // An empty host string means the mailer is treated as not configured.
        if( m_mailhost.length() > 0 )
        	return true;
        else
        	return false;        	
	}

    public synchronized String SendEMail( String from, String to, String subject, String text, boolean bBCCSender) throws Exception
    {
    	// Delegates with an empty BCC list, so the sender is the only possible blind-copy
    	// recipient.
    	return SendEMail( from, to, "", subject, text, bBCCSender);
    }
    
	public synchronized String SendEMail( String from, String to, String bcc, String subject, String text, boolean bBCCSender) throws Exception
    {
		String badEmails = "";
        String mailer = fServer.fAppName + " Server";
        
		try
        {
	        Session session = Session.getInstance(m_props, null);
	
	        // Define a new mail message
	        Message msg = new MimeMessage(session);
	        msg.setFrom(new InternetAddress(from));
	        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
	        
	        if (bcc.length() > 0)
	        {
		        // The sender is appended to the existing list; for example, bcc "a@x" and from
		        // "me@y" become "a@x, me@y".
		        if (bBCCSender)
		        	bcc += ", " + from;
		        msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc, false));
	        }
	        else
	        {
	        	if (bBCCSender)
		        	msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(from, false));	        		
	        }
	        
	        msg.setSubject(subject);
	        msg.setText(text);
	        msg.setHeader("X-Mailer", mailer);
	        msg.setSentDate(new Date());
	
	        SMTPTransport transport = (SMTPTransport) session.getTransport(m_bSSL ? "smtps" : "smtp");
	        try 
	        {
	        	if( m_bAuth )
	        	{
					// The port string is parsed only on the authenticated path. The no-argument
					// connect below takes its host and port from the session properties.
					transport.connect( m_mailhost, Integer.parseInt( m_port ) , m_username, m_password);
	        	}
				else
					transport.connect();
								
				// getAllRecipients covers both TO and BCC, so blind copies are delivered in the
				// same transaction.
				transport.sendMessage(msg, msg.getAllRecipients());
			} 	
	        catch (Exception e)
			{
				// A SendFailedException can arrive after a partial delivery, because sendpartial
				// is enabled in the session properties.
				if (e instanceof SendFailedException)
				{
					//  Get a list of these to extract strings
					
					SendFailedException sfe = (SendFailedException)e;
					Address[] invalidEmails = sfe.getInvalidAddresses();
					if (invalidEmails != null)
					{
				        OTPServer.GetServer().SetMsg("Problem sending email, invalid email address, check current log for details.");
				        // Builds the list returned to the caller; for example, two rejected
				        // addresses give "a@x,b@y".
				        for(int i = 0; i < invalidEmails.length; i++)
				        {
				        	if (!badEmails.isEmpty())
				        		badEmails += ",";
				        	badEmails += invalidEmails[i].toString();
				        }
				        
				        OTPServer.GetServer().Log("Email Send Error: invalid address " + badEmails, OTPLogger.EmailError );
				        
						MessagingException current = sfe; 
						
						Exception next;

						// walk the chain of nested exceptions and log each rejected address
						while ( (next = current.getNextException()) != null && next instanceof MessagingException )
						{
							current = (MessagingException) next;
							
							if( current instanceof SMTPAddressFailedException )
							{
								SMTPAddressFailedException ssfe =
									(SMTPAddressFailedException)current;
								
								OTPServer.GetServer().Log("Email Send Error: Invalid Address " + ssfe.getAddress() + "; Command " + ssfe.getCommand() + "; Error code " + ssfe.getReturnCode() + "; Response " + ssfe.getMessage(), OTPLogger.EmailError );
							}
						}
					}
					else
					{
						// If no invalid addresses are reported, the failure is logged with the
						// SMTP command, reply code and response when the transport supplies them.
						if( sfe instanceof SMTPSendFailedException)
						{
							//Get the message
							SMTPSendFailedException ssfe = (SMTPSendFailedException) sfe;

							OTPServer.GetServer().Log("Email Send Error: Command " + ssfe.getCommand() + "; Error code " + ssfe.getReturnCode() + "; Response " + ssfe.getMessage(), OTPLogger.EmailError );
						}
						else
							OTPServer.GetServer().Log("Email Send Error: " + e.getMessage(), OTPLogger.EmailError );
						
				        OTPServer.GetServer().SetMsg("Problem sending email, check current log for details.");
					}

					// When some recipients were accepted, the exception is swallowed and the
					// method returns the rejected list instead.
					if (sfe.getValidSentAddresses() == null)  //if there is at least one good address, keep the exception empty
					{ 
						throw e;
					}
				}
				else if(e instanceof AuthenticationFailedException )
				{
					OTPServer.GetServer().Log("Email Authentication error: " + e.getMessage(), OTPLogger.EmailError );
			        OTPServer.GetServer().SetMsg("Problem sending email, invalid username or password for email host authentication.");
					throw e;															
				}
				else
					throw e;
			}
			finally
	        {
	        	// The transport is closed on success and on every failure path.
	        	transport.close();
	        }
        }
        catch( Exception e )
        {
			// Also catches failures raised before the transport is obtained, such as address parse
			// errors, and rethrows every exception after any authentication logging.
			if(e instanceof AuthenticationFailedException )
			{
				OTPServer.GetServer().Log("Email Authentication error: " + e.getMessage(), OTPLogger.EmailError );
		        OTPServer.GetServer().SetMsg("Problem sending email, invalid username or password for email host authentication.");
			}
			throw e;								        
        }

        // Empty when every recipient was accepted.
        return badEmails;		
    }    
	
	public synchronized void TestHostConnection() throws Exception
    {
		try
        {
	        Session session = Session.getInstance(m_props, null);
	
	
	        SMTPTransport transport = (SMTPTransport) session.getTransport(m_bSSL ? "smtps" : "smtp");
	        try 
	        {
	        	// This only checks that a connection, and a login when required, succeeds; no
	        	// message is sent.
	        	if( m_bAuth )
					transport.connect( m_mailhost, m_username, m_password);
				else
					transport.connect();
								
			} 	
	        finally 
	        {
	        	transport.close();
	        }
        }
        catch( Exception e )
        {
			throw e;
        }
    }

}
