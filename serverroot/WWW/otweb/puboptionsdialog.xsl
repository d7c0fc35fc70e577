<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Publish options dialog (PublishOptionsDialogDisplayGenerator): posts the view format, dates, times, size,
     orientation, what to show and the names (viewedlist, joined by ';') to the action (OTPClientPublishOptions). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:template match="/puboptionsdialog">
<xsl:variable name="p" select="http-params/param"/>
<xsl:variable name="a" select="$p[@name='action']"/>
<xsl:variable name="o" select="options"/>
<html>
<head>
<title><xsl:value-of select="$a/@display"/></title>
<script type="text/javascript">
function send(f) {
	var names = [];
	for (var i = 0; i &lt; f.elements.length; i++)
		if (f.elements[i].name == "name" &amp;&amp; f.elements[i].checked) names.push(f.elements[i].value);
	f.viewedlist.value = names.join(";");
	return true;
}
</script>
</head>
<body>
<h3><xsl:value-of select="$a/@display"/></h3>
<form method="post" action="{$a/@value}" onsubmit="return send(this)">
<input type="hidden" name="sessionid" value="{$p[@name='session']/@value}"/>
<input type="hidden" name="viewedlist" value=""/>
<table>
<tr><td>View:</td><td><select name="format"><xsl:for-each select="list/listitem[@type='format']"><option value="{@value}"><xsl:if test="@value = $o/@format"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="@display"/></option></xsl:for-each></select></td></tr>
<tr><td>Start date:</td><td><input type="text" name="startdate" value="{$o/@startdatetime}"/></td></tr>
<tr><td>End date:</td><td><input type="text" name="enddate" value="{$o/@enddatetime}"/></td></tr>
<tr><td>Start time:</td><td><select name="starthour"><option value="1">1</option><option value="2">2</option><option value="3">3</option><option value="4">4</option><option value="5">5</option><option value="6">6</option><option value="7">7</option><option value="8" selected="selected">8</option><option value="9">9</option><option value="10">10</option><option value="11">11</option><option value="12">12</option></select> : <select name="startmin"><option value="00">00</option><option value="15">15</option><option value="30">30</option><option value="45">45</option></select> <select name="starttod"><option value="AM" selected="selected">AM</option><option value="PM">PM</option></select></td></tr>
<tr><td>End time:</td><td><select name="endhour"><option value="1">1</option><option value="2">2</option><option value="3">3</option><option value="4">4</option><option value="5">5</option><option value="6" selected="selected">6</option><option value="7">7</option><option value="8">8</option><option value="9">9</option><option value="10">10</option><option value="11">11</option><option value="12">12</option></select> : <select name="endmin"><option value="00">00</option><option value="15">15</option><option value="30">30</option><option value="45">45</option></select> <select name="endtod"><option value="AM">AM</option><option value="PM" selected="selected">PM</option></select></td></tr>
<tr><td>Days:</td><td><select name="numdays"><xsl:for-each select="list/listitem[@type='numdays']"><option value="{@value}"><xsl:if test="@value = $o/@numdays"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="@display"/></option></xsl:for-each></select></td></tr>
<tr><td>Time increment:</td><td><select name="increment"><xsl:for-each select="list/listitem[@type='increment']"><option value="{@value}"><xsl:if test="@value = $o/@increment"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="@display"/></option></xsl:for-each></select></td></tr>
<tr><td>Paper size:</td><td><select name="size"><xsl:for-each select="list/listitem[@type='size']"><option value="{@value}"><xsl:if test="@value = $o/@size"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="@display"/></option></xsl:for-each></select></td></tr>
<tr><td>Orientation:</td><td><select name="orientation"><option value="Portrait">Portrait</option><option value="Landscape"><xsl:if test="$o/@orientation = 'false'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>Landscape</option></select></td></tr>
<tr><td>Names per page:</td><td><input type="text" name="usersperpage" value="{$o/@namesperpage}"/></td></tr>
<tr><td>Group by:</td><td><select name="groupby"><xsl:for-each select="list/listitem[@type='groupby']"><option value="{@value}"><xsl:if test="@value = $o/@groupby"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="@display"/></option></xsl:for-each></select></td></tr>
<tr><td>Main header:</td><td><input type="text" name="centerheader" value="{$o/@mainheader}"/></td></tr>
<tr><td>Left header:</td><td><input type="text" name="leftheader" value="{$o/@leftsubheader}"/></td></tr>
<tr><td>Right header:</td><td><input type="text" name="rightheader" value="{$o/@rightsubheader}"/></td></tr>
<tr><td>Left margin (in):</td><td><input type="text" name="leftmargin" value="{$o/@leftmargin}"/></td></tr>
<tr><td>Right margin (in):</td><td><input type="text" name="rightmargin" value="{$o/@rightmargin}"/></td></tr>
<tr><td>Top margin (in):</td><td><input type="text" name="topmargin" value="{$o/@topmargin}"/></td></tr>
<tr><td>Bottom margin (in):</td><td><input type="text" name="bottommargin" value="{$o/@bottommargin}"/></td></tr>
</table>
<p>Show:<br/>
<xsl:call-template name="check"><xsl:with-param name="field" select="'showstarttime'"/><xsl:with-param name="on" select="$o/@showstarttime"/><xsl:with-param name="label" select="'Start time'"/></xsl:call-template>
<xsl:call-template name="check"><xsl:with-param name="field" select="'showendtime'"/><xsl:with-param name="on" select="$o/@showendtime"/><xsl:with-param name="label" select="'End time'"/></xsl:call-template>
<xsl:call-template name="check"><xsl:with-param name="field" select="'duration'"/><xsl:with-param name="on" select="$o/@showduration"/><xsl:with-param name="label" select="'Duration'"/></xsl:call-template>
<xsl:call-template name="check"><xsl:with-param name="field" select="'attendees'"/><xsl:with-param name="on" select="$o/@showattendees"/><xsl:with-param name="label" select="'Attendees'"/></xsl:call-template>
<xsl:call-template name="check"><xsl:with-param name="field" select="'label'"/><xsl:with-param name="on" select="$o/@showlabel"/><xsl:with-param name="label" select="'Label'"/></xsl:call-template>
<xsl:call-template name="check"><xsl:with-param name="field" select="'keyword'"/><xsl:with-param name="on" select="$o/@showkeyword"/><xsl:with-param name="label" select="'Keyword'"/></xsl:call-template>
<xsl:call-template name="check"><xsl:with-param name="field" select="'agenda'"/><xsl:with-param name="on" select="$o/@showagenda"/><xsl:with-param name="label" select="'Agenda'"/></xsl:call-template>
<xsl:call-template name="check"><xsl:with-param name="field" select="'link'"/><xsl:with-param name="on" select="$o/@showlink"/><xsl:with-param name="label" select="'Web link'"/></xsl:call-template>
<xsl:call-template name="check"><xsl:with-param name="field" select="'scheduledby'"/><xsl:with-param name="on" select="$o/@showscheduledby"/><xsl:with-param name="label" select="'Scheduled by'"/></xsl:call-template>
<xsl:call-template name="check"><xsl:with-param name="field" select="'customfields'"/><xsl:with-param name="on" select="$o/@showcustom"/><xsl:with-param name="label" select="'Custom fields'"/></xsl:call-template>
<xsl:call-template name="check"><xsl:with-param name="field" select="'contacts'"/><xsl:with-param name="on" select="$o/@showcontacts"/><xsl:with-param name="label" select="'Contacts'"/></xsl:call-template>
<xsl:call-template name="check"><xsl:with-param name="field" select="'contactaddress'"/><xsl:with-param name="on" select="$o/@showcontactsaddr"/><xsl:with-param name="label" select="'Contact address'"/></xsl:call-template>
<xsl:call-template name="check"><xsl:with-param name="field" select="'contactphone'"/><xsl:with-param name="on" select="$o/@showcontactsph"/><xsl:with-param name="label" select="'Contact phone'"/></xsl:call-template>
<xsl:call-template name="check"><xsl:with-param name="field" select="'attendeetotal'"/><xsl:with-param name="on" select="$o/@showattendeetotal"/><xsl:with-param name="label" select="'Attendee total'"/></xsl:call-template>
<xsl:call-template name="check"><xsl:with-param name="field" select="'contacttotal'"/><xsl:with-param name="on" select="$o/@showcontacttotal"/><xsl:with-param name="label" select="'Contact total'"/></xsl:call-template>
<xsl:call-template name="check"><xsl:with-param name="field" select="'totalpersononly'"/><xsl:with-param name="on" select="$o/@showpersononlytotal"/><xsl:with-param name="label" select="'Persons only in total'"/></xsl:call-template>
<xsl:call-template name="check"><xsl:with-param name="field" select="'private'"/><xsl:with-param name="on" select="$o/@showprivate"/><xsl:with-param name="label" select="'Private events'"/></xsl:call-template>
<xsl:call-template name="check"><xsl:with-param name="field" select="'weekends'"/><xsl:with-param name="on" select="$o/@showweekends"/><xsl:with-param name="label" select="'Weekends'"/></xsl:call-template>
<xsl:call-template name="check"><xsl:with-param name="field" select="'headers'"/><xsl:with-param name="on" select="$o/@headers"/><xsl:with-param name="label" select="'Headers'"/></xsl:call-template>
<xsl:call-template name="check"><xsl:with-param name="field" select="'footers'"/><xsl:with-param name="on" select="$o/@footers"/><xsl:with-param name="label" select="'Footers'"/></xsl:call-template>
<xsl:call-template name="check"><xsl:with-param name="field" select="'backgroundshading'"/><xsl:with-param name="on" select="$o/@backgroundshading"/><xsl:with-param name="label" select="'Background shading'"/></xsl:call-template>
<xsl:call-template name="check"><xsl:with-param name="field" select="'textwrap'"/><xsl:with-param name="on" select="$o/@eventtextwrap"/><xsl:with-param name="label" select="'Wrap event text'"/></xsl:call-template>
<xsl:call-template name="check"><xsl:with-param name="field" select="'reducedspacing'"/><xsl:with-param name="on" select="$o/@reducedspacing"/><xsl:with-param name="label" select="'Reduced spacing'"/></xsl:call-template>
<xsl:call-template name="check"><xsl:with-param name="field" select="'colortext'"/><xsl:with-param name="on" select="$o/@colortext"/><xsl:with-param name="label" select="'Color text'"/></xsl:call-template>
<xsl:call-template name="check"><xsl:with-param name="field" select="'colorbullet'"/><xsl:with-param name="on" select="$o/@colorbullet"/><xsl:with-param name="label" select="'Color bullet'"/></xsl:call-template>
</p>
<p>Names:<br/>
<xsl:for-each select="list/listitem[@type='viewedname']"><input type="checkbox" name="name" value="{@display}" checked="checked"/><xsl:value-of select="@display"/><br/></xsl:for-each>
<xsl:for-each select="list/listitem[@type='resource']"><input type="checkbox" name="name" value="{@display}"/><xsl:value-of select="@display"/><br/></xsl:for-each>
</p>
<input type="submit" value="Publish"/>
</form>
</body>
</html>
</xsl:template>

<xsl:template name="check">
<xsl:param name="field"/><xsl:param name="on"/><xsl:param name="label"/>
<input type="checkbox" name="{$field}" value="on"><xsl:if test="$on = 'true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input><xsl:value-of select="$label"/><br/>
</xsl:template>
</xsl:stylesheet>
