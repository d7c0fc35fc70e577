<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Log-in page of online appointment scheduling (OSLoginDisplayGenerator -> OTOSLogin). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:variable name="p" select="/oslogin/http-params"/>
<xsl:variable name="session" select="$p/param[@name='session']/@value"/>
<xsl:template match="/">
<html>
<head>
<title>Online Appointment Scheduling Log-in</title>
<link rel="stylesheet" type="text/css" href="/otweb/onlinesched.css"/>
<script type="text/javascript">
function forgot(f){var r=new XMLHttpRequest();r.open('POST',f.action);r.setRequestHeader('Content-Type','application/x-www-form-urlencoded');r.onload=function(){var v=r.responseXML?r.responseXML.documentElement.getAttribute('value'):'';document.getElementById('pwmsg').innerHTML=v=='emailsent'?'Your password has been e-mailed to you.':v=='noaccount'?'No account was found for that e-mail.':'Unable to send the e-mail now, please try again later.';};r.send('session='+encodeURIComponent(f.session.value)+'&amp;email='+encodeURIComponent(f.email.value));return false;}
</script>
</head>
<body class="text">
<xsl:if test="$p/param[@name='logo']/@value != ''"><img src="/otweb/images/{$p/param[@name='logo']/@value}" alt=""/></xsl:if>
<h2>Online Appointment Scheduling</h2>
<p class="boldtext" id="errmsg"><xsl:value-of select="$p/param[@name='errmessage']/@value" disable-output-escaping="yes"/></p>
<xsl:if test="$p/param[@name='allowlogin']/@value = 'true'">
<form method="POST" action="/otweb/OTOSLogin">
<input type="hidden" name="sessionid" value="{$session}"/>
<input type="hidden" name="logincount" value="{$p/param[@name='logincount']/@value}"/>
<input type="hidden" name="lastname" value="{$p/param[@name='lastname']/@value}"/>
<table>
<tr><td>E-mail</td><td><input type="text" name="email" class="inputtext"/></td></tr>
<tr><td>Password</td><td><input type="password" name="pword" class="inputtext"/></td></tr>
</table>
<input type="submit" value="Log in" class="buttontext"/>
</form>
<p>
<xsl:choose>
<xsl:when test="$p/param[@name='osfull']/@value = 'true'">New registrations are not being accepted at this time.</xsl:when>
<xsl:otherwise><a href="/otweb/OTOSRegister?session={$session}">Register</a> if you do not have an account.</xsl:otherwise>
</xsl:choose>
</p>
<xsl:choose>
<xsl:when test="$session != ''">
<form method="POST" action="/otweb/OTOSForgotPW" onsubmit="return forgot(this)">
<input type="hidden" name="session" value="{$session}"/>
Forgot your password? E-mail <input type="text" name="email" class="inputtext"/> <input type="submit" value="Send password" class="buttontext"/>
<span id="pwmsg"></span>
</form>
</xsl:when>
<xsl:otherwise><p><a href="/otweb/OTOSLogin">Forgot your password?</a></p></xsl:otherwise>
</xsl:choose>
<xsl:if test="$session != ''"><p><a href="/otweb/OTOSMain?session={$session}">Find appointments</a></p></xsl:if>
</xsl:if>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
