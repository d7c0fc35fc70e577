/*
 * Serves the web-client preferences page as a Jigsaw frame that takes a GET and a form POST. A GET
 * reads name, group and sel from the query string into the instance fields. The guarded
 * generateForm() then fills the HTML template either with fixed defaults or with the chosen user's
 * or group's WebClientPrefs. A POST reads every form field, turns checkboxes into booleans by
 * whether they are present, and converts hour plus AM/PM pairs into minutes (or bare hours for the
 * planner). It writes the values into the target's WebClientPrefs and asks the server to save them
 * with ChangeUserPrefs. The fields username, groupname, selection and viewname carry each
 * request's values into generateForm, so get and handle must set them before any form is built.
 */
package com.dalbetec.otserver.resources;

import com.dalbetec.otserver.OTPServer;
import com.dalbetec.otserver.db.objects.OTPUser;
import com.dalbetec.otserver.db.support.WebClientPrefs;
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
 * Jigsaw calls get for plain requests and handle for POSTed forms, with the body already split
 * into a URLDecoder; both answer with a no-cache Reply whose stream is the generated page.
 */
public class OTPWebClientPrefs extends PostableFrame {
  /**
   * Holds the index that AttributeRegistry returns for the "name" StringAttribute registered in
   * the static block below; it stays -1 until that block has run.
   */
  protected static int ATTR_NAME = -1;

  /**
   * Name whose preferences are shown or changed; the empty string means no name is chosen, and
   * generateForm treats username and groupname both empty as the defaults case. get does not reset
   * it before parsing, so a query without a name pair leaves the previous request's value in
   * place.
   */
  protected String username;
  /**
   * Group whose preferences are shown or changed. get resets it to "" first, and handle clears it
   * whenever a named user (or Everyone) is the target, so at most one of username and groupname
   * drives generateForm.
   */
  protected String groupname;
  /**
   * Raw "sel" value from the query string: "0" blanks username and "1" blanks groupname in get,
   * and the default "-1" blanks neither.
   */
  protected String selection = "-1";
  /**
   * Text put into |[selectedview]|. get resets it to "daily" on each request, while handle sets it
   * from the posted "view" field after HTML-encoding it.
   */
  protected String viewname = "daily";

  static {
    // Looks up this class by its fully qualified name so the attribute can be registered against
    // it; if the lookup throws, the stack trace is printed and the whole JVM exits with status 1
    // instead of running with an unregistered attribute.
    Class c = null;
    Attribute a = null;
    try {
      c = Class.forName("com.dalbetec.otserver.resources.OTPWebClientPrefs");
    } catch (Exception ex) {
      ex.printStackTrace();
      System.exit(1);
    }
    // Describes a string attribute called "name" with a null default; the registry hands back the
    // slot index kept in ATTR_NAME.
    a = new StringAttribute("name", null, 2);
    ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
  }

  /**
   * Returns the fixed option text used by both the daily and weekly time-increment menus. The
   * default of "30" that the defaults branch passes to GetHTMLMenu is one of these entries.
   */
  protected String GetViewIncrementMenu() {
    String menu = "";
    menu = "<OPTION>5\n<OPTION>10\n<OPTION>15\n<OPTION>20\n<OPTION>30\n<OPTION>60\n";
    return (menu);
  }

  /**
   * Builds the planner day-count menu: numeric options 1 through 14, then four named ranges, then
   * 45, 60 and 90, for 21 options in all. Stored and posted planner days are handled as strings,
   * so a named entry such as "Full Month" round-trips as text.
   */
  protected String GetPlannerDaysMenu() {
    int numdays = 14;
    StringBuffer menuBuffer = new StringBuffer();
    // The loop runs from 1 to numdays inclusive, so with 14 it emits exactly "<OPTION>1" through
    // "<OPTION>14", each followed by a newline.
    for (int i = 1; i <= numdays; i++) {
      menuBuffer.append("<OPTION>");
      menuBuffer.append(Integer.toString(i));
      menuBuffer.append("\n");
    }
    menuBuffer.append("<OPTION>Weekdays M-F\n");
    menuBuffer.append("<OPTION>Full Week Su-Sa\n");
    menuBuffer.append("<OPTION>Full Week M-Su\n");
    menuBuffer.append("<OPTION>Full Month\n");
    // These larger counts come after the named ranges, so the menu is not in numeric order.
    menuBuffer.append("<OPTION>45\n");
    menuBuffer.append("<OPTION>60\n");
    menuBuffer.append("<OPTION>90\n");
    return (menuBuffer.toString());
  }

  /**
   * Offers the four views (Daily, Monthly, Planner, Weekly). The defaults branch preselects
   * "Daily", and the selection branch passes the stored GetDefaultView() text.
   */
  protected String GetViewsMenu() {
    String menu = "";
    menu =
        "<OPTION>Daily\n<OPTION>Monthly\n<OPTION>Planner\n"
            + "<OPTION>Weekly\n";
    return (menu);

  }

  /**
   * Emits hour options 0 through 23, which is 24 entries. The same text serves the alarm-advance
   * hours and the event-duration hours, so both accept up to 23 whole hours.
   */
  protected String GetAlarmHoursMenu() {
    int numhours = 23;

    StringBuffer menuBuffer = new StringBuffer();
    // Starting at 0 matters here: a zero-hour alarm advance or event duration must be selectable,
    // and the defaults use "0".
    for (int i = 0; i <= numhours; i++) {
      menuBuffer.append("<OPTION>");
      menuBuffer.append(Integer.toString(i));
      menuBuffer.append("\n");
    }

    return (menuBuffer.toString());
  }

