<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Find Open Time dialog (FOTDialogDisplayGenerator). The first form asks OTPClientFOT for the next
     open time (an XML reply: foundstartdate, foundstart, foundend, namesavail); the script copies the
     reply into the second form, which books it through OTPClientFindOpen (opens the new-event dialog). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:template name="select">
<xsl:param name="name"/><xsl:param name="type"/>
<select name="{$name}">
<xsl:for-each select="/fotdialog/list/listitem[@type=$type]"><option value="{@value}"><xsl:value-of select="@display"/></option></xsl:for-each>
</select>
</xsl:template>
<xsl:template match="/fotdialog">
<xsl:variable name="p" select="http-params/param"/>
<xsl:variable name="a" select="$p[@name='action']"/>
<xsl:variable name="session" select="$p[@name='session']/@value"/>
<xsl:variable name="o" select="options"/>
<html>
<head><title><xsl:value-of select="$a/@display"/></title>
<script type="text/javascript"><![CDATA[
function findTime(f) {
	var q = [];
	for (var i = 0; i < f.elements.length; i++) {
		var e = f.elements[i];
		if (e.name && (e.type != 'checkbox' || e.checked))
			q.push(encodeURIComponent(e.name) + '=' + encodeURIComponent(e.value));
	}
	var x = new XMLHttpRequest();
	x.open('POST', f.action, true);
	x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
	x.onload = function() {
		var d = new DOMParser().parseFromString(x.responseText, 'text/xml');
		function v(n) { var e = d.getElementsByTagName(n)[0]; return e ? e.textContent : ''; }
		var b = document.forms['book'];
		if (v('foundstartdate') == 'None' || v('foundstartdate') == '') {
			document.getElementById('found').textContent = 'No open time found.';
			return;
		}
		document.getElementById('found').textContent = v('foundstartdatetext') + ' ' + v('foundstart') + ' - ' + v('foundend') + ' for ' + v('namesavail');
		b.foundstartdate.value = v('foundstartdate');
		b.foundstart.value = v('foundstart');
		b.foundend.value = v('foundend');
		b.attendeelist.value = v('namesavail');
		var names = ['recursel', 'stopafter', 'recurfreq', 'recurdaily', 'recurweekly', 'recurmonthly'];
		for (var i = 0; i < names.length; i++) b[names[i]].value = f[names[i]].value;
	};
	x.send(q.join('&'));
	return false;
}
]]></script>
</head>
<body>
<h2><xsl:value-of select="$a/@display"/></h2>
<form name="find" method="post" action="{$a/@value}" onsubmit="return findTime(this)">
<input type="hidden" name="session" value="{$session}"/>
<table>
<tr><td>Names:</td><td><input type="text" size="40" name="names"><xsl:attribute name="value"><xsl:for-each select="list/listitem[@type='selected']"><xsl:value-of select="@display"/>;</xsl:for-each></xsl:attribute></input>
<br/>(separated by ';'; others: <xsl:for-each select="list/listitem[@type='resource']"><xsl:if test="position() &gt; 1">, </xsl:if><xsl:value-of select="@display"/></xsl:for-each>)
<br/><label><input type="checkbox" name="allnamesrequired" value="true" checked="checked"/> All names must be free</label></td></tr>
<tr><td>From:</td><td><input type="text" size="14" name="startdate" value="{substring-before($o/@startdatetime,'T')}"/><xsl:text> </xsl:text>
<input type="text" size="8" name="starttime" value="{substring-after($o/@startdatetime,'T')}"/></td></tr>
<tr><td>To:</td><td><input type="text" size="14" name="enddate" value="{substring-before($o/@enddatetime,'T')}"/></td></tr>
<tr><td>Between:</td><td><input type="text" size="8" name="notbefore" value="08:00 AM"/> and <input type="text" size="8" name="orafter" value="05:00 PM"/></td></tr>
<tr><td>Length:</td><td><input type="text" size="2" name="durationhours" value="1"/> hours <input type="text" size="2" name="durationmins" value="0"/> minutes</td></tr>
<tr><td>On:</td><td><xsl:call-template name="select"><xsl:with-param name="name" select="'days'"/><xsl:with-param name="type" select="'days'"/></xsl:call-template></td></tr>
<tr><td>Repeat:</td><td><xsl:call-template name="select"><xsl:with-param name="name" select="'recursel'"/><xsl:with-param name="type" select="'repeat'"/></xsl:call-template>
every <input type="text" size="2" name="recurfreq" value="1"/>
on days <input type="text" size="3" name="recurdaily" value="62"/> (Sun=1, Mon=2, Tue=4, Wed=8, Thu=16, Fri=32, Sat=64, added)
of weeks <input type="text" size="3" name="recurweekly" value="31"/>
day of month <input type="text" size="2" name="recurmonthly" value="0"/>
until <input type="text" size="14" name="stopafter" value="{substring-before($o/@repeatuntil,'T')}"/></td></tr>
<tr><td></td><td><input type="submit" value="Find"/></td></tr>
</table>
</form>
<p id="found"></p>
<form name="book" method="post" action="/otweb/OTPClientFindOpen">
<input type="hidden" name="sessionid" value="{$session}"/>
<input type="hidden" name="view" value="{$o/@view}"/>
<input type="hidden" name="recursel" value="0"/>
<input type="hidden" name="stopafter" value="{substring-before($o/@repeatuntil,'T')}"/>
<input type="hidden" name="recurfreq" value="1"/>
<input type="hidden" name="recurdaily" value="62"/>
<input type="hidden" name="recurweekly" value="31"/>
<input type="hidden" name="recurmonthly" value="0"/>
<table>
<tr><td>Found:</td><td><input type="text" size="14" name="foundstartdate" value=""/><xsl:text> </xsl:text>
<input type="text" size="8" name="foundstart" value=""/> - <input type="text" size="8" name="foundend" value=""/></td></tr>
<tr><td>For:</td><td><input type="text" size="40" name="attendeelist" value=""/></td></tr>
<tr><td></td><td><input type="submit" value="Make Event"/></td></tr>
</table>
</form>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
