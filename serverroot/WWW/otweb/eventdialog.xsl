<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Event dialog (EventDialogDisplayGenerator): new, edit or view an event. Posts to the action
     (OTPClientNewEvent or OTPClientEditEvent) the fields their handle() reads. Dates are
     "Mon dd, yyyy" or "mm/dd/yyyy"; attendee names and reminder recipients are separated by ';'.
     A field is read-only where @editaccess lacks its letter (T time and repeat, D description,
     N attendees, L label, K keyword, C contacts, A agenda, I link, U user fields, NP/CO person/contact
     limits): the action reads it only with that letter. recurmonthly is a mask of days of the month
     (bit i = day i+1); a by-date rule has recurdaily and recurweekly at 0. The day select's "-" carries the start
     day's bit, so a monthly rule by weekday and week repeats (RecurringInfo repeats no monthly rule
     with a 0 mask). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>

<xsl:template name="date"><xsl:param name="dt"/><xsl:value-of select="substring-before($dt,'T')"/></xsl:template>

<xsl:template name="ro">
<xsl:param name="l"/><xsl:param name="attr" select="'readonly'"/>
<xsl:variable name="e" select="/eventdialog/http-params/param[@name='action']/@editaccess"/>
<xsl:if test="not(contains($e,substring($l,1,1)) and contains($e,substring($l,2)))"><xsl:attribute name="{$attr}"><xsl:value-of select="$attr"/></xsl:attribute></xsl:if>
</xsl:template>

<xsl:template name="time">
<xsl:param name="dt"/><xsl:param name="name"/>
<xsl:variable name="t" select="substring-after($dt,'T')"/>
<input type="text" size="2" name="{$name}hour" value="{substring($t,1,2)}"><xsl:call-template name="ro"><xsl:with-param name="l" select="'T'"/></xsl:call-template></input>:<input type="text" size="2" name="{$name}minute" value="{substring($t,4,2)}"><xsl:call-template name="ro"><xsl:with-param name="l" select="'T'"/></xsl:call-template></input>
<select name="{$name}tod"><xsl:call-template name="ro"><xsl:with-param name="l" select="'T'"/><xsl:with-param name="attr" select="'disabled'"/></xsl:call-template>
<option value="AM"><xsl:if test="substring($t,7,2)='AM'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>AM</option>
<option value="PM"><xsl:if test="substring($t,7,2)='PM'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>PM</option>
</select>
</xsl:template>

<xsl:template name="option">
<xsl:param name="value"/><xsl:param name="display"/><xsl:param name="sel"/>
<option value="{$value}"><xsl:if test="string($value)=string($sel)"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="$display"/></option>
</xsl:template>

<xsl:template name="monthdays">
<xsl:param name="n" select="1"/><xsl:param name="v" select="1"/><xsl:param name="sel"/><xsl:param name="found" select="$sel=0"/>
<xsl:choose>
<xsl:when test="$n &lt;= 31">
<xsl:call-template name="option"><xsl:with-param name="value" select="$v"/><xsl:with-param name="display" select="$n"/><xsl:with-param name="sel" select="$sel"/></xsl:call-template>
<xsl:call-template name="monthdays"><xsl:with-param name="n" select="$n + 1"/><xsl:with-param name="v" select="$v * 2"/><xsl:with-param name="sel" select="$sel"/><xsl:with-param name="found" select="$found or $v=$sel"/></xsl:call-template>
</xsl:when>
<xsl:when test="not($found)"><option value="{$sel}" selected="selected">days <xsl:value-of select="$sel"/></option></xsl:when>
</xsl:choose>
</xsl:template>

<xsl:template name="daybit">
<xsl:param name="n"/><xsl:param name="v" select="1"/>
<xsl:choose><xsl:when test="$n &gt; 1"><xsl:call-template name="daybit"><xsl:with-param name="n" select="$n - 1"/><xsl:with-param name="v" select="$v * 2"/></xsl:call-template></xsl:when><xsl:otherwise><xsl:value-of select="$v"/></xsl:otherwise></xsl:choose>
</xsl:template>

