<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Schedule (and contacts) frame: the title bar (the schedule bar, which OTPClientSchedule?bar=true gives for its session; or contactbar.html)
     over the main view (GET mainview?session=&date=&width=&height=; the contact list also gets go= (the contact command, or get) and start=0).
     The bar reads the session, main view, date and size from this page; the day, week and month views
     set the view shown and its first and last day here (the range the bar's Publish sends). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:template match="/frame">
<xsl:variable name="p" select="http-params/param"/>
<xsl:variable name="session" select="$p[@name='session']/@value"/>
<xsl:variable name="v" select="$p[@name='view']"/>
<xsl:variable name="date" select="$p[@name='date']/@value"/>
<xsl:variable name="go" select="$p[@name='contact']/@command"/>
<xsl:variable name="main">
<xsl:value-of select="concat('/otweb/', $v/@mainview, '?session=', $session, '&amp;date=', translate($date, ' ', '+'), '&amp;width=', $v/@width, '&amp;height=', $v/@height, '&amp;numdays=same')"/>
<xsl:if test="$v/@mainview = 'OTPClientContactList'">&amp;go=<xsl:choose><xsl:when test="$go != ''"><xsl:value-of select="$go"/></xsl:when><xsl:otherwise>get</xsl:otherwise></xsl:choose>&amp;start=0</xsl:if>
</xsl:variable>
<html>
<head>
<title><xsl:value-of select="$v/@value"/></title>
<script type="text/javascript">
var session = "<xsl:value-of select="$session"/>";
var view = "<xsl:value-of select="$v/@mainview"/>";
var date = "<xsl:value-of select="$date"/>";
var first = date, last = date;
var width = "<xsl:value-of select="$v/@width"/>";
var height = "<xsl:value-of select="$v/@height"/>";
</script>
</head>
<frameset rows="80,*">
<frame name="titlebar" src="/otweb/{$p[@name='titlebar']/@value}"/>
<frame name="main" src="{$main}"/>
<noframes><body><a href="{$main}">Open the view</a></body></noframes>
</frameset>
</html>
</xsl:template>
</xsl:stylesheet>
