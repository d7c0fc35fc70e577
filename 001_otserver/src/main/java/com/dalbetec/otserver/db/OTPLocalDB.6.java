package com.dalbetec.otserver.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

/**
 * Setters that write individual settings into the otpserver table through a
 * shared static database connection. Each setter checks that the connection
 * exists, runs one update statement, and closes the statement, printing any
 * exception it raises.
 */
public class OTPLocalDB
{
	/**
	 * This connection is static, so every OTPLocalDB instance writes through the same connection.
	 * While it is null, every setter silently does nothing.
	 */
	public static Connection m_dbConnection = null;

	public void SetServerVersion(String version)
	{
		try
		{
			// When there is no connection the call returns without any error, so callers cannot
			// tell a skipped write from a successful one.
			if (m_dbConnection != null)
			{
				// The value is bound as a parameter rather than concatenated, so quotes or other
				// SQL characters in the text are stored as they are.
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set serverversion = ? where id = 0");
				// String.valueOf turns a null argument into the four-character text "null", so a
				// null version is stored as that text, never as SQL NULL. The other string setters
				// behave the same way.
				stmt.setString(1, String.valueOf(version));
				// Only the row with id 0 is targeted. If that row does not exist, the update
				// changes zero rows. The count is not checked, so this case also passes silently.
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}		
		}
		catch (Exception ex)
		{
			// Exceptions are printed and swallowed, so a failed write never reaches the caller.
			// This holds for every setter in the class.
			ex.printStackTrace();
		}
	}	

	public void SetMaxFind(int nMax)
	{
		try
		{
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				// Only an int is concatenated here, so the SQL text can only gain digits and a
				// leading minus sign. For example, -5 yields "maxfind = -5". No range check is
				// made, so zero and negative values are written unchanged.
				stmt.executeUpdate("update otpserver set maxfind = " + Integer.toString(nMax) + " where id = 0");
				stmt.close();
				stmt = null;
			}		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}	

	public void SetMaxContactFind(int nMax)
	{
		try
		{
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate("update otpserver set maxcontactfind = " + Integer.toString(nMax) + " where id = 0");
				stmt.close();
				stmt = null;
			}		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}	

	public void SetBackupStart(int nNum)
	{
		try
		{
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate("update otpserver set backupstart = " + Integer.toString(nNum) + " where id = 0");
				stmt.close();
				stmt = null;
			}		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}	

	public void SetBackupInterval(int nNum)
	{
		try
		{
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate("update otpserver set backupinterval = " + Integer.toString(nNum) + " where id = 0");
				stmt.close();
				stmt = null;
			}		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}	