<xsl:template match="/eventdialog">
<xsl:variable name="p" select="http-params/param"/>
<xsl:variable name="a" select="$p[@name='action']"/>
<xsl:variable name="session" select="$p[@name='session']/@value"/>
<xsl:variable name="ev" select="event"/>
<xsl:variable name="rec" select="$ev/recurring"/>
<xsl:variable name="isnew" select="$a/@value='/otweb/OTPClientNewEvent'"/>
<xsl:variable name="recurcode">
<xsl:choose><xsl:when test="$a/@recurcode='All' or $a/@recurcode=''">all</xsl:when><xsl:otherwise><xsl:value-of select="$a/@recurcode"/></xsl:otherwise></xsl:choose>
</xsl:variable>
<html>
<head><title><xsl:value-of select="$a/@display"/></title></head>
<body>
<h2><xsl:value-of select="$a/@display"/></h2>
<xsl:if test="$a/@errmsg != ''"><p class="error"><xsl:value-of select="$a/@errmsg"/></p></xsl:if>
<xsl:if test="conflict">
<p class="error">This event is double booked:</p>
<ul>
<xsl:for-each select="conflict"><li><xsl:value-of select="@start"/> - <xsl:value-of select="@end"/>:
<xsl:for-each select="conflictname"><xsl:text> </xsl:text><xsl:value-of select="@value"/></xsl:for-each></li></xsl:for-each>
</ul>
</xsl:if>
<form method="post" action="{$a/@value}">
<input type="hidden" name="sessionid" value="{$session}"/>
<input type="hidden" name="eventid" value="{$ev/@id}"/>
<input type="hidden" name="alarmid" value="{$ev/alarm/@id}"/>
<input type="hidden" name="origstart" value="{$a/@origstart}"/>
<input type="hidden" name="origend" value="{$a/@origend}"/>
<input type="hidden" name="recurcode" value="{$recurcode}"/>
<input type="hidden" name="contactlist"><xsl:attribute name="value"><xsl:for-each select="$ev/contact"><xsl:value-of select="@uniqueid"/>;</xsl:for-each></xsl:attribute></input>
<table>
<tr><td>Description:</td><td><input type="text" size="40" name="description" value="{$ev/@name}"><xsl:call-template name="ro"><xsl:with-param name="l" select="'D'"/></xsl:call-template></input></td></tr>
<tr><td>Starts:</td><td><input type="text" size="14" name="startdate"><xsl:call-template name="ro"><xsl:with-param name="l" select="'T'"/></xsl:call-template><xsl:attribute name="value"><xsl:call-template name="date"><xsl:with-param name="dt" select="$ev/@start"/></xsl:call-template></xsl:attribute></input>
<xsl:text> </xsl:text><xsl:call-template name="time"><xsl:with-param name="dt" select="$ev/@start"/><xsl:with-param name="name" select="'start'"/></xsl:call-template></td></tr>
<tr><td>Ends:</td><td><input type="text" size="14" name="enddate"><xsl:call-template name="ro"><xsl:with-param name="l" select="'T'"/></xsl:call-template><xsl:attribute name="value"><xsl:call-template name="date"><xsl:with-param name="dt" select="$ev/@end"/></xsl:call-template></xsl:attribute></input>
<xsl:text> </xsl:text><xsl:call-template name="time"><xsl:with-param name="dt" select="$ev/@end"/><xsl:with-param name="name" select="'end'"/></xsl:call-template></td></tr>
<tr><td>Attendees:</td><td><input type="text" size="40" name="attendeelist"><xsl:call-template name="ro"><xsl:with-param name="l" select="'N'"/></xsl:call-template><xsl:attribute name="value"><xsl:for-each select="$ev/attendee"><xsl:if test="position() &gt; 1">;</xsl:if><xsl:value-of select="name/@name"/></xsl:for-each></xsl:attribute></input>
<xsl:if test="users/user"><br/>Names you may add: <xsl:for-each select="users/user"><xsl:if test="position() &gt; 1">, </xsl:if><xsl:value-of select="@name"/></xsl:for-each></xsl:if></td></tr>
<xsl:if test="$ev/contact"><tr><td>Contacts:</td><td><xsl:for-each select="$ev/contact"><xsl:if test="position() &gt; 1">, </xsl:if><xsl:value-of select="@name"/></xsl:for-each></td></tr></xsl:if>
<tr><td>Label:</td><td><select name="label"><xsl:call-template name="ro"><xsl:with-param name="l" select="'L'"/><xsl:with-param name="attr" select="'disabled'"/></xsl:call-template>
<xsl:for-each select="labellist/listitem"><xsl:call-template name="option"><xsl:with-param name="value" select="@value"/><xsl:with-param name="display" select="@display"/><xsl:with-param name="sel" select="$ev/elabel/@id"/></xsl:call-template></xsl:for-each>
</select>
Keyword: <select name="keyword"><xsl:call-template name="ro"><xsl:with-param name="l" select="'K'"/><xsl:with-param name="attr" select="'disabled'"/></xsl:call-template>
<xsl:for-each select="list/listitem[@type='keyword']"><xsl:call-template name="option"><xsl:with-param name="value" select="@value"/><xsl:with-param name="display" select="@display"/><xsl:with-param name="sel" select="$ev/ekeyword/@id"/></xsl:call-template></xsl:for-each>
</select></td></tr>
<tr><td>Agenda:</td><td><textarea name="agenda" rows="3" cols="40"><xsl:call-template name="ro"><xsl:with-param name="l" select="'A'"/></xsl:call-template><xsl:value-of select="$ev/@agenda"/></textarea></td></tr>
<tr><td>Web link:</td><td><input type="text" size="40" name="weblink" value="{$ev/@link}"><xsl:call-template name="ro"><xsl:with-param name="l" select="'I'"/></xsl:call-template></input></td></tr>
<xsl:if test="$a/@custom1"><tr><td><xsl:value-of select="$a/@custom1"/>:</td><td><input type="text" size="40" name="custom1" value="{$ev/@custom1}"><xsl:call-template name="ro"><xsl:with-param name="l" select="'U'"/></xsl:call-template></input></td></tr></xsl:if>
<xsl:if test="$a/@custom2"><tr><td><xsl:value-of select="$a/@custom2"/>:</td><td><input type="text" size="40" name="custom2" value="{$ev/@custom2}"><xsl:call-template name="ro"><xsl:with-param name="l" select="'U'"/></xsl:call-template></input></td></tr></xsl:if>
<tr><td></td><td><label><input type="checkbox" name="private" value="1"><xsl:if test="$ev/@private != '0'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input> Private</label>
<xsl:if test="contains($a/@editaccess,'W')"><xsl:text> </xsl:text><label><input type="checkbox" name="webavailable" value="1"><xsl:if test="$ev/@webavailable='true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input> Available for online booking</label></xsl:if></td></tr>
<tr><td>Limits:</td><td><label><input type="checkbox" name="usepersonlimits" value="1"><xsl:call-template name="ro"><xsl:with-param name="l" select="'NP'"/><xsl:with-param name="attr" select="'disabled'"/></xsl:call-template><xsl:if test="$ev/@usepersonlimits='true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input> Names from</label><xsl:text> </xsl:text>
<input type="text" size="3" name="minpersons" value="{$ev/@minpersons}"><xsl:call-template name="ro"><xsl:with-param name="l" select="'NP'"/></xsl:call-template></input> to <input type="text" size="3" name="maxpersons" value="{$ev/@maxpersons}"><xsl:call-template name="ro"><xsl:with-param name="l" select="'NP'"/></xsl:call-template></input>;
<label><input type="checkbox" name="usecontactlimits" value="1"><xsl:call-template name="ro"><xsl:with-param name="l" select="'CO'"/><xsl:with-param name="attr" select="'disabled'"/></xsl:call-template><xsl:if test="$ev/@usecontactlimits='true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input> Contacts from</label><xsl:text> </xsl:text>
<input type="text" size="3" name="mincontacts" value="{$ev/@mincontacts}"><xsl:call-template name="ro"><xsl:with-param name="l" select="'CO'"/></xsl:call-template></input> to <input type="text" size="3" name="maxcontacts" value="{$ev/@maxcontacts}"><xsl:call-template name="ro"><xsl:with-param name="l" select="'CO'"/></xsl:call-template></input></td></tr>

