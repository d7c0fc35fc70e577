<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Main page of online appointment scheduling: find form and found appointments (OSMainDisplayGenerator). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:variable name="p" select="/onlinescheduler/http-params"/>
<xsl:variable name="session" select="$p/param[@name='session']/@value"/>
<xsl:variable name="layout" select="$p/param[@name='layout']"/>
<xsl:variable name="find" select="$p/param[@name='find']"/>
<xsl:template match="/">
<html>
<head>
<title>Online Appointment Scheduling</title>
<link rel="stylesheet" type="text/css" href="/otweb/onlinesched.css"/>
<script type="text/javascript">
function find(f){var r=new XMLHttpRequest(),q=[];r.open('POST',f.action);r.setRequestHeader('Content-Type','application/x-www-form-urlencoded');r.onload=function(){var x=r.responseXML?r.responseXML.documentElement:null;if(x&amp;&amp;x.getAttribute('sessionid'))location.href='/otweb/OTOSMain?session='+x.getAttribute('sessionid');else document.getElementById('errmsg').innerHTML='Online Appointment Scheduling is temporarily unavailable.  Please try again later.';};for(var i=0;i&lt;f.elements.length;i++)if(f.elements[i].name)q.push(f.elements[i].name+'='+encodeURIComponent(f.elements[i].value));r.send(q.join('&amp;'));return false;}
</script>
</head>
<body class="text">
<xsl:if test="$p/param[@name='logo']/@value != ''"><img src="/otweb/images/{$p/param[@name='logo']/@value}" alt=""/></xsl:if>
<h2>Online Appointment Scheduling</h2>
<p class="topbarlinktext">
<xsl:choose>
<xsl:when test="$p/param[@name='username']/@value != ''">
Welcome, <xsl:value-of select="$p/param[@name='username']/@value"/> |
<a href="/otweb/OTOSMyAccount?session={$session}">My Account</a> |
<a href="/otweb/OTOSLogout?session={$session}">Log out</a>
</xsl:when>
<xsl:otherwise>
<a href="/otweb/OTOSLogin?session={$session}">Log in</a> |
<a href="/otweb/OTOSRegister?session={$session}">Register</a>
</xsl:otherwise>
</xsl:choose>
</p>
<p class="boldtext" id="errmsg"><xsl:value-of select="$p/param[@name='errmessage']/@value" disable-output-escaping="yes"/></p>
<xsl:if test="$p/param[@name='allowlogin']/@value = 'true'">
<form method="POST" action="/otweb/OTOSFindEvents" onsubmit="return find(this)">
<input type="hidden" name="session" value="{$session}"/>
<xsl:if test="$layout/@showlabel != 'true'"><input type="hidden" name="label" value="1"/></xsl:if>
<xsl:if test="$layout/@showkeyword != 'true'"><input type="hidden" name="keyword" value="1"/></xsl:if>
<table>
<tr><td>From date</td><td><input type="text" name="datestart" value="{$find/@startdate}" class="inputtext"/></td>
<td>To date</td><td><input type="text" name="dateend" value="{$find/@enddate}" class="inputtext"/></td></tr>
<tr><td>Between</td><td><select name="start"><xsl:call-template name="times"><xsl:with-param name="sel" select="$find/@starthour"/></xsl:call-template></select></td>
<td>and</td><td><select name="stop"><xsl:call-template name="times"><xsl:with-param name="sel" select="$find/@endhour"/></xsl:call-template></select>
(<xsl:value-of select="$layout/@timezonename"/>)</td></tr>
<xsl:if test="$layout/@showlabel = 'true'">
<tr><td><xsl:value-of select="$layout/@labelname"/></td><td colspan="3"><select name="label">
<xsl:for-each select="/onlinescheduler/labellist/listitem">
<option value="{@value}"><xsl:if test="@value = $find/@label"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="@display"/></option>
</xsl:for-each>
</select></td></tr>
</xsl:if>
<xsl:if test="$layout/@showkeyword = 'true'">
<tr><td><xsl:value-of select="$layout/@keywordname"/></td><td colspan="3"><select name="keyword">
<xsl:for-each select="/onlinescheduler/list/listitem[@type='keyword']">
<option value="{@value}"><xsl:if test="@value = $find/@keyword"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="@display"/></option>
</xsl:for-each>
</select></td></tr>
</xsl:if>
</table>
<input type="submit" value="Find appointments" class="buttontext"/>
</form>
<xsl:if test="/onlinescheduler/event">
<table border="1">
<tr class="boldtext"><td>Date</td><td>Time</td><td>Appointment</td><td>With</td>
<xsl:if test="$layout/@showlabel = 'true'"><td><xsl:value-of select="$layout/@labelname"/></td></xsl:if>
<xsl:if test="$layout/@showkeyword = 'true'"><td><xsl:value-of select="$layout/@keywordname"/></td></xsl:if>
<td></td></tr>
<xsl:for-each select="/onlinescheduler/event">
<tr class="eventtext"><td><xsl:value-of select="@date"/></td><td><xsl:value-of select="@starttime"/></td>
<td><xsl:value-of select="@description"/></td><td><xsl:value-of select="@resource"/></td>
<xsl:if test="$layout/@showlabel = 'true'"><td><xsl:value-of select="@label"/></td></xsl:if>
<xsl:if test="$layout/@showkeyword = 'true'"><td><xsl:value-of select="@keyword"/></td></xsl:if>
<td><a class="eventlinktext" href="/otweb/OTOSSelectEvent?session={$session}&amp;event={@uniqueid}&amp;date={@date}">Select</a></td></tr>
</xsl:for-each>
</table>
</xsl:if>
</xsl:if>
</body>
</html>
</xsl:template>
<xsl:template name="times">
<xsl:param name="sel"/>
<xsl:for-each select="/onlinescheduler/list/listitem[@type='times']">
<option value="{@value}"><xsl:if test="@value = $sel"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="@display"/></option>
</xsl:for-each>
</xsl:template>
</xsl:stylesheet>
