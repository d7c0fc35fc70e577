<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Notification dialog (NotificationDialogDisplayGenerator). type "send": edit and send the message
     about a changed event to its attendees; type "recv": read a received message, reply or mark it read.
     Posts to OTPClientNotification (edits=true sends the message, edits=false does not). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:template match="/notification">
<xsl:variable name="p" select="http-params/param"/>
<xsl:variable name="a" select="$p[@name='action']"/>
<xsl:variable name="m" select="message"/>
<html>
<head><title><xsl:value-of select="$a/@display"/></title></head>
<body>
<h2><xsl:value-of select="$a/@display"/></h2>
<form method="post" action="{$a/@value}">
<input type="hidden" name="sessionid" value="{$p[@name='session']/@value}"/>
<input type="hidden" name="action" value="{$a/@type}"/>
<input type="hidden" name="contactschgd" value="{$a/@contacts}"/>
<xsl:choose>
<xsl:when test="$a/@type='recv'">
<input type="hidden" name="notificationid" value="{$m/@id}"/>
<input type="hidden" name="sender" value="{$m/@sender}"/>
<input type="hidden" name="subject" value="{$m/@subject}"/>
<table>
<tr><td>From:</td><td><xsl:value-of select="$m/@sender"/></td></tr>
<tr><td>Received:</td><td><xsl:value-of select="$m/@received"/></td></tr>
<tr><td>Subject:</td><td><xsl:value-of select="$m/@subject"/></td></tr>
<tr><td>Message:</td><td><pre><xsl:value-of select="$m/@message"/></pre></td></tr>
<tr><td>Reply:</td><td><textarea name="message" rows="4" cols="50"></textarea></td></tr>
<tr><td></td><td><button type="submit" name="edits" value="true">Send Reply</button>
<button type="submit" name="edits" value="false">OK</button></td></tr>
</table>
</xsl:when>
<xsl:otherwise>
<p>Send a notification about this event?</p>
<table>
<tr><td>To:</td><td><input type="text" size="50" name="recipients" value="{$m/@recipients}"/></td></tr>
<xsl:if test="$m/@contactrecipients != ''"><tr><td>Contacts:</td><td><xsl:value-of select="$m/@contactrecipients"/></td></tr></xsl:if>
<tr><td>E-mail to:</td><td><input type="text" size="50" name="emailrecipients" value="{$m/@emailrecipients}"/></td></tr>
<tr><td>Cc:</td><td><input type="text" size="50" name="cc" value=""/></td></tr>
<tr><td>Subject:</td><td><input type="text" size="50" name="subject" value="{$m/@subject}"/></td></tr>
<tr><td>Message:</td><td><textarea name="message" rows="8" cols="50"><xsl:value-of select="$m/@message"/></textarea></td></tr>
<tr><td></td><td><button type="submit" name="edits" value="true">Send</button>
<button type="submit" name="edits" value="false">Don't Send</button></td></tr>
</table>
</xsl:otherwise>
</xsl:choose>
</form>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