  /**
   * Builds the preferences page shown under msg. It loads the template from disk, fills every
   * |[...]| token through OTPUtils, and finally substitutes msg into |[errmsg]|. Which values are
   * used depends on username and groupname, which get or handle must already have set. It applies
   * none of the registration, web-client or busy checks that generateForm() performs.
   */
  protected HtmlGenerator generateForm(String msg) {
    // The generator is created and the body tag emitted before the file is read, so if the
    // template cannot be loaded the caller still receives a page with this title but none of the
    // template content.
    OTPHtmlGenerator g = new OTPHtmlGenerator("Web Client Preferences");
    g.emitBODYTag(false);

    try {
      // The template path is resolved against the Jigsaw server's root directory, so the page
      // depends on that file existing under WWW/Dalbetec there.
      File inf =
          new File(getServer().getRootDirectory(), "WWW/Dalbetec/webclientprefs.html");
      String template = OTPUtils.StringFromFile(inf);

      // Group and name menus of the form
      String groupslist =
          OTPServer.GetServer().GetGroupsMenu(this.groupname, false, true);

      // Each ReplaceToken call returns a new string that must be assigned back to template;
      // dropping the assignment would leave that token unfilled in the page.
      template =
          OTPUtils.ReplaceToken(template, "|[appname]|",
                                OTPServer.GetServer().fAppName);
      template = OTPUtils.ReplaceToken(template, "|[groupsmenu]|", groupslist);
      // The names menu receives the current username along with several fixed boolean flags and a
      // null; those are passed through unchanged to the server's menu builder.
      template =
          OTPUtils.ReplaceToken(template, "|[namesmenu]|",
                                OTPServer.GetServer().GetNamesMenu(this.username,
                                    true, false, false, false, true, null));

      // Each option list is built once here and reused by several menus below; hourmenu, for
      // example, feeds the daily, weekly and planner start and end hour selects.
      String hourmenu = OTPUtils.GetHourMenu();
      String todmenu = OTPUtils.GetTODMenu();
      String incrmenu = GetViewIncrementMenu();
      String daymenu = GetPlannerDaysMenu();
      String viewmenu = GetViewsMenu();
      String minutemenu = OTPUtils.GetMinuteMenu();
      String alarmhourmenu = GetAlarmHoursMenu();


      // Both names empty means nothing has been chosen yet: on a first visit, after get blanked
      // them because of "Select Name" or sel, or after handle cleared them. The form is then
      // filled with fixed defaults and every checkbox is made inactive.
      if (this.username.length() == 0 && this.groupname.length() == 0) {
        // This is when the preferences haven't been selected to do.
        template =
            OTPUtils.ReplaceToken(template, "|[selectedview]|", this.viewname);

        // Notification, e-mail and auto-alarm checkboxes are all inactive here because there is no
        // user whose stored flags could set them.
        template =
            OTPUtils.SetHTMLCBInactive(template, "|[notificationscb]|");
        template = OTPUtils.SetHTMLCBInactive(template, "|[useemailcb]|");
        template = OTPUtils.SetHTMLCBInactive(template, "|[autoalarmcb]|");
        // All nine recurrence fields are left blank in the defaults case. If such a form were
        // posted as is, handle's Integer.parseInt on an empty value would throw and show the
        // "enter a number" message.
        template =
            OTPUtils.ReplaceToken(template, "|[recurdailyyears]|",
                                  "");
        template =
            OTPUtils.ReplaceToken(template, "|[recurdailymonths]|",
                                  "");
        template =
            OTPUtils.ReplaceToken(template, "|[recurdailyweeks]|", "");
        template =
            OTPUtils.ReplaceToken(template, "|[recurweeklyyears]|",
                                  "");
        template =
            OTPUtils.ReplaceToken(template, "|[recurweeklymonths]|",
                                  "");
        template =
            OTPUtils.ReplaceToken(template, "|[recurweeklyweeks]|",
                                  "");
        template =
            OTPUtils.ReplaceToken(template, "|[recurmonthlyyears]|",
                                  "");
        template =
            OTPUtils.ReplaceToken(template, "|[recurmonthlymonths]|",
                                  "");
        template =
            OTPUtils.ReplaceToken(template, "|[recuryearlyyears]|",
                                  "");
        template =
            OTPUtils.ReplaceToken(template, "|[alarmadvdays]|", "");
        // Alarm advance defaults to 0 hours and 30 minutes, with the day field left blank above.
        template =
            OTPUtils.ReplaceToken(template, "|[alarmadvhoursmenu]|",
                                  OTPUtils.GetHTMLMenu(alarmhourmenu, "0"));
        template =
            OTPUtils.ReplaceToken(template, "|[alarmadvminutesmenu]|",
                                  OTPUtils.GetHTMLMenu(minutemenu, "30"));
        // Writes "true" or "false" depending on whether the server's mailer reports itself
        // initialized; the selection branch writes the same token the same way.
        template =
            OTPUtils.ReplaceToken(template, "|[emailactive]|",
                                  Boolean.toString(OTPServer.GetServer().
            GetMailer().Initialized()));

        // No names are listed as shown, because no user's view list exists in this branch.
        template = OTPUtils.ReplaceToken(template, "|[namesshown]|", "");

        // Daily view defaults to 8 AM through 8 PM in 30-minute steps: the start and end hour
        // menus both select "8", and the AM/PM menus pick AM and PM.
        template =
            OTPUtils.ReplaceToken(template, "|[dailystarthourmenu]|",
                                  OTPUtils.GetHTMLMenu(hourmenu, "8"));
        template =
            OTPUtils.ReplaceToken(template, "|[dailystarttodmenu]|",
                                  OTPUtils.GetHTMLMenu(todmenu, "AM"));

        template =
            OTPUtils.ReplaceToken(template, "|[dailyendhourmenu]|",
                                  OTPUtils.GetHTMLMenu(hourmenu, "8"));
        template =
            OTPUtils.ReplaceToken(template, "|[dailyendtodmenu]|",
                                  OTPUtils.GetHTMLMenu(todmenu, "PM"));

        template =
            OTPUtils.ReplaceToken(template, "|[dailytimeincrementmenu]|",
                                  OTPUtils.GetHTMLMenu(incrmenu, "30"));

        // All display checkboxes for the daily view are made inactive, so nothing is preselected
        // until a user or group is chosen.
        template = OTPUtils.SetHTMLCBInactive(template, "|[dailystartcb]|");
        template = OTPUtils.SetHTMLCBInactive(template, "|[dailyendcb]|");
        template = OTPUtils.SetHTMLCBInactive(template, "|[dailyampmcb]|");
        template = OTPUtils.SetHTMLCBInactive(template, "|[dailyattendeescb]|");
        template = OTPUtils.SetHTMLCBInactive(template, "|[dailykeywordscb]|");
        template = OTPUtils.SetHTMLCBInactive(template, "|[dailylabelscb]|");
        template = OTPUtils.SetHTMLCBInactive(template, "|[dailyampmcb]|");
        template = OTPUtils.SetHTMLCBInactive(template, "|[dailycontactscb]|");
        template =
            OTPUtils.SetHTMLCBInactive(template, "|[dailycontactsaddrcb]|");
        template = OTPUtils.SetHTMLCBInactive(template, "|[dailycontactsphcb]|");
        template = OTPUtils.SetHTMLCBInactive(template, "|[dailycustomcb]|");
        template = OTPUtils.SetHTMLCBInactive(template, "|[dailysmiconscb]|");
        template =
            OTPUtils.SetHTMLCBInactive(template, "|[dailytotalcontactscb]|");
        template =
            OTPUtils.SetHTMLCBInactive(template, "|[dailytotalattendeescb]|");
        template =
            OTPUtils.SetHTMLCBInactive(template, "|[dailytotalpersononlycb]|");

        // Weekly view uses the same 8 AM to 8 PM, 30-minute defaults as the daily view.
        template =
            OTPUtils.ReplaceToken(template, "|[weeklystarthourmenu]|",
                                  OTPUtils.GetHTMLMenu(hourmenu, "8"));
        template =
            OTPUtils.ReplaceToken(template, "|[weeklystarttodmenu]|",
                                  OTPUtils.GetHTMLMenu(todmenu, "AM"));

        template =
            OTPUtils.ReplaceToken(template, "|[weeklyendhourmenu]|",
                                  OTPUtils.GetHTMLMenu(hourmenu, "8"));
        template =
            OTPUtils.ReplaceToken(template, "|[weeklyendtodmenu]|",
                                  OTPUtils.GetHTMLMenu(todmenu, "PM"));

        template =
            OTPUtils.ReplaceToken(template, "|[weeklytimeincrementmenu]|",
                                  OTPUtils.GetHTMLMenu(incrmenu, "30"));


        // Weekly checkboxes, including the weekends option, are made inactive just as the daily
        // ones are.
        template = OTPUtils.SetHTMLCBInactive(template, "|[weeklystartcb]|");
        template = OTPUtils.SetHTMLCBInactive(template, "|[weeklyendcb]|");
        template = OTPUtils.SetHTMLCBInactive(template, "|[weeklyampmcb]|");
        template =
            OTPUtils.SetHTMLCBInactive(template, "|[weeklyattendeescb]|");
        template = OTPUtils.SetHTMLCBInactive(template, "|[weeklykeywordscb]|");
        template = OTPUtils.SetHTMLCBInactive(template, "|[weeklylabelscb]|");
        template = OTPUtils.SetHTMLCBInactive(template, "|[weeklyampmcb]|");
        template =
            OTPUtils.SetHTMLCBInactive(template, "|[weeklyweekendscb]|");
        template =
            OTPUtils.SetHTMLCBInactive(template, "|[weeklycontactscb]|");
        template =
            OTPUtils.SetHTMLCBInactive(template, "|[weeklycontactsaddrcb]|");
        template =
            OTPUtils.SetHTMLCBInactive(template, "|[weeklycontactsphcb]|");
        template = OTPUtils.SetHTMLCBInactive(template, "|[weeklycustomcb]|");
        template = OTPUtils.SetHTMLCBInactive(template, "|[weeklysmiconscb]|");
        template =
            OTPUtils.SetHTMLCBInactive(template, "|[weeklytotalcontactscb]|");
        template =
            OTPUtils.SetHTMLCBInactive(template, "|[weeklytotalattendeescb]|");
        template =
            OTPUtils.SetHTMLCBInactive(template, "|[weeklytotalpersononlycb]|");


        // The monthly view has no time menus, only checkboxes, so only inactive checkboxes are set
        // for it. These include the text and bullet colour options.
        template =
            OTPUtils.SetHTMLCBInactive(template, "|[monthlystartcb]|");
        template = OTPUtils.SetHTMLCBInactive(template, "|[monthlyendcb]|");
        template = OTPUtils.SetHTMLCBInactive(template, "|[monthlyampmcb]|");
        template =
            OTPUtils.SetHTMLCBInactive(template, "|[monthlyattendeescb]|");
        template =
            OTPUtils.SetHTMLCBInactive(template, "|[monthlykeywordscb]|");
        template = OTPUtils.SetHTMLCBInactive(template, "|[monthlylabelscb]|");
        template = OTPUtils.SetHTMLCBInactive(template, "|[monthlyampmcb]|");
        template =
            OTPUtils.SetHTMLCBInactive(template, "|[monthlycontactscb]|");
        template =
            OTPUtils.SetHTMLCBInactive(template, "|[monthlycontactsaddrcb]|");
        template =
            OTPUtils.SetHTMLCBInactive(template, "|[monthlycontactsphcb]|");
        template = OTPUtils.SetHTMLCBInactive(template, "|[monthlycustomcb]|");
        template = OTPUtils.SetHTMLCBInactive(template, "|[textcolorcb]|");
        template = OTPUtils.SetHTMLCBInactive(template, "|[bulletcolorcb]|");

        // Planner defaults are 8 AM to 5 PM over 5 days; "5" appears both as the end hour and as
        // the day-count entry.
        template =
            OTPUtils.ReplaceToken(template, "|[plannerstarthourmenu]|",
                                  OTPUtils.GetHTMLMenu(hourmenu, "8"));
        template =
            OTPUtils.ReplaceToken(template, "|[plannerstarttodmenu]|",
                                  OTPUtils.GetHTMLMenu(todmenu, "AM"));

        template =
            OTPUtils.ReplaceToken(template, "|[plannerendhourmenu]|",
                                  OTPUtils.GetHTMLMenu(hourmenu, "5"));
        template =
            OTPUtils.ReplaceToken(template, "|[plannerendtodmenu]|",
                                  OTPUtils.GetHTMLMenu(todmenu, "PM"));

        template =
            OTPUtils.ReplaceToken(template, "|[numdaysmenu]|",
                                  OTPUtils.GetHTMLMenu(daymenu, "5"));
        template =
            OTPUtils.SetHTMLCBInactive(template, "|[plannerstartcb]|");
        template = OTPUtils.SetHTMLCBInactive(template, "|[plannerendcb]|");
        template = OTPUtils.SetHTMLCBInactive(template, "|[plannerampmcb]|");
        template =
            OTPUtils.SetHTMLCBInactive(template, "|[plannerattendeescb]|");
        template =
            OTPUtils.SetHTMLCBInactive(template, "|[plannerkeywordscb]|");
        template =
            OTPUtils.SetHTMLCBInactive(template, "|[plannerlabelscb]|");
        template =
            OTPUtils.SetHTMLCBInactive(template, "|[plannerampmcb]|");
        template =
            OTPUtils.SetHTMLCBInactive(template, "|[plannercontactscb]|");
        template =
            OTPUtils.SetHTMLCBInactive(template, "|[plannercontactsaddrcb]|");
        template =
            OTPUtils.SetHTMLCBInactive(template, "|[plannercontactsphcb]|");
        template =
            OTPUtils.SetHTMLCBInactive(template, "|[plannercustomcb]|");
        template =
            OTPUtils.SetHTMLCBInactive(template, "|[plannersmiconscb]|");
        template =
            OTPUtils.SetHTMLCBInactive(template,
                                       "|[plannertotalcontactscb]|");
        template =
            OTPUtils.SetHTMLCBInactive(template,
                                       "|[plannertotalattendeescb]|");
        template =
            OTPUtils.SetHTMLCBInactive(template,
                                       "|[plannertotalpersononlycb]|");

        // Remaining defaults: Daily as the default view, an event duration of 0 hours 30 minutes,
        // and the fixed colour string put into |[colorvalue]|.
        template =
            OTPUtils.ReplaceToken(template, "|[defaultviewmenu]|",
                                  OTPUtils.GetHTMLMenu(viewmenu, "Daily"));

        template =
            OTPUtils.ReplaceToken(template, "|[eventdurhoursmenu]|",
                                  OTPUtils.GetHTMLMenu(alarmhourmenu, "0"));
        template =
            OTPUtils.ReplaceToken(template, "|[eventdurminutesmenu]|",
                                  OTPUtils.GetHTMLMenu(minutemenu, "30"));
        template =
            OTPUtils.ReplaceToken(template, "|[colorvalue]|", "91B4E8");
      }
      else {
        // This is a selection a name or group
        String serverName = OTPServer.GetServer().GetServerName();

        // The name takes priority over the group: accessName is the group only when username is
        // empty. For example, username "" and groupname "Staff" loads the Staff entry.
        String accessName = "";
        if (this.username.length() == 0) {
          accessName = this.groupname;
        }
        else {
          accessName = this.username;
        }

        OTPUser user;
        // Everyone is not looked up on the server; a fresh OTPUser is built from the name and
        // server name, so its prefs are whatever that constructor gives it.
        if (accessName.equals("Everyone")) {
          user = new OTPUser(accessName, serverName);
        }
        else {
          user = OTPServer.GetServer().GetUser(accessName, serverName);
        }
        // When the lookup finds nothing, none of the tokens in this branch are replaced, and the
        // page goes out with only |[errmsg]| filled after this block.
        if (user != null) {
          // Every token below is read from this one WebClientPrefs object belonging to the loaded
          // user or group.
          WebClientPrefs userPrefs = user.GetUserPrefs();

          template =
              OTPUtils.ReplaceToken(template, "|[selectedview]|", this.viewname);

          // SetHTMLCB receives the stored boolean, unlike SetHTMLCBInactive in the defaults
          // branch.
          template =
              OTPUtils.SetHTMLCB(template, "|[notificationscb]|",
                                 userPrefs.Notify());

          // The use-email checkbox reflects the stored flag only when notifications are on and the
          // mailer is initialized. In every other case it is rendered inactive, whatever
          // NotifyViaEmail holds.
          if (userPrefs.Notify() && OTPServer.GetServer().GetMailer().
              Initialized()) {
            template =
                OTPUtils.SetHTMLCB(template, "|[useemailcb]|",
                                   userPrefs.NotifyViaEmail());
          }
          else {
            template =
                OTPUtils.SetHTMLCBInactive(template, "|[useemailcb]|");
          }

          template =
              OTPUtils.ReplaceToken(template, "|[emailactive]|",
                                    Boolean.toString(OTPServer.GetServer().
              GetMailer().Initialized()));

          // The recurrence counts are written as plain decimal integers, which is the form handle
          // reads back with Integer.parseInt.
          template =
              OTPUtils.ReplaceToken(template, "|[recurdailyyears]|",
                                    Integer.toString(userPrefs.RecurDayYears()));
          template =
              OTPUtils.ReplaceToken(template, "|[recurdailymonths]|",
                                    Integer.toString(userPrefs.RecurDayMonths()));
          template =
              OTPUtils.ReplaceToken(template, "|[recurdailyweeks]|",
                                    Integer.toString(userPrefs.RecurDayWeeks()));

          template =
              OTPUtils.ReplaceToken(template, "|[recurweeklyyears]|",
                                    Integer.toString(userPrefs.RecurWeekYears()));
          template =
              OTPUtils.ReplaceToken(template, "|[recurweeklymonths]|",
                                    Integer.toString(userPrefs.RecurWeekMonths()));
          template =
              OTPUtils.ReplaceToken(template, "|[recurweeklyweeks]|",
                                    Integer.toString(userPrefs.RecurWeekWeeks()));

          template =
              OTPUtils.ReplaceToken(template, "|[recurmonthlyyears]|",
                                    Integer.toString(userPrefs.RecurMonthYears()));
          template =
              OTPUtils.ReplaceToken(template, "|[recurmonthlymonths]|",
                                    Integer.toString(userPrefs.RecurMonthMonths()));

          template =
              OTPUtils.ReplaceToken(template, "|[recuryearlyyears]|",
                                    Integer.toString(userPrefs.RecurYearYears()));

          template =
              OTPUtils.SetHTMLCB(template, "|[autoalarmcb]|",
                                 userPrefs.AutoAlarm());

          // Days, hours and minutes of the alarm advance come from three separate getters. handle
          // writes them back as one total in minutes, so 1 day, 2 hours and 30 minutes is stored
          // as 1440 + 120 + 30 = 1590.
          template =
              OTPUtils.ReplaceToken(template, "|[alarmadvdays]|",
                                    Integer.toString(userPrefs.GetAlarmAdvDays()));

          // The hour is turned into text so GetHTMLMenu can match it against the 0–23 options
          // built by GetAlarmHoursMenu.
          template =
              OTPUtils.ReplaceToken(template, "|[alarmadvhoursmenu]|",
                                    OTPUtils.GetHTMLMenu(alarmhourmenu,
                  Integer.toString(userPrefs.GetAlarmAdvHours())));
          template =
              OTPUtils.ReplaceToken(template, "|[alarmadvminutesmenu]|",
                                    OTPUtils.GetHTMLMenu(minutemenu,
                  Integer.toString(userPrefs.GetAlarmAdvMinutes())));


          // Each start or end time is shown as an hour menu plus a separate AM/PM menu from its
          // own getter. handle later merges the pair back into a 24-hour value.
          template =
              OTPUtils.ReplaceToken(template, "|[dailystarthourmenu]|",
                                    OTPUtils.GetHTMLMenu(hourmenu,
                  Integer.toString(userPrefs.GetViewStartHour(true))));
          template =
              OTPUtils.ReplaceToken(template, "|[dailystarttodmenu]|",
                                    OTPUtils.GetHTMLMenu(todmenu,
                  userPrefs.GetViewStartTOD()));

          template =
              OTPUtils.ReplaceToken(template, "|[dailyendhourmenu]|",
                                    OTPUtils.GetHTMLMenu(hourmenu,
                  Integer.toString(userPrefs.GetViewEndHour(true))));
          template =
              OTPUtils.ReplaceToken(template, "|[dailyendtodmenu]|",
                                    OTPUtils.GetHTMLMenu(todmenu,
                  userPrefs.GetViewEndTOD()));

          // The stored increment is matched against the 5–60 list from GetViewIncrementMenu.
          template =
              OTPUtils.ReplaceToken(template, "|[dailytimeincrementmenu]|",
                                    OTPUtils.GetHTMLMenu(incrmenu,
                  Integer.toString(userPrefs.GetViewIncrement())));

          //Daily View
          template =
              OTPUtils.SetHTMLCB(template, "|[dailyattendeescb]|",
                                 userPrefs.ShowAttendees());
          // Daily display flags: each stored boolean sets its checkbox. handle reads each one back
          // by field name alone and treats a missing field as false.
          template =
              OTPUtils.SetHTMLCB(template, "|[dailystartcb]|",
                                 userPrefs.ShowStartTime());
          template =
              OTPUtils.SetHTMLCB(template, "|[dailyendcb]|",
                                 userPrefs.ShowEndTime());
          template =
              OTPUtils.SetHTMLCB(template, "|[dailylabelscb]|",
                                 userPrefs.ShowLabel());
          template =
              OTPUtils.SetHTMLCB(template, "|[dailykeywordscb]|",
                                 userPrefs.ShowKeyword());
          template =
              OTPUtils.SetHTMLCB(template, "|[dailyampmcb]|",
                                 userPrefs.ShowAMPM());
          template =
              OTPUtils.SetHTMLCB(template, "|[dailycontactscb]|",
                                 userPrefs.ShowContacts());
          template =
              OTPUtils.SetHTMLCB(template, "|[dailycontactsaddrcb]|",
                                 userPrefs.ShowContactsAddr());
          template =
              OTPUtils.SetHTMLCB(template, "|[dailycontactsphcb]|",
                                 userPrefs.ShowContactsPh());
          template =
              OTPUtils.SetHTMLCB(template, "|[dailysmiconscb]|",
                                 userPrefs.ShowSmallIcons());
          template =
              OTPUtils.SetHTMLCB(template, "|[dailytotalcontactscb]|",
                                 userPrefs.ShowTotalContacts());
          template =
              OTPUtils.SetHTMLCB(template, "|[dailytotalattendeescb]|",
                                 userPrefs.ShowTotalAttendees());
          template =
              OTPUtils.SetHTMLCB(template, "|[dailytotalpersoncb]|",
                                 userPrefs.ShowTotalPersonOnly());
          template =
              OTPUtils.SetHTMLCB(template, "|[dailycustomcb]|",
                                 userPrefs.ShowCustomFields());

          // Weekly View
          template =
              OTPUtils.ReplaceToken(template, "|[weeklystarthourmenu]|",
                                    OTPUtils.GetHTMLMenu(hourmenu,
                  Integer.toString(userPrefs.GetWeekViewStartHour(true))));
          // Weekly times and increment come from the Week-prefixed getters, which are separate
          // from the daily ones, so the two views can differ.
          template =
              OTPUtils.ReplaceToken(template, "|[weeklystarttodmenu]|",
                                    OTPUtils.GetHTMLMenu(todmenu,
                  userPrefs.GetWeekViewStartTOD()));

          template =
              OTPUtils.ReplaceToken(template, "|[weeklyendhourmenu]|",
                                    OTPUtils.GetHTMLMenu(hourmenu,
                  Integer.toString(userPrefs.GetWeekViewEndHour(true))));
          template =
              OTPUtils.ReplaceToken(template, "|[weeklyendtodmenu]|",
                                    OTPUtils.GetHTMLMenu(todmenu,
                  userPrefs.GetWeekViewEndTOD()));

          template =
              OTPUtils.ReplaceToken(template, "|[weeklytimeincrementmenu]|",
                                    OTPUtils.GetHTMLMenu(incrmenu,
                  Integer.toString(userPrefs.GetWeekViewIncrement())));

          // The weekends checkbox appears only in the weekly section here. In handle it is read
          // next to the daily fields but passed to SetWeekViewPrefs.
          template =
              OTPUtils.SetHTMLCB(template, "|[weeklyweekendscb]|",
                                 userPrefs.ShowWeekends());
          template =
              OTPUtils.SetHTMLCB(template, "|[weeklyattendeescb]|",
                                 userPrefs.WeekShowAttendees());
          template =
              OTPUtils.SetHTMLCB(template, "|[weeklystartcb]|",
                                 userPrefs.WeekShowStartTime());
          template =
              OTPUtils.SetHTMLCB(template, "|[weeklyendcb]|",
                                 userPrefs.WeekShowEndTime());
          template =
              OTPUtils.SetHTMLCB(template, "|[weeklylabelscb]|",
                                 userPrefs.WeekShowLabel());
          template =
              OTPUtils.SetHTMLCB(template, "|[weeklykeywordscb]|",
                                 userPrefs.WeekShowKeyword());
          template =
              OTPUtils.SetHTMLCB(template, "|[weeklyampmcb]|",
                                 userPrefs.WeekShowAMPM());
          template =
              OTPUtils.SetHTMLCB(template, "|[weeklycontactscb]|",
                                 userPrefs.WeekShowContacts());
          template =
              OTPUtils.SetHTMLCB(template, "|[weeklycontactsaddrcb]|",
                                 userPrefs.WeekShowContactsAddr());
          template =
              OTPUtils.SetHTMLCB(template, "|[weeklycontactsphcb]|",
                                 userPrefs.WeekShowContactsPh());
          template =
              OTPUtils.SetHTMLCB(template, "|[weeklysmiconscb]|",
                                 userPrefs.WeekShowSmallIcons());
          template =
              OTPUtils.SetHTMLCB(template, "|[weeklytotalcontactscb]|",
                                 userPrefs.WeekShowTotalContacts());
          template =
              OTPUtils.SetHTMLCB(template, "|[weeklytotalattendeescb]|",
                                 userPrefs.WeekShowTotalAttendees());
          template =
              OTPUtils.SetHTMLCB(template, "|[weeklytotalpersoncb]|",
                                 userPrefs.WeekShowTotalPersonOnly());
          template =
              OTPUtils.SetHTMLCB(template, "|[weeklycustomcb]|",
                                 userPrefs.WeekShowCustomFields());

          // Monthly View
          template =
              OTPUtils.SetHTMLCB(template, "|[monthlyattendeescb]|",
                                 userPrefs.MonthShowAttendees());
          // Monthly flags, ending with the text and bullet colour options, mirror the booleans
          // passed to SetMonthViewPrefs in handle.
          template =
              OTPUtils.SetHTMLCB(template, "|[monthlystartcb]|",
                                 userPrefs.MonthShowStartTime());
          template =
              OTPUtils.SetHTMLCB(template, "|[monthlyendcb]|",
                                 userPrefs.MonthShowEndTime());
          template =
              OTPUtils.SetHTMLCB(template, "|[monthlylabelscb]|",
                                 userPrefs.MonthShowLabel());
          template =
              OTPUtils.SetHTMLCB(template, "|[monthlykeywordscb]|",
                                 userPrefs.MonthShowKeyword());
          template =
              OTPUtils.SetHTMLCB(template, "|[monthlyampmcb]|",
                                 userPrefs.MonthShowAMPM());
          template =
              OTPUtils.SetHTMLCB(template, "|[monthlycontactscb]|",
                                 userPrefs.MonthShowContacts());
          template =
              OTPUtils.SetHTMLCB(template, "|[monthlycontactsaddrcb]|",
                                 userPrefs.MonthShowContactsAddr());
          template =
              OTPUtils.SetHTMLCB(template, "|[monthlycontactsphcb]|",
                                 userPrefs.MonthShowContactsPh());
          template =
              OTPUtils.SetHTMLCB(template, "|[monthlycustomcb]|",
                                 userPrefs.MonthShowCustomFields());
          template =
              OTPUtils.SetHTMLCB(template, "|[textcolorcb]|",
                                 userPrefs.MonthColorText());
          template =
              OTPUtils.SetHTMLCB(template, "|[bulletcolorcb]|",
                                 userPrefs.MonthColorBullet());

          // Planner view
          template =
              OTPUtils.ReplaceToken(template, "|[plannerstarthourmenu]|",
                                    OTPUtils.GetHTMLMenu(hourmenu,
                  Integer.toString(userPrefs.GetPlannerStartHour(true))));
          // Planner hours are shown like the other views, but handle stores the planner start and
          // end as bare 24-hour values rather than minutes.
          template =
              OTPUtils.ReplaceToken(template, "|[plannerstarttodmenu]|",
                                    OTPUtils.GetHTMLMenu(todmenu,
                  userPrefs.GetPlannerStartTOD()));

          template =
              OTPUtils.ReplaceToken(template, "|[plannerendhourmenu]|",
                                    OTPUtils.GetHTMLMenu(hourmenu,
                  Integer.toString(userPrefs.GetPlannerEndHour(true))));
          template =
              OTPUtils.ReplaceToken(template, "|[plannerendtodmenu]|",
                                    OTPUtils.GetHTMLMenu(todmenu,
                  userPrefs.GetPlannerEndTOD()));

          // GetPlannerDays already returns a String, so it goes to GetHTMLMenu unchanged; it can
          // be a count such as "5" or a named range from GetPlannerDaysMenu.
          template =
              OTPUtils.ReplaceToken(template, "|[numdaysmenu]|",
                                    OTPUtils.GetHTMLMenu(daymenu,
                  userPrefs.GetPlannerDays()));

          // Planner display flags, matching the booleans that handle passes to SetPlannerPrefs.
          template =
              OTPUtils.SetHTMLCB(template, "|[plannerattendeescb]|",
                                 userPrefs.PlannerShowAttendees());
          template =
              OTPUtils.SetHTMLCB(template, "|[plannerstartcb]|",
                                 userPrefs.PlannerShowStartTime());
          template =
              OTPUtils.SetHTMLCB(template, "|[plannerendcb]|",
                                 userPrefs.PlannerShowEndTime());
          template =
              OTPUtils.SetHTMLCB(template, "|[plannerlabelscb]|",
                                 userPrefs.PlannerShowLabel());
          template =
              OTPUtils.SetHTMLCB(template, "|[plannerkeywordscb]|",
                                 userPrefs.PlannerShowKeyword());
          template =
              OTPUtils.SetHTMLCB(template, "|[plannerampmcb]|",
                                 userPrefs.PlannerShowAMPM());
          template =
              OTPUtils.SetHTMLCB(template, "|[plannercontactscb]|",
                                 userPrefs.PlannerShowContacts());
          template =
              OTPUtils.SetHTMLCB(template, "|[plannercontactsaddrcb]|",
                                 userPrefs.PlannerShowContactsAddr());
          template =
              OTPUtils.SetHTMLCB(template, "|[plannercontactsphcb]|",
                                 userPrefs.PlannerShowContactsPh());
          template =
              OTPUtils.SetHTMLCB(template, "|[plannercustomcb]|",
                                 userPrefs.PlannerShowCustomFields());
          template =
              OTPUtils.SetHTMLCB(template, "|[plannersmiconscb]|",
                                 userPrefs.PlannerShowSmallIcons());
          template =
              OTPUtils.SetHTMLCB(template, "|[plannertotalcontactscb]|",
                                 userPrefs.PlannerShowTotalContacts());
          template =
              OTPUtils.SetHTMLCB(template, "|[plannertotalattendeescb]|",
                                 userPrefs.PlannerShowTotalAttendees());
          template =
              OTPUtils.SetHTMLCB(template, "|[plannertotalpersoncb]|",
                                 userPrefs.PlannerShowTotalPersonOnly());

          // The stored default view text selects its entry in the four-item views menu.
          template =
              OTPUtils.ReplaceToken(template, "|[defaultviewmenu]|",
                                    OTPUtils.GetHTMLMenu(viewmenu,
                  userPrefs.GetDefaultView()));

          // Event duration reuses the 0–23 hour list and the minute menu; handle stores the pair
          // as total minutes.
          template =
              OTPUtils.ReplaceToken(template, "|[eventdurhoursmenu]|",
                                    OTPUtils.GetHTMLMenu(alarmhourmenu,
                  Integer.toString(userPrefs.GetEventDurationHours())));
          template =
              OTPUtils.ReplaceToken(template, "|[eventdurminutesmenu]|",
                                    OTPUtils.GetHTMLMenu(minutemenu,
                  Integer.toString(userPrefs.GetEventDurationMinutes())));
          template =
              OTPUtils.ReplaceToken(template, "|[colorvalue]|",
                                    userPrefs.GetColorString());

          // The same vector feeds both lists: the server builds the available-names menu from it,
          // and the loop below builds the shown-names menu.
          Vector viewlist = userPrefs.GetNamesInView();

          template =
              OTPUtils.ReplaceToken(template, "|[namesavailable]|",
                                    OTPServer.GetServer().GetViewableNamesMenu(
              accessName, viewlist));

          // Builds one HTML-encoded <OPTION> per viewed name and skips "Everyone". For example, a
          // list of "Everyone" and "A & B" yields just one option for "A & B" with its ampersand
          // encoded.
          StringBuffer viewedMenu = new StringBuffer();
          Enumeration ne = viewlist.elements();
          while (ne.hasMoreElements()) {
            String viewedUser = (String) ne.nextElement();
            // The cast assumes every element of the vector is a String; handle only ever stores
            // Strings through SetNamesInView.
            if (!viewedUser.equals("Everyone")) {
              viewedMenu.append("\n<OPTION>");
              viewedMenu.append(OTPUtils.EncodeForHTML(viewedUser));
              viewedMenu.append("</OPTION>");
            }
          }

          template =
              OTPUtils.ReplaceToken(template, "|[namesshown]|",
                                    viewedMenu.toString());
        }
      }
      // The message replaces |[errmsg]| in every outcome; callers pass a single space when there
      // is nothing to report.
      template = OTPUtils.ReplaceToken(template, "|[errmsg]|", msg);
      // The filled template is appended only after all replacements succeed, so the page carries
      // either the whole form or nothing from the template.
      g.append(template);
    }
    catch (IOException e) {
      // A template read failure is ignored, and the generator built before the try is returned
      // without the form.
      ;
    }

    // The same generator is returned whether the template was filled or not.
    return (g);
  }

