<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Shown after a registration was sent: a confirmation e-mail is on its way (OSConfirmDisplayGenerator). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:variable name="p" select="/osconfirm/http-params"/>
<xsl:template match="/">
<html>
<head>
<title>Online Appointment Scheduling Registration</title>
<link rel="stylesheet" type="text/css" href="/otweb/onlinesched.css"/>
</head>
<body class="text">
<xsl:if test="$p/param[@name='logo']/@value != ''"><img src="/otweb/images/{$p/param[@name='logo']/@value}" alt=""/></xsl:if>
<h2>Thank you for registering</h2>
<p>A confirmation e-mail has been sent to you. Please click the link in it to confirm your registration.</p>
<xsl:if test="$p/param[@name='event']/@value = 'true'">
<p>Once you have confirmed, log in to complete your selected appointment.</p>
</xsl:if>
<p><a href="/otweb/OTOSMain?session={$p/param[@name='session']/@value}">Back</a></p>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
