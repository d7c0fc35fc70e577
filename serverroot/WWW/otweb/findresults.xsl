<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Event search results (FindResultsDisplayGenerator): the found occurrences, numbered, with their attendees
     and, when the search included contacts, their linked contacts. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:template match="/findresults">
<xsl:variable name="search" select="http-params/param[@name='search']"/>
<html>
<head><title>Search Results</title></head>
<body>
<h3>Search Results</h3>
<p>Search text: <xsl:value-of select="$search/@value"/></p>
<xsl:if test="$search/@toomany = 'Yes'"><p>Too many events were found; only the first ones are listed.</p></xsl:if>
<xsl:choose>
<xsl:when test="not(event)"><p>No events found.</p></xsl:when>
<xsl:otherwise>
<table border="1">
<tr><th>#</th><th>Start</th><th>End</th><th>Event</th><th>Attendees</th><xsl:if test="$search/@contacts = 'Yes'"><th>Contacts</th></xsl:if></tr>
<xsl:for-each select="event">
<tr>
<td><xsl:value-of select="@number"/></td>
<td><xsl:value-of select="translate(@start, 'T', ' ')"/></td>
<td><xsl:value-of select="translate(@end, 'T', ' ')"/></td>
<td><xsl:value-of select="@name"/></td>
<td><xsl:for-each select="attendee"><xsl:value-of select="name/@name"/><xsl:if test="position() != last()">, </xsl:if></xsl:for-each></td>
<xsl:if test="$search/@contacts = 'Yes'"><td><xsl:for-each select="contact[@mayview = 'yes']"><xsl:value-of select="@name"/><xsl:if test="position() != last()">, </xsl:if></xsl:for-each></td></xsl:if>
</tr>
</xsl:for-each>
</table>
</xsl:otherwise>
</xsl:choose>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