  /**
   * Guarded entry point. In order, it returns the registration page if the server is unregistered,
   * an unauthorized page if the web client is not active, and a busy page if the server is busy.
   * Only when all three checks pass does it build the form with a blank message. Being final,
   * subclasses cannot skip these checks.
   */
  protected final HtmlGenerator generateForm() {
    if (!OTPServer.GetServer().ServerRegistered()) {
      return (OTPUtils.GetRegistrationPage(getServer(), true));
    }
    else if (!OTPServer.GetServer().WebClientActive()) {
      // The unauthorized text is built from the server's application name so the message names the
      // product as configured.
      return (OTPUtils.GetUnathorizedPage(getServer(), "Web Client",
                                          "You do not have a registered copy of " +
                                          OTPServer.GetServer().fAppName +
                                          " Web Client."));
    }
    else if (OTPServer.GetServer().IsBusy()) {
      return (OTPUtils.GenerateBusyReply(getServer(), false));
    }

    // A single space is passed rather than an empty string, matching the blank message
    // generateReply() uses.
    return (generateForm(" "));
  }


  /**
   * Goes straight to the one-argument form builder, so it does not repeat the registration,
   * web-client and busy checks done by generateForm(). handle uses it after a save to show the
   * result message.
   */
  protected HtmlGenerator generateReply(String msg) {
    return (generateForm(msg));
  }

