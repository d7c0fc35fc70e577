<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Reminder pop-up (ReminderDialogDisplayGenerator): the event an alarm is for and when it is due.
     Posts to OTPClientReminder: Choice=Snooze (for alarmdays/alarmhours/alarmminutes) or Dismiss. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:template name="select">
<xsl:param name="name"/><xsl:param name="sel"/>
<select name="{$name}">
<xsl:for-each select="/reminder/lists/list[@name=$name]/item">
<option value="{@value}"><xsl:if test="@value=$sel"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="."/></option>
</xsl:for-each>
</select>
</xsl:template>
<xsl:template match="/reminder">
<xsl:variable name="p" select="http-params/param"/>
<xsl:variable name="a" select="$p[@name='action']"/>
<xsl:variable name="ev" select="event"/>
<xsl:variable name="due" select="alarm/due"/>
<html>
<head><title><xsl:value-of select="$a/@display"/></title></head>
<body>
<h2><xsl:value-of select="$a/@display"/>: <xsl:value-of select="$ev/@name"/></h2>
<p><xsl:value-of select="translate($ev/@start,'T',' ')"/> - <xsl:value-of select="translate($ev/@end,'T',' ')"/></p>
<p>
<xsl:choose>
<xsl:when test="$due/@past='yes'">Started </xsl:when>
<xsl:otherwise>Starts in </xsl:otherwise>
</xsl:choose>
<xsl:value-of select="$due/@days"/> days, <xsl:value-of select="$due/@hours"/> hours, <xsl:value-of select="$due/@minutes"/> minutes<xsl:if test="$due/@past='yes'"> ago</xsl:if>.</p>
<xsl:if test="$ev/@agenda != ''"><p><xsl:value-of select="$ev/@agenda"/></p></xsl:if>
<form method="post" action="{$a/@value}">
<input type="hidden" name="sessionid" value="{$p[@name='session']/@value}"/>
<input type="hidden" name="alarmid" value="{alarm/@id}"/>
Remind me again in
<xsl:call-template name="select"><xsl:with-param name="name" select="'alarmdays'"/><xsl:with-param name="sel" select="0"/></xsl:call-template> days
<xsl:call-template name="select"><xsl:with-param name="name" select="'alarmhours'"/><xsl:with-param name="sel" select="0"/></xsl:call-template> hours
<xsl:call-template name="select"><xsl:with-param name="name" select="'alarmminutes'"/><xsl:with-param name="sel" select="5"/></xsl:call-template> minutes
<button type="submit" name="Choice" value="Snooze">Snooze</button>
<button type="submit" name="Choice" value="Dismiss">Dismiss</button>
</form>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
