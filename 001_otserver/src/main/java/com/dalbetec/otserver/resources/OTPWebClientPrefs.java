/*
 * Serves a web form for viewing and changing the web client preferences of one user or group, as a
 * Jigsaw PostableFrame. A GET parses the query string into the username, groupname, selection and
 * viewname fields, then generateForm() checks registration, web client and busy state before
 * filling an HTML template either with fixed defaults or with the stored WebClientPrefs of the
 * chosen account. A POST (handle) reads the submitted form, converts 12-hour times to minutes or
 * hours and checkbox sets to '1'/'0' strings, writes them into the account's WebClientPrefs, asks
 * the server to store them, and re-renders the same form with a status message. The request
 * handlers and the form builder share state only through the instance fields, and the two handlers
 * are synchronized on the instance, so one request cannot overwrite those fields while another is
 * rendering.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.objects.WebClientPrefs;
import com.dalbetec.otserver.utils.OTPHtmlGenerator;
import com.dalbetec.otserver.utils.OTPUtils;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

/**
 * OTPWebClientPrefs class, provides a URL text handler for changing webclient preferences
 */
public class OTPWebClientPrefs extends org.w3c.jigsaw.frames.PostableFrame {

	/** 
	 * Registration attribute
	 */
	protected static int ATTR_NAME = -1;

	/**
	 * Name of the user whose prefs are shown or edited; an empty string means no user is selected.
	 * get does not reset it before parsing, so a query without a name token keeps the value left
	 * by the previous request.
	 */
	protected String username = null;
	/**
	 * Name of the group whose prefs are shown or edited; empty means none. When both this and
	 * username are set, generateForm uses username.
	 */
	protected String groupname = null;
   	/**
   	 * Value of the "sel" query parameter: "0" clears username and "1" clears groupname in get, so
   	 * the other one is shown. get resets it to "-1" on each request, which clears neither.
   	 */
   	protected String selection = "-1";
	/**
	 * View name echoed into the |[selectedview]| token. get resets it to "daily"; handle takes it
	 * from the posted "view" field.
	 */
	protected String viewname = "daily";

