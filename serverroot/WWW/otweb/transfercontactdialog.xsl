<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Transfer contact dialog (TransferContactDialogDisplayGenerator): posts sessionid, contactid, available (the new owner)
     and applyto (currentrecord = this contact, list = every contact in the current list) to the action. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:template match="/transfercontactdialog">
<xsl:variable name="p" select="http-params/param"/>
<xsl:variable name="a" select="$p[@name='action']"/>
<html>
<head><title><xsl:value-of select="$a/@display"/></title></head>
<body>
<h3><xsl:value-of select="$a/@display"/></h3>
<xsl:choose>
<xsl:when test="not(list/listitem[@type='owner'])">
<p>No name accepts contacts from you.</p>
</xsl:when>
<xsl:otherwise>
<form method="post" action="{$a/@value}">
<input type="hidden" name="sessionid" value="{$p[@name='session']/@value}"/>
<input type="hidden" name="contactid" value="{$a/@contactid}"/>
<p>New owner:
<select name="available">
<xsl:for-each select="list/listitem[@type='owner']">
<option value="{@value}"><xsl:if test="@selected = 'yes'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="@display"/></option>
</xsl:for-each>
</select></p>
<p>
<xsl:if test="$a/@cantransfercurrent = 'true'"><input type="radio" name="applyto" value="currentrecord" checked="checked"/> This contact<br/></xsl:if>
<input type="radio" name="applyto" value="list"><xsl:if test="$a/@cantransfercurrent != 'true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input> All contacts in the list
</p>
<input type="submit" value="Transfer"/>
</form>
</xsl:otherwise>
</xsl:choose>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
