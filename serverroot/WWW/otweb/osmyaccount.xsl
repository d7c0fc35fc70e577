<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- My Account page: the visitor's details and booked appointments (OSMyAccountDisplayGenerator -> OTOSMyAccount). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:variable name="p" select="/osmyaccount/http-params"/>
<xsl:variable name="session" select="$p/param[@name='session']/@value"/>
<xsl:variable name="user" select="$p/param[@name='user']"/>
<xsl:variable name="layout" select="$p/param[@name='layout']"/>
<xsl:template match="/">
<html>
<head>
<title>My Account</title>
<link rel="stylesheet" type="text/css" href="/otweb/onlinesched.css"/>
<script type="text/javascript">
function post(f,done){var r=new XMLHttpRequest(),q=[];r.open('POST',f.action);r.setRequestHeader('Content-Type','application/x-www-form-urlencoded');r.onload=function(){if(r.responseXML)done(r.responseXML.documentElement);};for(var i=0;i&lt;f.elements.length;i++)if(f.elements[i].name)q.push(f.elements[i].name+'='+encodeURIComponent(f.elements[i].value));r.send(q.join('&amp;'));return false;}
function view(f){return post(f,function(x){var t=document.getElementById('events'),ev=x.getElementsByTagName('event');while(t.rows.length&gt;1)t.deleteRow(1);for(var i=0;i&lt;ev.length;i++){var r=t.insertRow(-1);['date','starttime','description','resource'].forEach(function(a){r.insertCell(-1).textContent=ev[i].getAttribute(a);});}});}
function reminder(f){return post(f,function(x){if(x.getAttribute('retvalue')=='0')location.reload();else alert('The reminder could not be set.');});}
</script>
</head>
<body class="text">
<h2>My Account</h2>
<p class="topbarlinktext"><xsl:value-of select="$user/@value"/> |
<a href="/otweb/OTOSMain?session={$session}">Find appointments</a> |
<a href="/otweb/OTOSLogout?session={$session}">Log out</a></p>
<p class="boldtext" id="message"><xsl:value-of select="$p/param[@name='message']/@value"/></p>
<p>
<xsl:value-of select="$user/@email"/><br/>
<xsl:value-of select="$user/@line1"/><br/>
<xsl:value-of select="$user/@line2"/><br/>
<xsl:value-of select="$user/@line3"/><br/>
<xsl:value-of select="$user/@line4"/>
</p>
<p><a href="/otweb/OTOSRegister?session={$session}&amp;edit=true">Edit my account</a></p>
<form method="POST" action="/otweb/OTOSViewChange" onsubmit="return view(this)">
<input type="hidden" name="session" value="{$session}"/>
My appointments:
<select name="viewtype"><option value="0">Today</option><option value="1">Next 7 days</option><option value="2" selected="selected">Next 30 days</option><option value="3">Next 60 days</option><option value="4">Next 90 days</option><option value="5">Next 180 days</option><option value="6">Next 365 days</option></select>
<input type="submit" value="Show" class="buttontext"/> (<xsl:value-of select="$layout/@timezonename"/>)
</form>
<table border="1" id="events">
<tr class="boldtext"><td>Date</td><td>Time</td><td>Appointment</td><td>With</td><td>Reminder</td></tr>
<xsl:for-each select="/osmyaccount/event">
<tr class="eventtext"><td><xsl:value-of select="@date"/></td><td><xsl:value-of select="@starttime"/></td>
<td><xsl:value-of select="@description"/></td><td><xsl:value-of select="@resource"/></td>
<td>
<form method="POST" action="/otweb/OTOSReminder" onsubmit="return reminder(this)">
<input type="hidden" name="session" value="{$session}"/>
<input type="hidden" name="alarmid" value="{@alarmid}"/>
<input type="hidden" name="eventid" value="{@uniqueid}"/>
<input type="hidden" name="eventdate" value="{@date}"/>
<select name="alarmaction"><option value="save">Set</option><xsl:if test="@alarmid != '0'"><option value="delete">Remove</option></xsl:if></select>
<input type="text" name="timebefore" size="3" class="inputtext"><xsl:attribute name="value"><xsl:choose><xsl:when test="@alarmtime"><xsl:value-of select="@alarmtime"/></xsl:when><xsl:otherwise>1</xsl:otherwise></xsl:choose></xsl:attribute></input>
<select name="timeunits">
<xsl:call-template name="unit"><xsl:with-param name="v" select="'0'"/><xsl:with-param name="t" select="'Minutes'"/></xsl:call-template>
<xsl:call-template name="unit"><xsl:with-param name="v" select="'1'"/><xsl:with-param name="t" select="'Hours'"/></xsl:call-template>
<xsl:call-template name="unit"><xsl:with-param name="v" select="'2'"/><xsl:with-param name="t" select="'Days'"/></xsl:call-template>
<xsl:call-template name="unit"><xsl:with-param name="v" select="'3'"/><xsl:with-param name="t" select="'Weeks'"/></xsl:call-template>
<xsl:call-template name="unit"><xsl:with-param name="v" select="'4'"/><xsl:with-param name="t" select="'Months'"/></xsl:call-template>
</select> before
<input type="submit" value="OK" class="buttontext"/>
</form>
</td></tr>
</xsl:for-each>
</table>
<xsl:if test="$layout/@phone != ''"><p>To change an appointment, call <xsl:value-of select="$layout/@phone"/>.</p></xsl:if>
</body>
</html>
</xsl:template>
<xsl:template name="unit">
<xsl:param name="v"/><xsl:param name="t"/>
<option value="{$v}"><xsl:if test="@alarmunits = $v"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="$t"/></option>
</xsl:template>
</xsl:stylesheet>