  /**
   * Shows the form with a one-space message.
   */
  protected final HtmlGenerator generateReply() {
    return (generateReply(" "));
  }

  /**
   * Handles a plain request by reading name, group and sel from the query string, normalising
   * them, and returning the guarded form. Any exception during this work becomes a short error
   * page instead.
   */
  public Reply get(Request request) {
    // The status is fixed at 200 before any parsing, so even the error page built in the catch
    // below goes out with 200.
    Reply reply = createDefaultReply(request, 200);

    try {
      String qString = request.getQueryString();

      // '=' and '&' both act as separators, and StringTokenizer skips empty tokens.
      // "name=&group=X" therefore yields "name", "group", "X", which pairs name with "group" and
      // leaves "X" without a partner; the next nextToken throws, and the catch shows the error
      // page. A null query string also throws here.
      StringTokenizer st = new StringTokenizer(qString, "=&");
      String tok1;
      String tok2;
      // groupname, selection and viewname are reset on every request so values from an earlier
      // request cannot leak in; username is only overwritten when a name pair is present.
      this.groupname = "";
      this.selection = "-1";
      this.viewname = "daily";

      while (st.hasMoreTokens()) {
        tok1 = st.nextToken();
        // Tokens are consumed strictly in pairs, first the key and then the value; an odd token
        // count ends the loop with an exception.
        tok2 = st.nextToken();

        // Keys other than name, group and sel are read and ignored, and if a key repeats, its last
        // value wins.
        if (tok1.equals("name")) {
          this.username = tok2;
        }
        if (tok1.equals("group")) {
          this.groupname = tok2;
        }
        if (tok1.equals("sel")) {
          this.selection = tok2;
        }
      }

      // The name is decoded and trimmed before comparison, so a padded "Select Name" is still
      // recognised as the placeholder and cleared.
      this.username = OTPUtils.DecodeCharacters(this.username).trim();
      // sel equal to "0" blanks the name even when one was sent, so the group, if any, is what the
      // form loads.
      if (this.username.equals("Select Name") || this.selection.equals("0")) {
        this.username = "";
      }

      // The group gets the same treatment, with sel equal to "1" blanking it. With sel "0" and "1"
      // never both possible, at most one of the two fields is cleared by sel.
      this.groupname = OTPUtils.DecodeCharacters(this.groupname).trim();
      if (this.groupname.equals("Select Name") || this.selection.equals("1")) {
        this.groupname = "";
      }

      // Goes through the guarded generateForm(), so unregistered, inactive or busy servers get
      // their special pages instead of the form.
      reply.setStream(generateForm());
    }
    catch (Exception e) {
      // The error page shows only the exception's toString(), under the application name as title.
      HtmlGenerator g =
          new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
      g.append(e.toString());
      reply.setStream(g);
    }

    // No-cache is set on both the form and the error page, so the browser does not reuse an
    // earlier set of preferences.
    reply.setNoCache();
    return (reply);
  }

