/*
 * Builds and manages the local relational database behind the server: it creates the schema,
 * checkpoints and shuts the database down, and grants or revokes a second read-only login. All
 * work goes through the single static JDBC connection in m_dbConnection, which must be open before
 * any method runs; cleanup closes it and sets it to null for every instance at once. CreateTables
 * can drop every table first, then runs each create in its own try block, so a table that already
 * exists or fails to build does not stop the rest, and it finishes with storage settings. CloseDB
 * shuts the database down and then releases the connection, so nothing else here can run until the
 * connection is set again. AddAccess and RemoveAccess reverse each other: one sets the sa password
 * and adds the view user with SELECT grants, the other replaces that password and drops the user.
 */
package com.dalbetec.otserver.db;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class OTPLocalDB extends OTPDBAccess {

    // Variables.
    public static Connection m_dbConnection = null;

    /**
     * Starts true; while true, CreateTables turns on case-insensitive text before the creates and
     * sets log and cache sizes afterward.
     */
    private boolean m_bHSQL = true;

    // Methods.

    private void CreateTables(boolean droptables) {
        // Create the tables we need if they don't exist already.
        Log("About to CreateTables...", 0);
        // Stays true unless the otpusers create or one of its two indexes throws; nothing else in
        // this method changes it.
        boolean bNewTables = true;
        // This outer try only sees failures that escape the per-table blocks, such as
        // createStatement failing, a null connection, a non-SQLException from dropTable or the
        // ignorecase statement failing; then cleanup closes the connection and no further tables
        // are made.
        try {
            // One Statement is reused for every drop, create, index and setting below, and it is
            // closed only on the normal path at the end.
            Statement stmt = m_dbConnection.createStatement();

            // Each drop runs on its own. A missing table is skipped and the remaining drops and
            // creates still run.
            if (droptables) {
                // Drops run before the creates, so with droptables true every table below is
                // rebuilt empty and otpserver gets its default row again.
                dropTable(stmt, "drop table otpserver");
                dropTable(stmt, "drop table otpusers");
                dropTable(stmt, "drop table otppermissions");
                dropTable(stmt, "drop table otpmessages");
                dropTable(stmt, "drop table otpevents");
                dropTable(stmt, "drop table otpcontacts");
                dropTable(stmt, "drop table otpcategories");
                dropTable(stmt, "drop table otpcustomfields");
                dropTable(stmt, "drop table otpkeywords");
                dropTable(stmt, "drop table otplabels");
                dropTable(stmt, "drop table otpalarms");
                dropTable(stmt, "drop table usersingroup");
                dropTable(stmt, "drop table usersinview");
                dropTable(stmt, "drop table usersincontactview");
                dropTable(stmt, "drop table recurexceptions");
                dropTable(stmt, "drop table eventattendees");
                dropTable(stmt, "drop table linkedeventscontacts");
                dropTable(stmt, "drop table palmsyncstatus");
                dropTable(stmt, "drop table alarmemailinfo");
                dropTable(stmt, "drop table userwebclientsettings");
                dropTable(stmt, "drop table userpuboptsettings");
            }

            // In HSQLDB this setting applies to text columns created after it, so it has to run
            // before the creates for their varchar columns to compare without regard to case.
            if (  true == m_bHSQL) {
                stmt.execute("set ignorecase true");
            }

            String bigTextType;
            String longType;
            String boolType;
            String tableType;
            // The schema text depends on the values OTPSQLMgr holds at call time; tableType goes
            // only into the creates written as "create " + tableType, while otpserver, otpusers,
            // otppermissions, otpkeywords, otplabels, otpcategories, otpcustomfields and
            // alarmemailinfo use plain create table.
            bigTextType = OTPSQLMgr.BigTextType;
            longType = OTPSQLMgr.LongType;
            boolType = OTPSQLMgr.BooleanType;
            tableType = OTPSQLMgr.TableType;

            // Now add our tables.
            try {
                // Set up server settings table.
                stmt.execute("create table otpserver (id int " + "PRIMARY KEY, code varchar(12), "
                        + "adminpw varchar(255), adminloginreq " + boolType + ", "
                        + "viewername varchar(255), viewerpw varchar(255), viewerloginreq " + boolType
                        + ", cgiinterpreter varchar(1024), cgicmdline1 varchar(1024), "
                        + "cgicmdline2 varchar(1024), mailhostaddr varchar(255), otemail varchar(255), authreq "
                        + boolType + ", smtpusername varchar(255), smtppw varchar(255), " + "sslreq "
                        + boolType + ", sendupdates " + boolType + ", sendalerts "
                        + boolType + ", sendtoemail varchar(255), sendername varchar(255))");

                // Runs only when the create above succeeded, since both share one try block, so an
                // existing otpserver keeps its rows and gets no second id 0 row. The 20 values
                // match the 20 columns in order: adminloginreq and viewerloginreq start at 1,
                // while authreq, sslreq, sendupdates and sendalerts start at 0.
                stmt.execute(
                        "insert into otpserver values (0, '', '', 1, '', '', 1, '', '', '', '', '', 0, '', '', 0, 0, 0, '', 'Office Tracker')");
            } catch (Exception el) {
                // Table probably already exists, do nothing.
            }

            // If otpusers already exists the create throws, the two index statements in this block
            // are skipped and bNewTables becomes false.
            try {
                stmt.execute("create table otpusers" + "(id varchar(128) " + "PRIMARY KEY, name varchar(64), "
                        + "serverName varchar(32), mailAddress varchar(255), notes " + "varchar(255), "
                        + "userType varchar(100), visible "
                        + boolType + ", exportEvents " + boolType
                        + ", revision " + longType
                        + ", groupName varchar(128), " + "bccme " + boolType
                        + ", password varchar(100) )");

                // If this index fails, the userType index below is not attempted, because both sit
                // in the same try block.
                stmt.execute("create index usersvisible_index on otpusers (visible)");

                stmt.execute("create index userstype_index on otpusers (userType)");
            } catch (Exception e) {
                bNewTables = false;
            }

            // One row per id holds the web client's view, week, month and planner display flags
            // plus recurrence defaults; a failure here is ignored and does not change bNewTables.
            try {
                stmt.execute("create " + tableType + " table userwebclientsettings " + "(id varchar(128) "
                        + "PRIMARY KEY, viewStartTime int, viewEndTime int, "
                        + "viewIncrement int, weekviewStartTime int, " + "weekviewEndTime int, "
                        + "weekviewIncrement int, plannerStartTime int, "
                        + "plannerEndTime int, " + "plannerDays varchar(10), showAttendees " + boolType
                        + ", showStartTime " + boolType + ", "
                        + "showEndTime " + boolType + ", showLabel " + boolType + ", showKeyword "
                        + boolType + ", "
                        + "showAMPM " + boolType + ", showContacts " + boolType + ", showCustomFields "
                        + boolType + ", "
                        + "showWeekends " + boolType + ", weekshowAttendees "
                        + boolType + ", "
                        + "weekshowStartTime " + boolType + ", weekshowEndTime " + boolType
                        + ", weekshowLabel " + boolType + ", "
                        + "weekshowKeyword " + boolType + ", weekshowAMPM " + boolType + ", "
                        + "weekshowContacts " + boolType + ", weekshowCustomFields "
                        + boolType + ", "
                        + "monthshowAttendees " + boolType + ", monthshowStartTime "
                        + boolType + ", "
                        + "monthshowEndTime " + boolType + ", monthshowLabel " + boolType
                        + ", monthshowKeyword " + boolType + ", "
                        + "monthshowAMPM " + boolType + ", monthshowContacts "
                        + boolType + ", "
                        + "monthshowCustomFields " + boolType + ", plannershowAttendees "
                        + boolType + ", "
                        + "plannershowStartTime " + boolType + ", plannershowEndTime "
                        + boolType + ", plannershowLabel " + boolType + ", "
                        + "plannershowKeyword " + boolType + ", plannershowAMPM "
                        + boolType + ", plannershowContacts " + boolType + ", "
                        + "plannershowCustomFields " + boolType + ", notifications "
                        + boolType + ", "
                        + "defaultView varchar(30), showContactsAddr " + boolType + ", "
                        + "showContactsPh " + boolType + ", showTotalContacts " + boolType + ", "
                        + "showTotalAttendees " + boolType + ", weekshowContactsAddr " + boolType + ", "
                        + "weekshowContactsPh " + boolType + ", weekshowTotalContacts " + boolType + ", "
                        + "weekshowTotalAttendees " + boolType + ", monthshowContactsAddr " + boolType + ", "
                        + "monthshowContactsPh " + boolType + ", plannershowContactsAddr " + boolType + ", "
                        + "plannershowContactsPh " + boolType + ", notifyviaemail " + boolType + ", "
                        + "autoalarm " + boolType + ", alarmadvancetime int, showSmallIcons " + boolType
                        + ", "
                        + "showTotalPersonOnly " + boolType + ", weekshowSmallIcons " + boolType
                        + ", "
                        + "weekshowTotalPersonOnly " + boolType + ", plannershowSmallIcons " + boolType + ", "
                        + "plannershowTotalAttendees " + boolType + ", "
                        + "plannershowTotalContacts " + boolType + ", "
                        + "plannershowTotalPersonOnly " + boolType + ", colorEventText " + boolType + ", " + "colorBullet "
                        + boolType + ", eventDuration int, "
                        + "defaultLabelRed int, defaultLabelGreen int ," + "defaultLabelBlue int, recurDayYears int, "
                        + "recurDayMonths int, recurDayWeeks int, recurWeekYears int, recurWeekMonths int, "
                        + "recurWeekWeeks int, recurMonthYears int, recurMonthMonths int,  "
                        + "recurYearYears int)");
            } catch (Exception ce) {
                // Table probably already exists, do nothing.
            }

            // One row per id holds layout options such as orientation, headers, footers, margins,
            // names per page and grouping; the margin columns are stored as varchar(20) text, not
            // numbers.
            try {
                stmt.execute("create " + tableType + " table userpuboptsettings " + "(" + "id varchar(128) "
                        + "PRIMARY KEY, viewFormat int, "
                        + "viewSize int," + "viewIncrement int, orientPortrait "
                        + boolType + ", showAttendees " + boolType + ", "
                        + "showStartTime " + boolType + ", " + "showEndTime "
                        + boolType + ", showLabel " + boolType + ", showKeyword "
                        + boolType + ", " + "showContacts " + boolType
                        + ", showCustomFields " + boolType + ", " + "showContactsAddr "
                        + boolType + ", showContactsPh " + boolType
                        + ", showTotalContacts " + boolType + ", "
                        + "showTotalAttendees " + boolType + ", showDuration "
                        + boolType + ", " + "showScheduledBy " + boolType
                        + ", showAgenda " + boolType + ", showLink " + boolType
                        + ", showPrivateEvents " + boolType + ", " + "includeHeaders "
                        + boolType + ", " + "includeFooter " + boolType
                        + ", useTextWrap " + boolType + ", "
                        + "useBackgroundShading " + boolType + ", "
                        + "showWeekends " + boolType + ", "
                        + "useReducedSpacing " + boolType + ", "
                        + "mainheader varchar(256), leftsubheader varchar(256), "
                        + "rightsubheader varchar(256), leftmargin varchar(20), "
                        + "rightmargin varchar(20), topmargin varchar(20), "
                        + "bottommargin varchar(20), namesperpage int, groupby int, "
                        + "viewNumDays varchar(3), showTotalPersonOnly "
                        + boolType + ", showColorText " + boolType + ", "
                        + "showColorBullet " + boolType + "" + ")");
            } catch (Exception e) {
                // Table probably already exists, do nothing.
            }

            // The composite key allows each group and user pair once, so inserting a repeated pair
            // is rejected by the database.
            try {
                stmt.execute("create " + tableType + " table usersingroup "
                        + "(groupid varchar(128), userid varchar(128), " + "primary key (groupid, userid))");
            } catch (Exception e) {
                // Table probably already exists, do nothing.
            }

            // The key allows each viewedName once per user, and nameIndex is stored next to it as
            // a plain int.
            try {
                stmt.execute("create " + tableType + " table usersinview "
                        + "(userid varchar(128), viewedName varchar(64), " + "nameIndex int, primary key (userid, viewedName))");
            } catch (Exception e) {
                // Table probably already exists, do nothing.
            }

            // Same keyed pairs as usersinview but with no nameIndex column.
            try {
                stmt.execute("create " + tableType + " table usersincontactview "
                        + "(userid varchar(128), viewedName varchar(64), " + "primary key (userid, viewedName))");
            } catch (Exception e) {
                // Table probably already exists, do nothing.
            }

            // If the create succeeds but one of the three indexes fails, the indexes after it in
            // this block are not created and the error is ignored.
            try {
                stmt.execute("create table otppermissions" + "(id int "
                        + "PRIMARY KEY, permOwner varchar(128), permUser "
                        + "varchar(128), permFlags int, morePermFlags int "
                        + ", lastMod " + longType + ")");

                stmt.execute("create index permissionsOwner_index on otppermissions (permOwner)");

                stmt.execute("create index permissionsUser_index on otppermissions (permUser)");

                stmt.execute("create index permissionslastMod_index on otppermissions (lastMod)");
            } catch (Exception er) {
                // Table probably already exists, do nothing.
            }

            // recipients and message use bigTextType, while subject is capped at varchar(32);
            // created, modified and received use longType.
            try {
                stmt.execute("create " + tableType + " table otpmessages" + "(id int "
                        + "PRIMARY KEY, created " + longType
                        + ", modified " + longType + ", received " + longType
                        + ", sender varchar(255), " + "subject varchar(32), "
                        + "recipients " + bigTextType + ", message "
                        + bigTextType + ", useemail " + boolType + ")");
            } catch (Exception mi) {
                // Table probably already exists, do nothing.
            }

            // Each keyword row carries a revision and a deleted flag next to its name.
            try {
                stmt.execute("create table otpkeywords" + "(id int " + "PRIMARY KEY, "
                        + "keywordName varchar(255), revision " + longType
                        + ", deleted " + boolType + ")");
            } catch (Exception e) {
                // Table probably already exists, do nothing.
            }

            // Label color is stored as three separate int columns for red, green and blue, with
            // deleted and editable flags.
            try {
                stmt.execute("create table otplabels" + "(id int " + "PRIMARY KEY, "
                        + "labelName varchar(255), colorRed int, colorGreen "
                        + "int, colorBlue int, revision "
                        + longType + ", deleted " + boolType
                        + ", editable " + boolType + ")");
            } catch (Exception lb) {
                // Table probably already exists, do nothing.
            }

            // Event ids are varchar(255) strings; the six indexes that follow cover start, end,
            // recurrence, keyword and label, and are skipped together when the table already
            // exists.
            try {
                stmt.execute("create " + tableType + " table otpevents(id "
                        + "varchar(255) PRIMARY KEY, name "
                        + "varchar(255), startDate " + longType + ", "
                        + "endDate " + longType + ", createdDate "
                        + longType + ", modifiedDate "
                        + longType + ", agenda " + bigTextType + ", link "
                        + "varchar(255), custom1 varchar(255), " + "revision int, version int, actualtime int, private int,"
                        + " deleted " + boolType + ", "
                        + "reconciled int, custom2 varchar(255), "
                        + " oldlabelname varchar(255), "
                        + "oldlabelRed int, oldlabelGreen int, oldlabelBlue "
                        + "int, oldkeyword varchar(255), " + "howoften int, "
                        + "repeatuntil " + longType + ", "
                        + "daily int, weekly int, monthly int, frequency "
                        + "int, reftimezone varchar(255), creator varchar(255), modifiedby varchar(255), keyword int, label int,  "
                        + "custom1name varchar(15))");

                stmt.execute("create index eventstart_index on otpevents (startDate)");

                stmt.execute("create index eventend_index on otpevents (endDate)");

                // The column is declared as howoften; the different case still matches because
                // unquoted SQL identifiers are not case-sensitive, and the same holds for
                // repeatUntil below.
                stmt.execute("create index eventhowoften_index on otpevents (howOften)");

                stmt.execute("create index eventrepeatuntil_index on otpevents "
                        + "(repeatUntil)");
                stmt.execute("create index eventkeyword_index on otpevents (keyword)");

                stmt.execute("create index eventlabel_index on otpevents (label)");
            } catch (Exception ev) {
                // Table probably already exists, do nothing.
            }

            // The key permits one exception row per date per event, with exceptDate in longType.
            try {
                stmt.execute("create " + tableType + " table recurexceptions"
                        + "(eventid varchar(255), exceptDate " + longType
                        + ", primary key (eventid, exceptDate))");

                stmt.execute("create index recurexceptions_eventid_index on recurexceptions (eventid)");
            } catch (Exception e) {
                // Table probably already exists, do nothing.
            }

            // Attendee pairs are unique per event and user, and both columns get their own index.
            try {
                stmt.execute("create " + tableType + " table eventattendees" + "(eventid "
                        + "varchar(255), userid varchar(128), "
                        + "primary key (eventid, userid))");

                stmt.execute("create index eventattendees_eventid_index on "
                        + "eventattendees (eventid)");
                stmt.execute("create index eventattendees_userid_index on "
                        + "eventattendees (userid)");
            } catch (Exception ea) {
                // Table probably already exists, do nothing.
            }

            try {
                stmt.execute("create " + tableType + " table linkedeventscontacts"
                        + "(eventid varchar(255), " + "contactid varchar(255), "
                        + "primary key (eventid, contactid))");

                stmt.execute("create index linkedevents_eventid_index on "
                        + "linkedeventscontacts (eventid)");
                stmt.execute("create index linkedevents_contactid_index on "
                        + "linkedeventscontacts (contactid)");
            } catch (Exception e) {
                // Table probably already exists, do nothing.
            }

            // Each sync row is keyed by its own varchar id, and four separate indexes cover
            // itemid, username, userid and idnumber.
            try {
                stmt.execute("create " + tableType + " table palmsyncstatus"
                        + "(id varchar(128) PRIMARY "
                        + "KEY, itemid varchar(255), username "
                        + "varchar(255), userid int, " + "syncstatus int, lastsyncdate "
                        + longType + ", idnumber int)");

                stmt.execute("create index palmsyncstatus_itemid_index on "
                        + "palmsyncstatus (itemid)");
                stmt.execute("create index palmsyncstatus_username_index on "
                        + "palmsyncstatus (username)");
                stmt.execute("create index palmsyncstatus_userid_index on "
                        + "palmsyncstatus (userid)");
                stmt.execute("create index palmsyncstatus_idnumber_index on "
                        + "palmsyncstatus (idnumber)");
            } catch (Exception ps) {
                // Table probably already exists, do nothing.
            }

            // catName is limited to varchar(25), and defaultCat and deleted are boolType flags.
            try {
                stmt.execute("create table otpcategories" + "(id int "
                        + "PRIMARY KEY, catName varchar(25), revision "
                        + longType + ", defaultCat " + boolType
                        + ", deleted " + boolType + ")");
            } catch (Exception e) {
                // Table probably already exists, do nothing.
            }

            // custom1 to custom8 are varchar(255), while custom9, custom10 and notes use
            // bigTextType; four indexes follow on category, owner, createDate and lastMod.
            try {
                stmt.execute("create " + tableType + " table otpcontacts"
                        + "(id varchar(255) " + "PRIMARY KEY, revision int, "
                        + "version int, firstName varchar(100), " + "middleinitial "
                        + "varchar(2), lastName varchar(100), "
                        + "salutation varchar(10), title varchar(255), "
                        + "company varchar(255), address1 varchar(255), "
                        + "address2 varchar(255), city varchar(100), "
                        + "state varchar(32), zipcode varchar(32), "
                        + "country varchar(100), firstNamealt "
                        + "varchar(100), middleinitialalt varchar(2), "
                        + "lastNamealt varchar(100), salutationalt "
                        + "varchar(10), titlealt varchar(255), "
                        + "companyalt varchar(255), address1alt "
                        + "varchar(255), address2alt varchar(255), "
                        + "cityalt varchar(100), "
                        + "statealt varchar(32), zipcodealt varchar(32), "
                        + "countryalt varchar(100), businessPh varchar(20), "
                        + "homePh varchar(20), mobilePh varchar(20), "
                        + "fax varchar(20), email varchar(255), "
                        + "status varchar(255), category int, dateInfo "
                        + longType + ", notes "
                        + bigTextType + ", private " + boolType + ", "
                        + "web varchar(255), info varchar(255), "
                        + "numberInfo varchar(21), custom1 varchar(255), custom2 varchar(255), "
                        + "custom3 varchar(255), custom4 varchar(255), custom5 varchar(255), "
                        + "custom6 varchar(255), custom7 varchar(255), "
                        + "custom8 varchar(255), custom9 " + bigTextType
                        + ", custom10 " + bigTextType + ", createDate " + longType
                        + ", lastMod " + longType + ", "
                        + "contactOwner varchar(128), reconciled smallint, "
                        + "deleted " + boolType + ")");

                stmt.execute("create index contactcategory_index on otpcontacts "
                        + "(category)");
                stmt.execute("create index contactowner_index on otpcontacts "
                        + "(contactOwner)");
                stmt.execute("create index contactcreatedate_index on otpcontacts "
                        + "(createDate)");
                stmt.execute("create index contactlastmod_index on otpcontacts "
                        + "(lastMod)");
            } catch (Exception co) {
                // Table probably already exists, do nothing.
            }

            // The key is (id, type), so the same id may appear once for each type value.
            try {
                stmt.execute("create table otpcustomfields" + "(id int" + ", revision "
                        + longType + ", name varchar(15), type "
                        + "smallint, primary key (id, type))");
            } catch (Exception cf) {
                // Table probably already exists, do nothing.
            }

            // Each alarm keeps separate alarmTime and nextAlarmTime plus emailAlarmTime and
            // nextEmailAlarmTime, all in longType.
            try {
                stmt.execute("create " + tableType + " table otpalarms(id "
                        + "varchar(255) PRIMARY KEY, revision int,version int"
                        + ", reconciled smallint, "
                        + "alarmedItemType smallint, alarmedItemID "
                        + "varchar(255), alarmCreator varchar(128), "
                        + "alarmFor varchar(128), createdOn " + longType + ", "
                        + "advanceNotice int, soundAlarm " + boolType
                        + ", displayAlarm " + boolType + ", sendEmailAlarm " + boolType + ", "
                        + "soundToPlay varchar(255), alarmTime " + longType + ", nextAlarmTime "
                        + longType + ", emailAlarmTime " + longType + ", nextEmailAlarmTime "
                        + longType + ")");
            } catch (Exception e) {
                // Table probably already exists, do nothing.
            }

            // The key (alarmid, addressee) allows each addressee once per alarm.
            try {
                stmt.execute("create table alarmemailinfo" + "(alarmid varchar(255), addressee "
                        + "varchar(255), type smallint, primary key " + "(alarmid, addressee))");
            } catch (Exception e) {
                // Table probably already exists, do nothing.
            }

            // Now that we are done adding tables, if this is HSQL,
            // let's set the logsize to something reasonably small.
            if (true == m_bHSQL) {
                // A failure here stops the remaining settings and logs at level 1, but this catch
                // keeps it from reaching the outer one, so the connection stays open.
                try {
                    stmt.execute("SET LOGSIZE 50");
                    stmt.execute("SET PROPERTY \"hsqldb.cache_size_scale\" 10");

                    // Runs after the tables and the two settings above, so the checkpoint covers
                    // all of them.
                    stmt.execute("CHECKPOINT");
                } catch (Exception pe) {
                    Log("Unable to set database cache or logfile size.", 1);
                }
            }

            // Reached only when nothing escaped to the outer catch.
            stmt.close();
            stmt = null;
        } catch (Exception e) {
            // After this, cleanup clears the shared connection, so every later call that uses
            // m_dbConnection needs it opened again.
            Log("Exception adding DB content", 2);
            e.printStackTrace();

            // Clean up
            cleanup();
        }
        // Logged after both success and failure, so it does not mean every table exists.
        Log("... CreateTables completed.", 0);
    }

    /**
     * Catches only SQLException; any other exception reaches CreateTables' outer catch, which
     * closes the connection and skips all creates.
     */
    private void dropTable(Statement stmt, String sql) {
        try {
            stmt.execute(sql);
        } catch (SQLException e) {
            // Table probably does not exist, do nothing.
        }
    }

    /**
     * Clean up all the database connection pieces
     */
    private void cleanup() {
        // The null check makes a second call do nothing, and any exception from close is
        // swallowed.
        try {
            if (m_dbConnection != null) {
                m_dbConnection.close();
                m_dbConnection = null;
                // Only a request to the JVM to collect garbage, made right after the close.
                System.gc();
            }
        } catch (Exception e) {
        }
        // Set again outside the try so the field ends null even when close throws.
        m_dbConnection = null;
    }

    // ///////////////////////////////////////////////
    // Public methods that we have to support.
    @Override
    public void CloseDB() {
        // A null connection throws a NullPointerException, which is not an SQLException, so it
        // escapes after finally runs cleanup and the closing log line is skipped.
        try {
            Statement st = m_dbConnection.createStatement();
            // In HSQLDB, SHUTDOWN closes the database itself, not only this connection.
            st.execute("SHUTDOWN"); // "SHUTDOWN IMMEDIATELY" to kill w/o
            // save.
            st.close();
            st = null;
        } catch (SQLException sqle) {
            // A failed shutdown is only logged, and cleanup still runs in finally.
            Log("Error closing database, shutdown command failed.", 2);
        } finally {
            // Just in case the shutdown didn't close everything.
            cleanup();
        }
        // Logged even when the shutdown failed.
        Log("DB closed.", 0);
    }

    @Override
    public boolean AddAccess() {
        // Set the admin password and add a read-only view user.
        boolean bRet = false;
        // Nothing is rolled back, so statements that ran before a failure stay in effect: on a
        // second call the sa password is set again, CREATE USER view fails because the user
        // exists, no grants run and false is returned.
        try {
            Statement st = m_dbConnection.createStatement();
            // Sets the sa password to the literal in this statement; RemoveAccess replaces it.
            st.execute("ALTER USER sa SET PASSWORD \"SA_PASSWORD_PLACEHOLDER\"");

            // Creates the second login named view, which has no rights until the grants below run.
            st.execute("CREATE USER view PASSWORD \"\"");

            // Only these tables are readable by "view", otpusers without its password column. The
            // server settings, permissions, messages, alarms and per-user settings tables are not granted.
            st.execute("GRANT SELECT (id, name, serverName, mailAddress, notes, userType, visible, exportEvents, revision, groupName, bccme) ON otpusers TO view");
            // Whole-table grants, so view can read every column of these nine tables, unlike the
            // column list used for otpusers.
            st.execute("GRANT SELECT ON otpevents TO view");
            st.execute("GRANT SELECT ON otpcontacts TO view");
            st.execute("GRANT SELECT ON otpcategories TO view");
            st.execute("GRANT SELECT ON otpcustomfields TO view");
            st.execute("GRANT SELECT ON otplabels TO view");
            st.execute("GRANT SELECT ON otpkeywords TO view");
            st.execute("GRANT SELECT ON linkedeventscontacts TO view");
            st.execute("GRANT SELECT ON recurexceptions TO view");
            st.execute("GRANT SELECT ON eventattendees TO view");

            st.close();
            st = null;
            Log("DB access changed.", 0);
            // Set only after every statement and the close have succeeded.
            bRet = true;
        } catch (SQLException sqle) {
            // Unlike the other failure messages here, this one includes the SQLException text.
            Log("Error during add database access: " + sqle.toString(), 2);
        }
        // False means some statements may already have run, as described above.
        return bRet;
    }

    @Override
    public boolean RemoveAccess() {
        // Change access to single-user only.
        boolean bRet = false;
        // Reverses AddAccess: if no view user exists, DROP USER fails after the sa password has
        // already been changed, and false is returned.
        try {
            Statement st = m_dbConnection.createStatement();
            st.execute("ALTER USER sa SET PASSWORD \"\"");
            st.execute("DROP USER view");
            st.close();
            st = null;
            Log("DB access changed.", 0);
            // Set only when both statements and the close succeed.
            bRet = true;
        } catch (SQLException sqle) {
            Log("Error during remove database access, command failed.", 2);
        }
        return bRet;
    }

    @Override
    public void CheckpointDB() {
        // Execute a DB checkpoint.
        try {
            // Uses the shared connection without a null check; a null connection throws a
            // NullPointerException that this catch does not handle.
            Statement st = m_dbConnection.createStatement();
            st.execute("CHECKPOINT");
            st.close();
            st = null;
        } catch (SQLException sqle) {
            // The failure is only logged; callers get no return value to check.
            Log("Error during database checkpoint, command failed.", 2);
        }
        // Logged even after a failed checkpoint, right after the error message.
        Log("DB checkpoint complete.", 0);
    }
}
