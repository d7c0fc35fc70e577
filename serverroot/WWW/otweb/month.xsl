<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Month view (MonthDisplayGenerator): one row per week, one cell per day with its events.
     Links: prev/next month, a day's view, edit an event. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:variable name="p" select="/calview/http-params/param"/>
<xsl:variable name="session" select="$p[@name='session']/@value"/>
<xsl:variable name="v" select="$p[@name='view']"/>
<xsl:variable name="size" select="concat('&amp;width=', $v/@width, '&amp;height=', $v/@height)"/>

<xsl:template match="/calview">
<xsl:variable name="d" select="$p[@name='date']"/>
<html>
<head><title>Month View</title>
<xsl:variable name="days" select="month/week/day[substring(@date, 1, 3) = substring(../../@date, 1, 3)]"/>
<script type="text/javascript">parent.view = "OTPClientMonth"; parent.first = "<xsl:value-of select="$days[1]/@date"/>"; parent.last = "<xsl:value-of select="$days[last()]/@date"/>";</script></head>
<body>
<h3><xsl:value-of select="$d/@display"/></h3>
<p>
<a href="/otweb/OTPClientMonth?session={$session}&amp;date={translate($d/@prev, ' ', '+')}{$size}">&lt; Previous month</a> |
<a href="/otweb/OTPClientMonth?session={$session}&amp;date={translate(now/@date, ' ', '+')}{$size}">Today</a> |
<a href="/otweb/OTPClientMonth?session={$session}&amp;date={translate($d/@next, ' ', '+')}{$size}">Next month &gt;</a>
</p>
<p>Names shown: <xsl:for-each select="view/namesshown/user"><xsl:value-of select="@name"/><xsl:if test="position() != last()">, </xsl:if></xsl:for-each></p>
<table border="1" cellspacing="0" cellpadding="2" width="100%">
<xsl:for-each select="month/week">
<tr>
<xsl:for-each select="day">
<td valign="top" width="14%">
<a href="/otweb/OTPClientDay?session={$session}&amp;date={translate(@date, ' ', '+')}{$size}"><xsl:value-of select="substring(@date, 1, 6)"/></a>
<xsl:for-each select="event">
<div>
<xsl:variable name="q" select="concat('?session=', $session, '&amp;id=', @id, '&amp;date=', translate(substring-before(@start, 'T'), ' ', '+'))"/>
<a href="/otweb/OTPClientEditEvent{$q}&amp;recurcode=all&amp;view=month">
<xsl:if test="recurring/@howoften != 0"><xsl:attribute name="href">/otweb/OTPClientAskRecurring<xsl:value-of select="$q"/>&amp;startoffset=0&amp;lengthoffset=0&amp;view=month</xsl:attribute></xsl:if>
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