	static {
		// Registers an editable string attribute called "name" for this class with Jigsaw's
		// AttributeRegistry once, when the class loads, and keeps the returned index in ATTR_NAME.
		Class cls = null;
		Attribute attr = null;
		
		try {
			// The class is looked up by its fully qualified name; if that fails the stack trace is
			// printed and the whole process ends with status 1, because registration cannot go on
			// without the Class object.
			cls = Class.forName("com.dalbetec.otserver.resources.OTPWebClientPrefs");
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
		// Attribute named "name" with a null default value, flagged EDITABLE.
		attr = new StringAttribute("name",null,Attribute.EDITABLE);
		ATTR_NAME = AttributeRegistry.registerAttribute(cls, attr);
	}

	/**
	 * Gets a string of menu options for the view options
	 * @return A string of menu options
	 */
	protected String GetViewIncrementMenu() {
		// The options carry no VALUE attribute, so a browser submits the option text itself;
		// handle parses the posted increment with Integer.parseInt, and generateForm selects one
		// by passing its text, such as "30".
		String menu = "<OPTION>5\n<OPTION>10\n<OPTION>15\n<OPTION>20\n<OPTION>30\n<OPTION>60\n";
		return menu;
	}

	/**
	 * Gets a string of menu options for the planner view days option
	 * @return A string of menu options
	 */
	protected String GetPlannerDaysMenu() {
		// Builds options 1 to 14, then four named ranges, then 45, 60 and 90. The planner days
		// pref travels as a string in both directions (GetPlannerDays for display, the raw
		// "numdays" value to SetPlannerPrefs), so text entries such as "Full Month" round-trip
		// unchanged.
		StringBuffer menuBuffer = new StringBuffer();
		for (int i = 1; i <= 14; i++) {
			menuBuffer.append("<OPTION>");
			menuBuffer.append(Integer.toString(i));
			menuBuffer.append("\n");
		}
		menuBuffer.append("<OPTION>Weekdays M-F\n");
		menuBuffer.append("<OPTION>Full Week Su-Sa\n");
		menuBuffer.append("<OPTION>Full Week M-Su\n");
		menuBuffer.append("<OPTION>Full Month\n");
		menuBuffer.append("<OPTION>45\n");
		menuBuffer.append("<OPTION>60\n");
		menuBuffer.append("<OPTION>90\n");
		return menuBuffer.toString();
	}
	/**
	 * Gets a string of menu options for the default view option
	 * @return A string of menu options
	 */
	protected String GetViewsMenu() {
		// The option text is what gets posted as "defaultview" and stored by SetDefaultView;
		// "Daily" is the selection generateForm uses when no account is chosen.
		String menu = "<OPTION>Daily\n<OPTION>Monthly\n<OPTION>Planner\n<OPTION>Weekly\n";
		return menu;
	}

	/**
	 * Gets a string of menu options for hours in a specific day
	 * @return A string of menu options
	 */
	protected String GetAlarmHoursMenu() {
		// Hours 0 to 23 as plain numbers; the same menu serves the alarm advance hours and the
		// event duration hours.
		StringBuffer menuBuffer = new StringBuffer();
		for (int i = 0; i <= 23; i++) {
			menuBuffer.append("<OPTION>");
			menuBuffer.append(Integer.toString(i));
			menuBuffer.append("\n");
		}
		return menuBuffer.toString();
	}

	/**
	 * Gets a string of menu options for Internal/Email options
	 * @return A string of menu options
	 */
	protected String GetAlarmDefaultMenu() {
			// handle compares the posted "internalalarm" value with "Internal" exactly; any other
			// text, including "Email", turns the internal alarm off.
			String menu = "<OPTION>Internal\n<OPTION>Email";
			return menu;
	}


	/**
	 * A function to create a page for users
	 * @param msg A message to put on the page
	 * @return The generated page
	 */
	protected HtmlGenerator generateForm(String msg){
		// Builds the whole preferences page from the webclientprefs.html template by replacing
		// each |[token]| placeholder, either with defaults when no account is selected or with
		// that account's prefs. msg ends up in |[errmsg]|.
		OTPHtmlGenerator g = new OTPHtmlGenerator("Web Client Preferences");
		File inf = null;
		g.emitBODYTag(false);
		try {
			// The template path is resolved against the Jigsaw server's root directory.
			inf = new File(getServer().getRootDirectory(), "WWW/Dalbetec/webclientprefs.html");
			// If the template cannot be read, the IOException is caught at the end and the
			// generator is returned holding only what was emitted before this point.
			String template = OTPUtils.StringFromFile(inf);

			// The group and name menus are built with the current groupname and username so the
			// current choice is preselected.
			String groupslist = OTPServer.GetServer().GetGroupsMenu(groupname, false, true);
			template = OTPUtils.ReplaceToken(template, "|[appname]|", OTPServer.GetServer().fAppName);
			template = OTPUtils.ReplaceToken(template, "|[groupsmenu]|", groupslist);
			String namelist = OTPServer.GetServer().GetNamesMenu(username, true, false, false, false, true, null);
			template = OTPUtils.ReplaceToken(template, "|[namesmenu]|", namelist);

			// All menus are built once up front because several tokens reuse the same menu string
			// with different selections.
			String hourmenu = OTPUtils.GetHourMenu();
			String todmenu = OTPUtils.GetTODMenu();
			String incrmenu = GetViewIncrementMenu();
			String daymenu = GetPlannerDaysMenu();
			String viewmenu = GetViewsMenu();
			String minutemenu = OTPUtils.GetMinuteMenu();
			String alarmhourmenu = GetAlarmHoursMenu();
			String alarmdefaultmenu = GetAlarmDefaultMenu();

			// Neither a user nor a group is chosen, so every pref token gets a fixed default and
			// every checkbox token is made inactive, since there are no stored values to show.
			if ((username.length() == 0) && (groupname.length() == 0)) { // No names selected
				template = OTPUtils.ReplaceToken(template, "|[selectedview]|", OTPUtils.EncodeForHTML(viewname));
				template = OTPUtils.SetHTMLCBInactive(template, "|[notificationscb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[useemailcb]|");		
				
				template = OTPUtils.SetHTMLCBInactive(template, "|[autoalarmcb]|");
				template = OTPUtils.ReplaceToken(template, "|[recurdailyyears]|", "");
				template = OTPUtils.ReplaceToken(template, "|[recurdailymonths]|", "");
				template = OTPUtils.ReplaceToken(template, "|[recurdailyweeks]|", "");
				template = OTPUtils.ReplaceToken(template, "|[recurweeklyyears]|", "");
				template = OTPUtils.ReplaceToken(template, "|[recurweeklymonths]|", "");
				template = OTPUtils.ReplaceToken(template, "|[recurweeklyweeks]|", "");
				template = OTPUtils.ReplaceToken(template, "|[recurmonthlyyears]|", "");
				template = OTPUtils.ReplaceToken(template, "|[recurmonthlymonths]|", "");
				template = OTPUtils.ReplaceToken(template, "|[recuryearlyyears]|", "");
				template = OTPUtils.ReplaceToken(template, "|[alarmadvdays]|", "");
				// Default alarm advance is 0 hours and 30 minutes, sent internally; the advance
				// days field is left empty.
				template = OTPUtils.ReplaceToken(template, "|[alarmadvhoursmenu]|", OTPUtils.GetHTMLMenu(alarmhourmenu, "0"));
				template = OTPUtils.ReplaceToken(template, "|[alarmadvminutesmenu]|", OTPUtils.GetHTMLMenu(minutemenu, "30"));
				template = OTPUtils.ReplaceToken(template, "|[alarmsendmenu]|", OTPUtils.GetHTMLMenu(alarmdefaultmenu, "Internal"));
				// emailactive is filled in both branches from whether the mailer is initialized.
				template = OTPUtils.ReplaceToken(template, "|[emailactive]|", Boolean.toString(OTPServer.GetServer().GetMailer().Initialized()));

				// With no account there is no list of viewed names.
				template = OTPUtils.ReplaceToken(template, "|[namesshown]|", "");

				// Daily and weekly defaults run from 8 AM to 8 PM in 30-minute steps; the planner
				// defaults below run from 8 AM to 5 PM over 5 days.
				template = OTPUtils.ReplaceToken(template, "|[dailystarthourmenu]|", OTPUtils.GetHTMLMenu(hourmenu, "8"));
				template = OTPUtils.ReplaceToken(template, "|[dailystarttodmenu]|", OTPUtils.GetHTMLMenu(todmenu, "AM"));
				template = OTPUtils.ReplaceToken(template, "|[dailyendhourmenu]|", OTPUtils.GetHTMLMenu(hourmenu, "8"));
				template = OTPUtils.ReplaceToken(template, "|[dailyendtodmenu]|", OTPUtils.GetHTMLMenu(todmenu, "PM"));
				template = OTPUtils.ReplaceToken(template, "|[dailytimeincrementmenu]|", OTPUtils.GetHTMLMenu(incrmenu, "30"));
				template = OTPUtils.SetHTMLCBInactive(template, "|[dailyampmcb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[dailysmiconscb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[dailytotalcontactscb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[dailytotalattendeescb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[dailytotalpersoncb]|");

				template = OTPUtils.ReplaceToken(template, "|[weeklystarthourmenu]|", OTPUtils.GetHTMLMenu(hourmenu, "8"));
				template = OTPUtils.ReplaceToken(template, "|[weeklystarttodmenu]|", OTPUtils.GetHTMLMenu(todmenu, "AM"));
				template = OTPUtils.ReplaceToken(template, "|[weeklyendhourmenu]|", OTPUtils.GetHTMLMenu(hourmenu, "8"));
				template = OTPUtils.ReplaceToken(template, "|[weeklyendtodmenu]|", OTPUtils.GetHTMLMenu(todmenu, "PM"));
				template = OTPUtils.ReplaceToken(template, "|[weeklytimeincrementmenu]|", OTPUtils.GetHTMLMenu(incrmenu, "30"));
				template = OTPUtils.SetHTMLCBInactive(template, "|[weeklyampmcb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[weeklysmiconscb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[weeklytotalcontactscb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[weeklytotalattendeescb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[weeklytotalpersoncb]|");

				template = OTPUtils.SetHTMLCBInactive(template, "|[monthlyampmcb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[textcolorcb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[bulletcolorcb]|");

				template = OTPUtils.ReplaceToken(template, "|[plannerstarthourmenu]|", OTPUtils.GetHTMLMenu(hourmenu, "8"));
				template = OTPUtils.ReplaceToken(template, "|[plannerstarttodmenu]|", OTPUtils.GetHTMLMenu(todmenu, "AM"));
				template = OTPUtils.ReplaceToken(template, "|[plannerendhourmenu]|", OTPUtils.GetHTMLMenu(hourmenu, "5"));
				template = OTPUtils.ReplaceToken(template, "|[plannerendtodmenu]|", OTPUtils.GetHTMLMenu(todmenu, "PM"));
				template = OTPUtils.ReplaceToken(template, "|[numdaysmenu]|", OTPUtils.GetHTMLMenu(daymenu, "5"));
				template = OTPUtils.SetHTMLCBInactive(template, "|[plannerampmcb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[plannersmiconscb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[plannertotalcontactscb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[plannertotalattendeescb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[plannertotalpersoncb]|");
				
				template = OTPUtils.ReplaceToken(template, "|[defaultviewmenu]|", OTPUtils.GetHTMLMenu(viewmenu, "Daily"));
				
				template = OTPUtils.ReplaceToken(template, "|[eventdurhoursmenu]|", OTPUtils.GetHTMLMenu(alarmhourmenu, "0"));
				template = OTPUtils.ReplaceToken(template, "|[eventdurminutesmenu]|", OTPUtils.GetHTMLMenu(minutemenu, "30"));
				
				// Default label colour as a six-digit hex string without a leading '#'.
				template = OTPUtils.ReplaceToken(template, "|[colorvalue]|", "91B4E8");

				// The event and contact layout lists are left empty when no account is selected.
				template = OTPUtils.ReplaceToken(template, "|[dayeventitemlist]|", "");
				template = OTPUtils.ReplaceToken(template, "|[weekeventitemlist]|", "");
				template = OTPUtils.ReplaceToken(template, "|[montheventitemlist]|", "");
				template = OTPUtils.ReplaceToken(template, "|[plannereventitemlist]|", "");
				template = OTPUtils.ReplaceToken(template, "|[daycontactitemlist]|", "");
				template = OTPUtils.ReplaceToken(template, "|[weekcontactitemlist]|", "");
				template = OTPUtils.ReplaceToken(template, "|[monthcontactitemlist]|", "");
				template = OTPUtils.ReplaceToken(template, "|[plannercontactitemlist]|", "");
			}
			else { // Name/group selected, so show the prefs
				// A user name takes priority over a group name; the group is used only when
				// username is empty.
				String serverName = OTPServer.GetServer().GetServerName();
				String accessName = (username.length() == 0) ? groupname : username;
				OTPUser user = null;
				// "Everyone" is not looked up on the server: a new OTPUser with that name is built
				// instead, the same way handle does.
				if (accessName.equals("Everyone"))
					user = new OTPUser(accessName, serverName);
				else
					user = OTPServer.GetServer().GetUser(accessName, serverName);
				if (user != null) {
					WebClientPrefs userPrefs = user.GetUserPrefs();
					template = OTPUtils.ReplaceToken(template, "|[selectedview]|", OTPUtils.EncodeForHTML(viewname));

					// The email checkbox is live only when notifications are on and the mailer is
					// initialized; otherwise it is shown inactive whatever the stored value is.
					template = OTPUtils.SetHTMLCB(template, "|[notificationscb]|", userPrefs.Notify());
					if (userPrefs.Notify() && OTPServer.GetServer().GetMailer().Initialized())
						template = OTPUtils.SetHTMLCB(template, "|[useemailcb]|", userPrefs.NotifyViaEmail());
					else
						template = OTPUtils.SetHTMLCBInactive(template, "|[useemailcb]|");
					template = OTPUtils.ReplaceToken(template, "|[emailactive]|", Boolean.toString(OTPServer.GetServer().GetMailer().Initialized()));

					// Recurrence limits are shown as plain numbers in text fields and are parsed
					// back with Integer.parseInt in handle.
					template = OTPUtils.ReplaceToken(template, "|[recurdailyyears]|", Integer.toString(userPrefs.RecurDayYears()));
					template = OTPUtils.ReplaceToken(template, "|[recurdailymonths]|", Integer.toString(userPrefs.RecurDayMonths()));
					template = OTPUtils.ReplaceToken(template, "|[recurdailyweeks]|", Integer.toString(userPrefs.RecurDayWeeks()));
					template = OTPUtils.ReplaceToken(template, "|[recurweeklyyears]|", Integer.toString(userPrefs.RecurWeekYears()));
					template = OTPUtils.ReplaceToken(template, "|[recurweeklymonths]|", Integer.toString(userPrefs.RecurWeekMonths()));
					template = OTPUtils.ReplaceToken(template, "|[recurweeklyweeks]|", Integer.toString(userPrefs.RecurWeekWeeks()));
					template = OTPUtils.ReplaceToken(template, "|[recurmonthlyyears]|", Integer.toString(userPrefs.RecurMonthYears()));
					template = OTPUtils.ReplaceToken(template, "|[recurmonthlymonths]|", Integer.toString(userPrefs.RecurMonthMonths()));
					template = OTPUtils.ReplaceToken(template, "|[recuryearlyyears]|", Integer.toString(userPrefs.RecurYearYears()));

					template = OTPUtils.SetHTMLCB(template, "|[autoalarmcb]|", userPrefs.AutoAlarm());
					template = OTPUtils.ReplaceToken(template, "|[alarmadvdays]|", Integer.toString(userPrefs.GetAlarmAdvDays()));
					// The selection text comes from Integer.toString, so it must equal an option's
					// text to be selected; a stored 0 hours matches "<OPTION>0".
					template = OTPUtils.ReplaceToken(template, "|[alarmadvhoursmenu]|", OTPUtils.GetHTMLMenu(alarmhourmenu, Integer.toString(userPrefs.GetAlarmAdvHours())));
					template = OTPUtils.ReplaceToken(template, "|[alarmadvminutesmenu]|", OTPUtils.GetHTMLMenu(minutemenu, Integer.toString(userPrefs.GetAlarmAdvMinutes())));
					template = OTPUtils.ReplaceToken(template, "|[alarmsendmenu]|", OTPUtils.GetHTMLMenu(alarmdefaultmenu, userPrefs.InternalAlarm() ? "Internal" : "Email"));
					
					// The hour and AM/PM parts of each time are filled into separate menus; handle
					// joins them back into one 24-hour value.
					template = OTPUtils.ReplaceToken(template, "|[dailystarthourmenu]|", OTPUtils.GetHTMLMenu(hourmenu, Integer.toString(userPrefs.GetViewStartHour(true))));
					template = OTPUtils.ReplaceToken(template, "|[dailystarttodmenu]|", OTPUtils.GetHTMLMenu(todmenu, userPrefs.GetViewStartTOD()));
					template = OTPUtils.ReplaceToken(template, "|[dailyendhourmenu]|", OTPUtils.GetHTMLMenu(hourmenu, Integer.toString(userPrefs.GetViewEndHour(true))));
					template = OTPUtils.ReplaceToken(template, "|[dailyendtodmenu]|", OTPUtils.GetHTMLMenu(todmenu, userPrefs.GetViewEndTOD()));
					template = OTPUtils.ReplaceToken(template, "|[dailytimeincrementmenu]|", OTPUtils.GetHTMLMenu(incrmenu, Integer.toString(userPrefs.GetViewIncrement())));
					template = OTPUtils.SetHTMLCB(template, "|[dailyampmcb]|", userPrefs.ShowAMPM());
					template = OTPUtils.SetHTMLCB(template, "|[dailysmiconscb]|", userPrefs.ShowSmallIcons());
					template = OTPUtils.SetHTMLCB(template, "|[dailytotalcontactscb]|", userPrefs.ShowTotalContacts());
					template = OTPUtils.SetHTMLCB(template, "|[dailytotalattendeescb]|", userPrefs.ShowTotalAttendees());
					template = OTPUtils.SetHTMLCB(template, "|[dailytotalpersoncb]|", userPrefs.ShowTotalPersonOnly());

					template = OTPUtils.ReplaceToken(template, "|[weeklystarthourmenu]|", OTPUtils.GetHTMLMenu(hourmenu, Integer.toString(userPrefs.GetWeekViewStartHour(true))));
					template = OTPUtils.ReplaceToken(template, "|[weeklystarttodmenu]|", OTPUtils.GetHTMLMenu(todmenu, userPrefs.GetWeekViewStartTOD()));
					template = OTPUtils.ReplaceToken(template, "|[weeklyendhourmenu]|", OTPUtils.GetHTMLMenu(hourmenu, Integer.toString(userPrefs.GetWeekViewEndHour(true))));
					template = OTPUtils.ReplaceToken(template, "|[weeklyendtodmenu]|", OTPUtils.GetHTMLMenu(todmenu, userPrefs.GetWeekViewEndTOD()));
					template = OTPUtils.ReplaceToken(template, "|[weeklytimeincrementmenu]|", OTPUtils.GetHTMLMenu(incrmenu, Integer.toString(userPrefs.GetWeekViewIncrement())));
					template = OTPUtils.SetHTMLCB(template, "|[weeklyweekendscb]|", userPrefs.ShowWeekends());
					template = OTPUtils.SetHTMLCB(template, "|[weeklyampmcb]|", userPrefs.WeekShowAMPM());
					template = OTPUtils.SetHTMLCB(template, "|[weeklysmiconscb]|", userPrefs.WeekShowSmallIcons());
					template = OTPUtils.SetHTMLCB(template, "|[weeklytotalcontactscb]|", userPrefs.WeekShowTotalContacts());
					template = OTPUtils.SetHTMLCB(template, "|[weeklytotalattendeescb]|", userPrefs.WeekShowTotalAttendees());
					template = OTPUtils.SetHTMLCB(template, "|[weeklytotalpersoncb]|", userPrefs.WeekShowTotalPersonOnly());

					template = OTPUtils.SetHTMLCB(template, "|[monthlyampmcb]|", userPrefs.MonthShowAMPM());
					template = OTPUtils.SetHTMLCB(template, "|[textcolorcb]|", userPrefs.MonthColorText());
					template = OTPUtils.SetHTMLCB(template, "|[bulletcolorcb]|", userPrefs.MonthColorBullet());

					template = OTPUtils.ReplaceToken(template, "|[plannerstarthourmenu]|", OTPUtils.GetHTMLMenu(hourmenu, Integer.toString(userPrefs.GetPlannerStartHour(true))));
					template = OTPUtils.ReplaceToken(template, "|[plannerstarttodmenu]|", OTPUtils.GetHTMLMenu(todmenu, userPrefs.GetPlannerStartTOD()));
					template = OTPUtils.ReplaceToken(template, "|[plannerendhourmenu]|", OTPUtils.GetHTMLMenu(hourmenu, Integer.toString(userPrefs.GetPlannerEndHour(true))));
					template = OTPUtils.ReplaceToken(template, "|[plannerendtodmenu]|", OTPUtils.GetHTMLMenu(todmenu, userPrefs.GetPlannerEndTOD()));
					// The planner day count is passed as the stored string so named ranges are
					// matched by their text.
					template = OTPUtils.ReplaceToken(template, "|[numdaysmenu]|", OTPUtils.GetHTMLMenu(daymenu, userPrefs.GetPlannerDays()));
					template = OTPUtils.SetHTMLCB(template, "|[plannerampmcb]|", userPrefs.PlannerShowAMPM());
					template = OTPUtils.SetHTMLCB(template, "|[plannersmiconscb]|", userPrefs.PlannerShowSmallIcons());
					template = OTPUtils.SetHTMLCB(template, "|[plannertotalcontactscb]|", userPrefs.PlannerShowTotalContacts());
					template = OTPUtils.SetHTMLCB(template, "|[plannertotalattendeescb]|", userPrefs.PlannerShowTotalAttendees());
					template = OTPUtils.SetHTMLCB(template, "|[plannertotalpersoncb]|", userPrefs.PlannerShowTotalPersonOnly());

					template = OTPUtils.ReplaceToken(template, "|[defaultviewmenu]|", OTPUtils.GetHTMLMenu(viewmenu, userPrefs.GetDefaultView()));
					
					template = OTPUtils.ReplaceToken(template, "|[eventdurhoursmenu]|", OTPUtils.GetHTMLMenu(alarmhourmenu, Integer.toString(userPrefs.GetEventDurationHours())));
					template = OTPUtils.ReplaceToken(template, "|[eventdurminutesmenu]|", OTPUtils.GetHTMLMenu(minutemenu, Integer.toString(userPrefs.GetEventDurationMinutes())));

					template = OTPUtils.ReplaceToken(template, "|[colorvalue]|", userPrefs.GetColorString());

					// The "day", "week", "month" and "planner" prefixes given here match the
					// checkbox prefixes handle reads back ("day" plus an order character, and so
					// on), so the two must stay in step.
					template = OTPUtils.ReplaceToken(template, "|[dayeventitemlist]|", OTPUtils.GetItemListLayout("day", userPrefs.GetEventDisplayOrder(), userPrefs.GetEventInfoDisplay()));
					template = OTPUtils.ReplaceToken(template, "|[weekeventitemlist]|", OTPUtils.GetItemListLayout("week", userPrefs.GetWeekEventDisplayOrder(), userPrefs.GetWeekEventInfoDisplay()));
					template = OTPUtils.ReplaceToken(template, "|[montheventitemlist]|", OTPUtils.GetItemListLayout("month", userPrefs.GetMonthEventDisplayOrder(), userPrefs.GetMonthEventInfoDisplay()));
					template = OTPUtils.ReplaceToken(template, "|[plannereventitemlist]|", OTPUtils.GetItemListLayout("planner", userPrefs.GetPlannerEventDisplayOrder(), userPrefs.GetPlannerEventInfoDisplay()));
					template = OTPUtils.ReplaceToken(template, "|[daycontactitemlist]|", OTPUtils.GetContactItemListLayout("day", userPrefs.GetContactDisplayOrder(), userPrefs.GetContactInfoDisplay()));
					template = OTPUtils.ReplaceToken(template, "|[weekcontactitemlist]|", OTPUtils.GetContactItemListLayout("week", userPrefs.GetWeekContactDisplayOrder(), userPrefs.GetWeekContactInfoDisplay()));
					template = OTPUtils.ReplaceToken(template, "|[monthcontactitemlist]|", OTPUtils.GetContactItemListLayout("month", userPrefs.GetMonthContactDisplayOrder(), userPrefs.GetMonthContactInfoDisplay()));
					template = OTPUtils.ReplaceToken(template, "|[plannercontactitemlist]|", OTPUtils.GetContactItemListLayout("planner", userPrefs.GetPlannerContactDisplayOrder(), userPrefs.GetPlannerContactInfoDisplay()));
					
					// The viewed names list feeds two tokens: the menu of names that can be added
					// and the list of names already shown.
					Vector viewlist = userPrefs.GetNamesInView();
					template = OTPUtils.ReplaceToken(template, "|[namesavailable]|", OTPServer.GetServer().GetViewableNamesMenu(accessName, viewlist));
					
					StringBuffer viewedMenu = new StringBuffer();
					Enumeration ne = viewlist.elements();
					while (ne.hasMoreElements()) {
						String viewedUser = (String)ne.nextElement();
						// "Everyone" is left out of the shown list; each other name is
						// HTML-encoded before it is placed in an OPTION.
						if (!viewedUser.equals("Everyone")) {
							viewedMenu.append("\n<OPTION>");
							viewedMenu.append(OTPUtils.EncodeForHTML(viewedUser));
							viewedMenu.append("</OPTION>");
						}
					}
					template = OTPUtils.ReplaceToken(template, "|[namesshown]|", viewedMenu.toString());

				}
			}
			// Filled in every case; the no-message callers pass a single space.
			template = OTPUtils.ReplaceToken(template, "|[errmsg]|", msg);
			g.append(template);
		} catch (IOException e) { }
		return g;
	}

	/**
	 * A function to create a page when there is no request data
	 * @return A stream to return data in
	 */
	protected final HtmlGenerator generateForm(){
		// Access is checked in order: server registered, then web client active, then not busy,
		// and only then is the form built. Otherwise an unauthorized page or the registration page
		// is returned.
		if (OTPServer.GetServer().ServerRegistered()) {
			// Available only to registered users
			if (OTPServer.GetServer().WebClientActive()) {
				if (OTPServer.GetServer().IsBusy())
					return OTPUtils.GenerateBusyReply(getServer(), false);
				// A single space is passed as the message when there is nothing to report.
				return generateForm(" ");
			}
			return OTPUtils.GetUnathorizedPage(getServer(), "Web Client", "You do not have a registered copy of " + OTPServer.GetServer().fAppName + " Web Client.");
		}
		return OTPUtils.GetRegistrationPage(getServer(), true);
	}

	/**
	 * A function to create a reply page with a message
	 * @return A stream to return data in
	 */
	protected HtmlGenerator generateReply(String msg){
		// Replies reuse the form, so after a POST the same page is shown again for the username
		// and groupname that handle left in the fields.
		return generateForm(msg);
	}

	/**
	 * A function to create a reply page with no message
	 * @return A stream to return data in
	 */
	protected final HtmlGenerator generateReply() {
		return generateReply(" ");
	}
	
	/**
	 * Handles GET requests, for displaying the prefs
	 * @param request The HTTP request structure (headers...)
	 * @return An http reply to send back to the client
	 */
	public synchronized Reply get(Request request) {
		// The status starts as 200 even if the error page is sent later.
		Reply reply = createDefaultReply(request, 200);
		try {
			// Expects a query of the form name=A&group=B&sel=N; splitting on both '=' and '&'
			// yields alternating keys and values, so "name=Bob&sel=1" gives name, Bob, sel, 1.
			// With no query string the tokenizer constructor throws a NullPointerException, which
			// is caught below.
			String qString = request.getQueryString(); // Get the query string (sent by name)
			StringTokenizer st = new StringTokenizer(qString, "=&"); // Tokenize it
			String tok1 = null;
			String tok2 = null;
			groupname = "";   
			selection = "-1";
			viewname = "daily";
			while (st.hasMoreTokens()) { // Process the tokens, looking for the user/group name
				tok1 = st.nextToken();
				// Assumes every key has a non-empty value: "group=&name=Bob" tokenizes to group,
				// name, Bob, so pairs shift and the last nextToken throws NoSuchElementException,
				// which ends in the error page below.
				tok2 = st.nextToken();
				if (tok1.equals("name")) // Token is name of user to get prefs for
					username = tok2;
				if (tok1.equals("group")) // Token is name of group to get prefs for
					groupname = tok2;
				if (tok1.equals("sel"))
				    selection = tok2;
			}

			// Decoded and trimmed before comparing with "Select Name", the placeholder entry of
			// the names menu; sel=0 also forces the user off so the group's prefs show.
			username = OTPUtils.DecodeCharacters(username).trim();
			if (username.equals("Select Name") || selection.equals("0"))
				username = "";

			// The same for the group; sel=1 forces the group off.
			groupname = OTPUtils.DecodeCharacters(groupname).trim();
			if (groupname.equals("Select Name") || selection.equals("1"))
				groupname = "";
			// Goes through the no-argument generateForm so the registration, web client and busy
			// checks apply.
			reply.setStream(generateForm()); // Display the prefs for the selected user
		}
		catch (Exception e) { // Something went wrong
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.append(e.toString());
			reply.setStream(g);
		}
		// Both success and error pages are marked not cacheable so edited prefs are never served
		// stale.
		reply.setNoCache();
		return reply;
	}
	
	/**
	 * Handles POST requests, for changing the prefs of a user
	 * @param request The HTTP request structure (headers...)
	 * @param data The posted form data
	 * @return An HTTP reply to send back to the client
	 */
	public synchronized Reply handle(Request request, URLDecoder data) {
		// Every path in handle replies with 200, including validation messages and the busy page.
		Reply reply = createDefaultReply(request, 200);

		// "Select Name" in either menu means nothing was chosen in it.
		username = data.getValue("AssignPrefs");
		groupname = data.getValue("AssignPrefsGroup");
		viewname = data.getValue("view");
		
		// Nothing chosen in either menu: both names are cleared and the empty default form is
		// shown again without changing anything.
		if (username.equals("Select Name") && groupname.equals("Select Name")) {
			username = "";
			groupname = "";
			reply.setStream(generateForm()); 
		}
		else {
			// Checkbox values are read only for presence: the code treats a null value as
			// unchecked and any value as checked.
			String notificationscb = data.getValue ("notificationscb");
			String useemailcb = data.getValue ("useemailcb");
			String autoalarmcb = data.getValue ("autoalarmcb");
			
			String showampmcb = data.getValue ("dailyampmcb");
			String showsmiconscb = data.getValue ("dailysmiconscb");
			String showtotalcontactscb = data.getValue ("dailytotalcontactscb");
			String showtotalattendeescb = data.getValue ("dailytotalattendeescb");
			String showtotalpersoncb = data.getValue ("dailytotalpersoncb");
			String showweekendscb = data.getValue ("weeklyweekendscb");
			
			String weekshowampmcb = data.getValue ("weeklyampmcb");
			String weekshowsmiconscb = data.getValue ("weeklysmiconscb");
			String weekshowtotalcontactscb = data.getValue ("weeklytotalcontactscb");
			String weekshowtotalattendeescb = data.getValue ("weeklytotalattendeescb");
			String weekshowtotalpersoncb = data.getValue ("weeklytotalpersoncb");

			String monthshowampmcb = data.getValue ("monthlyampmcb");
			String monthcolortextcb = data.getValue ("textcolorcb");
			String monthcolorbulletcb = data.getValue ("bulletcolorcb");

			String plannershowampmcb = data.getValue ("plannerampmcb");
			String plannershowsmiconscb = data.getValue ("plannersmiconscb");
			String plannershowtotalcontactscb = data.getValue ("plannertotalcontactscb");
			String plannershowtotalattendeescb = data.getValue ("plannertotalattendeescb");
			String plannershowtotalpersoncb = data.getValue ("plannertotalpersoncb");
			
			OTPUser changedUser = null;
			String serverName = OTPServer.GetServer().GetServerName();
			// The user menu was left on its placeholder, so the group's prefs are changed;
			// username is cleared so the redisplayed form shows the group.
			if (username.equals("Select Name")) { // Change prefs for a group
				changedUser = OTPServer.GetServer().GetUser(groupname, serverName);
				username = "";
			}
			else {
				// As in generateForm, "Everyone" gets a newly built OTPUser rather than a server
				// lookup; groupname is cleared so the form shows this user.
				if (username.equals("Everyone")) // Invent a user...
					changedUser = new OTPUser(username, serverName);
				else
					changedUser = OTPServer.GetServer().GetUser(username, serverName); // Change prefs for a user
				groupname = "";
			}

			if (changedUser != null) {
				WebClientPrefs userPrefs = changedUser.GetUserPrefs();
				
				// These setters run before any number is parsed, so if parsing fails below, these
				// changes are already on userPrefs but ChangeUserPrefs is never called.
				userPrefs.SetNotifications(notificationscb != null);
				userPrefs.SetNotifyViaEmail(useemailcb != null);

				userPrefs.SetAutoAlarm(autoalarmcb != null);
				try {
				String alarmdays = data.getValue("alarmadvdays");
				// The advance time is kept in minutes: days times 1440 plus hours times 60 plus
				// minutes, so 1 day, 2 hours and 30 minutes gives 1440 + 120 + 30 = 1590. An empty
				// days field makes parseInt throw and lands in the catch below.
				int alarmAdvTime = Integer.parseInt(alarmdays) * 1440;
				String alarmhours = data.getValue("alarmadvhours");
				alarmAdvTime += Integer.parseInt(alarmhours) * 60;
				String alarmminutes = data.getValue("alarmadvminutes");
				alarmAdvTime += Integer.parseInt(alarmminutes);
				userPrefs.SetAlarmAdvTime(alarmAdvTime);
				// Only the exact text "Internal" selects an internal alarm.
				String alarmDefault = data.getValue("internalalarm");
				if (alarmDefault.equals("Internal"))
					userPrefs.SetInternalAlarm(true);
				else
					userPrefs.SetInternalAlarm(false);

				String eventDurHours = data.getValue("eventdurhours");
				// Event duration in minutes: hours times 60 plus minutes, so 1 hour 15 minutes
				// gives 75.
				int eventDur = Integer.parseInt(eventDurHours) * 60;
				String eventDurMins = data.getValue("eventdurminutes");
				eventDur += Integer.parseInt(eventDurMins);
				userPrefs.SetEventDuration(eventDur);

				String color = data.getValue("colorvalue");
				// The colour string is stored as posted, without any check.
				userPrefs.SetLabelColor(color);
								
				String recurDayYears = data.getValue("recurdailyyears");
				String recurDayMonths = data.getValue("recurdailymonths");
				String recurDayWeeks = data.getValue("recurdailyweeks");
				String recurWeekYears = data.getValue("recurweeklyyears");
				String recurWeekMonths = data.getValue("recurweeklymonths");
				String recurWeekWeeks = data.getValue("recurweeklyweeks");
				String recurMonthYears = data.getValue("recurmonthlyyears");
				String recurMonthMonths = data.getValue("recurmonthlymonths");
				String recurYearYears = data.getValue("recuryearlyyears");
				// The nine recurrence limits are passed in a fixed order: daily years, months and
				// weeks, weekly years, months and weeks, monthly years and months, yearly years.
				// Any empty field throws NumberFormatException.
				userPrefs.SetRecurringPrefs(Integer.parseInt(recurDayYears), Integer.parseInt(recurDayMonths), Integer.parseInt(recurDayWeeks), Integer.parseInt(recurWeekYears), Integer.parseInt(recurWeekMonths), Integer.parseInt(recurWeekWeeks), Integer.parseInt(recurMonthYears), Integer.parseInt(recurMonthMonths), Integer.parseInt(recurYearYears));

				// Converts a 12-hour hour plus AM/PM into a 24-hour hour: "3" PM becomes 15, "12"
				// AM becomes 0, and "12" PM stays 12.
				String temp = data.getValue("dailystarthour");
				int hour = Integer.parseInt(temp);
				temp = data.getValue("dailystarttod");
				if (temp.equals("PM") && (hour < 12))
					hour += 12;
				else if (temp.equals("AM") && (hour == 12))
					hour = 0;
				// Daily and weekly times are stored as minutes since midnight, so 3 PM is stored
				// as 900.
				int starttime = hour * 60;
				
				temp = data.getValue("dailyendhour");
				hour = Integer.parseInt(temp);
				temp = data.getValue("dailyendtod");
				if (temp.equals("PM") && (hour < 12))
					hour += 12;
				else if (temp.equals("AM") && (hour == 12))
					hour = 0;
				int endtime = hour * 60;
				
				int increment = Integer.parseInt(data.getValue("dailyincrement"));
				// The order string lists one character per item, and each checked checkbox named
				// "day" plus that character adds '1' in the same position, otherwise '0'; for an
				// order "xyz" with only dayx and dayz checked the display string is "101".
				String eventorder = data.getValue("dayinfoorder");
				String eventdisplay = "";
				int i;
				for (i = 0; i < eventorder.length(); i++) {
					eventdisplay += ((data.getValue("day" + eventorder.charAt(i)) != null) ? "1" : "0");
				}
				// Contacts use the same scheme with the "daycontact" prefix.
				String contactorder = data.getValue("daycontactinfoorder");
				String contactdisplay = "";
				for (i = 0; i < contactorder.length(); i++) {
					contactdisplay += ((data.getValue("daycontact" + contactorder.charAt(i)) != null) ? "1" : "0");
				}
				
				// The boolean arguments go in the order AM/PM, total contacts, total attendees,
				// small icons, total person, which differs from the order the values were read in;
				// keep that order when editing.
				userPrefs.SetViewPrefs(starttime, endtime, increment, eventorder, eventdisplay, contactorder, contactdisplay,
				 					   showampmcb != null, showtotalcontactscb != null, showtotalattendeescb != null,
				 					   showsmiconscb != null, showtotalpersoncb != null);

				// Weekly times use the same 12-to-24-hour conversion and are also stored in
				// minutes.
				temp = data.getValue("weeklystarthour");
				hour = Integer.parseInt(temp);
				temp = data.getValue("weeklystarttod");
				if (temp.equals("PM") && (hour < 12))
					hour += 12;
				else if (temp.equals("AM") && (hour == 12))
					hour = 0;
				starttime = hour * 60;
				
				temp = data.getValue("weeklyendhour");
				hour = Integer.parseInt(temp);
				temp = data.getValue("weeklyendtod");
				if (temp.equals("PM") && (hour < 12))
					hour += 12;
				else if (temp.equals("AM") && (hour == 12))
					hour = 0;
				endtime = hour * 60;
				
				increment = Integer.parseInt(data.getValue("weeklyincrement"));
				eventorder = data.getValue("weekinfoorder");
				eventdisplay = "";
				for (i = 0; i < eventorder.length(); i++) {
					eventdisplay += ((data.getValue("week" + eventorder.charAt(i)) != null) ? "1" : "0");
				}
				contactorder = data.getValue("weekcontactinfoorder");
				contactdisplay = "";
				for (i = 0; i < contactorder.length(); i++) {
					contactdisplay += ((data.getValue("weekcontact" + contactorder.charAt(i)) != null) ? "1" : "0");
				}
				
				// The weekly call also takes the weekends flag right after the increment.
				userPrefs.SetWeekViewPrefs(starttime, endtime, increment, showweekendscb != null, eventorder, eventdisplay,
						contactorder, contactdisplay, weekshowampmcb != null, weekshowtotalcontactscb != null,
						weekshowtotalattendeescb != null, weekshowsmiconscb != null, weekshowtotalpersoncb != null);

				// The month view has no start, end or increment; only layout strings and three
				// flags are stored.
				eventorder = data.getValue("monthinfoorder");
				eventdisplay = "";
				for (i = 0; i < eventorder.length(); i++) {
					eventdisplay += ((data.getValue("month" + eventorder.charAt(i)) != null) ? "1" : "0");
				}
				contactorder = data.getValue("monthcontactinfoorder");
				contactdisplay = "";
				for (i = 0; i < contactorder.length(); i++) {
					contactdisplay += ((data.getValue("monthcontact" + contactorder.charAt(i)) != null) ? "1" : "0");
				}

				userPrefs.SetMonthViewPrefs(eventorder, eventdisplay, contactorder, contactdisplay,
											monthshowampmcb != null, monthcolortextcb != null,
											monthcolorbulletcb != null);

				temp = data.getValue("plannerstarthour");
				hour = Integer.parseInt(temp);
				temp = data.getValue("plannerstarttod");
				if (temp.equals("PM") && (hour < 12))
					hour += 12;
				else if (temp.equals("AM") && (hour == 12))
					hour = 0;
				// Planner times are stored as 24-hour hours, not minutes: 5 PM is stored as 17,
				// not 1020.
				starttime = hour;
				temp = data.getValue("plannerendhour");
				hour = Integer.parseInt(temp);
				temp = data.getValue("plannerendtod");
				if (temp.equals("PM") && (hour < 12))
					hour += 12;
				else if (temp.equals("AM") && (hour == 12))
					hour = 0;
				endtime = hour;
				// The day count is kept as the posted string, not parsed, so named ranges such as
				// "Full Month" are accepted.
				String days = data.getValue("numdays");
				eventorder = data.getValue("plannerinfoorder");
				eventdisplay = "";
				for (i = 0; i < eventorder.length(); i++) {
					eventdisplay += ((data.getValue("planner" + eventorder.charAt(i)) != null) ? "1" : "0");
				}
				contactorder = data.getValue("plannercontactinfoorder");
				contactdisplay = "";
				for (i = 0; i < contactorder.length(); i++) {
					contactdisplay += ((data.getValue("plannercontact" + contactorder.charAt(i)) != null) ? "1" : "0");
				}
				// Here the booleans go in the order AM/PM, small icons, total attendees, total
				// contacts, total person, which differs from the daily and weekly calls.
				userPrefs.SetPlannerPrefs(starttime, endtime, days, eventorder,
										  eventdisplay, contactorder, contactdisplay, plannershowampmcb != null,
										  plannershowsmiconscb != null,
										  plannershowtotalattendeescb != null,
										  plannershowtotalcontactscb != null,
										  plannershowtotalpersoncb != null);
				} catch (NumberFormatException ex) { // A number field was left blank or is not a number
					reply.setStream(generateForm("Please enter a number in each number field."));
					reply.setNoCache();
					return reply;
				}

				// The default view is stored as the posted option text.
				String view = data.getValue("defaultview");
				userPrefs.SetDefaultView(view);

				// The chosen names arrive as one semicolon-separated string; empty pieces are
				// skipped by StringTokenizer, and a name is kept only if the server finds a user
				// with it.
				String users = data.getValue("chosennames");
				Vector<String> userList = new Vector<>();
				StringTokenizer tokenString = new StringTokenizer(users, ";", false);
				while (tokenString.hasMoreTokens()) {
					// This local variable hides the username field only inside the loop; the check
					// after the loop reads the field again.
					String username = tokenString.nextToken();
					OTPUser user = OTPServer.GetServer().GetUser(username);
					if (user != null) {
						userList.add(username);
					}
				}
				// "Everyone" and groups may end up with an empty viewed list, but an individual
				// user must keep at least one name.
				if (username.equals("Everyone") || changedUser.IsGroup())
					userPrefs.SetNamesInView(userList);
				else { // Must see at least one name
					if (userList.size() > 0)
						userPrefs.SetNamesInView(userList);
					else {
						// Nothing has been stored yet, so returning here leaves the server copy
						// unchanged.
						reply.setStream(generateForm("You must select at least one name to view"));
						reply.setNoCache();
						return reply;
					}
				}

				// ChangeUserPrefs stores the changed prefs; a false result is answered with the
				// busy page.
				if (OTPServer.GetServer().ChangeUserPrefs(changedUser)) { // Change successful
					reply.setStream(generateReply("User preferences updated.  Users must log out and log back in to see changes."));
				}
				else // Likely reason is busy...
					reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
			}
			else // The user wasn't found
				reply.setStream(generateReply("User not found in database, user preferences not updated."));
		}				
		// Every reply that reaches here, including the empty form and both messages, is marked not
		// cacheable.
		reply.setNoCache();
		return reply;
	}
}
