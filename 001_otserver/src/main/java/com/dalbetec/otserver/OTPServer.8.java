package com.dalbetec.otserver;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.dalbetec.otserver.client.OTPConnectedUser;
import com.dalbetec.otserver.db.OTPLocalDB;
import com.dalbetec.otserver.db.iterators.OTPCategoryIterator;
import com.dalbetec.otserver.db.iterators.OTPGroupIterator;
import com.dalbetec.otserver.db.iterators.OTPKeywordIterator;
import com.dalbetec.otserver.db.iterators.OTPLabelIterator;
import com.dalbetec.otserver.db.iterators.OTPUserIterator;
import com.dalbetec.otserver.db.objects.OTPCategory;
import com.dalbetec.otserver.db.objects.OTPContact;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.db.objects.OTPLabel;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.settings.PalmSyncSettings;
import com.dalbetec.otserver.settings.SSLSettings;
import com.dalbetec.otserver.settings.WebExportSettings;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.apptsched.registrant.OnlineRegistrantManager;
import com.dalbetec.otserver.web.apptsched.session.OnlineSessionManager;
import com.dalbetec.otserver.web.client.session.ClientSessionManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import org.w3c.jigsaw.auth.AuthRealm;
import org.w3c.jigsaw.auth.AuthUser;
import org.w3c.jigsaw.auth.RealmsCatalog;
import org.w3c.jigsaw.http.httpd;
import org.w3c.tools.resources.InvalidResourceException;
import org.w3c.tools.resources.ResourceReference;

public class OTPServer extends Thread
{
	public String GetZonesMenu( String zonename )
	{
		StringBuffer tmpmenu = new StringBuffer( 128 );

		String[] zones = TimeZone.getAvailableIDs();

		TreeSet<String> sortedZones = new TreeSet<String>();
		for (int i = 0; i < zones.length; ++i)
		{
			sortedZones.add( zones[i] );
		}

		Iterator zi = sortedZones.iterator();
		while ( zi.hasNext() )
		{
			String curzone = (String)zi.next();
			if ( curzone.equals( zonename ) )
				tmpmenu.append( "\n<OPTION SELECTED>" );
			else
				tmpmenu.append( "\n<OPTION>" );
			tmpmenu.append( OTPUtils.EncodeForHTML( curzone ) );
			tmpmenu.append( "</OPTION>" );

		}

		return( tmpmenu.toString() );

	}

	public String GetExportMenu()
	{
		/* Generate the menu */
		StringBuffer tmpmenu = new StringBuffer( 128 );

		tmpmenu.append( "\n<OPTION SELECTED>All</OPTION>" );

		try
		{
			OTPUserIterator useriter = GetDBAccess().GetOTPUserIterator( true, false );

			String serverName = GetServerName();

			while ( useriter.hasMoreElements() )
			{
				OTPUser myUser = (OTPUser)useriter.nextElement();

				if (serverName == null || myUser.GetServerName().equals( serverName ))
				{
					String username = myUser.GetUserName();

					tmpmenu.append( "\n<OPTION>" );
					tmpmenu.append( username );
					tmpmenu.append( "</OPTION>" );
				}
			}
			useriter.close();
		} catch ( Exception e )
		{
			Log( "Error getting users for menu " + e.toString(), 2 );
		}

		fExportMenu = tmpmenu.toString();

		return ( fExportMenu );

	}

	public String GetDefaultExportName()
	{
		String exportname = new String( "Export" );

		Calendar today = Calendar.getInstance( GetTimeZone() );
		exportname = exportname + ( ( today.get( Calendar.MONTH ) + 1 ) )
		               + today.get( Calendar.DAY_OF_MONTH ) + today.get( Calendar.HOUR_OF_DAY )
		               + today.get( Calendar.MINUTE );

		return ( exportname );

	}

