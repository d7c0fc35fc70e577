<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Find dialog (FindDialogDisplayGenerator, with xml/lists.xml imported as <lists>): posts to the action (OTPClientFind)
     sessionid, findselect (1 events, 2 contacts, 3 events with contacts), the event fields (attendeelist: names joined by ';',
     searchfor, description/agenda/custom, startdate/enddate with hour/min/tod, label, keyword) and the contact fields
     (ownerlist/modlist/createdlist joined by ';', searchforcontacts, searchin, compare, category, owned/created/modified date
     and compare, listselect=contactlist). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:template name="options">
<xsl:param name="items"/>
<xsl:param name="selected"/>
<xsl:for-each select="$items">
<option value="{@value}"><xsl:if test="@value = $selected"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="."/></option>
</xsl:for-each>
</xsl:template>
<xsl:template match="/finddialog">
<xsl:variable name="p" select="http-params/param"/>
<xsl:variable name="a" select="$p[@name='action']"/>
<xsl:variable name="l" select="lists/list"/>
<xsl:variable name="start"><xsl:choose><xsl:when test="string($a/@startdatetime) != ''"><xsl:value-of select="$a/@startdatetime"/></xsl:when><xsl:otherwise><xsl:value-of select="$a/@now"/></xsl:otherwise></xsl:choose></xsl:variable>
<xsl:variable name="end"><xsl:choose><xsl:when test="string($a/@enddatetime) != ''"><xsl:value-of select="$a/@enddatetime"/></xsl:when><xsl:otherwise><xsl:value-of select="$a/@now"/></xsl:otherwise></xsl:choose></xsl:variable>
<html>
<head><title><xsl:value-of select="$a/@display"/></title></head>
<body>
<h3><xsl:value-of select="$a/@display"/></h3>
<form method="post" action="{$a/@value}">
<input type="hidden" name="sessionid" value="{$p[@name='session']/@value}"/>
<p>Find
<select name="findselect">
<xsl:choose>
<xsl:when test="$a/@contactsactive = 'true'">
<xsl:call-template name="options"><xsl:with-param name="items" select="$l[@name='findselect']/item"/><xsl:with-param name="selected" select="$a/@selectdefault"/></xsl:call-template>
</xsl:when>
<xsl:otherwise><option value="1">Events</option></xsl:otherwise>
</xsl:choose>
</select></p>
<h4>Events</h4>
<p>Names (separated by ;) <input type="text" name="attendeelist" size="40"><xsl:attribute name="value"><xsl:for-each select="list/listitem[@type='viewedname']"><xsl:value-of select="@display"/><xsl:if test="position() != last()">;</xsl:if></xsl:for-each></xsl:attribute></input></p>
<p>Text <input type="text" name="searchfor"/>
in <input type="checkbox" name="description" checked="checked"/> description
<input type="checkbox" name="agenda"/> agenda
<input type="checkbox" name="custom"/> custom fields</p>
<p>From <input type="text" name="startdate" value="{$start}"/>
<select name="starthour"><xsl:call-template name="options"><xsl:with-param name="items" select="$l[@name='hours']/item"/><xsl:with-param name="selected" select="'12'"/></xsl:call-template></select>:<select name="startmin"><xsl:call-template name="options"><xsl:with-param name="items" select="$l[@name='minutes']/item"/><xsl:with-param name="selected" select="'00'"/></xsl:call-template></select>
<select name="starttod"><xsl:call-template name="options"><xsl:with-param name="items" select="$l[@name='tod']/item"/><xsl:with-param name="selected" select="'AM'"/></xsl:call-template></select>
to <input type="text" name="enddate" value="{$end}"/>
<select name="endhour"><xsl:call-template name="options"><xsl:with-param name="items" select="$l[@name='hours']/item"/><xsl:with-param name="selected" select="'11'"/></xsl:call-template></select>:<select name="endmin"><xsl:call-template name="options"><xsl:with-param name="items" select="$l[@name='minutes']/item"/><xsl:with-param name="selected" select="'55'"/></xsl:call-template></select>
<select name="endtod"><xsl:call-template name="options"><xsl:with-param name="items" select="$l[@name='tod']/item"/><xsl:with-param name="selected" select="'PM'"/></xsl:call-template></select></p>
<p>Label <select name="label"><xsl:for-each select="labellist/listitem"><option value="{@value}"><xsl:value-of select="@display"/></option></xsl:for-each></select>
Keyword <select name="keyword"><xsl:for-each select="list/listitem[@type='keyword']"><option value="{@value}"><xsl:value-of select="@display"/></option></xsl:for-each></select></p>
<xsl:if test="$a/@contactsactive = 'true'">
<h4>Contacts</h4>
<p>Owners (separated by ;) <input type="text" name="ownerlist" size="40"><xsl:attribute name="value"><xsl:for-each select="list/listitem[@type='owner']"><xsl:value-of select="@value"/><xsl:if test="position() != last()">;</xsl:if></xsl:for-each></xsl:attribute></input></p>
<p>Modified by <input type="text" name="modlist"/> Created by <input type="text" name="createdlist"/> (names separated by ;, empty for anyone)</p>
<p><select name="searchin">
<xsl:call-template name="options"><xsl:with-param name="items" select="$l[@name='contactsearchfields']/item[@value &lt; 27]"/><xsl:with-param name="selected" select="'0'"/></xsl:call-template>
<xsl:for-each select="list/listitem[@type='field']"><option value="{@value}"><xsl:value-of select="@display"/></option></xsl:for-each>
</select>
<select name="compare">
<xsl:for-each select="$l[@name='numbercompare']/item">
<xsl:variable name="v" select="@value"/>
<option value="{$v}"><xsl:value-of select="$l[@name='textcompare']/item[@value = $v]"/><xsl:if test="$l[@name='textcompare']/item[@value = $v]"> / </xsl:if><xsl:value-of select="."/></option>
</xsl:for-each>
</select>
<input type="text" name="searchforcontacts"/> (dates as MM/dd/yyyy)</p>
<p>Category <select name="category"><xsl:for-each select="list/listitem[@type='category']"><option value="{@value}"><xsl:value-of select="@display"/></option></xsl:for-each></select></p>
<p>Created <select name="createddatecompare"><xsl:call-template name="options"><xsl:with-param name="items" select="$l[@name='datecompare']/item"/><xsl:with-param name="selected" select="'0'"/></xsl:call-template></select> <input type="text" name="createddate" value="{$a/@now}"/></p>
<p>Modified <select name="modifieddatecompare"><xsl:call-template name="options"><xsl:with-param name="items" select="$l[@name='datecompare']/item"/><xsl:with-param name="selected" select="'0'"/></xsl:call-template></select> <input type="text" name="modifieddate" value="{$a/@now}"/></p>
<p>Owner changed <select name="owneddatecompare"><xsl:call-template name="options"><xsl:with-param name="items" select="$l[@name='datecompare']/item"/><xsl:with-param name="selected" select="'0'"/></xsl:call-template></select> <input type="text" name="owneddate" value="{$a/@now}"/></p>
<p><input type="checkbox" name="listselect" value="contactlist"/> For events with contacts, list the contacts</p>
</xsl:if>
<input type="submit" value="Find"/>
</form>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
