<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Result of the e-mailed confirmation link (OSRegCompleteDisplayGenerator -> OTOSConfirm). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:variable name="p" select="/osregcomplete/http-params"/>
<xsl:variable name="session" select="$p/param[@name='session']/@value"/>
<xsl:template match="/">
<html>
<head>
<title>Online Appointment Scheduling Registration Confirmation</title>
<link rel="stylesheet" type="text/css" href="/otweb/onlinesched.css"/>
</head>
<body class="text">
<xsl:if test="$p/param[@name='logo']/@value != ''"><img src="/otweb/images/{$p/param[@name='logo']/@value}" alt=""/></xsl:if>
<h2><xsl:value-of select="$p/param[@name='company']/@value"/> Online Appointment Scheduling</h2>
<xsl:choose>
<xsl:when test="$p/param[@name='complete'][@value]/@value = 'true'">
<p class="boldtext">
<xsl:choose>
<xsl:when test="$p/param[@name='layout']/@isupdate = 'true'">Your new e-mail address is confirmed.</xsl:when>
<xsl:otherwise>Your registration is complete.</xsl:otherwise>
</xsl:choose>
</p>
<xsl:if test="$p/param[@name='complete']/@eventselected = 'true'"><p>Log in to complete your selected appointment.</p></xsl:if>
</xsl:when>
<xsl:otherwise><p class="boldtext"><xsl:value-of select="$p/param[@name='errmsg']/@value"/></p></xsl:otherwise>
</xsl:choose>
<p><a href="/otweb/OTOSLogin?session={$session}">Log in</a> | <a href="{$p/param[@name='website']/@value}">Our web site</a></p>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