	public String GetGroupsMenu( String nameselected, boolean bUseAll, boolean bUseSelectName )
	{
		/* Generate the menu */
		StringBuffer tmpmenu = new StringBuffer( 128 );

		boolean selectFirstName = (nameselected.length() == 0);

		if ( selectFirstName )
		{
			if ( bUseAll )
				tmpmenu.append( "\n<OPTION SELECTED>All</OPTION>" );
			else if ( bUseSelectName )
				tmpmenu.append( "\n<OPTION SELECTED>Select Name</OPTION>" );
			else
				tmpmenu.append( "\n<OPTION SELECTED>None</OPTION>" );
		}
		else
		{
			if ( bUseAll )
				tmpmenu.append( "\n<OPTION>All</OPTION>" );
			else if ( !bUseSelectName )
				tmpmenu.append( "\n<OPTION>None</OPTION>" );
		}

		int userindex = 1;

		try
		{
			OTPGroupIterator useriter = GetDBAccess().GetOTPGroupIterator( true, false );

			while ( useriter.hasMoreElements() )
			{
				OTPUser myUser = (OTPUser)useriter.nextElement();

				String username = myUser.GetUserName();

				if ( username.equals( nameselected ) )
					tmpmenu.append( "\n<OPTION SELECTED>" );
				else
					tmpmenu.append( "\n<OPTION>" );
				tmpmenu.append( OTPUtils.EncodeForHTML( username ) );
				tmpmenu.append( "</OPTION>" );
				userindex++;
			}
			useriter.close();
		} catch ( Exception e )
		{
			Log( "Error getting groups for menu " + e.toString(), 2 );
		}

		return ( tmpmenu.toString() );

	}

	public Vector<OTPConnectedUser> GetConnectedUsers()
	{
		Vector<OTPConnectedUser> userList;
		synchronized( fConnectedUsers )
		{
			userList = new Vector<OTPConnectedUser>( fConnectedUsers );
		}

		return userList;
	}

	/**
	 * Create the menu used to choose a category.  If bForDefault is true,
	 *  the menu is to be used for selecting a default category.  Otherwise
	 *  it is used for filtering and starts with an "All" item.
	 */
	public String GetCategoryMenu( boolean bForDefault )
	{
		/* Generate the menu */
		StringBuffer tmpmenu = new StringBuffer( 128 );
		boolean bDefault = false;

		try
		{
			OTPCategoryIterator catiter = GetDBAccess().GetOTPCategoryIterator( true );
			while ( catiter.hasMoreElements() )
			{
				OTPCategory myCat = (OTPCategory)catiter.nextElement();
				if ( !myCat.IsDeleted() )
				{
					String name = myCat.GetName();

					if ( !myCat.IsDefault() || !bForDefault )
					{
						tmpmenu.append( "\n<OPTION>" );
					}
					else
					{
						bDefault = true;
						tmpmenu.append( "\n<OPTION SELECTED>" );
					}
					tmpmenu.append( OTPUtils.EncodeForHTML( name ) );
					tmpmenu.append( "</OPTION>" );
				}
			}
			catiter.close();
		} catch ( Exception e )
		{
			Log( "Error getting categories for menu " + e.toString(), 2 );
		}

		if ( bDefault )
			tmpmenu.insert( 0, "\n<OPTION>None</OPTION>" );
		else
		{
			if ( bForDefault )
				tmpmenu.insert( 0, "\n<OPTION SELECTED>None</OPTION>" );
			else
				tmpmenu.insert( 0, "\n<OPTION SELECTED>All</OPTION>" );

		}

		return ( tmpmenu.toString() );

	}

	/**
	 * Generate the keywords menu.  If bDrop is true,
	 * include a "None" item, to support the case where no keyword is selected.
	 */
	public String GetKeywordsMenu( boolean bDrop )
	{
		StringBuffer tmpmenu = new StringBuffer( 128 );

		try
		{
			OTPKeywordIterator keyiter = GetDBAccess().GetOTPKeywordIterator( true );
			while ( keyiter.hasMoreElements() )
			{
				OTPKeyword myKeyword = (OTPKeyword)keyiter.nextElement();
				if ( !myKeyword.IsDeleted() )
				{
					String name = myKeyword.GetName();

					tmpmenu.append( "\n<OPTION value=" );
					tmpmenu.append( Integer.toString( myKeyword.GetUniqueID() ) );
					tmpmenu.append( ">" ); //$NON-NLS-1$
					tmpmenu.append( OTPUtils.EncodeForHTML( name ) );
					tmpmenu.append( "</OPTION>" ); //$NON-NLS-1$
				}
			}
			keyiter.close();
		} catch ( Exception e )
		{
			Log( "Error getting keywords for menu " + e.toString(), 2 );
		}

		if ( bDrop )
			tmpmenu.insert( 0, "\n<OPTION value=0 SELECTED>None</OPTION>" ); //$NON-NLS-1$

		return ( tmpmenu.toString() );

	}

