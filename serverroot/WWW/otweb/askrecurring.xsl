<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Ask which occurrences of a repeating event to change (AskRecurDialogDisplayGenerator). Opens the
     action (OTPClientEditEvent, or OTPClientChangeEvent for a moved event) with recurcode one, future or all. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:template match="/askrecurdialog">
<xsl:variable name="p" select="http-params/param"/>
<xsl:variable name="a" select="$p[@name='action']"/>
<html>
<head><title><xsl:value-of select="$a/@display"/></title></head>
<body>
<h2><xsl:value-of select="$a/@display"/></h2>
<p>This is a repeating event. Which occurrences do you want to change?</p>
<form method="get" action="{$a/@value}">
<input type="hidden" name="session" value="{$p[@name='session']/@value}"/>
<input type="hidden" name="id" value="{$a/@eventid}"/>
<input type="hidden" name="date" value="{$a/@date}"/>
<input type="hidden" name="startoffset" value="{$a/@startoffset}"/>
<input type="hidden" name="lengthoffset" value="{$a/@lengthoffset}"/>
<input type="hidden" name="dayoffset" value="0"/>
<input type="hidden" name="subdialog" value="none"/>
<input type="hidden" name="view" value="{$a/@view}"/>
<button type="submit" name="recurcode" value="one">Only this occurrence</button>
<button type="submit" name="recurcode" value="future">This and all future occurrences</button>
<button type="submit" name="recurcode" value="all">All occurrences</button>
</form>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