<tr><td>Repeat:</td><td><select name="recursel"><xsl:call-template name="ro"><xsl:with-param name="l" select="'T'"/><xsl:with-param name="attr" select="'disabled'"/></xsl:call-template>
<xsl:call-template name="option"><xsl:with-param name="value" select="0"/><xsl:with-param name="display" select="'Does not repeat'"/><xsl:with-param name="sel" select="$rec/@howoften"/></xsl:call-template>
<xsl:call-template name="option"><xsl:with-param name="value" select="1"/><xsl:with-param name="display" select="'Daily'"/><xsl:with-param name="sel" select="$rec/@howoften"/></xsl:call-template>
<xsl:call-template name="option"><xsl:with-param name="value" select="2"/><xsl:with-param name="display" select="'Weekly'"/><xsl:with-param name="sel" select="$rec/@howoften"/></xsl:call-template>
<xsl:call-template name="option"><xsl:with-param name="value" select="3"/><xsl:with-param name="display" select="'Monthly'"/><xsl:with-param name="sel" select="$rec/@howoften"/></xsl:call-template>
<xsl:call-template name="option"><xsl:with-param name="value" select="4"/><xsl:with-param name="display" select="'Yearly'"/><xsl:with-param name="sel" select="$rec/@howoften"/></xsl:call-template>
</select>
every <input type="text" size="2" name="recurfreq" value="{$rec/@frequency}"><xsl:call-template name="ro"><xsl:with-param name="l" select="'T'"/></xsl:call-template></input>
on <select name="recurdaily"><xsl:call-template name="ro"><xsl:with-param name="l" select="'T'"/><xsl:with-param name="attr" select="'disabled'"/></xsl:call-template>
<xsl:variable name="d" select="$rec/@daily"/>
<xsl:if test="not($d=0 or $d=127 or $d=62 or $d=65 or $d=1 or $d=2 or $d=4 or $d=8 or $d=16 or $d=32 or $d=64)"><option value="{$d}" selected="selected">days <xsl:value-of select="$d"/></option></xsl:if>
<xsl:call-template name="option"><xsl:with-param name="value" select="0"/><xsl:with-param name="display" select="'(by date)'"/><xsl:with-param name="sel" select="$d"/></xsl:call-template>
<xsl:call-template name="option"><xsl:with-param name="value" select="127"/><xsl:with-param name="display" select="'every day'"/><xsl:with-param name="sel" select="$d"/></xsl:call-template>
<xsl:call-template name="option"><xsl:with-param name="value" select="62"/><xsl:with-param name="display" select="'weekdays'"/><xsl:with-param name="sel" select="$d"/></xsl:call-template>
<xsl:call-template name="option"><xsl:with-param name="value" select="65"/><xsl:with-param name="display" select="'weekends'"/><xsl:with-param name="sel" select="$d"/></xsl:call-template>
<xsl:call-template name="option"><xsl:with-param name="value" select="1"/><xsl:with-param name="display" select="'Sunday'"/><xsl:with-param name="sel" select="$d"/></xsl:call-template>
<xsl:call-template name="option"><xsl:with-param name="value" select="2"/><xsl:with-param name="display" select="'Monday'"/><xsl:with-param name="sel" select="$d"/></xsl:call-template>
<xsl:call-template name="option"><xsl:with-param name="value" select="4"/><xsl:with-param name="display" select="'Tuesday'"/><xsl:with-param name="sel" select="$d"/></xsl:call-template>
<xsl:call-template name="option"><xsl:with-param name="value" select="8"/><xsl:with-param name="display" select="'Wednesday'"/><xsl:with-param name="sel" select="$d"/></xsl:call-template>
<xsl:call-template name="option"><xsl:with-param name="value" select="16"/><xsl:with-param name="display" select="'Thursday'"/><xsl:with-param name="sel" select="$d"/></xsl:call-template>
<xsl:call-template name="option"><xsl:with-param name="value" select="32"/><xsl:with-param name="display" select="'Friday'"/><xsl:with-param name="sel" select="$d"/></xsl:call-template>
<xsl:call-template name="option"><xsl:with-param name="value" select="64"/><xsl:with-param name="display" select="'Saturday'"/><xsl:with-param name="sel" select="$d"/></xsl:call-template>
</select>
of <select name="recurweekly"><xsl:call-template name="ro"><xsl:with-param name="l" select="'T'"/><xsl:with-param name="attr" select="'disabled'"/></xsl:call-template>
<xsl:variable name="w" select="$rec/@weekly"/>
<xsl:if test="not($w=0 or $w=31 or $w=1 or $w=2 or $w=4 or $w=8 or $w=16)"><option value="{$w}" selected="selected">weeks <xsl:value-of select="$w"/></option></xsl:if>
<xsl:call-template name="option"><xsl:with-param name="value" select="0"/><xsl:with-param name="display" select="'(by date)'"/><xsl:with-param name="sel" select="$w"/></xsl:call-template>
<xsl:call-template name="option"><xsl:with-param name="value" select="31"/><xsl:with-param name="display" select="'every week'"/><xsl:with-param name="sel" select="$w"/></xsl:call-template>
<xsl:call-template name="option"><xsl:with-param name="value" select="1"/><xsl:with-param name="display" select="'the first week'"/><xsl:with-param name="sel" select="$w"/></xsl:call-template>
<xsl:call-template name="option"><xsl:with-param name="value" select="2"/><xsl:with-param name="display" select="'the second week'"/><xsl:with-param name="sel" select="$w"/></xsl:call-template>
<xsl:call-template name="option"><xsl:with-param name="value" select="4"/><xsl:with-param name="display" select="'the third week'"/><xsl:with-param name="sel" select="$w"/></xsl:call-template>
<xsl:call-template name="option"><xsl:with-param name="value" select="8"/><xsl:with-param name="display" select="'the fourth week'"/><xsl:with-param name="sel" select="$w"/></xsl:call-template>
<xsl:call-template name="option"><xsl:with-param name="value" select="16"/><xsl:with-param name="display" select="'the last week'"/><xsl:with-param name="sel" select="$w"/></xsl:call-template>
</select>
or by date, day <select name="recurmonthly" onchange="if (this.selectedIndex != 0) this.form.recurdaily.value = this.form.recurweekly.value = '0';"><xsl:call-template name="ro"><xsl:with-param name="l" select="'T'"/><xsl:with-param name="attr" select="'disabled'"/></xsl:call-template>
<xsl:variable name="byday" select="$rec/@daily != 0 and $rec/@weekly != 0"/>
<option><xsl:attribute name="value"><xsl:call-template name="daybit"><xsl:with-param name="n" select="substring-before(substring-after($ev/@start,' '),',')"/></xsl:call-template></xsl:attribute><xsl:if test="$byday"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>-</option>
<xsl:call-template name="monthdays"><xsl:with-param name="sel"><xsl:choose><xsl:when test="$byday">0</xsl:when><xsl:otherwise><xsl:value-of select="$rec/@monthly"/></xsl:otherwise></xsl:choose></xsl:with-param></xsl:call-template>
</select> of the month
until <input type="text" size="14" name="stopafter"><xsl:call-template name="ro"><xsl:with-param name="l" select="'T'"/></xsl:call-template><xsl:attribute name="value"><xsl:call-template name="date"><xsl:with-param name="dt" select="$rec/@repeatuntil"/></xsl:call-template></xsl:attribute></input>
<xsl:if test="$rec/@summary != ''"><br/><xsl:value-of select="$rec/@summary"/></xsl:if></td></tr>

