<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Contact record (ContactRecordDisplayGenerator): the form for a new contact, posted to OTPClientSaveContact with an empty id
     (fields as the save reads them; category by name, date as "MMM dd, yyyy" or MM/dd/yyyy). Existing contacts are edited in the list. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:template match="/contactrecordview">
<xsl:variable name="p" select="http-params/param"/>
<xsl:variable name="s" select="$p[@name='session']/@value"/>
<html>
<head><title>Contact Record</title></head>
<body>
<h3>New Contact</h3>
<p><a href="/otweb/OTPClientContactList?session={$s}&amp;go=get&amp;start=0">Contact list</a></p>
<xsl:choose>
<xsl:when test="$p[@name='canadd']/@value != 'true'">
<p>You may not add contacts.</p>
</xsl:when>
<xsl:otherwise>
<form method="post" action="/otweb/OTPClientSaveContact">
<input type="hidden" name="session" value="{$s}"/><input type="hidden" name="id" value=""/>
<table>
<tr><td>Prefix</td><td><input type="text" name="prefix"/></td></tr>
<tr><td>First name</td><td><input type="text" name="firstname"/></td></tr>
<tr><td>Middle initial</td><td><input type="text" name="middleinitial"/></td></tr>
<tr><td>Last name</td><td><input type="text" name="lastname"/></td></tr>
<tr><td>Company</td><td><input type="text" name="company"/></td></tr>
<tr><td>Title</td><td><input type="text" name="title"/></td></tr>
<tr><td>Business phone</td><td><input type="text" name="business"/></td></tr>
<tr><td>Home phone</td><td><input type="text" name="home"/></td></tr>
<tr><td>Mobile phone</td><td><input type="text" name="mobile"/></td></tr>
<tr><td>Fax</td><td><input type="text" name="fax"/></td></tr>
<tr><td>E-mail</td><td><input type="text" name="email"/></td></tr>
<tr><td>Web</td><td><input type="text" name="web"/></td></tr>
<tr><td>Address</td><td><input type="text" name="address"/><br/><input type="text" name="address2"/></td></tr>
<tr><td>City, state, country, zip</td><td><input type="text" name="city"/> <input type="text" name="state"/> <input type="text" name="country"/> <input type="text" name="zip"/></td></tr>
<tr><td>Other address</td><td><input type="text" name="addressalt"/><br/><input type="text" name="address2alt"/></td></tr>
<tr><td>City, state, country, zip</td><td><input type="text" name="cityalt"/> <input type="text" name="statealt"/> <input type="text" name="countryalt"/> <input type="text" name="zipalt"/></td></tr>
<tr><td>Category</td><td><select name="category">
<option value="">None</option>
<xsl:for-each select="categorylist/category">
<option value="{@name}"><xsl:if test="@id = /contactrecordview/defaultcategory/@id"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="@name"/></option>
</xsl:for-each>
</select></td></tr>
<tr><td>Date</td><td><input type="text" name="date"/> (MM/dd/yyyy)</td></tr>
<tr><td>Status</td><td><input type="text" name="status"/></td></tr>
<tr><td>Number</td><td><input type="text" name="number"/></td></tr>
<tr><td>Info</td><td><input type="text" name="info"/></td></tr>
<tr><td>Notes</td><td><textarea name="notes" rows="3" cols="40"></textarea></td></tr>
<xsl:for-each select="customfieldlist/customfield">
<tr><td><xsl:value-of select="@name"/></td><td><input type="text" name="custom{@number}"/></td></tr>
</xsl:for-each>
<tr><td>Private</td><td><input type="checkbox" name="private" value="true"/></td></tr>
<xsl:if test="$p[@name='onlineapptschedactive']/@value = 'true'">
<tr><td>Online booking login</td><td><input type="checkbox" name="enablelogin" value="true"/> password <input type="password" name="password"/></td></tr>
</xsl:if>
</table>
<xsl:if test="$p[@name='onlineapptschedactive']/@value != 'true'"><input type="hidden" name="password" value=""/></xsl:if>
<input type="submit" value="Save"/>
</form>
</xsl:otherwise>
</xsl:choose>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
