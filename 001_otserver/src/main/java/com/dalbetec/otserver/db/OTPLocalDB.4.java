package com.dalbetec.otserver.db;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Reads single settings from the otpserver table, always from the row whose id is 0. Each getter
 * opens its own Statement, reads one column and returns a default when anything goes wrong, so
 * callers cannot tell a failed read from a stored default value.
 */
public class OTPLocalDB {
    // member variables
	public static Connection m_dbConnection = null;

	// methods
	public int GetBackupStart() {
		int nBackupStart =0;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			// A SELECT yields a result set, so execute returns true here. The else branch only
			// logs and leaves the default in place.
			b = stmt.execute("select backupstart from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				// Only the first row is read. If no row has id 0, the method returns 0.
				if (rs.next()) {
					// JDBC getInt returns 0 for a SQL NULL, so a null column and a stored 0 look
					// the same to callers.
					nBackupStart = rs.getInt(1);
				}
				rs.close();
				rs = null;
			} else {
				// No exception is thrown in this branch, so the caller still receives the default
				// of 0.
				Log("Get backup start statement failed",2);
			}		
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}	

		// This is 0 when no row exists, the column is NULL, the statement gave no result set, or
		// an exception occurred.
		return nBackupStart;
	}




	/**
	 * Same pattern as GetBackupStart, but reads backupinterval. It returns 0 on any failure or a
	 * missing row.
	 */
	public int GetBackupInterval() {
		int nBackupInt =0;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select backupinterval from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					nBackupInt = rs.getInt(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get backup interval statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return nBackupInt;
	}




	/**
	 * Returns the backupdirectory column as converted by OTPSQLMgr.getString. It returns an empty
	 * string when no row has id 0 or when the read fails.
	 */
	public String GetBackupDirectory() {
		String dir = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select backupdirectory from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					dir = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get backup directory statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return dir;
	}




	/**
	 * Reads lastbackupmsg. The result is an empty string if the row is missing or the query fails.
	 */
	public String GetLastBackupMessage() {
		String msg = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select lastbackupmsg from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					msg = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get backup message statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return msg;
	}


	/**
	 * Reads webexpback. It falls back to 0 on failure, the same as the other integer getters.
	 */
	public int GetWebExportBack() {
		int nInt =0;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select webexpback from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					nInt = rs.getInt(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get web export back statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return nInt;

	}



	/**
	 * Reads webexpforward. It falls back to 0 on failure.
	 */
	public int GetWebExportForward() {
		int nInt =0;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select webexpforward from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					nInt = rs.getInt(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get web export forward statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return nInt;

	}


	/**
	 * Reads webexpinterval. It falls back to 0 on failure.
	 */
	public int GetWebExportInterval() {
		int nInt =0;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select webexpinterval from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					nInt = rs.getInt(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get web export interval statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return nInt;
	}


	/**
	 * Reads webexpdir through OTPSQLMgr.getString. It falls back to an empty string on failure.
	 */
	public String GetWebExportDirectory() {
		String dir = "";
		Statement stmt = null;
		boolean b = false;
		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select webexpdir from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					dir = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get web export directory statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return dir;
	}


	/**
	 * Reads webbuttonbardir. It falls back to an empty string on failure.
	 */
	public String GetWebButtonBarDirectory() {
		String dir = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select webbuttonbardir from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					dir = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get web button bar directory statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return dir;
	}

	/**
	 * Reads palmsyncback. It falls back to 0 on failure.
	 */
	public int GetPalmSyncBack() {
		int nInt =0;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select palmsyncback from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					nInt = rs.getInt(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get palm sync back statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return nInt;

	}



	/**
	 * Reads palmsyncforward. It falls back to 0 on failure.
	 */
	public int GetPalmSyncForward() {
		int nInt =0;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select palmsyncforward from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					nInt = rs.getInt(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get palm sync forward statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return nInt;

	}

	/**
	 * Reads loginfo as a boolean. The result is false when the row is missing, the query fails, or
	 * the column is NULL.
	 */
	public boolean GetLogInfo() {
		boolean bLogInfo = false;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select loginfo from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					// JDBC getBoolean returns false for a SQL NULL, so NULL and false cannot be
					// told apart.
					bLogInfo = rs.getBoolean(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get log info statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return bLogInfo;
	}


	/**
	 * Reads logwarning. It falls back to false on failure or NULL.
	 */
	public boolean GetLogWarning() {
		boolean bLogWarning = false;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select logwarning from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					bLogWarning = rs.getBoolean(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get log warning statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return bLogWarning;
	}


	/**
	 * Unlike the neighbouring log flags, this reads logemailinfo with getInt, so callers receive a
	 * number rather than a boolean. It falls back to 0.
	 */
	public int GetLogEmailInfo() {
		int nInt =0;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select logemailinfo from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					nInt = rs.getInt(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get log email info statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return nInt;

	}


	/**
	 * Reads logemailwarning as a boolean. It falls back to false.
	 */
	public boolean GetLogEmailWarning() {
		boolean bLogEmailWarning = false;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select logemailwarning from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					bLogEmailWarning = rs.getBoolean(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get log email warning statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return bLogEmailWarning;
	}


	/**
	 * Reads onlineapptschedowner. It falls back to an empty string on failure.
	 */
	public String GetOnlineApptSchedOwner() {
		String owner = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedowner from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					owner = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling owner statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return owner;
	}


	/**
	 * Reads onlineapptschedcompany. It falls back to an empty string on failure.
	 */
	public String GetOnlineApptSchedCompany() {
		String company = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedcompany from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					company = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling company statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return company;
	}


	/**
	 * Reads onlineapptschedcompanyphone. It falls back to an empty string on failure.
	 */
	public String GetOnlineApptSchedCompanyPhone() {
		String company = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedcompanyphone from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					company = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling company phone statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return company;
	}


	/**
	 * Reads onlineapptschedshowlabel. It falls back to false on failure or NULL.
	 */
	public boolean GetOnlineApptSchedShowLabel() {
		boolean bShowLabel = false;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedshowlabel from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					bShowLabel = rs.getBoolean(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling show label statement failed",2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return bShowLabel;
	}


	/**
	 * Reads onlineapptschedshowkeyword. It falls back to false on failure or NULL.
	 */
	public boolean GetOnlineApptSchedShowKeyword() {
		boolean bShowKeyword = false;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedshowkeyword from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					bShowKeyword = rs.getBoolean(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling show keyword statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return bShowKeyword;
	}


	/**
	 * Reads onlineapptschedurl. It falls back to an empty string on failure.
	 */
	public String GetOnlineApptSchedURL() {
		String url = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedurl from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					url = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling url statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return url;
	}





	/**
	 * Reads onlineapptschedwebsiteurl, a different column from GetOnlineApptSchedURL. It falls
	 * back to an empty string on failure.
	 */
	public String GetOnlineApptSchedWebsiteURL() {
		String url = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedwebsiteurl from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					url = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling website url statement failed",2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return url;
	}

	/**
	 * Reads onlineapptscheddefstarthour. A failure gives 0, which is indistinguishable from a
	 * stored hour of 0. The stored value is returned unchanged, with no range check.
	 */
	public int GetOnlineApptSchedDefStartHour() {
		int hour = 0;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptscheddefstarthour from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					hour = rs.getInt(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling start hour statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return hour;
	}


	/**
	 * Reads onlineapptscheddefstophour. A failure gives 0. Nothing here checks the stop hour
	 * against the start hour.
	 */
	public int GetOnlineApptSchedDefStopHour() {
		int hour = 0;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptscheddefstophour from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					hour = rs.getInt(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling stop hour statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return hour;
	}




	/**
	 * Reads onlineapptscheddisabled. A failure or NULL gives false.
	 */
	public boolean GetOnlineApptSchedDisabled() {
		boolean bDisabled = false;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptscheddisabled from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					bDisabled = rs.getBoolean(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling disabled statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return bDisabled;
	}


	/**
	 * Reads onlineapptschedlabelname. It falls back to an empty string on failure.
	 */
	public String GetOnlineApptSchedLabelName() {
		String name = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedlabelname from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					name = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling label name statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return name;
	}




	/**
	 * Reads onlineapptschedkeywordname. It falls back to an empty string on failure.
	 */
	public String GetOnlineApptSchedKeywordName() {
		String name = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedkeywordname from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					name = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling keyword name statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return name;
	}


	/**
	 * Reads onlineapptschedcutofftime as a bare integer. Its unit is stored separately and read by
	 * GetOnlineApptSchedCutoffTimeUnits, so callers need both values. It falls back to 0.
	 */
	public int GetOnlineApptSchedCutoffTime() {
		int seconds = 0;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedcutofftime from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					seconds = rs.getInt(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling cutoff time statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return seconds;
	}


	/**
	 * Reads onlineapptschedcutofftimeunits, which pairs with the cutoff time. It falls back to 0
	 * on failure.
	 */
	public int GetOnlineApptSchedCutoffTimeUnits() {
		int unit = 0;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedcutofftimeunits from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					unit = rs.getInt(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling cutoff time units statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return unit;
	}


	/**
	 * Reads onlineapptschedlogofilename. It falls back to an empty string on failure.
	 */
	public String GetOnlineApptSchedLogoFilename() {
		String url = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedlogofilename from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					url = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling logo filename statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return url;
	}


	/**
	 * Reads onlineapptschedloginlogofilename, a separate column from the main logo. It falls back
	 * to an empty string on failure.
	 */
	public String GetOnlineApptSchedLoginLogoFilename() {
		String url = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedloginlogofilename from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					url = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling login logo filename statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return url;
	}

	
	/**
	 * Reads onlineapptschedstartpage. It falls back to 0 on failure.
	 */
	public int GetOnlineApptSchedStartPage() {
		int page = 0;
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedstartpage from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					page = rs.getInt(1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling start page statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return page;
	}


	/**
	 * Reads onlineapptschedtopbarcolor as stored text. It falls back to an empty string on
	 * failure.
	 */
	public String GetOnlineApptSchedTopBarColor() {
		String color = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedtopbarcolor from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					color = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling top bar color statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return color;
	}

	/**
	 * The column name here is spelled onlineapptschedbckgndcolor, and it must match the table
	 * exactly. It falls back to an empty string on failure.
	 */
	public String GetOnlineApptSchedBackgroundColor() {
		String color = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedbckgndcolor from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					color = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling background color statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return color;
	}

	/**
	 * Reads onlineapptschedframecolor. It falls back to an empty string on failure.
	 */
	public String GetOnlineApptSchedFrameColor() {
		String color = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedframecolor from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					color = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling frame color statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return color;
	}


	/**
	 * Reads onlineapptschedtextfamily. It falls back to an empty string on failure.
	 */
	public String GetOnlineApptSchedTextFamily() {
		String family = "";
		Statement stmt = null;
		boolean b = false;

		try  {
			stmt = m_dbConnection.createStatement();
			b = stmt.execute("select onlineapptschedtextfamily from otpserver where id = 0");
			if (b) {
				ResultSet rs = stmt.getResultSet();
				if (rs.next()) {
					family = OTPSQLMgr.getString(rs,1);
				}
				rs.close();
				rs = null;
			} else {
				Log("Get online appointment scheduling text family statement failed", 2);
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return family;
	}

	
} // class
