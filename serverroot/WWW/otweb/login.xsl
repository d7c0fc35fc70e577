<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Web-client login form: posts login, password, logincount, lastname, timezone, uid to OTPClientLogin. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:template match="/login">
<xsl:variable name="p" select="http-params/param"/>
<h2>Web Client Login</h2>
<xsl:if test="$p[@name='message']/@value != ''">
<p class="message"><xsl:value-of select="$p[@name='message']/@value" disable-output-escaping="yes"/></p>
</xsl:if>
<xsl:if test="$p[@name='errmessage']/@value != ''">
<p class="error"><xsl:value-of select="$p[@name='errmessage']/@value" disable-output-escaping="yes"/></p>
</xsl:if>
<xsl:if test="$p[@name='okbrowser']/@value = 'false'">
<p>This browser is too old for the web client; please use a newer browser.</p>
</xsl:if>
<xsl:if test="$p[@name='nonames']/@value = 'true'">
<p>The server has not been set up yet: ask the server administrator to add your name.</p>
</xsl:if>
<xsl:if test="$p[@name='allowlogin']/@value = 'true'">
<form method="post" action="/otweb/OTPClientLogin">
<input type="hidden" name="logincount" value="{$p[@name='logincount']/@value}"/>
<input type="hidden" name="lastname" value="{$p[@name='lastname']/@value}"/>
<input type="hidden" name="timezone" value=""/>
<input type="hidden" name="uid" value=""/>
<table>
<tr><td>Name:</td><td><input type="text" name="login" value="{$p[@name='lastname']/@value}"/></td></tr>
<tr><td>Password:</td><td><input type="password" name="password" value=""/></td></tr>
<tr><td></td><td><input type="submit" value="Log In"/></td></tr>
</table>
</form>
</xsl:if>
</xsl:template>
</xsl:stylesheet>