	/**
	 * Generate the labels menu.  If bDrop is true,
	 * include a "None" item, to support the case where no label is selected.
	 */
	public String GetLabelsMenu( boolean bDrop )
	{
		StringBuffer tmpmenu = new StringBuffer( 128 );

		try
		{
			OTPLabelIterator labeliter = GetDBAccess().GetOTPLabelIterator( true );
			while ( labeliter.hasMoreElements() )
			{
				OTPLabel myLabel = (OTPLabel)labeliter.nextElement();
				if ( !myLabel.IsDeleted() )
				{
					String name = myLabel.GetName();

					tmpmenu.append( "\n<OPTION value=" );
					tmpmenu.append( Integer.toString( myLabel.GetUniqueID() ) );
					tmpmenu.append( ">" ); //$NON-NLS-1$
					tmpmenu.append( OTPUtils.EncodeForHTML( name ) );
					tmpmenu.append( "</OPTION>" ); //$NON-NLS-1$
				}
			}
			labeliter.close();
		} catch ( Exception e )
		{
			Log( "Error getting lables for menu " + e.toString(), 2 );
		}

		if ( bDrop )
			tmpmenu.insert( 0, "\n<OPTION value=0 SELECTED>None</OPTION>" ); //$NON-NLS-1$

		return ( tmpmenu.toString() );

	}

	public void SetWebExportSettings( WebExportSettings newSettings )
	{
		GetDBAccess().SetWebExportBack( newSettings.GetExportBack() );
		GetDBAccess().SetWebExportForward( newSettings.GetExportForward() );
		GetDBAccess().SetWebExportInterval( newSettings.GetExportInterval() );
		GetDBAccess().SetWebExportDirectory( newSettings.GetExportDirectory() );
		GetDBAccess().SetWebButtonBarDirectory( newSettings.GetButtonBarDirectory() );
	}

	public WebExportSettings GetWebExportSettings()
	{
		fWebExportSettings = new WebExportSettings( GetDBAccess().GetWebExportBack(),
		        GetDBAccess().GetWebExportForward(), GetDBAccess().GetWebExportInterval(),
		        GetDBAccess().GetWebExportDirectory(),
		        GetDBAccess().GetWebButtonBarDirectory() );
		return ( fWebExportSettings );

	}

	public File GetCalendarExportFile( String saveName )
	{
		String exportDirectory = GetDBAccess().GetWebExportDirectory();
		File eventdir = null;

		if ( exportDirectory.length() == 0 )
		{
			eventdir = new File( GetServer().GetJigsawServer().getRootDirectory(),
			        "WWW/cgi-bin/Calendars/Databases/" + saveName );
		}
		else
		{
			eventdir = new File( exportDirectory + saveName );
		}

		return ( eventdir );

	}

	public File GetButtonBarExportFile( String saveName )
	{
		String bbDirectory = GetDBAccess().GetWebButtonBarDirectory();
		File bbdir = null;

		if ( bbDirectory.length() == 0 )
		{
			bbdir = new File( fJigsawServer.getRootDirectory(), "WWW/Calendar/" + saveName );
		}
		else
		{
			bbdir = new File( bbDirectory + saveName );
		}

		return ( bbdir );

	}

	public void WriteCalendarButtonBarPage()
	{
		byte[] content = (byte[])null;

		try
		{
			File inf = new File( fJigsawServer.getRootDirectory(), "WWW/Calendar/buttonbartmpl.html" );
			String template = OTPUtils.StringFromFile( inf );

			m_CalendarButtonBarMenu = GetNamesMenu( "", false, true, true, true, false, null );
			template = OTPUtils.ReplaceToken( template, "|[namesmenu]|",
			        m_CalendarButtonBarMenu );
			TimeZone tz = GetTimeZone();
			String timeZoneString = OTPUtils.GetTimezoneID( tz );
			template = OTPUtils.ReplaceToken( template, "|[ZONE]|", timeZoneString );

			File tmplout = new File( fJigsawServer.getRootDirectory(), "WWW/Calendar/buttonbar.html" );
			FileOutputStream tmplouts = new FileOutputStream( tmplout );
			content = new byte[template.length()];
			content = template.getBytes();

			tmplouts.write( content );
			tmplouts.close();

		} catch ( IOException e )
		{
			Log( "Failure in WriteCalendarButtonBarPage " + e, 2 );
		}
	}

	/**
	 * ExportEventData cycles through all of the users, and has each
	 *  one that is set for export write it's own calendar file.
	 */
	public void ExportEventData()
	{
		WebExportSettings websettings = GetWebExportSettings();

		try
		{
			OTPUserIterator useriter = GetDBAccess().GetOTPUserIterator( false, false );
			while ( useriter.hasMoreElements() && !Done() )
			{

				OTPUser myUser = (OTPUser)useriter.nextElement();
				if ( myUser.ExportEvents() )
				{
					myUser.ExportEventData( websettings.GetExportStart(), websettings
					        .GetExportEnd() );
				}
			}
			useriter.close();
		} catch ( Exception e )
		{
			Log( "Error getting users for export " + e.toString(), 2 );
		}
	}

