/*
 * Sends plain-text e-mail over SMTP, or over SMTPS when SSL is chosen. It uses settings held in
 * fields and in a Properties object that SetMailInfo rebuilds. Each send or connection test
 * creates a fresh JavaMail Session from those properties, opens the transport, and closes it in a
 * finally block even when it fails. With authentication, the host, user name and password are
 * passed to connect; without it, the host is read from the properties. All public methods
 * synchronize on the instance, so a settings change never overlaps a send.
 */
package com.dalbetec.otserver.utils;

import com.dalbetec.otserver.OTPServer;
import com.sun.mail.smtp.SMTPTransport;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class OTPMailer
{

	private String m_mailhost;
	private boolean m_bAuth;
	private String m_username;
	private String m_password;
	private boolean m_bSSL;
	private OTPServer fServer;
	private Properties m_props;

	/**
	 * Constructor
	 * 
	 * @param server
	 * @param mailhost
	 * @param bAuth
	 * @param username
	 * @param password
	 * @param bSSL
	 */
	
	public OTPMailer( OTPServer server, String mailhost, boolean bAuth, String username, String password, boolean bSSL )
	{
		fServer = server;
	    SetMailInfo( mailhost, bAuth, username, password, bSSL );
	}
	
	public synchronized void SetMailInfo( String mailhost, boolean bAuth, String username, String password, boolean bSSL )
	{
		// make a copy of these parameters for later
		
		m_mailhost = mailhost;
		m_bAuth = bAuth;
		m_username = username;
		m_password = password;
		m_bSSL = bSSL;
		
		// now, prepare our mail properties
		
		m_props = new Properties();
		// The host property is set for the chosen protocol prefix, so connect() without arguments
		// finds it.
		m_props.put( "mail.smtp.host", m_mailhost );
		// When SSL is off, this writes the same key and value as the line above.
		m_props.put( "mail." + ( m_bSSL ? "smtps" : "smtp" ) + ".host", m_mailhost );
		
		if ( m_bAuth )
		{
			// Tells the transport to authenticate with the credentials later passed to connect.
			m_props.put("mail." + ( m_bSSL ? "smtps" : "smtp" ) + ".auth", "true" );
		}
		
		if ( m_bSSL )
		{
			// Stops the transport from waiting for the server's reply to QUIT when it closes.
			m_props.put("mail.smtps.quitwait", "false");
		}
	}
	
	public synchronized boolean Initialized()
	{
		// An empty host name counts as mail not being configured.
		if ( m_mailhost.length() > 0 )
			return true;
		
		return false;
	}

	/**
	 * @param from
	 * @param to
	 * @param subject
	 * @param text
	 * @param bBCCSender
	 * @throws Exception
	 */
	
	public synchronized void SendEMail( String from, String to, String subject, String text, boolean bBCCSender ) throws Exception
	{
        // Becomes the X-Mailer header, built from the server's application name.
        String mailer = fServer.fAppName + " Server";
        
        try
        {
	        Session session = Session.getInstance(m_props, null);
	        
	        Message msg = new MimeMessage(session);
	        
	        msg.setFrom( new InternetAddress( from ) );
	        // The recipient string is parsed non-strictly, so it may hold several addresses.
	        msg.setRecipients( Message.RecipientType.TO, InternetAddress.parse( to, false ) );
	        
	        if ( bBCCSender )
	        {
	        	// The sender is added as a blind copy so they also receive the message.
	        	msg.setRecipients( Message.RecipientType.BCC, InternetAddress.parse( from, false ) );
	        }
	        
	        msg.setSubject( subject );
	        msg.setText( text );
	        msg.setHeader( "X-Mailer", mailer );
	        msg.setSentDate( new Date() );

		        SMTPTransport t =
		            (SMTPTransport)session.getTransport(m_bSSL ? "smtps" : "smtp");

			        try {

			        	if ( m_bAuth )
			        	{
			        		t.connect(m_mailhost, m_username, m_password);
			        	}
			        	else
			        	{
			        		t.connect();
			        	}
				        
				        // Delivers to every TO and BCC address set above.
				        t.sendMessage(msg, msg.getAllRecipients());                        	
			        }
			        finally
			        {
			            	t.close();
			        }
        }
        catch ( Exception e )
        {
     		throw ( e );
        }
	}
	
	/**
	 * Checks the current settings without sending anything by opening and closing a connection,
	 * and passes on whatever connect throws.
	 */
	public synchronized void TestHostConnection() throws Exception
	{
        try
        {
	        Session session = Session.getInstance(m_props, null);
	        
		    SMTPTransport t =
		            (SMTPTransport)session.getTransport(m_bSSL ? "smtps" : "smtp");

			        try
			        {
			        	if ( m_bAuth )
			        	{
			        		t.connect(m_mailhost, m_username, m_password);
			        	}
			        	else
			        	{
				        	t.connect();
			        	}
			        }
			        finally
			        {
			            	t.close();
			        }
        }
        catch ( Exception e )
        {
     		throw ( e );
        }
	}
}
