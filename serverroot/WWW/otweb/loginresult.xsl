<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Login result: on success a form that opens the schedule frame (OTPClientSchedule POST: sessionid, view, date, width, height). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:template match="/loginresult">
<xsl:variable name="p" select="http-params/param"/>
<xsl:choose>
<xsl:when test="$p[@name='result']/@value = 'Successful'">
<h2>Login successful</h2>
<form name="schedule" method="post" action="/otweb/OTPClientSchedule">
<input type="hidden" name="sessionid" value="{$p[@name='session']/@value}"/>
<input type="hidden" name="view" value="{$p[@name='view']/@value}"/>
<input type="hidden" name="date" value=""/>
<input type="hidden" name="width" value="800"/>
<input type="hidden" name="height" value="600"/>
<input type="submit" value="Open Schedule"/>
</form>
</xsl:when>
<xsl:otherwise>
<h2>Login unsuccessful</h2>
<p>Three tries failed. <a href="/otweb/OTPClientLogin">Try again</a>.</p>
</xsl:otherwise>
</xsl:choose>
</xsl:template>
</xsl:stylesheet>
