/*
 * Builds the XML for the publish options dialog from the session user's stored publishing
 * preferences. The constructor records the date range and turns the opening view name into a
 * fallback format code. CreateXML runs the base class first and then adds three things: flags on
 * the inherited action element, an "options" element holding each stored setting as an attribute,
 * and a "list" element of choice items. The choice items cover the format, size, increment,
 * day-count and grouping menus, the groups, the users already in the view and the other users
 * whose schedules the logged user may view. Nothing is cached between calls, so each call reads
 * preferences, custom fields and users afresh.
 */
package com.dalbetec.otserver.web.client.xmlgen;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPCustomField;
import com.dalbetec.otserver.db.objects.OTPPermissionSlip;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.iterators.OTPUserIterator;
import com.dalbetec.otserver.db.support.OTPName;
import com.dalbetec.otserver.db.objects.WebClientPublishPrefs;
import com.dalbetec.otserver.utils.OTPUtils;
import com.dalbetec.otserver.web.client.session.ClientSession;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PublishOptionsDialogDisplayGenerator extends DialogDisplayGenerator
{
	/**
	 * Start and end of the date range, written unchanged into the startdatetime and enddatetime
	 * attributes of the options element.
	 */
	private String			m_startDate;
	private String			m_endDate;
	/**
	 * Fallback format code taken from the view the dialog was opened from: 0 for day, 1 for week,
	 * 2 for month. These match the "value" of the Daily, Weekly and Monthly format list items. It
	 * is used only when the stored preference holds -1.
	 */
	private int				m_format;
	
	/**
	 * Attribute names read by the dialog. The first two go on the action element and the rest on
	 * the options element. Each name is paired with the constant's string exactly as written, so
	 * changing a value changes what the dialog must read.
	 */
	public static final String XML_CUSTOMACTIVE			= "customactive";
	public static final String XML_CONTACTSACTIVE		= "contactsactive";
	public static final String XML_STARTDATETIME 		= "startdatetime";
	public static final String XML_ENDDATETIME			= "enddatetime";
	public static final String XML_FORMAT				= "format";
	public static final String XML_SIZE					= "size";
	public static final String XML_INCREMENT			= "increment";
	public static final String XML_ORIENTATION			= "orientation";
	public static final String XML_SHOWATTENDEES		= "showattendees";
	public static final String XML_SHOWSTART			= "showstarttime";
	public static final String XML_SHOWENDTIME			= "showendtime";
	public static final String XML_SHOWLABEL			= "showlabel";
	public static final String XML_SHOWKEYWORD			= "showkeyword";
	public static final String XML_SHOWCONTACTS			= "showcontacts";
	public static final String XML_SHOWCONTACTSADDR		= "showcontactsaddr";
	public static final String XML_SHOWCONTACTSPH		= "showcontactsph";
	public static final String XML_SHOWCUSTOM			= "showcustom";
	public static final String XML_SHOWTOALCONTACTS		= "showcontacttotal";
	public static final String XML_SHOWTOTALATTENDEES	= "showattendeetotal";
	public static final String XML_SHOWTOTALPERSONONLY	= "showpersononlytotal";
	public static final String XML_SHOWDURATION			= "showduration";
	public static final String XML_SHOWSCHEDULEDBY		= "showscheduledby";
	public static final String XML_SHOWAGENDA			= "showagenda";
	public static final String XML_SHOWLINK				= "showlink";
	public static final String XML_SHOWPRIVATE			= "showprivate";
	public static final String XML_HEADERS				= "headers";
	public static final String XML_FOOTERS				= "footers";
	public static final String XML_USETEXTWRAP			= "eventtextwrap";
	public static final String XML_BACKGROUNDSHADING	= "backgroundshading";
	public static final String XML_REDUCEDSPACING		= "reducedspacing";
	public static final String XML_SHOWWEEKENDS			= "showweekends";
	public static final String XML_COLORTEXT			= "colortext";
	public static final String XML_COLORBULLET			= "colorbullet";
	public static final String XML_MAINHEADER			= "mainheader";
	public static final String XML_LEFTSUBHEADER		= "leftsubheader";
	public static final String XML_RIGHTSUBHEADER		= "rightsubheader";
	public static final String XML_LEFTMARGIN			= "leftmargin";
	public static final String XML_RIGHTMARGIN			= "rightmargin";
	public static final String XML_TOPMARGIN			= "topmargin";
	public static final String XML_BOTTOMMARGIN			= "bottommargin";
	public static final String XML_NAMESPERPAGE			= "namesperpage";
	public static final String XML_NUMDAYS				= "numdays";
	public static final String XML_GROUPBY				= "groupby";
	
	
	/**
	 * The view name must not be null, because equals is called on it. Any name other than the
	 * three checked falls back to 0, so an unknown view opens in the daily format.
	 */
	public PublishOptionsDialogDisplayGenerator(ClientSession session, String startdate, String enddate, String viewname)
	{
		super(session);
		
		m_startDate = startdate;
		m_endDate = enddate;
		if (viewname.equals( "OTPClientDay" ))
			m_format = 0;
		else if (viewname.equals( "OTPClientWeek" ))
			m_format = 1;
		else if (viewname.equals( "OTPClientMonth" ))
			m_format = 2;
		else
			m_format = 0;
	}
	
	/**
	 * Name the dialog expects for this generator's document.
	 */
	public String GetRootName()
	{
		return "puboptionsdialog";
	}

	public String GetDisplayName()
	{
		String name = OTPServer.GetServer().fAppName + " Publish Options";
		return name;
	}
	
	/**
	 * Path the dialog's form posts to.
	 */
	public String GetAction()
	{
		return "/otweb/OTPClientPublishOptions";
	}
	
	/**
	 * The base call comes first, and everything after it relies on the document element and
	 * m_actionElement already being in place.
	 */
	public void CreateXML(Document xmlDoc)
	{
		super.CreateXML(xmlDoc);
		
		Element rootE = xmlDoc.getDocumentElement();
		OTPCustomField field1 = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(1, (short) 1);
		OTPCustomField field2 = OTPServer.GetServer().GetDBAccess().GetOTPCustomField(2, (short) 1);
		// customactive is set only when custom fields 1 and 2 both exist and both have been
		// renamed from "Enter Name". In every other case the attribute is left off rather than set
		// to "false", unlike contactsactive, which is always written.
		if (field1 != null && !field1.GetName().equals("Enter Name") && field2 != null && !field2.GetName().equals("Enter Name"))
			m_actionElement.setAttribute(XML_CUSTOMACTIVE, "true");

		if (OTPServer.GetServer().ContactsActive())
			m_actionElement.setAttribute(XML_CONTACTSACTIVE, "true");
		else
			m_actionElement.setAttribute(XML_CONTACTSACTIVE, "false");
		
		// Every options attribute below reads from this object, and it is used without a null
		// check.
		WebClientPublishPrefs pubPrefs = GetPubPrefs();
		
		Element optionE = xmlDoc.createElement("options");
		rootE.appendChild(optionE);
		optionE.setAttribute(XML_STARTDATETIME, (m_startDate));
		optionE.setAttribute(XML_ENDDATETIME, (m_endDate));
		// A stored -1 means no format was saved, so the view-derived code is used. For example, a
		// -1 preference with the dialog opened from OTPClientWeek writes format "1".
		int format = pubPrefs.GetViewFormat();
		if (format == -1)
			format = m_format;
		optionE.setAttribute(XML_FORMAT, Integer.toString(format));
		optionE.setAttribute(XML_SIZE, Integer.toString(pubPrefs.GetViewSize()));
		optionE.setAttribute(XML_INCREMENT, Integer.toString(pubPrefs.GetViewIncrement()));
		// The day count is passed through as a string because the numdays list mixes numbers with
		// labels such as "Weekdays M-F". The stored value can match either kind of item.
		optionE.setAttribute(XML_NUMDAYS, pubPrefs.GetViewNumDays());
		// The orientation attribute carries "true" for portrait and "false" otherwise.
		optionE.setAttribute(XML_ORIENTATION, Boolean.toString(pubPrefs.Portrait()));
		optionE.setAttribute(XML_SHOWATTENDEES, Boolean.toString(pubPrefs.ShowAttendees()));
		optionE.setAttribute(XML_SHOWSTART, Boolean.toString(pubPrefs.ShowStartTime()));
		optionE.setAttribute(XML_SHOWENDTIME, Boolean.toString(pubPrefs.ShowEndTime()));
		optionE.setAttribute(XML_SHOWLABEL, Boolean.toString(pubPrefs.ShowLabel()));
		optionE.setAttribute(XML_SHOWKEYWORD, Boolean.toString(pubPrefs.ShowKeyword()));
		optionE.setAttribute(XML_SHOWCONTACTS, Boolean.toString(pubPrefs.ShowContacts()));
		optionE.setAttribute(XML_SHOWCONTACTSADDR, Boolean.toString(pubPrefs.ShowContactsAddr()));
		optionE.setAttribute(XML_SHOWCONTACTSPH, Boolean.toString(pubPrefs.ShowContactsPh()));
		optionE.setAttribute(XML_SHOWCUSTOM, Boolean.toString(pubPrefs.ShowCustomFields()));
		optionE.setAttribute(XML_SHOWTOALCONTACTS, Boolean.toString(pubPrefs.ShowTotalContacts()));
		optionE.setAttribute(XML_SHOWTOTALATTENDEES, Boolean.toString(pubPrefs.ShowTotalAttendees()));
		optionE.setAttribute(XML_SHOWTOTALPERSONONLY, Boolean.toString(pubPrefs.ShowTotalPersonOnly()));
		optionE.setAttribute(XML_SHOWDURATION, Boolean.toString(pubPrefs.ShowDuration()));
		optionE.setAttribute(XML_SHOWSCHEDULEDBY, Boolean.toString(pubPrefs.ShowScheduledBy()));
		optionE.setAttribute(XML_SHOWAGENDA, Boolean.toString(pubPrefs.ShowAgenda()));
		optionE.setAttribute(XML_SHOWLINK, Boolean.toString(pubPrefs.ShowLink()));
		optionE.setAttribute(XML_SHOWPRIVATE, Boolean.toString(pubPrefs.ShowPrivate()));
		optionE.setAttribute(XML_HEADERS, Boolean.toString(pubPrefs.Headers()));
		optionE.setAttribute(XML_FOOTERS, Boolean.toString(pubPrefs.Footers()));
		optionE.setAttribute(XML_USETEXTWRAP, Boolean.toString(pubPrefs.UseTextWrap()));
		optionE.setAttribute(XML_BACKGROUNDSHADING, Boolean.toString(pubPrefs.UseBackgroundShading()));
		optionE.setAttribute(XML_REDUCEDSPACING, Boolean.toString(pubPrefs.UseReducedSpacing()));
		optionE.setAttribute(XML_SHOWWEEKENDS, Boolean.toString(pubPrefs.ShowWeekends()));
		optionE.setAttribute(XML_COLORTEXT, Boolean.toString(pubPrefs.ColorText()));
		optionE.setAttribute(XML_COLORBULLET, Boolean.toString(pubPrefs.ColorBullet()));
		// Header texts and margins are passed through as the stored strings, without conversion.
		optionE.setAttribute(XML_MAINHEADER, pubPrefs.GetMainHeader());
		optionE.setAttribute(XML_LEFTSUBHEADER, pubPrefs.GetLeftSubHeader());
		optionE.setAttribute(XML_RIGHTSUBHEADER, pubPrefs.GetRightSubHeader());
		optionE.setAttribute(XML_LEFTMARGIN, pubPrefs.GetLeftMargin());
		optionE.setAttribute(XML_RIGHTMARGIN, pubPrefs.GetRightMargin());
		optionE.setAttribute(XML_TOPMARGIN, pubPrefs.GetTopMargin());
		optionE.setAttribute(XML_BOTTOMMARGIN, pubPrefs.GetBottomMargin());
		// Names per page and grouping are stored as integers. The groupby value is matched against
		// the groupby list items 0 to 2 below.
		optionE.setAttribute(XML_NAMESPERPAGE, Integer.toString(pubPrefs.GetNamesPerPage()));
		optionE.setAttribute(XML_GROUPBY, Integer.toString(pubPrefs.GetGroupBy()));
								
		// Each listitem carries three attributes: "type" names the menu it belongs to, "value" is
		// matched against the options attributes, and "display" is the label shown to the user.
		Element listE = xmlDoc.createElement("list");
		rootE.appendChild(listE);
		
		// Format choices 0 to 4. Codes 0 to 2 are the ones the constructor can choose, while
		// Planner and Detail List are reachable only through a stored preference or the user's
		// choice.
		Element listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "format");
		listItemE.setAttribute("value", "0");
		listItemE.setAttribute("display", "Daily");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "format");
		listItemE.setAttribute("value", "1");
		listItemE.setAttribute("display", "Weekly");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "format");
		listItemE.setAttribute("value", "2");
		listItemE.setAttribute("display", "Monthly");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "format");
		listItemE.setAttribute("value", "3");
		listItemE.setAttribute("display", "Planner");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "format");
		listItemE.setAttribute("value", "4");
		listItemE.setAttribute("display", "Detail List");
		listE.appendChild(listItemE);

		// Size codes 0 to 3, each paired with a page dimension label.
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "size");
		listItemE.setAttribute("value", "0");
		listItemE.setAttribute("display", "8.5x11");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "size");
		listItemE.setAttribute("value", "1");
		listItemE.setAttribute("display", "8.5x14");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "size");
		listItemE.setAttribute("value", "2");
		listItemE.setAttribute("display", "3.75x6.75");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "size");
		listItemE.setAttribute("value", "3");
		listItemE.setAttribute("display", "5.5x8.5");
		listE.appendChild(listItemE);

		// Increment values are minutes, so 60 is labelled "1 hour".
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "increment");
		listItemE.setAttribute("value", "10");
		listItemE.setAttribute("display", "10 min");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "increment");
		listItemE.setAttribute("value", "15");
		listItemE.setAttribute("display", "15 min");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "increment");
		listItemE.setAttribute("value", "30");
		listItemE.setAttribute("display", "30 min");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "increment");
		listItemE.setAttribute("value", "60");
		listItemE.setAttribute("display", "1 hour");
		listE.appendChild(listItemE);

		// Day counts 1 to 14 come first, then four named ranges whose value equals their label,
		// then 45, 60 and 90 days.
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "numdays");
		listItemE.setAttribute("value", "1");
		listItemE.setAttribute("display", "1 Day");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "numdays");
		listItemE.setAttribute("value", "2");
		listItemE.setAttribute("display", "2 Days");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "numdays");
		listItemE.setAttribute("value", "3");
		listItemE.setAttribute("display", "3 Days");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "numdays");
		listItemE.setAttribute("value", "4");
		listItemE.setAttribute("display", "4 Days");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "numdays");
		listItemE.setAttribute("value", "5");
		listItemE.setAttribute("display", "5 Days");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "numdays");
		listItemE.setAttribute("value", "6");
		listItemE.setAttribute("display", "6 Days");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "numdays");
		listItemE.setAttribute("value", "7");
		listItemE.setAttribute("display", "7 Days");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "numdays");
		listItemE.setAttribute("value", "8");
		listItemE.setAttribute("display", "8 Days");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "numdays");
		listItemE.setAttribute("value", "9");
		listItemE.setAttribute("display", "9 Days");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "numdays");
		listItemE.setAttribute("value", "10");
		listItemE.setAttribute("display", "10 Days");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "numdays");
		listItemE.setAttribute("value", "11");
		listItemE.setAttribute("display", "11 Days");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "numdays");
		listItemE.setAttribute("value", "12");
		listItemE.setAttribute("display", "12 Days");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "numdays");
		listItemE.setAttribute("value", "13");
		listItemE.setAttribute("display", "13 Days");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "numdays");
		listItemE.setAttribute("value", "14");
		listItemE.setAttribute("display", "14 Days");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "numdays");
		listItemE.setAttribute("value", "Weekdays M-F");
		listItemE.setAttribute("display", "Weekdays M-F");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "numdays");
		listItemE.setAttribute("value", "Full Week S-S");
		listItemE.setAttribute("display", "Full Week S-S");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "numdays");
		listItemE.setAttribute("value", "Full Week M-S");
		listItemE.setAttribute("display", "Full Week M-S");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "numdays");
		listItemE.setAttribute("value", "Full Month");
		listItemE.setAttribute("display", "Full Month");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "numdays");
		listItemE.setAttribute("value", "45");
		listItemE.setAttribute("display", "45 Days");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "numdays");
		listItemE.setAttribute("value", "60");
		listItemE.setAttribute("display", "60 Days");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "numdays");
		listItemE.setAttribute("value", "90");
		listItemE.setAttribute("display", "90 Days");
		listE.appendChild(listItemE);
		
		// Grouping codes 0 to 2 are written as separate items in the same list.
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "groupby");
		listItemE.setAttribute("value", "0");
		listItemE.setAttribute("display", "None");
		listE.appendChild(listItemE);

		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "groupby");
		listItemE.setAttribute("value", "1");
		listItemE.setAttribute("display", "Names Shown");
		listE.appendChild(listItemE);
		listItemE = xmlDoc.createElement("listitem");
		listItemE.setAttribute("type", "groupby");
		listItemE.setAttribute("value", "2");
		listItemE.setAttribute("display", "Groups");
		listE.appendChild(listItemE);
		// The group items are added with the logged user's name before the user items, so they
		// come before them in the list.
		String loggedUser = m_session.GetUsername();
		AddGroupList(xmlDoc, listE, loggedUser, false);
		
		
		// Every user already chosen for the view becomes a "viewedname" item carrying its group
		// name. A stored name that GetUser no longer finds, such as a user removed since the
		// preference was saved, is skipped.
		Vector namesShown = pubPrefs.GetNamesInView();
		Enumeration ne = namesShown.elements();
		while (ne.hasMoreElements())
		{
			String username = (String) ne.nextElement();
			OTPUser user = OTPServer.GetServer().GetUser(username);
			if (user == null)
				continue;
			listItemE = xmlDoc.createElement("listitem");
			listItemE.setAttribute("type", "viewedname");
			// For users already in the view, "value" carries the user's group name, not the
			// username, which goes in "display".
			listItemE.setAttribute("value", user.GetGroupName());
			listItemE.setAttribute("display", username);
			listE.appendChild(listItemE);
		}
		
		// A null server name turns off the server filter below, so users from every server are
		// considered.
		String serverName = m_Server.GetServerName();
		try {
			OTPUserIterator useriter = m_Server.GetDBAccess().GetOTPUserIterator(true, false);
			// The loop also stops early once the server reports Done, leaving the list with the
			// users added so far.
			while (useriter.hasMoreElements() && !OTPServer.GetServer().Done())
			{
				OTPUser otpUser = (OTPUser)useriter.nextElement();
				String username = otpUser.GetUserName();
				// The permission slip describes the logged user's access to this user's schedule.
				// It is fetched before the server check, so it is also looked up for users who are
				// then skipped.
				OTPPermissionSlip sessionuserSlip = OTPServer.GetServer().GetSharing(otpUser.GetName(), new OTPName(loggedUser, m_Server.GetServerName()));
				if (serverName != null && !otpUser.GetServerName().equals(serverName))
					continue;
				
				// A user already listed as a viewedname is not repeated as a resource, so each
				// user appears under at most one of the two types. The test compares the stored
				// username strings.
				if (sessionuserSlip.CanViewSchedule() && ! namesShown.contains(username))
				{
					listItemE = xmlDoc.createElement("listitem");
					listItemE.setAttribute("type", "resource");
					listItemE.setAttribute("value", otpUser.GetGroupName());
					listItemE.setAttribute("display", username);
					listE.appendChild(listItemE);
				}
			}
			useriter.close();
		}
		catch (Exception e)
		{
			// Any exception from the iterator, the sharing lookup or the DOM calls ends the loop.
			// It is logged at level 2, and the items appended so far stay in the list.
			OTPUtils.Log("Error getting users " + e.toString(), 2);
		}
	}

	
}