  /**
   * Handles the posted form. If both name menus still show the placeholder, it simply redisplays
   * the form. Otherwise it reads every field, resolves the target user or group, writes all values
   * into that target's WebClientPrefs, checks the names-in-view rule and asks the server to save.
   * On a number error or an empty names list it redisplays the form with a message and does not
   * save.
   */
  public Reply handle(Request request, URLDecoder data) {
    Reply reply = createDefaultReply(request, 200);
    // The two menu values are taken as posted; "Select Name" is the placeholder value checked
    // below.
    this.username = data.getValue("AssignPrefs");
    this.groupname = data.getValue("AssignPrefsGroup");
    // The posted view name is HTML-encoded before being stored, because generateForm later writes
    // viewname straight into the page.
    this.viewname = OTPUtils.EncodeForHTML(data.getValue("view"));

    // Nothing was chosen in either menu, so both fields are cleared. The guarded form then renders
    // in its defaults branch.
    if (this.username.equals("Select Name") &&
        this.groupname.equals("Select Name")) {
      this.username = "";
      this.groupname = "";

      reply.setStream(generateForm());

    }
    else {
      // Only whether a checkbox value is present matters: a browser omits unchecked boxes from the
      // post, so null means false and any value means true.
      String notificationscb = data.getValue("notificationscb");
      String useemailcb = data.getValue("useemailcb");
      String autoalarmcb = data.getValue("autoalarmcb");

      // daily prefs
      String showattendeescb = data.getValue("dailyattendeescb");

      String showstarttimecb = data.getValue("dailystartcb");
      String showendtimecb = data.getValue("dailyendcb");
      String showlabelscb = data.getValue("dailylabelscb");
      String showkeywordscb = data.getValue("dailykeywordscb");
      String showampmcb = data.getValue("dailyampmcb");
      String showcontactscb = data.getValue("dailycontactscb");
      String showcontactsaddrcb = data.getValue("dailycontactsaddrcb");
      String showcontactsphcb = data.getValue("dailycontactsphcb");
      String showcustomfieldscb = data.getValue("dailycustomcb");
      String showsmiconscb = data.getValue("dailysmiconscb");

      String showtotalcontactscb = data.getValue("dailytotalcontactscb");
      String showtotalattendeescb = data.getValue("dailytotalattendeescb");
      String showtotalpersoncb = data.getValue("dailytotalpersoncb");

      // Read here with the daily fields, but it is the first flag passed to SetWeekViewPrefs.
      String showweekendscb = data.getValue("weeklyweekendscb");

      // weekly prefs
      String weekshowattendeescb = data.getValue("weeklyattendeescb");

      // Weekly checkbox values, turned into booleans the same way when SetWeekViewPrefs is called.
      String weekshowstarttimecb = data.getValue("weeklystartcb");
      String weekshowendtimecb = data.getValue("weeklyendcb");
      String weekshowlabelscb = data.getValue("weeklylabelscb");
      String weekshowkeywordscb = data.getValue("weeklykeywordscb");
      String weekshowampmcb = data.getValue("weeklyampmcb");
      String weekshowcontactscb = data.getValue("weeklycontactscb");
      String weekshowcontactsaddrcb = data.getValue("weeklycontactsaddrcb");
      String weekshowcontactsphcb = data.getValue("weeklycontactsphcb");
      String weekshowcustomfieldscb = data.getValue("weeklycustomcb");
      String weekshowsmiconscb = data.getValue("weeklysmiconscb");
      String weekshowtotalcontactscb = data.getValue("weeklytotalcontactscb");
      String weekshowtotalattendeescb = data.getValue("weeklytotalattendeescb");
      String weekshowtotalpersoncb = data.getValue("weeklytotalpersoncb");

      // monthly prefs
      String monthshowattendeescb = data.getValue("monthlyattendeescb");

      // Monthly checkbox values; the monthly view posts no times, only these flags.
      String monthshowstarttimecb = data.getValue("monthlystartcb");
      String monthshowendtimecb = data.getValue("monthlyendcb");
      String monthshowlabelscb = data.getValue("monthlylabelscb");
      String monthshowkeywordscb = data.getValue("monthlykeywordscb");
      String monthshowampmcb = data.getValue("monthlyampmcb");
      String monthshowcontactscb = data.getValue("monthlycontactscb");
      String monthshowcontactsaddrcb = data.getValue("monthlycontactsaddrcb");
      String monthshowcontactsphcb = data.getValue("monthlycontactsphcb");
      String monthshowcustomfieldscb = data.getValue("monthlycustomcb");
      // The colour-text and colour-bullet boxes become the last two booleans of SetMonthViewPrefs.
      String monthcolortextcb = data.getValue("textcolorcb");
      String monthcolorbulletcb = data.getValue("bulletcolorcb");

      // planner prefs
      String plannershowattendeescb = data.getValue("plannerattendeescb");

      // Planner checkbox values, passed to SetPlannerPrefs in an order that differs from the daily
      // call, with total attendees before total contacts.
      String plannershowstarttimecb = data.getValue("plannerstartcb");
      String plannershowendtimecb = data.getValue("plannerendcb");
      String plannershowlabelscb = data.getValue("plannerlabelscb");
      String plannershowkeywordscb = data.getValue("plannerkeywordscb");
      String plannershowampmcb = data.getValue("plannerampmcb");
      String plannershowcontactscb = data.getValue("plannercontactscb");
      String plannershowcontactsaddrcb = data.getValue("plannercontactsaddrcb");
      String plannershowcontactsphcb = data.getValue("plannercontactsphcb");
      String plannershowcustomfieldscb = data.getValue("plannercustomcb");
      String plannershowsmiconscb = data.getValue("plannersmiconscb");
      String plannershowtotalcontactscb =
          data.getValue("plannertotalcontactscb");
      String plannershowtotalattendeescb =
          data.getValue("plannertotalattendeescb");
      String plannershowtotalpersoncb = data.getValue("plannertotalpersoncb");

      String serverName = OTPServer.GetServer().GetServerName();

      OTPUser changedUser;
      // A placeholder name means the group menu was used: the group is looked up and username is
      // blanked. After saving, generateForm then picks the group as accessName.
      if (this.username.equals("Select Name")) {
        changedUser = OTPServer.GetServer().GetUser(this.groupname, serverName);
        this.username = "";
      }
      else {
        // As in generateForm, Everyone is built fresh rather than looked up. Any other name is
        // fetched from the server, and groupname is blanked so the name drives the redisplay.
        if (this.username.equals("Everyone")) {
          changedUser = new OTPUser(this.username, serverName);
        }
        else {
          changedUser = OTPServer.GetServer().GetUser(this.username, serverName);
        }
        this.groupname = "";
      }

      // A null target skips all updates and ends in the "User not found" reply.
      if (changedUser != null) {
        String temp;
        int starttime;
        int endtime;
        int increment;
        int hour;

        // Every setter below changes this one prefs object; nothing is persisted until
        // ChangeUserPrefs succeeds further down.
        WebClientPrefs userPrefs = changedUser.GetUserPrefs();
        // These three flags are set before the try, so if a number field fails below, the object
        // already holds them even though ChangeUserPrefs is never reached.
        userPrefs.SetNotifications(notificationscb != null);
        userPrefs.SetNotifyViaEmail(useemailcb != null);
        userPrefs.SetAutoAlarm(autoalarmcb != null);

        // Every Integer.parseInt from here to the planner call can throw. Values already set
        // before the failing field remain on the prefs object, and the catch redisplays the form.
        try {
        String alarmdays = data.getValue("alarmadvdays");
        // The alarm advance is stored as one total in minutes: days × 1440, plus hours × 60, plus
        // minutes. For example, 2 days, 3 hours and 15 minutes gives 2880 + 180 + 15 = 3075.
        int alarmAdvTime = Integer.parseInt(alarmdays) * 1440;

        String alarmhours = data.getValue("alarmadvhours");
        alarmAdvTime += Integer.parseInt(alarmhours) * 60;

        String alarmminutes = data.getValue("alarmadvminutes");
        alarmAdvTime += Integer.parseInt(alarmminutes);

        userPrefs.SetAlarmAdvTime(alarmAdvTime);

        String eventDurHours = data.getValue("eventdurhours");
        // Event duration is likewise stored in minutes, so 1 hour and 45 minutes gives 60 + 45 =
        // 105.
        int eventDur = Integer.parseInt(eventDurHours) * 60;

        String eventDurMins = data.getValue("eventdurminutes");
        eventDur += Integer.parseInt(eventDurMins);

        userPrefs.SetEventDuration(eventDur);

        // The colour text is stored as posted, without parsing, so it cannot cause the number
        // error.
        String color = data.getValue("colorvalue");
        userPrefs.SetLabelColor(color);

        // All nine recurrence values are read as text first. Any blank or non-numeric one makes
        // its parseInt in the call below throw, and none of them are applied.
        String recurDayYears = data.getValue("recurdailyyears");
        String recurDayMonths = data.getValue("recurdailymonths");
        String recurDayWeeks = data.getValue("recurdailyweeks");
        String recurWeekYears = data.getValue("recurweeklyyears");
        String recurWeekMonths = data.getValue("recurweeklymonths");
        String recurWeekWeeks = data.getValue("recurweeklyweeks");
        String recurMonthYears = data.getValue("recurmonthlyyears");
        String recurMonthMonths = data.getValue("recurmonthlymonths");
        String recurYearYears = data.getValue("recuryearlyyears");

        userPrefs.SetRecurringPrefs(Integer.parseInt(recurDayYears),
                                    Integer.parseInt(recurDayMonths),
                                    Integer.parseInt(recurDayWeeks),
                                    Integer.parseInt(recurWeekYears),
                                    Integer.parseInt(recurWeekMonths),
                                    Integer.parseInt(recurWeekWeeks),
                                    Integer.parseInt(recurMonthYears),
                                    Integer.parseInt(recurMonthMonths),
                                    Integer.parseInt(recurYearYears));

        // Converts a 12-hour value with AM/PM to 24-hour form: PM adds 12 below noon, and 12 AM
        // becomes 0. So 8 PM becomes 20 and 12 PM stays 12.
        temp = data.getValue("dailystarthour");
        hour = Integer.parseInt(temp);

        temp = data.getValue("dailystarttod");
        if (temp.equals("PM") && (hour < 12)) {
          hour += 12;
        }
        else if (temp.equals("AM") && (hour == 12)) {
          hour = 0;
        }
        // Daily start is stored in minutes after midnight; 8 AM gives 8 × 60 = 480.
        starttime = hour * 60;

        temp = data.getValue("dailyendhour");
        hour = Integer.parseInt(temp);

        temp = data.getValue("dailyendtod");
        if (temp.equals("PM") && (hour < 12)) {
          hour += 12;
        }
        else if (temp.equals("AM") && (hour == 12)) {
          hour = 0;
        }

        // The end time uses the same conversion, so 8 PM gives 20 × 60 = 1200 and 12 AM gives 0.
        endtime = hour * 60;
        increment = Integer.parseInt(data.getValue("dailyincrement"));
        // The booleans are positional. Their order, with custom fields before contact address and
        // phone and small icons before total person, must follow SetViewPrefs' parameter list
        // rather than the order the fields were read.
        userPrefs.SetViewPrefs(starttime, endtime, increment, (showstarttimecb != null),
                               (showendtimecb != null), (showattendeescb != null),
                               (showlabelscb != null), (showkeywordscb != null),
                               (showampmcb != null), (showcontactscb != null),
                               (showcustomfieldscb != null), (showcontactsaddrcb != null),
                               (showcontactsphcb != null), (showtotalcontactscb != null),
                               (showtotalattendeescb != null), (showsmiconscb != null),
                               (showtotalpersoncb != null));

        // weekly prefs
        temp = data.getValue("weeklystarthour");
        // Weekly hours use the same AM/PM rule as the daily view, with a separate start and end.
        hour = Integer.parseInt(temp);

        temp = data.getValue("weeklystarttod");
        if (temp.equals("PM") && (hour < 12)) {
          hour += 12;
        }
        else if (temp.equals("AM") && (hour == 12)) {
          hour = 0;
        }
        // Weekly start is also in minutes after midnight, so 9 AM gives 540.
        starttime = hour * 60;

        temp = data.getValue("weeklyendhour");
        hour = Integer.parseInt(temp);

        temp = data.getValue("weeklyendtod");
        if (temp.equals("PM") && (hour < 12)) {
          hour += 12;
        }
        else if (temp.equals("AM") && (hour == 12)) {
          hour = 0;
        }

        // Weekly end in minutes; 6 PM gives 18 × 60 = 1080.
        endtime = hour * 60;
        increment = Integer.parseInt(data.getValue("weeklyincrement"));
        // The weekends flag comes right after the increment, ahead of the display flags, which is
        // the one point where this call's order differs from SetViewPrefs.
        userPrefs.SetWeekViewPrefs(starttime, endtime, increment,
                                   (showweekendscb != null),
                                   (weekshowstarttimecb != null),
                                   (weekshowendtimecb != null),
                                   (weekshowattendeescb != null),
                                   (weekshowlabelscb != null),
                                   (weekshowkeywordscb != null),
                                   (weekshowampmcb != null),
                                   (weekshowcontactscb != null),
                                   (weekshowcustomfieldscb != null),
                                   (weekshowcontactsaddrcb != null),
                                   (weekshowcontactsphcb != null),
                                   (weekshowtotalcontactscb != null),
                                   (weekshowtotalattendeescb != null),
                                   (weekshowsmiconscb != null),
                                   (weekshowtotalpersoncb != null));

        // Monthly Prefs
        userPrefs.SetMonthViewPrefs((monthshowstarttimecb != null),
                                    (monthshowendtimecb != null),
                                    (monthshowattendeescb != null),
                                    (monthshowlabelscb != null),
                                    (monthshowkeywordscb != null),
                                    (monthshowampmcb != null),
                                    (monthshowcontactscb != null),
                                    (monthshowcustomfieldscb != null),
                                    (monthshowcontactsaddrcb != null),
                                    (monthshowcontactsphcb != null),
                                    (monthcolortextcb != null),
                                    (monthcolorbulletcb != null));

        //  Planner Prefs
        temp = data.getValue("plannerstarthour");
        // Planner hours go through the same AM/PM conversion.
        hour = Integer.parseInt(temp);

        temp = data.getValue("plannerstarttod");
        if (temp.equals("PM") && (hour < 12)) {
          hour += 12;
        }
        else if (temp.equals("AM") && (hour == 12)) {
          hour = 0;
        }
        // Unlike the daily and weekly views, the planner start stays in hours, not minutes, so 8
        // AM is stored as 8.
        starttime = hour;

        temp = data.getValue("plannerendhour");
        hour = Integer.parseInt(temp);

        temp = data.getValue("plannerendtod");
        if (temp.equals("PM") && (hour < 12)) {
          hour += 12;
        }
        else if (temp.equals("AM") && (hour == 12)) {
          hour = 0;
        }
        // The planner end is also in hours, so 5 PM is stored as 17.
        endtime = hour;

        // The day count is passed on as text and never parsed, so named choices such as "Weekdays
        // M-F" are accepted and cannot trigger the number error.
        String days = data.getValue("numdays");

        userPrefs.SetPlannerPrefs(starttime, endtime, days,
                                  (plannershowstarttimecb != null),
                                  (plannershowendtimecb != null),
                                  (plannershowattendeescb != null),
                                  (plannershowlabelscb != null),
                                  (plannershowkeywordscb != null),
                                  (plannershowampmcb != null),
                                  (plannershowcontactscb != null),
                                  (plannershowcustomfieldscb != null),
                                  (plannershowcontactsaddrcb != null),
                                  (plannershowcontactsphcb != null),
                                  (plannershowsmiconscb != null),
                                  (plannershowtotalattendeescb != null),
                                  (plannershowtotalcontactscb != null),
                                  (plannershowtotalpersoncb != null));
        } catch (NumberFormatException ex) { // A number field was left blank or is not a number
          // Shows the form again with the message and returns at once, so ChangeUserPrefs is not
          // called. The form is rebuilt from the adjusted username and groupname, so it shows the
          // same target.
          reply.setStream(generateForm("Please enter a number in each number field."));
          reply.setNoCache();
          return (reply);
        }
        // The default view is stored exactly as posted, outside the number checks.
        String view = data.getValue("defaultview");
        userPrefs.SetDefaultView(view);

        // Chosen names arrive as one semicolon-separated string. Empty segments are skipped by the
        // tokenizer, and a name is kept only if the server finds it. So "A;;B;X" with X unknown
        // yields A and B.
        String users = data.getValue("chosennames");
        Vector<String> userList = new Vector<String>();
        StringTokenizer tokenString = new StringTokenizer(users, ";", false);
        while (tokenString.hasMoreTokens()) {
          // This local variable shadows the field of the same name, so the loop does not touch
          // this.username.
          String username = tokenString.nextToken();
          // The lookup here uses the one-argument GetUser, without the server name used when
          // resolving the target above.
          OTPUser user = OTPServer.GetServer().GetUser(username);
          if (user != null) {
            userList.add(username);
          }
        }

        // Everyone and groups may save an empty list, but a single user needs at least one name.
        // In the group case username was blanked above, so the group path depends on IsGroup().
        if (this.username.equals("Everyone") || changedUser.IsGroup()) {
          // Everyone or a group needs no names chosen
          userPrefs.SetNamesInView(userList);
        }
        else if (userList.size() > 0) {
          //just a regular user, one or more names must be chosen
          userPrefs.SetNamesInView(userList);
        }
        else {
          // If no names are chosen when usernames is a regular name, ask for reentry.
          reply.setStream(generateForm(
              "You must select at least one name to view"));
          // The form is shown again with the message, and the method returns before saving, so the
          // values set on the prefs object are not persisted.
          reply.setNoCache();
          return (reply);
        }

        // Only a true result counts as saved. A false result is reported with the busy page, not
        // an error text.
        if (OTPServer.GetServer().ChangeUserPrefs(changedUser)) {
          reply.setStream(generateReply(
              "User preferences updated.  Users must log out and log back in to see changes."));
        }
        else {
          // The busy page is built with the same arguments generateForm() uses when the server
          // reports itself busy.
          reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
        }
      }
      else {
        // The target could not be found, so no prefs were touched. The form is redisplayed with
        // this message through the unguarded generateReply.
        reply.setStream(generateReply(
            "User not found in database, user preferences not updated."));
      }
    }
    // Every path that reaches the end marks the reply no-cache, just as the early returns above
    // do.
    reply.setNoCache();
    return (reply);
  }
}