	/**
	 * UpdateCalendarExportFiles rewrites the given user's calendar file
	 *  but only if it's currently marked as being exported.
	 */
	public void UpdateCalendarExportFiles( OTPName name )
	{
		OTPUser user = GetUser( name.GetUserName(), name.GetServerName() );
		if ( user.ExportEvents() )
		{
			try
			{
				FileOutputStream infs = user.CreateCalendarExportFile();
				// Clean up.
				infs.close();
			} catch ( IOException e )
			{
				Log( "Error creating event export file: " + e, 2 );
			}
		}
	}
	
	public void SetPalmSyncSettings( PalmSyncSettings newSettings )
	{
		GetDBAccess().SetPalmSyncBack( newSettings.GetSyncBack() );
		GetDBAccess().SetPalmSyncForward( newSettings.GetSyncForward() );

		// If the HotSync Manager is currently active, restart it with the
		// new settings...
		if ( PalmSyncActive() )
			ActivatePalmSync();
	}

	// Returns the current PalmSyncSettings
	public PalmSyncSettings GetPalmSyncSettings()
	{
		m_palmSyncSettings = new PalmSyncSettings( GetDBAccess().GetPalmSyncBack(),
		        GetDBAccess().GetPalmSyncForward() );
		return ( m_palmSyncSettings );

	}

	public void SetSSLSettings( SSLSettings newSettings )
	{
		synchronized ( m_sslSettings )
		{
			m_sslSettings = newSettings;
		}

		synchronized ( fServerProperties )
		{
			fServerProperties.put( "sslkeystore", Boolean.toString( newSettings.Keystore() ) );
			fServerProperties.put( "sslactive", Boolean.toString( newSettings.Active() ) );
			fServerProperties.put( "sslsitename", newSettings.GetSiteName() );
			fServerProperties.put( "sslcompany", newSettings.GetCompany() );
			fServerProperties.put( "sslorgunit", newSettings.GetOrg() );
			fServerProperties.put( "sslcity", newSettings.GetCity() );
			fServerProperties.put( "sslstate", newSettings.GetState() );
			fServerProperties.put( "sslcountry", newSettings.GetCountry() );
			fServerProperties.put( "sslpassword", newSettings.GetPassword() );

			fSettingsDirty = true;
		}
	}

	// Returns the current SSLSettings
	public SSLSettings GetSSLSettings()
	{
		synchronized ( m_sslSettings )
		{
			return( m_sslSettings );
		}
	}

	public void DropInactiveOnlineSessions()
	{
		if ( fOnlineSchedManager != null )
		{
			fOnlineSchedManager.CheckOnlineSessions();
		}

		if ( fOnlineRegManager != null )
		{
			fOnlineRegManager.CheckOnlineRegistrations();
		}
	}

	public OnlineSessionManager GetOnlineSchedManager()
	{
		return fOnlineSchedManager;
	}

	public OnlineRegistrantManager GetOnlineRegManager()
	{
		return fOnlineRegManager;
	}

	public OTPContact CheckOnlineSchedulingLogin( String email, String password )
	{
		OTPContact contact = GetDBAccess().GetContactByEmail( email );
		if ( contact != null )
		{
			if ( contact.GetPassword().isEmpty() )
				contact = null;				// If no password...then we can't process this...
			else if ( !contact.GetPassword().equals( password ) )
				contact = null;				// Password's must be equal...
		}

		return( contact );
	}

    // This function simply tells us if the limit has been
    // reached for the number of online scheduling user's allowed.

	public boolean OSLimitReached()
	{
		int maxUsers = GetMaxOSUsers();

		if ( maxUsers == 99999 )
			return( false );

		int numOSUsers = GetDBAccess().GetOSUserCount();

		// If the current number of OS Users is less than the max
		// allowed return(false) (Not_Limit_Reached) else...
		if ( numOSUsers < maxUsers )
			return( false );
		else
			return( true );
	}

	public void DropInactiveWebSessions()
	{
		if ( fWebClientManager != null )
		{
			fWebClientManager.CheckClientSessions();
		}
	}

	public ClientSessionManager GetWebClientManager()
	{
		return fWebClientManager;
	}

