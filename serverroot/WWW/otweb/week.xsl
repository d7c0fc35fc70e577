<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Week view (WeekDisplayGenerator): one row per time slot, one column per day, the events in the slot
     where they start. Links: prev/next week, a new event in a slot, edit an event. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:variable name="p" select="/calview/http-params/param"/>
<xsl:variable name="session" select="$p[@name='session']/@value"/>
<xsl:variable name="v" select="$p[@name='view']"/>
<xsl:variable name="size" select="concat('&amp;width=', $v/@width, '&amp;height=', $v/@height)"/>
<xsl:variable name="incr" select="/calview/view/timerange/@increment"/>
<xsl:variable name="user" select="/calview/view/loggeduser/@name"/>

<xsl:template match="/calview">
<xsl:variable name="d" select="$p[@name='date']"/>
<html>
<head><title>Week View</title>
<script type="text/javascript">parent.view = "OTPClientWeek"; parent.first = "<xsl:value-of select="view/dow[1]/@date"/>"; parent.last = "<xsl:value-of select="view/dow[last()]/@date"/>";</script></head>
<body>
<h3><xsl:value-of select="week/@display"/></h3>
<p>
<a href="/otweb/OTPClientWeek?session={$session}&amp;date={translate($d/@prev, ' ', '+')}{$size}">&lt; Previous week</a> |
<a href="/otweb/OTPClientWeek?session={$session}&amp;date={translate(now/@date, ' ', '+')}{$size}">Today</a> |
<a href="/otweb/OTPClientWeek?session={$session}&amp;date={translate($d/@next, ' ', '+')}{$size}">Next week &gt;</a>
</p>
<p>Names shown: <xsl:for-each select="view/namesshown/user"><xsl:value-of select="@name"/><xsl:if test="position() != last()">, </xsl:if></xsl:for-each></p>
<table border="1" cellspacing="0" cellpadding="2">
<tr><th>Time</th>
<xsl:for-each select="view/dow">
<th><a href="/otweb/OTPClientDay?session={$session}&amp;date={translate(@date, ' ', '+')}{$size}"><xsl:value-of select="@name"/></a></th>
</xsl:for-each>
</tr>
<xsl:for-each select="week/time">
<xsl:variable name="time" select="@value"/>
<tr><td><xsl:value-of select="@display"/></td>
<xsl:for-each select="day">
<td>
<xsl:for-each select="event-table/column/event">
<xsl:call-template name="event"/>
</xsl:for-each>
<a href="/otweb/OTPClientNewEvent?session={$session}&amp;date={translate(@date, ' ', '+')}&amp;time={translate($time, ' ', '+')}&amp;increment={$incr}&amp;user={translate($user, ' ', '+')}&amp;view=week">+</a>
</td>
</xsl:for-each>
</tr>
</xsl:for-each>
</table>
</body>
</html>
</xsl:template>

<xsl:template name="event">
<div>
<xsl:variable name="q" select="concat('?session=', $session, '&amp;id=', @id, '&amp;date=', translate(substring-before(@start, 'T'), ' ', '+'))"/>
<a href="/otweb/OTPClientEditEvent{$q}&amp;recurcode=all&amp;view=week">
<xsl:if test="recurring/@howoften != 0"><xsl:attribute name="href">/otweb/OTPClientAskRecurring<xsl:value-of select="$q"/>&amp;startoffset=0&amp;lengthoffset=0&amp;view=week</xsl:attribute></xsl:if>
<xsl:value-of select="substring-after(@start, 'T')"/> - <xsl:value-of select="substring-after(@end, 'T')"/><xsl:text> </xsl:text><xsl:value-of select="@name"/>
</a>
</div>
</xsl:template>
</xsl:stylesheet>
