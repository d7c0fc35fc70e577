<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Names shown dialog (NamesShownDialogDisplayGenerator): posts sessionid, nameslist (names joined by ';'),
     group and finalchoice (yes = save, no = list the chosen group's names) to the action. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:template match="/namesshowndialog">
<xsl:variable name="p" select="http-params/param"/>
<xsl:variable name="a" select="$p[@name='action']"/>
<html>
<head>
<title><xsl:value-of select="$a/@display"/></title>
<script type="text/javascript">
function send(f, choice) {
	var names = [];
	for (var i = 0; i &lt; f.elements.length; i++)
		if (f.elements[i].name == "name" &amp;&amp; f.elements[i].checked) names.push(f.elements[i].value);
	f.nameslist.value = names.join(";");
	f.finalchoice.value = choice;
	return true;
}
</script>
</head>
<body>
<h3><xsl:value-of select="$a/@display"/></h3>
<form method="post" action="{$a/@value}">
<input type="hidden" name="sessionid" value="{$p[@name='session']/@value}"/>
<input type="hidden" name="nameslist" value=""/>
<input type="hidden" name="finalchoice" value="yes"/>
<p>Group:
<select name="group">
<xsl:for-each select="list/listitem[@type='group']">
<option value="{@value}"><xsl:if test="@selected = 'yes'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="@display"/></option>
</xsl:for-each>
</select>
<input type="submit" value="List Group" onclick="return send(this.form, 'no')"/>
</p>
<table>
<xsl:for-each select="viewednames/user">
<tr><td><input type="checkbox" name="name" value="{@name}" checked="checked"/></td><td><xsl:value-of select="@name"/></td><td><xsl:if test="@infodisplay = 'yes'"><xsl:value-of select="@info"/></xsl:if></td></tr>
</xsl:for-each>
<xsl:for-each select="users/user">
<tr><td><input type="checkbox" name="name" value="{@name}"/></td><td><xsl:value-of select="@name"/></td><td><xsl:if test="@infodisplay = 'yes'"><xsl:value-of select="@info"/></xsl:if></td></tr>
</xsl:for-each>
</table>
<input type="submit" value="OK" onclick="return send(this.form, 'yes')"/>
</form>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
