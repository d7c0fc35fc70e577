<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Planner View (PlannerDisplayGenerator): one row per name shown, one column per day with that name's events.
     Links: prev/next, the number of days shown (numdays), a day's view, edit an event. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:variable name="p" select="/calview/http-params/param"/>
<xsl:variable name="session" select="$p[@name='session']/@value"/>
<xsl:variable name="v" select="$p[@name='view']"/>
<xsl:variable name="size" select="concat('&amp;width=', $v/@width, '&amp;height=', $v/@height)"/>
<xsl:variable name="d" select="$p[@name='date']"/>
<xsl:variable name="here" select="concat('/otweb/OTPClientPlanner?session=', $session, '&amp;date=', translate($d/@value, ' ', '+'), $size, '&amp;numdays=')"/>

<xsl:template match="/calview">
<html>
<head><title>Planner View</title></head>
<body>
<h3><xsl:value-of select="planner/@display"/> (<xsl:value-of select="view/timerange/@display"/>)</h3>
<p>
<a href="/otweb/OTPClientPlanner?session={$session}&amp;date={translate($d/@prev, ' ', '+')}{$size}&amp;numdays=same">&lt; Previous</a> |
<a href="/otweb/OTPClientPlanner?session={$session}&amp;date={translate(now/@date, ' ', '+')}{$size}&amp;numdays=same">Today</a> |
<a href="/otweb/OTPClientPlanner?session={$session}&amp;date={translate($d/@next, ' ', '+')}{$size}&amp;numdays=same">Next &gt;</a>
</p>
<p>Show:
<a href="{$here}5">5 days</a> |
<a href="{$here}Weekdays">Weekdays M-F</a> |
<a href="{$here}Fullweek">Full week S-S</a> |
<a href="{$here}FullweekMS">Full week M-S</a> |
<a href="{$here}14">14 days</a> |
<a href="{$here}Month">Full month</a>
</p>
<table border="1" cellspacing="0" cellpadding="2">
<tr><th>Name</th>
<xsl:for-each select="view/dow">
<th><a href="/otweb/OTPClientDay?session={$session}&amp;date={translate(@date, ' ', '+')}{$size}"><xsl:value-of select="@name"/></a></th>
</xsl:for-each>
</tr>
<xsl:for-each select="planner/user">
<tr><td><xsl:value-of select="@name"/></td>
<xsl:for-each select="day">
<td valign="top">
<xsl:for-each select=".//event">
<div>
<xsl:variable name="q" select="concat('?session=', $session, '&amp;id=', @id, '&amp;date=', translate(substring-before(@start, 'T'), ' ', '+'))"/>
<a href="/otweb/OTPClientEditEvent{$q}&amp;recurcode=all&amp;view=planner">
<xsl:if test="recurring/@howoften != 0"><xsl:attribute name="href">/otweb/OTPClientAskRecurring<xsl:value-of select="$q"/>&amp;startoffset=0&amp;lengthoffset=0&amp;view=planner</xsl:attribute></xsl:if>
<xsl:value-of select="substring-after(@start, 'T')"/><xsl:text> </xsl:text><xsl:value-of select="@name"/>
</a>
</div>
</xsl:for-each>
</td>
</xsl:for-each>
</tr>
</xsl:for-each>
</table>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
