package com.dalbetec.otserver.db;
import java.sql.Connection;
import java.sql.Statement;

public class OTPLocalDB {

    private boolean m_bHSQL = true;
    public static Connection  m_dbConnection = null;

    /**
     * Builds the schema on m_dbConnection, optionally dropping the existing tables first. Each
     * table is created in its own try block, so a table that already exists makes only its own
     * block fail and the rest still get created. An error outside those blocks, such as a failing
     * drop or a null connection, goes to the outer handler, which logs and calls cleanup().
     */
    private void CreateTables(boolean droptables)
    {
        Log("About to CreateTables...", 0);
        boolean          bNewTables   = true;

        try
        {
            Statement          stmt;

            stmt = m_dbConnection.createStatement();

            if (droptables)
            {
                // The drops share the outer try. If any one of these tables is missing, execute
                // throws and the remaining drops and all creates are skipped, because control
                // jumps straight to the outer catch and cleanup().
                stmt.execute("drop table otpserver");
                stmt.execute("drop table otpusers");

                stmt.execute("drop table otppermissions");

                stmt.execute("drop table otpmessages");

                stmt.execute("drop table otpevents");

                stmt.execute("drop table otpcontacts");

                stmt.execute("drop table otpcategories");
                stmt.execute("drop table otpcustomfields");
                stmt.execute("drop table otpkeywords");
                stmt.execute("drop table otplabels");
                stmt.execute("drop table otpalarms");

                stmt.execute("drop table usersingroup");
                stmt.execute("drop table usersinview");
                stmt.execute("drop table usersincontactview");
                stmt.execute("drop table recurexceptions");
                stmt.execute("drop table eventattendees");
                stmt.execute("drop table linkedeventscontacts");
                stmt.execute("drop table palmsyncstatus");

                stmt.execute("drop table alarmemailinfo");
                stmt.execute("drop table userwebclientsettings");
                stmt.execute("drop table userpuboptsettings");
                stmt.execute("drop table bbsyncinfo");
            }

            // HSQLDB's "set ignorecase true" makes varchar columns created after it compare
            // case-insensitively. It only affects tables created later, so it has to run before
            // the create statements below.
            if (m_bHSQL)
                stmt.execute("set ignorecase true");

            // Column types for big text, long, boolean and the table kind come from OTPSQLMgr
            // instead of being written as literals. A change to those types is made there and
            // applies to every table below.
            String sBigTextType = OTPSQLMgr.BigTextType;
            String sLongType = OTPSQLMgr.LongType;
            String sBooleanType = OTPSQLMgr.BooleanType;
            String sTableType = OTPSQLMgr.TableType;

            /////////////////
            //
            // otpserver - server info table

            try
            {
                // The default row below is inserted only when this create succeeds, because both
                // statements share this try block. An existing otpserver table therefore keeps its
                // current row, and a duplicate id 0 is never inserted.
                stmt.execute( 
                            "create table otpserver " +
                            "(id int PRIMARY KEY, " +                                       // Row ID for record

                            "code varchar(15), " +

                            "adminpw varchar(255), " +                                   // Password to log in to OT as administrator
                            "adminloginreq " + sBooleanType + ", " +

                            "timezone varchar(255), " +

                            "viewername varchar(255), " +                   // Password to log in to OT as a viewer
                            "viewerpw varchar(255), " +
                            "viewerloginreq " + sBooleanType + ", " +


                            "cgiinterpreter varchar(1024), " +               // CGI interpreter path

                            "mailhostaddr varchar(255), " +                 // Email server email service info
                            "otemail varchar(255), " +                       // Office Tracker email address
                            "authreq " + sBooleanType + ", " +                       // does the SMTP server require authorization
                            "smtpusername varchar(255), " +                 // SMTP user name
                            "smtppw varchar(255), " +                      // SMTP password
                            "smtpport varchar(5), " +                 // Port for SMTP server
                            "sslreq " + sBooleanType + ", " +

                            "sendupdates " + sBooleanType + ", " +                       // do we send people updates when things change
                            "sendalerts " + sBooleanType + ", " +                        // do we we want a copy of each notification

                            "sendtoemail varchar(255), " +                      // Email address to send modification info to when people change scheduler entries
                            "sendername varchar(255), " +

                            "serverversion varchar(255), " +                 // Office Tracker version

                            "maxfind int, " +                               // Default maximum number of scheduler items to find in a date range.
                            "maxcontactfind int, " +                        // Default maximum number of contacts items to find in a date range.
                            "backupstart int, " +                         // Time for starting automatic backups
                            "backupinterval int, " +                      // Number of hours between automatic backups
                            "backupdirectory varchar(1024), " +               // Directory path for backups
                            "lastbackupmsg varchar(1024), " +                 // Message about the last backup

                            "webexpback int, " +                          // Hours that webexport should look back.
                            "webexpforward int, " +                       // Hours that webexport should look forward.
                            "webexpinterval int, " +                      // Number of hours between webexports
                            "webexpdir varchar(1024), " +                     // Directory path for webexports
                            "webbuttonbardir varchar(1024), " +               // Directory path for the web button bar

                            "palmsyncback int, " +                        // Number of hours that palmsync should go back
                            "palmsyncforward int, " +                     // Number of hours that palmsync should go forward

                            " loginfo " + sBooleanType + ", " +                          // should log info?
                            " logwarning " + sBooleanType + ", " +                       // should log warnings?

                            " logemailinfo int, " +                         // email level for logging

                            " logemailwarning " + sBooleanType + ", " +                  // should email warnings?

                            // start web client premium services variables
                            " onlineapptschedowner varchar(64), " +         // Name of appt schedule owner
                            " onlineapptschedcompany varchar(255), " +       // Name of organization
                            " onlineapptschedcompanyphone varchar(255), " + // Phone number for organization
                            " onlineapptschedshowlabel " + sBooleanType + ", " +         // Should the online appt sched show the label name associated with an event
                            " onlineapptschedshowkeyword " + sBooleanType + ", " +       // Should the online appt sched show the keyword name associated with an event.
                            " onlineapptschedurl varchar(255), " +           // Path to the URL that the online appt schedule can be visited at
                            " onlineapptschedwebsiteurl varchar(255), " +    // Path to the website that the user should see for your organization
                            " onlineapptscheddefstarthour int, " +           // Default start hour for the booking agent
                            " onlineapptscheddefstophour int, " +            // Default stop hour for the booking agent
                            " onlineapptscheddisabled " + sBooleanType + ", " +           // disable the online appt sched cgi
                            " onlineapptschedlabelname varchar(11), " +      // Name to replace Label with
                            " onlineapptschedkeywordname varchar(11), " +    // Name to replace Keyword with
                            " onlineapptschedcutofftime int, " +            // cut off time in units for booking
                            " onlineapptschedcutofftimeunits int, " +       // cut off time units
                            " onlineapptschedlogofilename varchar(255), " +  // Filename to use in OTPC to overide gif
                            " onlineapptschedloginlogofilename varchar(255)," +  // Filename to use at login for user to overide gif
                            " onlineapptschedstartpage int, " +             // Startup page for the online appointment scheduler


                            // Web Client/Online Appointment Look and Feel settings

                            " onlineapptschedtopbarcolor varchar(6), " +    // color of top bar hex value
                            " onlineapptschedbckgndcolor varchar(6), " +    // color of background hex value
                            " onlineapptschedframecolor varchar(6), " +     // color of frame hex value

                            " onlineapptschedtextfamily varchar(255), " +   // font family for text
                            " onlineapptschedtextcolor varchar(6), " +      // text color

                            " onlineapptschedboldtextfamily varchar(255), " + // bold font family
                            " onlineapptschedboldtextcolor varchar(6), " +    // bold text color

                            " onlineapptschedinputtextfamily varchar(255), " + // font family for text inputt
                            " onlineapptschedinputtextcolor varchar(6), " +    // text color for text input

                            " onlineapptschedbuttontextfamily varchar(255), " + // font family for button text
                            " onlineapptschedbuttontextcolor varchar(6), " +    // text color for button text

                            " onlineapptschedtopbarlinktextfamily varchar(255), " + // font family for top bar link text
                            " onlineapptschedtopbarlinktextcolor varchar(6), " +    // text color for top bar link text

                            " onlineapptschedeventtextfamily varchar(255), " + // font family for event text
                            " onlineapptschedeventtextcolor varchar(6), " +    // text color for event text

                            " onlineapptschedlinktextfamily varchar(255), " + // font family for link text
                            " onlineapptschedlinktextcolor varchar(6), " +    // text color for link text

                            " onlineapptschedeventlinktextfamily varchar(255), " + // font family for event link text
                            " onlineapptschedeventlinktextcolor varchar(6), " +    // text color for event link text

                            " onlineapptschedeventemailtextfilename varchar(1024), " + // text file name for non-reminder email body
                            " onlineapptschedreminderemailtextfilename varchar(1024), " + // text file name for reminder email body

                            " onlineapptschedautoreminder " + sBooleanType + ", " +  // do we remind people automatically
                            " onlineapptschedautoremindertime int, " +       // when do we remind people
                            " onlineapptschedautoreminderunits int, " +      // in what units do we remind people

                            " onlineapptschedeventchangedemailtextfilename varchar(1024) " + // text file name for event changed email body

                            // end web client premium services variables
                            ")");

                // Set default server values

                stmt.execute("insert into otpserver " +
                                "values (0, '', '', 0, '', '', '', 1, '', '', '', 0, '', '', '25', 0, 0, 0, '', 'Office Tracker','10.1.4', 250, 100, 0, 24, '', 'Unknown', 12, 12, 0, '', '', 7, 30, 1, 1, 2, 1, '', " +
                                "'Office Tracker', '', 0, 0, '', '', 8, 18, 0, 'Label', 'Keyword', 3600, 1, 'otlogo.gif', 'officetrackerlogo.jpg', 0, " +
                                "'E1E1E1', 'FFFFFF', '333399', 'Verdana', '000000', 'Verdana', '000000', 'Verdana', '000000', 'Verdana', '000000', 'Verdana', '0000FF', 'Verdana', '000000', 'Verdana', '0000FF', 'Verdana', '0000FF', '', '', 0, 1440, 2, '')");

            }
            catch (Exception ex)
            {
            }

            /////////////////
            //
            // otpusers table

            try
            {
                // The indexes are created in the same try block as the table. When the table
                // already exists, the create throws, and the index statements are skipped rather
                // than run against the old table.
                stmt.execute("create table otpusers(id varchar(128) PRIMARY KEY, " +
                            "name varchar(64), " +
                            "serverName varchar(32), " +
                            "mailAddress varchar(255), " +
                            "notes varchar(255), " +

                            "userType varchar(100), " +
                            "visible " + sBooleanType + ", " +
                            "exportEvents " + sBooleanType + ", " +

                            "revision " + sLongType + ", " +

                            "groupName varchar(128), " +

                             "bccme " + sBooleanType + ", " +                        // Whether to cc or bcc

                             "password varchar(100), " +
                             "displayinfo " + sBooleanType + ")");

                // The index names must be unique in the database. Reusing one of these names for
                // another table would make that table's index statement fail, and because it
                // shares a try block with its create, the failure would be silently ignored.
                stmt.execute("create index usersvisible_index on otpusers (visible)");
                stmt.execute("create index userstype_index on otpusers (userType)");
            }
            catch (Exception ex)
            {
                // This flag is cleared only when creating otpusers fails. The other tables do not
                // change it.
                bNewTables = false;
            }

            ///////////////////////
            //
            // ... if some of these tables already exist, that is fine ...

            

            try
            {
                // sTableType is placed between "create" and "table". Only the tables written this
                // way get it; the ones with a plain "create table" do not.
                stmt.execute("create " + sTableType + " table userwebclientsettings " +
                            "(id varchar(128) PRIMARY KEY, " +
                            "viewStartTime int, " +                         // Start time for day view
                            "viewEndTime int, " +                           // End time for day view
                            "viewIncrement int, " +                         // viewing increment for day view

                            "weekviewStartTime int, " +                     // Start time for week view
                            "weekviewEndTime int, " +                       // End time for week view
                            "weekviewIncrement int, " +                     // viewing increment for week view

                            "plannerStartTime int, " +                      // Start time for planner view
                            "plannerEndTime int, " +                        // End time planner view
                            "plannerDays varchar(10), " +                       // Span of days for planner view


                            "eventinfoorder varchar(20), " +                 // order of displaying info
                            "eventinfodisplay varchar(20), " +               // settings for each info item

                            "contactinfoorder varchar(30), " +
                            "contactinfodisplay varchar(30), " +            // settings for each info item

                             "weekeventinfoorder varchar(20), " +           // order of displaying info
                             "weekeventinfodisplay varchar(20), " +         // settings for each info item

                             "weekcontactinfoorder varchar(30), " +
                             "weekcontactinfodisplay varchar(30), " +       // settings for each info item

                             "montheventinfoorder varchar(20), " +          // order of displaying info
                             "montheventinfodisplay varchar(20), " +        // settings for each info item

                             "monthcontactinfoorder varchar(30), " +
                             "monthcontactinfodisplay varchar(30), " +      // settings for each info item

                             "plannereventinfoorder varchar(20), " +          // order of displaying info
                             "plannereventinfodisplay varchar(20), " +        // settings for each info item

                             "plannercontactinfoorder varchar(30), " +
                             "plannercontactinfodisplay varchar(30), " +      // settings for each info item

                             "showAMPM " + sBooleanType + ", " +                // 12 Hour time
                             "showWeekends " + sBooleanType + ", " +

                             "weekshowAMPM " + sBooleanType + ", " +
                             "monthshowAMPM " + sBooleanType + ", " +
                             "plannershowAMPM " + sBooleanType + ", " +


                            "notifications " + sBooleanType + ", " +
                            "defaultView varchar(30), " +                             // daily, weekly, monthly, planner, org, contact
                            "showTotalContacts " + sBooleanType + ", " +
                            "showTotalAttendees " + sBooleanType + ", " +

                            "weekshowTotalContacts " + sBooleanType + ", " +
                            "weekshowTotalAttendees " + sBooleanType + ", " +

                            "notifyviaemail " + sBooleanType + ", " +
                            "autoalarm " + sBooleanType + ", " +
                            "alarmadvancetime int, " +                            // number of minutes in advance to alarm

                            "showSmallIcons " + sBooleanType + ", " +          // does the minimonth show small icons
                            "showTotalPersonOnly " + sBooleanType + ", " +
                            "weekshowSmallIcons " + sBooleanType + ", " +
                            "weekshowTotalPersonOnly " + sBooleanType + ", " +

                            "plannershowSmallIcons " + sBooleanType + ", " +
                            "plannershowTotalAttendees " + sBooleanType + ", " +
                            "plannershowTotalContacts " + sBooleanType + ", " +
                            "plannershowTotalPersonOnly " + sBooleanType + ", " +

                            "colorEventText " + sBooleanType + ", " +          // should text of events be colored based on label
                            "colorBullet " + sBooleanType + ", " +             // should bullet of events be colored based on label

                            "eventDuration int, " +                            // this many mins
                            "defaultLabelRed int, " +                          // this is the default label that is added
                            "defaultLabelGreen int ," +                        //    if no label is selected when adding an event
                            "defaultLabelBlue int, " +

                            "recurDayYears int, " +                            // default recurring appts for busy x years
                            "recurDayMonths int, " +                            // default recurring appts for busy x months
                            "recurDayWeeks int, " +                         // default recurring appts for busy x weeks

                            "recurWeekYears int, " +                            // default recurring appts for busy x years
                            "recurWeekMonths int, " +                           // default recurring appts for busy x months
                            "recurWeekWeeks int, " +                            // default recurring appts for busy x weeks

                            "recurMonthYears int, " +                           // default recurring appts for busy x years
                            "recurMonthMonths int, " +                          // default recurring appts for busy x months

                            "recurYearYears int, " +                            // default recurring appts for busy x years

                            "internalAlarm " + sBooleanType + ")");
            }
            catch (Exception ex)
            {
            }
            
            // userpuboptsettings

            try
            {
                stmt.execute("create " + sTableType + " table userpuboptsettings " +
                                "(id varchar(128) PRIMARY KEY, " +
                                "viewFormat int, " +
                                "viewSize int," +

                                "viewIncrement int, " +
                                "orientPortrait " + sBooleanType + ", " +
                                "showAttendees " + sBooleanType + ", " +

                                "showStartTime " + sBooleanType + ", " +
                                "showEndTime " + sBooleanType + ", " +
                                
                                "showLabel " + sBooleanType + ", " +
                                "showKeyword " + sBooleanType + ", " +
                                "showContacts " + sBooleanType + ", " +
                                "showCustomFields " + sBooleanType + ", " +
                                
                                "showContactsAddr " + sBooleanType + ", " +
                                "showContactsPh " + sBooleanType + ", " +
                                
                                "showTotalContacts " + sBooleanType + ", " +
                                "showTotalAttendees " + sBooleanType + ", " +

                                "showDuration " + sBooleanType + ", " +
                                "showScheduledBy " + sBooleanType + ", " +
                                
                                "showAgenda " + sBooleanType + ", " +
                                "showLink " + sBooleanType + ", " +
                                "showPrivateEvents " + sBooleanType + ", " +
                                
                                "includeHeaders " + sBooleanType + ", " +
                                "includeFooter " + sBooleanType + ", " +
                                
                                "useTextWrap " + sBooleanType + ", " +
                                "useBackgroundShading " + sBooleanType + ", " +
                                "showWeekends " + sBooleanType + ", " +

                                "useReducedSpacing " + sBooleanType + ", " +
                                
                                "mainheader varchar(256), " +
                                "leftsubheader varchar(256), " +
                                "rightsubheader varchar(256), " +
                                "leftmargin varchar(20), " +
                                "rightmargin varchar(20), " +
                                "topmargin varchar(20), " +
                                "bottommargin varchar(20), " +
                                "namesperpage int, " +
                                "groupby int, " +
                                "viewNumDays varchar(3), " +

                                "showTotalPersonOnly " + sBooleanType + ", " +
                                "showColorText " + sBooleanType + ", " +
                                "showColorBullet " + sBooleanType + ")");
            }
            catch (Exception ex)
            {
            }
            
            ///////////////////
            //
            // usersingroup table

            try
            {
                // The composite key allows a user to appear in a group only once. Inserting the
                // same group and user pair again fails.
                stmt.execute("create " + sTableType + " table usersingroup (groupid varchar(128), " +       // value from the map of group name to index e.g. could contain 0
                                                               "userid varchar(128), " +              // what user is in the group
                                                               "primary key (groupid, userid))");
            }
            catch (Exception ex)
            {
            }

            ///////////////////
            //
            // usersinview table

            try
            {
                // A viewer can list each viewed name only once. nameIndex is not part of the key.
                stmt.execute("create " + sTableType + " table usersinview (userid varchar(128), " +        // user doing the viewing
                                                              "viewedName varchar(64), " +    // user whose events are being viewed
                                                              "nameIndex int, " +
                                                              "primary key (userid, viewedName))");
            }
            catch (Exception ex)
            {
            }

            ////////////////////
            //
            // usersincontactview table

            try
            {
                // Same rule as usersinview: one row for each viewer and viewed-name pair.
                stmt.execute("create " + sTableType + " table usersincontactview (userid varchar(128), " +         // user doing the viewing
                                                               "viewedName varchar(64), " +    // user whose contacts are being viewed
                                                               "primary key (userid, viewedName))");
            }
            catch (Exception ex)
            {
            }


            ///////////////////////
            //
            // otppermissions table

            try
            {
                // Three separate indexes follow: by owner, by user and by lastMod. Each one runs
                // only if the table was created here.
                stmt.execute("create table otppermissions(id int PRIMARY KEY, " +                        // database index
                                "permOwner varchar(128), " +
                                "permUser varchar(128), " +            // user who (or actually all who) can access owner's events
                                "permFlags int, " +                      // what permissions are allowed
                                "morePermFlags int , " +
                                "lastMod " + sLongType + ")");
                stmt.execute("create index permissionsOwner_index on otppermissions (permOwner)");
                stmt.execute("create index permissionsUser_index on otppermissions (permUser)");
                stmt.execute("create index permissionslastMod_index on otppermissions (lastMod)");
            }
            catch (Exception ex)
            {
            }


            ////////////////////////
            //
            // otpmessages table

            try
            {
                // recipients and message use the big text type, so their length is not capped the
                // way subject's varchar(32) is.
                stmt.execute("create " + sTableType + " table otpmessages(id int PRIMARY KEY, " +
                                                               "created " + sLongType + ", " +
                                                               "modified " + sLongType + ", " +
                                                               "received " + sLongType + ", " +
                                                               "sender varchar(255), " +
                                                               "subject varchar(32), " +
                                                               "recipients " + sBigTextType + ", " +
                                                               "message " + sBigTextType + ", " +
                                                               "useemail " + sBooleanType + ")");

            }
            catch (Exception ex)
            {
            }


            ////////////////////////
            //
            // otpkeywords table

            try
            {
                stmt.execute("create table otpkeywords(id int PRIMARY KEY, " +
                                "keywordName varchar(255), " +
                                "revision " + sLongType + ", " +
                                "deleted " + sBooleanType + ")");
            }
            catch (Exception ex)
            {
            }


            ////////////////////////
            //
            // otplabels table

            try
            {
                stmt.execute("create table otplabels(id int PRIMARY KEY, " +
                                "labelName varchar(255), " +
                                "colorRed int, " +
                                "colorGreen int, " +
                                "colorBlue int, " +
                                "revision " + sLongType + ", " +
                                "deleted " + sBooleanType + ", " +
                                "editable " + sBooleanType + ")");
            }
            catch (Exception ex)
            {
            }
            

            ///////////////////////
            //
            // otpevents table

            try
            {
                // The id is a varchar(255), not an int like the keyword and label tables. The
                // keyword and label columns below are plain ints with no foreign-key constraint
                // declared here.
                stmt.execute("create " + sTableType + " table otpevents(id varchar(255) PRIMARY KEY, " +           // event ID
                                                    "name varchar(255), " +              // name of event
                                                    "startDate " + sLongType + ", " +                // start time of event
                                                    "endDate " + sLongType + ", " +                  // end time of event in milliseconds
                                                    "createdDate " + sLongType + ", " +              // created date in milliseconds
                                                    "modifiedDate " + sLongType + ", " +             // modified date in milliseconds
                                                    "agenda " + sBigTextType + ", " +                // agenda for event
                                                    "link varchar(255), " +              // URL for event
                                                    "custom1 varchar(255), " +           // custom field info
                                                    "revision int, " +

                                                    "version int, " +
                                                    "actualtime int, " +                         // actual start time of the event in minutes
                                                    "private int, " +                            // private event
                                                    "deleted " + sBooleanType + ", " +
                                                    
                                                    "reconciled int, " +                          // have been sent to palmconduit

                                                    "custom2 varchar(255), " +           // custom field 2

                                                    "oldlabelname varchar(255), " +
                                                    "oldlabelRed int, " +
                                                    "oldlabelGreen int, " +
                                                    "oldlabelBlue int, " +

                                                    "oldkeyword varchar(255), " +

                                                    "howoften int, " +                        // 0) Day   1) Weekdays   2) Week   3) Month   4) Year   5) Once
                                                    "repeatuntil " + sLongType + ", " +

                                                    "daily int, " +                           // how many days until every nth day repeating (data used only by PDA users)
                                                    "weekly int, " +                        // every 1st Sunday 2nd Monday etc (for Every Weekday set Sunday thru Saturday to 1 and others to 0)
                                                    "monthly int, " +                       // every 2nd month eg. weekly set to 0 eg. monthly set to 2
                                                    "frequency int, " +                     // number of months, weeks, years (frequency is only used when weekly or monthly are set)
                                                    "reftimezone varchar(255), " +
                                                    "creator varchar(255), " +
                                                    "modifiedby varchar(255), " +
                                                    "keyword int, " +
                                                    "label int, " +
                                                    "custom1name varchar(15), " +

                                                    "usepersonlimits " + sBooleanType + ", " +
                                                    "minpersons int, " +
                                                    "maxpersons int, " +
                                                    "usecontactlimits " + sBooleanType + ", " +
                                                    "mincontacts int, " +
                                                    "maxcontacts int, " +
                                                    "webavailable " + sBooleanType + ")");

                // These six indexes cover the date-range and recurrence columns. If the create
                // above fails, none of them is built.
                stmt.execute("create index eventstart_index on otpevents (startDate)");
                stmt.execute("create index eventend_index on otpevents (endDate)");
                // The table declares "howoften" and "repeatuntil" in lower case, and the index
                // names them in mixed case. Unquoted SQL identifiers are case-insensitive, so both
                // refer to the same columns.
                stmt.execute("create index eventhowoften_index on otpevents (howOften)");
                stmt.execute("create index eventrepeatuntil_index on otpevents (repeatUntil)");
                stmt.execute("create index eventkeyword_index on otpevents (keyword)");
                stmt.execute("create index eventlabel_index on otpevents (label)");
            }
            catch (Exception ex)
            {
            }


            //////////////////////////
            //
            // recurexceptions table

            try
            {
                // The composite key stops the same exception date from being recorded twice for
                // one event. The extra eventid index is declared separately from that key.
                stmt.execute("create " + sTableType + " table recurexceptions(eventid varchar(255), " +   // foreign key into otpevents
                                                                 "exceptDate " + sLongType + ", " +      // date of an exception
                                                                 "primary key (eventid, exceptDate))");
                // This index is skipped along with the table when the table already exists.
                stmt.execute("create index recurexceptions_eventid_index on recurexceptions (eventid)");
            }
            catch (Exception ex)
            {
            }

            ///////////////////////
            //
            // eventattendees table

            try
            {
                // An attendee can be linked to a given event only once. Lookups by either side
                // have their own index.
                stmt.execute("create " + sTableType + " table eventattendees(eventid varchar(255), " +   // foreign key into otpevents
                                                             "userid varchar(128), " +      // what user is being scheduled for this event
                                                             "primary key (eventid, userid))");
                stmt.execute("create index eventattendees_eventid_index on eventattendees (eventid)");
                stmt.execute("create index eventattendees_userid_index on eventattendees (userid)");
            }
            catch (Exception ex)
            {
            }

            /////////////////////////////
            //
            // linkedeventscontacts table

            try
            {
                // Each event and contact pair is stored at most once.
                stmt.execute("create " + sTableType + " table linkedeventscontacts(eventid varchar(255), " +     // foreign key into otpevents
                                                                "contactid varchar(255), primary key (eventid, contactid))");
                stmt.execute("create index linkedevents_eventid_index on linkedeventscontacts (eventid)");
                stmt.execute("create index linkedevents_contactid_index on linkedeventscontacts (contactid)");
            }
            catch (Exception ex)
            {
            }

            //////////////////////////
            //
            // palmsyncstatus table

            try
            {
                // itemid has no declared foreign key, so a row may refer to either otpevents or
                // otpcontacts.
                stmt.execute("create " + sTableType + " table palmsyncstatus(id varchar(128) PRIMARY KEY, " +
                        "itemid varchar(255), " +                  // foreign key into otpevents or otpcontacts
                        "username varchar(255), " +                // user id string for user on palm
                        "userid int, " +                           // sync manager table id
                        "syncstatus int, " +
                        "lastsyncdate " + sLongType + ", " +
                        "idnumber int)");
                stmt.execute("create index palmsyncstatus_itemid_index on palmsyncstatus (itemid)");
                stmt.execute("create index palmsyncstatus_username_index on palmsyncstatus (username)");
                stmt.execute("create index palmsyncstatus_userid_index on palmsyncstatus (userid)");
                stmt.execute("create index palmsyncstatus_idnumber_index on palmsyncstatus (idnumber)");
            }
            catch (Exception ex)
            {
            }

            //////////////////////////
            //
            // bbsyncinfo table

            try
            {
                // emaillist uses the big text type, so the list has no varchar length cap.
                stmt.execute("create " + sTableType + " table bbsyncinfo(id varchar(255) PRIMARY KEY, " +
                        "itemid varchar(255), " +                  // foreign key into otpevents
                        "bbitemid varchar(255), " +                // blackberry event id
                        "username varchar(255), " +                // user id string for user
                        "bbuserid varchar(255), " +
                        "syncstatus int, " +
                        "lastsyncdate " + sLongType + ", " +
                        "emaillist " + sBigTextType + ")");
                stmt.execute("create index bbsyncinfo_itemid_index on bbsyncinfo (itemid)");
                stmt.execute("create index bbsyncinfo_username_index on bbsyncinfo (username)");
                stmt.execute("create index bbsyncinfo_bbuserid_index on bbsyncinfo (bbuserid)");
                stmt.execute("create index bbsyncinfo_bbitemid_index on bbsyncinfo (bbitemid)");
            }
            catch (Exception ex)
            {
            }


            ////////////////////////
            //
            // otpcategories table

            try
            {
                // catName is limited to 25 characters. Longer names are rejected or cut off by the
                // database, depending on its settings.
                stmt.execute("create table otpcategories(id int PRIMARY KEY, " +
                                "catName varchar(25), " +
                                "revision " + sLongType + ", " +
                                "defaultCat " + sBooleanType + ", " +
                                "deleted " + sBooleanType + ")");
            }
            catch (Exception ex)
            {
            }


            ////////////////////////
            //
            // otpcontacts table

            try
            {
                // revision and version are separate counters, per the comments below. Five indexes
                // follow and are built only when this create succeeds.
                stmt.execute("create " + sTableType + " table otpcontacts(id varchar(255) PRIMARY KEY, " +
                                                                "revision int, " +     // modifications on this particular contact
                                                                "version int, " +      // mods on the system as a whole

                                                                "firstName varchar(100), " +
                                                                "middleinitial varchar(2), " +
                                                                "lastName varchar(100), " +
                                                                "salutation varchar(10), " +
                                                                "title varchar(255), " +
                                                                "company varchar(255), " +
                                                                "address1 varchar(255), " +
                                                                "address2 varchar(255), " +
                                                                "city varchar(100), " +
                                                                "state varchar(32), " +
                                                                "zipcode varchar(32), " +
                                                                "country varchar(100), " +

                                                                "firstNamealt varchar(100), " +
                                                                "middleinitialalt varchar(2), " +
                                                                "lastNamealt varchar(100), " +
                                                                "salutationalt varchar(10), " +
                                                                "titlealt varchar(255), " +
                                                                "companyalt varchar(255), " +
                                                                "address1alt varchar(255), " +
                                                                "address2alt varchar(255), " +
                                                                "cityalt varchar(100), " +
                                                                "statealt varchar(32), " +
                                                                "zipcodealt varchar(32), " +
                                                                "countryalt varchar(100), " +

                                                                "businessPh varchar(20), " +
                                                                "homePh varchar(20), " +
                                                                "mobilePh varchar(20), " +
                                                                "fax varchar(20), " +

                                                                "email varchar(255), " +

                                                                "status varchar(255), " +
                                                                "category int, " +
                                                                "dateInfo " + sLongType + ", " +
                                                                "notes " + sBigTextType + ", " +
                                                                "private " + sBooleanType + ", " +

                                                                "web varchar(255), " +
                                                                "info varchar(255), " +
                                                                "numberInfo varchar(21), " +

                                                                "custom1 varchar(255), " +
                                                                "custom2 varchar(255), " +
                                                                "custom3 varchar(255), " +
                                                                "custom4 varchar(255), " +
                                                                "custom5 varchar(255), " +
                                                                "custom6 varchar(255), " +
                                                                "custom7 varchar(255), " +
                                                                "custom8 varchar(255), " +
                                                                "custom9 " + sBigTextType + ", " +
                                                                "custom10 " + sBigTextType + ", " +

                                                                "createDate " + sLongType + ", " +
                                                                "lastMod " + sLongType + ", " +
                                                                "contactOwner varchar(128), " +
                                                                "reconciled smallint, " +              // whether this information has been reconciled with palm

                                                                "deleted " + sBooleanType + ", " +
                                                                "createdBy varchar(128), " +
                                                                "modifiedBy varchar(128), " +
                                                                "ownerDate " + sLongType + ", " +
                                                                "password varchar(100), " +
                                                                "enablelogin " + sBooleanType + ")");

                // Indexes on category, owner, creator and the two dates. All share the table's try
                // block.
                stmt.execute("create index contactcategory_index on otpcontacts (category)");
                stmt.execute("create index contactowner_index on otpcontacts (contactOwner)");
                stmt.execute("create index contactcreator_index on otpcontacts (createdBy)");
                stmt.execute("create index contactcreatedate_index on otpcontacts (createDate)");
                stmt.execute("create index contactlastmod_index on otpcontacts (lastMod)");
            }
            catch (Exception ex)
            {
            }


            //////////////////////////
            //
            // otpcustomfields table

            try
            {
                // The key is (id, type), so the same id can exist once for each type value.
                stmt.execute("create table otpcustomfields(id int, " +    // index between 1 and 10 -> custom1 custom2 etc
                                "revision " + sLongType + ", " +
                                "name varchar(15), " +
                                "type smallint, " +
                                "primary key (id, type))");
            }
            catch (Exception ex)
            {
            }


            //
            // otpalarms table

            try
            {
                // All the alarm time columns use the long type, while advanceNotice is an int.
                stmt.execute("create " + sTableType + " table otpalarms(id varchar(255) PRIMARY KEY, " +
                                                               "revision int," +
                                                               "version int," +
                                                               "reconciled smallint, " +                 // have been sent to palmconduit

                                                               "alarmedItemType smallint, " +
                                                               "alarmedItemID varchar(255), " +
                                                               "alarmCreator varchar(255), " +
                                                               "alarmFor varchar(255), " +
                                                               "createdOn " + sLongType + ", " +
                                                               "advanceNotice int, " +
                                                               "soundAlarm " + sBooleanType + ", " +
                                                               "displayAlarm " + sBooleanType + ", " +
                                                               "sendEmailAlarm " + sBooleanType + ", " +
                                                               "soundToPlay varchar(255), " +
                                                               "alarmTime " + sLongType + ", " +
                                                               "nextAlarmTime " + sLongType + ", " +
                                                               "emailAlarmTime " + sLongType + ", " +
                                                               "nextEmailAlarmTime " + sLongType + ", " +
                                                               "alarmCreatorType smallint, " +
                                                               "alarmForType smallint)");
            }
            catch (Exception ex)
            {
            }


            //
            // alarmemailinfo table - one entry per alarm and addressee

            try
            {
                // One row for each alarm and addressee pair. A second row for the same pair fails
                // on the key.
                stmt.execute("create " + sTableType + " table alarmemailinfo(alarmid varchar(255), " +
                                                                "addressee varchar(255), " +     // who should receive both email and attendee info
                                                                "type smallint, " +
                                                                "primary key (alarmid, addressee))");
            }
            catch (Exception ex)
            {
            }

            // These settings apply only to HSQLDB. In this class m_bHSQL is only read, never
            // assigned, so it keeps its initial true.
            if (m_bHSQL)
            {
                // A failure here is logged at level 1 and does not stop the method. The tables
                // already created remain.
                try
                {
                	// 	Increases the internal size of the log that keeps track of database changes.
					//	The size is the number of changes (approximately).

                    stmt.execute("SET LOGSIZE 50");


					// hsqldb.cache_size_scale	
					// The database has got a cache for its rows, that swell to a maximum size of 2 ^ scale rows. 

                    stmt.execute("SET PROPERTY \"hsqldb.cache_size_scale\" 10");

                    // CHECKPOINT runs after the two settings, inside the same try block. If either
                    // setting throws, the checkpoint is skipped.
                    stmt.execute("CHECKPOINT");
                }
                catch (Exception ex)
                {
                    Log("Unable to set database cache or logfile size.", 1);
                }
            }

            // This is reached only when nothing above escaped to the outer catch.
            stmt.close();
            stmt = null;
        }
        catch (Exception ex)
        {
            // This covers failures outside the per-table try blocks: a null m_dbConnection failing
            // at createStatement, a failing drop, or the ignorecase statement.
            Log("Exception adding DB content", 2);
            ex.printStackTrace();
            // cleanup() runs only on this path. The successful path never calls it.
            cleanup();
        }
        // This is logged on both the success and the failure path, so it does not mean the tables
        // were created.
        Log("... CreateTables completed.", 0);
    }

}
