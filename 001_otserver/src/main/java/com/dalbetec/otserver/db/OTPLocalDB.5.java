package com.dalbetec.otserver.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Settings live in one row of table otpserver, the row with id 0. Every getter and setter here
 * reads or writes only that row. Settings have no per-user or per-site copies.
 */
public class OTPLocalDB {

	/**
	 * A single static connection shared by every instance. It is not opened here and must be
	 * assigned before use. The setters check it for null and do nothing. The getters do not check
	 * it, so a null connection throws inside their try block and is only printed.
	 */
	public static Connection m_dbConnection = null;

	
	/**
	 * Returns the stored text color. Returns "" if the row is missing, the query fails or the
	 * connection is unset, because every exception is caught and printed, never rethrown.
	 */
	public String GetOnlineApptSchedTextColor() {
		String color = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			// execute returns true only when the statement yields a result set. So the else branch
			// logs that no result set came back; it does not fire on an SQL error, which throws
			// and goes to the catch block instead.
			if( stmt.execute( "select onlineapptschedtextcolor from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				// If row 0 is missing, rs.next() is false and the method returns its empty-string
				// default. The caller cannot tell that apart from a stored empty value or a failed
				// query.
				if( rs.next() )
					color = OTPSQLMgr.getString( rs, 1 );
				// The result set and statement are closed only on the normal path. If anything
				// above throws, control jumps to the catch block and neither is closed. The same
				// pattern holds in every method of this class.
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling text color statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( color );
	}

	/**
	 * Returns the stored input text family, or "" on a missing row or any failure, as with the
	 * other string getters.
	 */
	public String GetOnlineApptSchedInputTextFamily() {
		String family = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedinputtextfamily from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					family = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling input text family statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( family );
	}
	
	public String GetOnlineApptSchedInputTextColor() {
		String color = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedinputtextcolor from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					color = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling input text color statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( color );
	}
	
	
	/**
	 * Same single-column read of row 0 as the getters above. Only the column name and the log text
	 * differ.
	 */
	public String GetOnlineApptSchedButtonTextFamily() {
		String family = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedbuttontextfamily from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					family = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling button text family statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( family );
	}
	
	
	public String GetOnlineApptSchedButtonTextColor() {
		String color = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedbuttontextcolor from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					color = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling button text color statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( color );
	}
	
	
	public String GetOnlineApptSchedEventTextFamily() {
		String family = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedeventtextfamily from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					family = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling event text family statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( family );
	}
	
	
	public String GetOnlineApptSchedEventTextColor() {
		String color = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedeventtextcolor from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					color = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling event text color statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( color );
	}
	
	
	public String GetOnlineApptSchedBoldTextFamily() {
		String family = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedboldtextfamily from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					family = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling bold text family statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( family );
	}
	
	
	public String GetOnlineApptSchedBoldTextColor() {
		String color = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedboldtextcolor from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					color = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling bold text color statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( color );
	}
	
	
	public String GetOnlineApptSchedLinkTextFamily() {
		String family = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedlinktextfamily from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					family = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling link text family statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( family );
	}
	
	
	public String GetOnlineApptSchedLinkTextColor() {
		String color = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedlinktextcolor from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					color = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling link text color statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( color );
	}
	
	
	public String GetOnlineApptSchedTopbarLinkTextFamily() {
		String family = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedtopbarlinktextfamily from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					family = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling top bar link text family statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( family );
	}
	
	
	public String GetOnlineApptSchedTopbarLinkTextColor() {
		String color = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedtopbarlinktextcolor from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					color = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling top bar link text color statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( color );
	}
	
	
	public String GetOnlineApptSchedEventLinkTextFamily() {
		String family = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedeventlinktextfamily from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					family = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling event link text family statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( family );
	}
	
	
	public String GetOnlineApptSchedEventLinkTextColor() {
		String color = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedeventlinktextcolor from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					color = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling event link text color statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( color );
	}
	
	
	/**
	 * Returns the stored file name for the event email text. The local is named url but holds
	 * whatever the column contains. Returns "" on a missing row or any failure.
	 */
	public String GetOnlineApptSchedEventEmailTextFilename() {
		String url = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedeventemailtextfilename from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					url = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling event email text filename statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( url );
	}
	
	
	public String GetOnlineApptSchedEventChangedEmailTextFilename() {
		String url = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedeventchangedemailtextfilename from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					url = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling event changed email text filename statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( url );
	}
	
	
	public String GetOnlineApptSchedReminderEmailTextFilename() {
		String url = "";
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select onlineapptschedreminderemailtextfilename from otpserver where id = 0" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					url = OTPSQLMgr.getString( rs, 1 );
				rs.close();
				rs = null;
			} else
				Log( "Get online appointment scheduling reminder email text filename statement failed", 2 );
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( url );
	}
	
	
	/**
	 * Reads the flag with getBoolean. Under JDBC a SQL NULL reads as false, the same as a missing
	 * row or a failure, so false does not prove the flag was stored as off.
	 */
	public boolean GetOnlineApptSchedAutoReminder() {
		final String param = "onlineapptschedautoreminder";
		boolean bReminder = false;
		try {
			Statement stmt = m_dbConnection.createStatement();
			// The column name is a constant, so the concatenated query text is fixed.
			if (stmt.execute("select " + param + " from otpserver where id = 0")) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next())
					bReminder = rs.getBoolean(1);
				rs.close();
				rs = null;
			} else
				Log("Get online appointment scheduling auto reminder statement failed", 2);
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return (bReminder);
	}
	
	
	/**
	 * Returns the stored reminder time as an int. The unit is held in a separate column, read by
	 * GetOnlineApptSchedAutoReminderTimeUnits, so this value is only meaningful together with that
	 * one. A SQL NULL, a missing row and a failure all give 0.
	 */
	public int GetOnlineApptSchedAutoReminderTime() {
		final String param = "onlineapptschedautoremindertime";
		int seconds = 0;

		try {
			Statement stmt = m_dbConnection.createStatement();
			if (stmt.execute("select " + param + " from otpserver where id = 0")) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next())
					seconds = rs.getInt(1);
				rs.close();
				rs = null;
			} else
				Log("Get online appointment scheduling auto reminder time statement failed", 2);
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return (seconds);
	}
	
	
	/**
	 * Returns the stored unit code for the reminder time. What each code means is not defined
	 * here. NULL, a missing row and a failure all give 0, so 0 cannot be told apart from an error.
	 */
	public int GetOnlineApptSchedAutoReminderTimeUnits() {
		final String param = "onlineapptschedautoreminderunits";
		int unit = 0;

		try {
			Statement stmt = m_dbConnection.createStatement();
			if (stmt.execute("select " + param + " from otpserver where id = 0")) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next())
					unit = rs.getInt(1);
				rs.close();
				rs = null;
			} else
				Log("Get online appointment scheduling auto reminder time units statement failed", 2);
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return (unit);
	}
	
	
	/**
	 * Counts contacts whose enablelogin column equals 1. There is no else branch, so unlike the
	 * getters above a statement without a result set is not logged and 0 is returned silently. Any
	 * exception also gives 0.
	 */
	public int GetOSUserCount() {
		int count = 0;
		
		try {
			Statement stmt = m_dbConnection.createStatement();
			if( stmt.execute( "select count(id) from otpcontacts where enablelogin = 1" ) ) {
				ResultSet rs = stmt.getResultSet();
				if( rs.next() )
					count = rs.getInt( 1 );
				rs.close();
				rs = null;
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return( count );
	}

	
	/**
	 * Each setter writes one column of row 0 and returns nothing. If the connection is null it
	 * silently does nothing. If row 0 does not exist, the update matches no row and changes
	 * nothing without any signal, because the update count is ignored.
	 */
	public void SetAnnualCode(String code) {
		try {
			if( m_dbConnection != null ) {
				// The value is bound as a parameter rather than concatenated, so quotes or other
				// characters in the code are stored as given.
				PreparedStatement stmt = m_dbConnection.prepareStatement( "update otpserver set code = ? where id = 0" );
				stmt.setString( 1, code );
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Stores pw exactly as passed. Nothing in this method transforms it before the write.
	 */
	public void SetPassword(String pw) {
		try {
			if( m_dbConnection != null ) {
				PreparedStatement stmt = m_dbConnection.prepareStatement( "update otpserver set adminpw = ? where id = 0" );
				stmt.setString( 1, pw );
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	/**
	 * The boolean is stored as the literal 1 or 0. Only those two fixed strings are concatenated
	 * into the SQL, never caller text.
	 */
	public void SetLoginRequired(boolean bLoginReq) {
		try {
			if( m_dbConnection != null ) {
				String sLoginReq = bLoginReq ? "1" : "0";
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate( "update otpserver set adminloginreq = " + sLoginReq + " where id = 0" );
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	public void SetViewerName(String name) {
		try {
			if( m_dbConnection != null ) {
				PreparedStatement stmt = m_dbConnection.prepareStatement( "update otpserver set viewername = ? where id = 0" );
				stmt.setString( 1, name );
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	public void SetViewerPassword(String pw) {
		try {
			if( m_dbConnection != null ) {
				PreparedStatement stmt = m_dbConnection.prepareStatement( "update otpserver set viewerpw = ? where id = 0" );
				stmt.setString( 1, pw );
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	public void SetViewerLoginRequired(boolean bLoginReq) {
		try {
			if( m_dbConnection != null ) {
				String sLoginReq = bLoginReq ? "1" : "0";
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate( "update otpserver set viewerloginreq = " + sLoginReq + " where id = 0" );
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	public void SetCGIInterpreter(String name) {
		try {
			if( m_dbConnection != null ) {
				PreparedStatement stmt = m_dbConnection.prepareStatement( "update otpserver set cgiinterpreter = ? where id = 0" );
				stmt.setString( 1, name );
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	public void SetSMTPHost(String name) {
		try {
			if( m_dbConnection != null ) {
				PreparedStatement stmt = m_dbConnection.prepareStatement( "update otpserver set mailhostaddr = ? where id = 0" );
				stmt.setString( 1, name );
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * The port is taken and bound as a string. This method does no numeric check, so any text the
	 * caller passes is sent to the smtpport column.
	 */
	public void SetSMTPPort(String port) {
		try {
			if( m_dbConnection != null ) {
				PreparedStatement stmt = m_dbConnection.prepareStatement( "update otpserver set smtpport = ? where id = 0" );
				stmt.setString( 1, port );
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Writes the otemail column. The method name says SMTP email, but the column written is
	 * otemail.
	 */
	public void SetSMTPEmail(String email) {
		try {
			if( m_dbConnection != null ) {
				PreparedStatement stmt = m_dbConnection.prepareStatement( "update otpserver set otemail = ? where id = 0" );
				stmt.setString( 1, email );
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	public void SetSendFromName(String name) {
		try {
			if( m_dbConnection != null ) {
				PreparedStatement stmt = m_dbConnection.prepareStatement( "update otpserver set sendername = ? where id = 0" );
				stmt.setString( 1, name );
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	public void SetAuthReq(boolean bAuthReq) {
		try {
			if( m_dbConnection != null ) {
				String sAuthReq = bAuthReq ? "1" : "0";
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate( "update otpserver set authreq = " + sAuthReq + " where id = 0" );
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	public void SetSMTPUsername(String name) {
		try {
			if( m_dbConnection != null ) {
				PreparedStatement stmt = m_dbConnection.prepareStatement( "update otpserver set smtpusername = ? where id = 0" );
				stmt.setString( 1, name );
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * The parameter is named name but holds the SMTP password, which is written to smtppw
	 * unchanged.
	 */
	public void SetSMTPPassword(String name) {
		try {
			if( m_dbConnection != null ) {
				PreparedStatement stmt = m_dbConnection.prepareStatement( "update otpserver set smtppw = ? where id = 0" );
				stmt.setString( 1, name );
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Like the other boolean setters, this writes 1 or 0 into sslreq of row 0.
	 */
	public void SetSSLReq(boolean bSSLReq) {
		try {
			if( m_dbConnection != null ) {
				String sSSLReq = bSSLReq ? "1" : "0";
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate( "update otpserver set sslreq = " + sSSLReq + " where id = 0" );
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	public void SetSendEmailUpdates(boolean bSendUpdates) {
		try {
			if( m_dbConnection != null ) {
				String sSendUpdates = bSendUpdates ? "1" : "0";
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate( "update otpserver set sendupdates = " + sSendUpdates + " where id = 0" );
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	public void SetSendEmailAlerts(boolean bSendAlerts) {
		try {
			if( m_dbConnection != null ) {
				String sSendAlerts = bSendAlerts ? "1" : "0";
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate( "update otpserver set sendalerts = " + sSendAlerts + " where id = 0" );
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Writes the address into sendtoemail. This is a separate column from the sender address
	 * written by SetSMTPEmail.
	 */
	public void SetSendToEmail(String email) {
		try {
			if( m_dbConnection != null ) {
				PreparedStatement stmt = m_dbConnection.prepareStatement( "update otpserver set sendtoemail = ? where id = 0" );
				stmt.setString( 1, email );
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
}