	public int CheckClientLogin( String username, String password )
	{
		OTPUser user = GetUser( username );

		if (( user == null ) || !user.IsVisible() || !user.GetUserType().equals("Person"))
			return( 0 );

		if ( !user.GetUserName().equals(username) )
			return( 0 );

		if ( WasDemo() )
			return( 0 );

		String currentPassword = user.GetPassword();
		if ( currentPassword.equals(password) )
			return( 1 );

		// We need to fail if the password is not an exact match, but we could
		// use a special value (2) to indicate that login is not required for
		// this user.
		if ( currentPassword.length() <= 0 )
		{
			return( 2 );
		}

		return( 0 );

	}

	/**
	 * Update the Jigsaw login and password, and the login requirement.
	 * Get these information from our database
	 **/
	public void UpdateJigsawSettings()
	{
		Log("Updating password.", 0);
		String password = fDBAccess.GetPassword();
		if (password.length() > 0)
		{
			if (!ChangeJigsawPasswords(password))
			{
				Log("Unable to restore admin password", 1);
			}
		}

		Log("Updating login requirement.", 0);
		boolean bLoginReq = fDBAccess.GetLoginRequired();
		if (!SetServerIsLoginRequired(bLoginReq))
		{
			Log("Unable to restore admin login requirement", 1);
		}

		Log("Updating web viewer name.", 0);
		String name		= fDBAccess.GetViewerName();
		password		= fDBAccess.GetViewerPassword();

		if ((name.length() > 0) && (password.length() > 0))
		{
			if (!ChangeWebViewerName(GetWebViewerUserName(), name, password))
			{
				Log("Unable to restore web viewer name", 1);
			}
		}
		else if (password.length() > 0)
		{
			name = GetWebViewerUserName();
			if (!ChangeWebViewerPassword(GetWebViewerUserName(), password))
			{
				Log("Unable to restore web viewer password", 1);
			}
		}

		Log("Updating web viewer login requirement.", 0);
		bLoginReq = fDBAccess.GetViewerLoginRequired();
		if (!SetWebViewerIsLoginRequired(bLoginReq))
		{
			Log("Unable to restore web viewer login requirement", 1);
		}
	}

	/**
	 * Retrieve the Jigsaw server admin password.
	 **/
	public String GetServerAdminPassword()
	{
		String sPassword = "";

		// Gain access to the realms catalog & retrieve the Admin user's password...
		RealmsCatalog catalog = GetJigsawServer().getRealmsCatalog();

		if ( catalog != null )
		{
			ResourceReference realmRef = catalog.loadRealm( "Admin" );
			if ( realmRef != null )
			{
				try
				{
					AuthRealm realm = (AuthRealm) realmRef.lock();

					ResourceReference userRef = realm.loadUser( "Admin" );
					if ( userRef != null )
					{
						try
						{
							AuthUser user = (AuthUser) userRef.lock();
							sPassword = user.getPassword();
						}
						catch ( InvalidResourceException ex )
						{
							OTPUtils.Log( "Invalid user Admin, unable to retrieve password.", 2 );
						}
						finally
						{
							userRef.unlock();
						}
					}
					else
					{
						OTPUtils.Log( "Missing user Admin, unable to retrieve password.", 2 );
					}
				}
				catch ( InvalidResourceException ex )
				{
					OTPUtils.Log( "Invalid realm Admin, unable to retrieve password.", 2 );
				}
				finally
				{
					realmRef.unlock();
				}
			}
			else
			{
				OTPUtils.Log( "Missing realm Admin, unable to retrieve password.", 2 );
			}
		}
		else
		{
			OTPUtils.Log( "No catalog for http server!  Unable to access passwords.", 2 );
		}

		return( sPassword );
	}

	/**
	 * Sets the Jigsaw admin password.
	 **/
	public boolean StoreJigsawPasswords(String serverAdmin)
	{
		boolean status = false;

		if ( ChangeJigsawPasswords(serverAdmin) )
		{
			fDBAccess.SetPassword(serverAdmin);
			status = true;
		}

		return status;
	}

	private OTPLocalDB              fDBAccess               = null;

	private httpd                   fJigsawServer           = null;

	private ClientSessionManager    fWebClientManager       = null;
	private OnlineSessionManager    fOnlineSchedManager     = null;
	private OnlineRegistrantManager fOnlineRegManager       = null;

	private Properties              fServerProperties;

	private boolean                 fSettingsDirty          = false;

	private Vector<OTPConnectedUser>      fConnectedUsers   = null;

	private WebExportSettings       fWebExportSettings      = null;
	private PalmSyncSettings        m_palmSyncSettings      = null;
	private SSLSettings             m_sslSettings           = null;

	private String                  fExportMenu             = null;
	private String                  m_CalendarButtonBarMenu = null;
}