	public void SetBackupDirectory(String dir)
	{
		try
		{
			if (m_dbConnection != null)
			{
				// The directory text is stored as given, and nothing checks that the path exists.
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set backupdirectory = ? where id = 0");
				stmt.setString(1, String.valueOf(dir));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}	

	public void SetLastBackupMsg(String msg)
	{
		try
		{
			if (m_dbConnection != null)
			{
				// Each call overwrites the previous message, so only the latest backup message is
				// kept.
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set lastbackupmsg = ? where id = 0");
				stmt.setString(1, String.valueOf(msg));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}	

	public void SetWebExportBack(int nNum)
	{
		try
		{
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				// The count is written as given. Like the other numeric setters, it accepts
				// negative values.
				stmt.executeUpdate("update otpserver set webexpback = " + Integer.toString(nNum) + " where id = 0");
				stmt.close();
				stmt = null;
			}		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}	

	public void SetWebExportForward(int nNum)
	{
		try
		{
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate("update otpserver set webexpforward = " + Integer.toString(nNum) + " where id = 0");
				stmt.close();
				stmt = null;
			}		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}	

	public void SetWebExportInterval(int nNum)
	{
		try
		{
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate("update otpserver set webexpinterval = " + Integer.toString(nNum) + " where id = 0");
				stmt.close();
				stmt = null;
			}		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}	

	public void SetWebExportDirectory(String dir)
	{
		try
		{
			if (m_dbConnection != null)
			{
				// This value goes to the column webexpdir, which is shorter than the method name.
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set webexpdir = ? where id = 0");
				stmt.setString(1, String.valueOf(dir));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}	

	public void SetWebButtonBarDirectory(String dir)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set webbuttonbardir = ? where id = 0");
				stmt.setString(1, String.valueOf(dir));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}	

	public void SetPalmSyncBack(int nNum)
	{
		try
		{
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate("update otpserver set palmsyncback = " + Integer.toString(nNum) + " where id = 0");
				stmt.close();
				stmt = null;
			}		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}	

	public void SetPalmSyncForward(int nNum)
	{
		try
		{
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate("update otpserver set palmsyncforward = " + Integer.toString(nNum) + " where id = 0");
				stmt.close();
				stmt = null;
			}		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}	

	public void SetLogInfo(boolean bLog)
	{
		try
		{
			if (m_dbConnection != null)
			{
				// The boolean is stored as the number 1 or 0, unquoted. Readers of loginfo must
				// treat 1 as true.
				String sLog = (bLog == true) ? "1" : "0";
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate("update otpserver set loginfo = " + sLog + " where id = 0");
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}	

	public void SetLogWarning(boolean bLog)
	{
		try
		{
			if (m_dbConnection != null)
			{
				// This uses the same encoding as loginfo: 1 for true and 0 for false.
				String sLog = (bLog == true) ? "1" : "0";
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate("update otpserver set logwarning = " + sLog + " where id = 0");
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}	

	public void SetLogEmailInfo(int nLog)
	{
		try
		{
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				// Unlike the other log settings, this one takes an int rather than a boolean, so
				// any integer value, not just 0 or 1, is written as given.
				stmt.executeUpdate("update otpserver set logemailinfo = " + Integer.toString(nLog) + " where id = 0");
				stmt.close();
				stmt = null;
			}		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void SetLogEmailWarning(boolean bLog)
	{
		try
		{
			if (m_dbConnection != null)
			{
				// The flag is stored as an unquoted 1 or 0, matching loginfo and logwarning.
				String sLog = (bLog == true) ? "1" : "0";
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate("update otpserver set logemailwarning = " + sLog + " where id = 0");
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}	

	public void SetOnlineApptSchedOwner(String owner)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedowner = ? where id = 0");
				stmt.setString(1, String.valueOf(owner));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void SetOnlineApptSchedCompany(String company)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedcompany = ? where id = 0");
				stmt.setString(1, String.valueOf(company));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void SetOnlineApptSchedCompanyPhone(String company)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedcompanyphone = ? where id = 0");
				// The argument named company is written to the onlineapptschedcompanyphone column.
				stmt.setString(1, String.valueOf(company));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void SetOnlineApptSchedShowLabel(boolean bShowLabel)
	{
		try
		{
			if (m_dbConnection != null)
			{
				// This is the same 1/0 numeric encoding as the log flags, without the comparison
				// to true.
				String sShowLabel = (bShowLabel) ? "1" : "0";
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate("update otpserver set onlineapptschedshowlabel = " + sShowLabel + " where id = 0");
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}	
	
	public void SetOnlineApptSchedShowKeyword(boolean bShowKeyword)
	{
		try
		{
			if (m_dbConnection != null)
			{
				// The flag is stored as an unquoted 1 or 0.
				String sShowKeyword = (bShowKeyword) ? "1" : "0";
				Statement stmt = m_dbConnection.createStatement();
				stmt.executeUpdate("update otpserver set onlineapptschedshowkeyword = " + sShowKeyword + " where id = 0");
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}	
	
	public void SetOnlineApptSchedURL(String url)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedurl = ? where id = 0");
				stmt.setString(1, String.valueOf(url));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void SetOnlineApptSchedWebsiteURL(String url)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedwebsiteurl = ? where id = 0");
				stmt.setString(1, String.valueOf(url));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void SetOnlineApptSchedDefStartHour(int hour)
	{
		try
		{
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				// The hour is written as given, with no check that it lies in any range or comes
				// before the stop hour.
				stmt.executeUpdate("update otpserver set onlineapptscheddefstarthour = " + Integer.toString(hour) + " where id = 0");
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void SetOnlineApptSchedDefStopHour(int hour)
	{
		try
		{
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				// There is no check against the start hour, so a stop hour earlier than the start
				// hour is stored unchanged.
				stmt.executeUpdate("update otpserver set onlineapptscheddefstophour = " + Integer.toString(hour) + " where id = 0");
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void SetOnlineApptSchedDisabled(boolean bDisabled)
	{
		try
		{
			if (m_dbConnection != null)
			{
				String disabled = (bDisabled == true) ? "1" : "0";
				Statement stmt = m_dbConnection.createStatement();
				// Unlike the other flag setters, this one writes the 1 or 0 inside single quotes,
				// so the database receives a string literal rather than a number. Any conversion
				// to the column's type is left to the database.
				stmt.executeUpdate("update otpserver set onlineapptscheddisabled = '" + disabled + "' where id = 0");
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}  
	
	public void SetOnlineApptSchedLabelName(String name)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedlabelname = ? where id = 0");
				stmt.setString(1, String.valueOf(name));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}  
	
	public void SetOnlineApptSchedKeywordName(String name)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedkeywordname = ? where id = 0");
				stmt.setString(1, String.valueOf(name));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	} 
	
	public void SetOnlineApptSchedCutoffTime(int minutes)
	{
		try
		{
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				// The value is stored as a bare number, and its meaning depends on the units
				// written by SetOnlineApptSchedCutoffTimeUnits. The two columns are updated in
				// separate calls.
				stmt.executeUpdate("update otpserver set onlineapptschedcutofftime = " + Integer.toString(minutes) + " where id = 0");
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void SetOnlineApptSchedCutoffTimeUnits(int unit)
	{
		try
		{
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				// The unit code is stored as an integer with no validation of its range.
				stmt.executeUpdate("update otpserver set onlineapptschedcutofftimeunits = " + Integer.toString(unit) + " where id = 0");
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void SetOnlineApptSchedLogoFilename(String url)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedlogofilename = ? where id = 0");
				// The argument named url is stored in the logo filename column. A null argument
				// becomes the text "null".
				stmt.setString(1, String.valueOf(url));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void SetOnlineApptSchedLoginLogoFilename(String url)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedloginlogofilename = ? where id = 0");
				stmt.setString(1, String.valueOf(url));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void SetOnlineApptSchedStartPage(int page)
	{
		try
		{
			if (m_dbConnection != null)
			{
				Statement stmt = m_dbConnection.createStatement();
				// The page number is stored as a bare integer with no range check.
				stmt.executeUpdate("update otpserver set onlineapptschedstartpage = " + Integer.toString(page) + " where id = 0");
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void SetOnlineApptSchedTopBarColor(String color)
	{
		try
		{
			if (m_dbConnection != null)
			{
				// The color text is bound as a parameter, so its format is whatever the caller
				// supplies.
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedtopbarcolor = ? where id = 0");
				stmt.setString(1, String.valueOf(color));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void SetOnlineApptSchedBackgroundColor(String color)
	{
		try
		{
			if (m_dbConnection != null)
			{
				// The column name here is onlineapptschedbckgndcolor, which is abbreviated
				// differently from the method name.
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedbckgndcolor = ? where id = 0");
				stmt.setString(1, String.valueOf(color));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void SetOnlineApptSchedFrameColor(String color)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedframecolor = ? where id = 0");
				stmt.setString(1, String.valueOf(color));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void SetOnlineApptSchedTextFamily(String family)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedtextfamily = ? where id = 0");
				stmt.setString(1, String.valueOf(family));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void SetOnlineApptSchedTextColor(String color)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedtextcolor = ? where id = 0");
				stmt.setString(1, String.valueOf(color));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void SetOnlineApptSchedBoldTextFamily(String family)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedboldtextfamily = ? where id = 0");
				stmt.setString(1, String.valueOf(family));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void SetOnlineApptSchedBoldTextColor(String color)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedboldtextcolor = ? where id = 0");
				stmt.setString(1, String.valueOf(color));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void SetOnlineApptSchedInputTextFamily(String family)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedinputtextfamily = ? where id = 0");
				stmt.setString(1, String.valueOf(family));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void SetOnlineApptSchedInputTextColor(String color)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedinputtextcolor = ? where id = 0");
				stmt.setString(1, String.valueOf(color));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void SetOnlineApptSchedButtonTextFamily(String family)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedbuttontextfamily = ? where id = 0");
				stmt.setString(1, String.valueOf(family));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void SetOnlineApptSchedButtonTextColor(String color)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedbuttontextcolor = ? where id = 0");
				stmt.setString(1, String.valueOf(color));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void SetOnlineApptSchedEventTextFamily(String family)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedeventtextfamily = ? where id = 0");
				stmt.setString(1, String.valueOf(family));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void SetOnlineApptSchedEventTextColor(String color)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedeventtextcolor = ? where id = 0");
				stmt.setString(1, String.valueOf(color));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void SetOnlineApptSchedLinkTextFamily(String family)
	{
		try
		{
			if (m_dbConnection != null)
			{
				PreparedStatement stmt = m_dbConnection.prepareStatement("update otpserver set onlineapptschedlinktextfamily = ? where id = 0");
				stmt.setString(1, String.valueOf(family));
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

}
