<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Appointment page: confirm and book a selected appointment, or its result (OSApptDisplayGenerator -> OTOSSelectEvent). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:variable name="p" select="/osappt/http-params"/>
<xsl:variable name="session" select="$p/param[@name='session']/@value"/>
<xsl:variable name="layout" select="$p/param[@name='layout']"/>
<xsl:variable name="user" select="$p/param[@name='user']"/>
<xsl:variable name="action" select="$p/param[@name='action']/@value"/>
<xsl:variable name="e" select="/osappt/event"/>
<xsl:template match="/">
<html>
<head>
<title>Online Appointment</title>
<link rel="stylesheet" type="text/css" href="/otweb/onlinesched.css"/>
</head>
<body class="text">
<h2>Online Appointment</h2>
<p class="topbarlinktext"><xsl:value-of select="$user/@value"/> |
<a href="/otweb/OTOSMain?session={$session}">Find appointments</a> |
<a href="/otweb/OTOSMyAccount?session={$session}">My Account</a> |
<a href="/otweb/OTOSLogout?session={$session}">Log out</a></p>
<p class="boldtext" id="errmsg"><xsl:value-of select="$p/param[@name='errmsg']/@value"/></p>
<p class="boldtext">
<xsl:choose>
<xsl:when test="$action = 'scheduled'">Your appointment has been scheduled.</xsl:when>
<xsl:when test="$action = 'full'">Sorry, this appointment is no longer available.</xsl:when>
<xsl:when test="$action = 'alreadysched'">You are already scheduled for this appointment.</xsl:when>
<xsl:otherwise>Please confirm this appointment.</xsl:otherwise>
</xsl:choose>
</p>
<xsl:if test="$e">
<table>
<tr><td>Appointment</td><td class="eventtext"><xsl:value-of select="$e/@description"/></td></tr>
<tr><td>Date</td><td><xsl:value-of select="$e/@date"/></td></tr>
<tr><td>Time</td><td><xsl:value-of select="$e/@starttime"/></td></tr>
<tr><td>With</td><td><xsl:value-of select="$e/@resource"/></td></tr>
<xsl:if test="$layout/@showlabel = 'true'"><tr><td><xsl:value-of select="$layout/@labelname"/></td><td><xsl:value-of select="$e/@label"/></td></tr></xsl:if>
<xsl:if test="$layout/@showkeyword = 'true'"><tr><td><xsl:value-of select="$layout/@keywordname"/></td><td><xsl:value-of select="$e/@keyword"/></td></tr></xsl:if>
<xsl:if test="$action != 'confirm'"><tr><td>Reminder</td><td><xsl:value-of select="$e/@alarm"/></td></tr></xsl:if>
</table>
</xsl:if>
<xsl:if test="$action = 'confirm'">
<form method="POST" action="/otweb/OTOSSelectEvent">
<input type="hidden" name="sessionid" value="{$session}"/>
<input type="hidden" name="eventid" value="{$user/@eventid}"/>
<input type="hidden" name="eventdate" value="{$user/@eventdate}"/>
<xsl:choose>
<xsl:when test="$p/param[@name='autoreminder']/@value = 'true'">
<p>A reminder will be e-mailed to you before the appointment.</p>
<input type="hidden" name="setalarm" value="yes"/>
<input type="hidden" name="timebefore" value="0"/>
<input type="hidden" name="timeunits" value="0"/>
</xsl:when>
<xsl:otherwise>
<p>E-mail me a reminder: <select name="setalarm"><option value="no">No</option><option value="yes">Yes</option></select>
<input type="text" name="timebefore" value="1" size="3" class="inputtext"/>
<select name="timeunits"><option value="0">Minutes</option><option value="1" selected="selected">Hours</option><option value="2">Days</option><option value="3">Weeks</option><option value="4">Months</option></select>
before the appointment</p>
</xsl:otherwise>
</xsl:choose>
<input type="submit" value="Schedule this appointment" class="buttontext"/>
</form>
</xsl:if>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
