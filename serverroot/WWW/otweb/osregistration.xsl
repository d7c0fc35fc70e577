<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Registration and account edit form (OSRegisterDisplayGenerator -> OTOSRegister). The hidden
     sessionkey/altaddress/altphone/altemail fields carry the generator's values unchanged. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:variable name="p" select="/osregistration/http-params"/>
<xsl:variable name="session" select="$p/param[@name='session']/@value"/>
<xsl:variable name="edit" select="$p/param[@name='edit']/@value"/>
<xsl:variable name="honey" select="$p/param[@name='honeypot']"/>
<xsl:variable name="c" select="/osregistration/contact"/>
<xsl:template match="/">
<html>
<head>
<title>Online Appointment Scheduling Registration</title>
<link rel="stylesheet" type="text/css" href="/otweb/onlinesched.css"/>
</head>
<body class="text">
<h2><xsl:choose><xsl:when test="$edit = 'true'">My Account</xsl:when><xsl:otherwise>Register</xsl:otherwise></xsl:choose></h2>
<p class="boldtext" id="errmsg"><xsl:value-of select="$p/param[@name='errmsg']/@value" disable-output-escaping="yes"/></p>
<xsl:if test="$p/param[@name='allowlogin']/@value = 'true'">
<form method="POST" action="/otweb/OTOSRegister">
<input type="hidden" name="sessionid" value="{$session}"/>
<input type="hidden" name="edit" value="{$edit}"/>
<input type="hidden" name="sessionkey" value="{$honey/@honeypotkey}"/>
<input type="hidden" name="altaddress" value="{$honey/@value1}"/>
<input type="hidden" name="altphone" value="{$honey/@value2}"/>
<input type="hidden" name="altemail" value="{$honey/@value3}"/>
<table>
<tr><td>E-mail *</td><td><input type="text" name="email" value="{$c/@email}" class="inputtext"/></td></tr>
<tr><td>Password *</td><td><input type="password" name="password" value="{$c/@password}" class="inputtext"/></td></tr>
<tr><td>First name</td><td><input type="text" name="firstname" value="{$c/@firstname}" class="inputtext"/></td></tr>
<tr><td>Middle initial</td><td><input type="text" name="middleinit" value="{$c/@mi}" size="2" class="inputtext"/></td></tr>
<tr><td>Last name *</td><td><input type="text" name="lastname" value="{$c/@lastname}" class="inputtext"/></td></tr>
<tr><td>Daytime phone *</td><td><input type="text" name="workph" value="{$c/@workph}" class="inputtext"/></td></tr>
<tr><td>Mobile phone</td><td><input type="text" name="mobileph" value="{$c/@mobileph}" class="inputtext"/></td></tr>
<tr><td>Company</td><td><input type="text" name="company" value="{$c/@company}" class="inputtext"/></td></tr>
<tr><td>Address</td><td><input type="text" name="address" value="{$c/@address}" class="inputtext"/></td></tr>
<tr><td>Address 2</td><td><input type="text" name="address2" value="{$c/@address2}" class="inputtext"/></td></tr>
<tr><td>City</td><td><input type="text" name="city" value="{$c/@city}" class="inputtext"/></td></tr>
<tr><td>State</td><td><input type="text" name="state" value="{$c/@state}" class="inputtext"/></td></tr>
<tr><td>Zip</td><td><input type="text" name="zip" value="{$c/@zip}" class="inputtext"/></td></tr>
<tr><td>Country</td><td><input type="text" name="country" value="{$c/@country}" class="inputtext"/></td></tr>
<xsl:choose>
<xsl:when test="$p/param[@name='recordexists']/@value = 'true' and $edit != 'true'">
<tr><td>Update the existing record</td><td><select name="update"><option value="true">Yes</option><option value="false">No</option></select></td></tr>
</xsl:when>
<xsl:otherwise><input type="hidden" name="update" value="false"/></xsl:otherwise>
</xsl:choose>
</table>
<p>* required; enter a first name or middle initial too.</p>
<input type="submit" value="Submit" class="buttontext"/>
</form>
</xsl:if>
<p><a href="/otweb/OTOSMain?session={$session}">Back</a></p>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
