<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Detail list to PDF (DetailListDisplayGenerator, publish): each day with its events, their agenda and attendees. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
<xsl:output method="xml" encoding="UTF-8"/>
<xsl:variable name="v" select="/calview/view"/>

<xsl:template match="/calview">
<fo:root>
<fo:layout-master-set>
<fo:simple-page-master master-name="page">
<xsl:call-template name="pagesize"/>
<fo:region-body/>
</fo:simple-page-master>
</fo:layout-master-set>
<fo:page-sequence master-reference="page">
<fo:flow flow-name="xsl-region-body" font-family="Helvetica" font-size="9pt">
<xsl:if test="$v/@showheader = 'true' and $v/@mainheader != ''"><fo:block font-size="14pt" text-align="center"><xsl:value-of select="$v/@mainheader"/></fo:block></xsl:if>
<xsl:for-each select="day">
<fo:block font-size="12pt" font-weight="bold" space-after="6pt"><xsl:value-of select="@display"/></fo:block>
<xsl:for-each select="event">
<xsl:apply-templates select="."/>
<xsl:if test="@agenda != ''"><fo:block start-indent="12pt"><xsl:value-of select="@agenda"/></fo:block></xsl:if>
<xsl:if test="attendee"><fo:block start-indent="12pt">Attendees: <xsl:for-each select="attendee"><xsl:value-of select="name/@name"/><xsl:if test="position() != last()">, </xsl:if></xsl:for-each></fo:block></xsl:if>
</xsl:for-each>
<xsl:if test="not(event)"><fo:block>No events.</fo:block></xsl:if>
<fo:block space-after="8pt"/>
</xsl:for-each>
</fo:flow>
</fo:page-sequence>
</fo:root>
</xsl:template>

<xsl:template name="pagesize">
<xsl:variable name="w"><xsl:choose><xsl:when test="$v/@pagewidth != ''"><xsl:value-of select="$v/@pagewidth"/></xsl:when><xsl:otherwise>8.5</xsl:otherwise></xsl:choose></xsl:variable>
<xsl:variable name="h"><xsl:choose><xsl:when test="$v/@pageheight != ''"><xsl:value-of select="$v/@pageheight"/></xsl:when><xsl:otherwise>11</xsl:otherwise></xsl:choose></xsl:variable>
<xsl:choose>
<xsl:when test="$v/@portrait = 'false'"><xsl:attribute name="page-width"><xsl:value-of select="$h"/>in</xsl:attribute><xsl:attribute name="page-height"><xsl:value-of select="$w"/>in</xsl:attribute></xsl:when>
<xsl:otherwise><xsl:attribute name="page-width"><xsl:value-of select="$w"/>in</xsl:attribute><xsl:attribute name="page-height"><xsl:value-of select="$h"/>in</xsl:attribute></xsl:otherwise>
</xsl:choose>
<xsl:call-template name="margin"><xsl:with-param name="side" select="'left'"/><xsl:with-param name="m" select="$v/@leftmargin"/></xsl:call-template>
<xsl:call-template name="margin"><xsl:with-param name="side" select="'right'"/><xsl:with-param name="m" select="$v/@rightmargin"/></xsl:call-template>
<xsl:call-template name="margin"><xsl:with-param name="side" select="'top'"/><xsl:with-param name="m" select="$v/@topmargin"/></xsl:call-template>
<xsl:call-template name="margin"><xsl:with-param name="side" select="'bottom'"/><xsl:with-param name="m" select="$v/@bottommargin"/></xsl:call-template>
</xsl:template>

<xsl:template name="margin">
<xsl:param name="side"/><xsl:param name="m"/>
<xsl:attribute name="margin-{$side}"><xsl:choose><xsl:when test="number($m) = number($m)"><xsl:value-of select="$m"/></xsl:when><xsl:otherwise>0.5</xsl:otherwise></xsl:choose>in</xsl:attribute>
</xsl:template>

<xsl:template match="event">
<fo:block space-after="2pt"><xsl:value-of select="substring-after(@start, 'T')"/> - <xsl:value-of select="substring-after(@end, 'T')"/><xsl:text> </xsl:text><fo:inline font-weight="bold"><xsl:value-of select="@name"/></fo:inline></fo:block>
</xsl:template>
</xsl:stylesheet>