<xsl:variable name="al" select="$ev/alarm"/>
<tr><td>Reminder:</td><td><label><input type="checkbox" name="doalarm" value="1"><xsl:if test="$al/@active='yes'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input> Remind</label><xsl:text> </xsl:text>
<input type="text" size="2" name="alarmdays" value="{$al/@days}"/> days
<input type="text" size="2" name="alarmhours" value="{$al/@hours}"/> hours
<input type="text" size="2" name="alarmminutes" value="{$al/@minutes}"/> minutes before;
me by <select name="sendme">
<option value="Internal"><xsl:if test="$al/@sendtome='display'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>pop-up</option>
<option value="Email"><xsl:if test="$al/@sendtome!='display'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>e-mail</option>
</select>, others by <select name="sendothers">
<option value="Internal"><xsl:if test="$al/@sendtoothers='display'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>pop-up</option>
<option value="Email"><xsl:if test="$al/@sendtoothers!='display'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>e-mail</option>
</select>
<br/>Send to: <input type="text" size="40" name="alarmtolist"><xsl:attribute name="value"><xsl:for-each select="$al/alarmto[@myalarm='yes']"><xsl:value-of select="@id"/>:|%<xsl:value-of select="@type"/>;</xsl:for-each></xsl:attribute></input>
<xsl:if test="$al/alarmavail"><br/>May also be sent to: <xsl:for-each select="$al/alarmavail"><xsl:if test="position() &gt; 1">, </xsl:if><xsl:value-of select="@id"/>:|%<xsl:value-of select="@type"/></xsl:for-each></xsl:if>
<xsl:if test="$al/alarmto[@myalarm='no']"><br/>Already reminded: <xsl:for-each select="$al/alarmto[@myalarm='no']"><xsl:if test="position() &gt; 1">, </xsl:if><xsl:value-of select="@name"/></xsl:for-each></xsl:if>
</td></tr>
<tr><td></td><td>
<xsl:choose>
<xsl:when test="conflict[not(conflictname/@conflictsok='false')]">
<select name="ignoredoublebook"><option value="no">Do not double book</option><option value="yes">Double book anyway</option></select>
</xsl:when>
<xsl:otherwise><input type="hidden" name="ignoredoublebook" value="no"/></xsl:otherwise>
</xsl:choose>
<input type="submit" value="Save"/></td></tr>
</table>
</form>
<xsl:if test="not($isnew) and $a/@deleteaccess='yes'">
<form method="get" action="/otweb/OTPClientDeleteEvent">
<input type="hidden" name="session" value="{$session}"/>
<input type="hidden" name="id" value="{$ev/@id}"/>
<input type="hidden" name="date" value="{$a/@origstart}"/>
<input type="hidden" name="recurcode" value="{$recurcode}"/>
<input type="submit" value="Delete Event"/>
</form>
</xsl:if>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
