<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Contact list (ContactListDisplayGenerator): one page of contacts (GET OTPClientContactList?session=&go=get|current|next|prev&start=).
     Each contact: open (OTPClientRetrieveContact), lock for editing / unlock (OTPClientLockContact), save (OTPClientSaveContact,
     which also unlocks), delete (OTPClientDeleteContact), transfer (OTPClientTransferContact). Quick add: OTPClientQuickAddContact. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<!-- The contact attributes come HTML-encoded (&amp; &quot; &lt; &gt;); dec gives the plain text back for the form fields. -->
<xsl:template name="rep">
<xsl:param name="s"/><xsl:param name="from"/><xsl:param name="to"/>
<xsl:choose>
<xsl:when test="contains($s, $from)"><xsl:value-of select="substring-before($s, $from)"/><xsl:value-of select="$to"/><xsl:call-template name="rep"><xsl:with-param name="s" select="substring-after($s, $from)"/><xsl:with-param name="from" select="$from"/><xsl:with-param name="to" select="$to"/></xsl:call-template></xsl:when>
<xsl:otherwise><xsl:value-of select="$s"/></xsl:otherwise>
</xsl:choose>
</xsl:template>
<xsl:template name="dec">
<xsl:param name="s"/>
<xsl:variable name="a"><xsl:call-template name="rep"><xsl:with-param name="s" select="$s"/><xsl:with-param name="from" select="'&amp;quot;'"/><xsl:with-param name="to" select="'&quot;'"/></xsl:call-template></xsl:variable>
<xsl:variable name="b"><xsl:call-template name="rep"><xsl:with-param name="s" select="$a"/><xsl:with-param name="from" select="'&amp;lt;'"/><xsl:with-param name="to" select="'&lt;'"/></xsl:call-template></xsl:variable>
<xsl:variable name="c"><xsl:call-template name="rep"><xsl:with-param name="s" select="$b"/><xsl:with-param name="from" select="'&amp;gt;'"/><xsl:with-param name="to" select="'&gt;'"/></xsl:call-template></xsl:variable>
<xsl:call-template name="rep"><xsl:with-param name="s" select="$c"/><xsl:with-param name="from" select="'&amp;amp;'"/><xsl:with-param name="to" select="'&amp;'"/></xsl:call-template>
</xsl:template>
<!-- A text field n holding the contact's attribute a (a defaults to n). -->
<xsl:template name="in">
<xsl:param name="n"/><xsl:param name="a" select="$n"/><xsl:param name="type" select="'text'"/>
<input type="{$type}" name="{$n}"><xsl:attribute name="value"><xsl:call-template name="dec"><xsl:with-param name="s" select="@*[name() = $a]"/></xsl:call-template></xsl:attribute></input>
</xsl:template>
<xsl:template match="/contactlistview">
<xsl:variable name="p" select="http-params/param"/>
<xsl:variable name="s" select="$p[@name='session']/@value"/>
<xsl:variable name="nav" select="$p[@name='nav']"/>
<html>
<head><title>Contact List</title></head>
<body>
<h3><xsl:choose><xsl:when test="$nav/@isfind = 'true'">Found Contacts</xsl:when><xsl:otherwise>Contacts</xsl:otherwise></xsl:choose></h3>
<p>
<a href="/otweb/OTPClientContactList?session={$s}&amp;go=get&amp;start=0">All contacts</a> |
<a href="/otweb/OTPClientContactRecord?session={$s}">New contact</a> |
<a href="/otweb/OTPClientFind?session={$s}&amp;startdate=&amp;enddate=&amp;defaultto=2" target="find">Find</a>
<xsl:if test="$nav/@prev = 'true'"> | <a href="/otweb/OTPClientContactList?session={$s}&amp;go=prev&amp;start={$nav/@startpos}">Previous</a></xsl:if>
<xsl:if test="$nav/@next = 'true'"> | <a href="/otweb/OTPClientContactList?session={$s}&amp;go=next&amp;start={$nav/@startpos}">Next</a></xsl:if>
</p>
<table border="1">
<tr><th>Name</th><th>Company</th><th>Business phone</th><th>E-mail</th><th>Owner</th></tr>
<xsl:for-each select="contact">
<tr>
<td><a href="#c{position()}"><xsl:value-of select="@lastname" disable-output-escaping="yes"/>, <xsl:value-of select="@firstname" disable-output-escaping="yes"/></a></td>
<td><xsl:value-of select="@companyname" disable-output-escaping="yes"/></td>
<td><xsl:value-of select="@businessph" disable-output-escaping="yes"/></td>
<td><xsl:value-of select="@email" disable-output-escaping="yes"/></td>
<td><xsl:value-of select="ownedby/name/@name"/></td>
</tr>
</xsl:for-each>
</table>
<h4>Quick add</h4>
<form method="post" action="/otweb/OTPClientQuickAddContact">
<input type="hidden" name="session" value="{$s}"/>
First <input type="text" name="firstname"/> MI <input type="text" name="middleinitial" size="2"/> Last <input type="text" name="lastname"/><br/>
Company <input type="text" name="company"/> E-mail <input type="text" name="email"/><br/>
Business phone <input type="text" name="busph"/> Home <input type="text" name="homeph"/> Mobile <input type="text" name="mobileph"/><br/>
Address <input type="text" name="address1"/> <input type="text" name="address2"/><br/>
City <input type="text" name="city"/> State <input type="text" name="state"/> Country <input type="text" name="country"/> Zip <input type="text" name="zip"/><br/>
<input type="submit" value="Add"/>
</form>
<xsl:for-each select="contact">
<hr/>
<h4><a name="c{position()}"><xsl:value-of select="@firstname" disable-output-escaping="yes"/><xsl:text> </xsl:text><xsl:value-of select="@lastname" disable-output-escaping="yes"/></a></h4>
<p>Owner <xsl:value-of select="ownedby/name/@name"/>, created <xsl:value-of select="@createdon"/> by <xsl:value-of select="createdby/name/@name"/>,
modified <xsl:value-of select="@lastmodified"/> by <xsl:value-of select="modifiedby/name/@name"/>, revision <xsl:value-of select="@revision"/>.</p>
<form method="post" action="/otweb/OTPClientRetrieveContact">
<input type="hidden" name="session" value="{$s}"/><input type="hidden" name="id" value="{@uniqueid}"/>
<input type="submit" value="Open"/>
</form>
<xsl:if test="@canedit = 'true'">
<form method="post" action="/otweb/OTPClientLockContact">
<input type="hidden" name="session" value="{$s}"/><input type="hidden" name="id" value="{@uniqueid}"/>
<input type="hidden" name="lock" value="true"/><input type="hidden" name="revision" value="{@revision}"/>
<input type="submit" value="Edit (lock)"/>
</form>
<form method="post" action="/otweb/OTPClientLockContact">
<input type="hidden" name="session" value="{$s}"/><input type="hidden" name="id" value="{@uniqueid}"/>
<input type="hidden" name="lock" value="false"/>
<input type="submit" value="Cancel edit (unlock)"/>
</form>
</xsl:if>
<form method="post" action="/otweb/OTPClientDeleteContact">
<input type="hidden" name="session" value="{$s}"/><input type="hidden" name="id" value="{@uniqueid}"/>
<input type="submit" value="Delete"/>
</form>
<xsl:if test="$nav/@cantransfer = 'true'">
<p><a href="/otweb/OTPClientTransferContact?session={$s}&amp;contactid={@uniqueid}">Transfer</a></p>
</xsl:if>
<form method="post" action="/otweb/OTPClientSaveContact">
<input type="hidden" name="session" value="{$s}"/><input type="hidden" name="id" value="{@uniqueid}"/>
<table>
<tr><td>Prefix</td><td><xsl:call-template name="in"><xsl:with-param name="n" select="'prefix'"/><xsl:with-param name="a" select="'salutation'"/></xsl:call-template></td></tr>
<tr><td>First name</td><td><xsl:call-template name="in"><xsl:with-param name="n" select="'firstname'"/></xsl:call-template></td></tr>
<tr><td>Middle initial</td><td><xsl:call-template name="in"><xsl:with-param name="n" select="'middleinitial'"/></xsl:call-template></td></tr>
<tr><td>Last name</td><td><xsl:call-template name="in"><xsl:with-param name="n" select="'lastname'"/></xsl:call-template></td></tr>
<tr><td>Company</td><td><xsl:call-template name="in"><xsl:with-param name="n" select="'company'"/><xsl:with-param name="a" select="'companyname'"/></xsl:call-template></td></tr>
<tr><td>Title</td><td><xsl:call-template name="in"><xsl:with-param name="n" select="'title'"/></xsl:call-template></td></tr>
<tr><td>Business phone</td><td><xsl:call-template name="in"><xsl:with-param name="n" select="'business'"/><xsl:with-param name="a" select="'businessph'"/></xsl:call-template></td></tr>
<tr><td>Home phone</td><td><xsl:call-template name="in"><xsl:with-param name="n" select="'home'"/><xsl:with-param name="a" select="'homeph'"/></xsl:call-template></td></tr>
<tr><td>Mobile phone</td><td><xsl:call-template name="in"><xsl:with-param name="n" select="'mobile'"/><xsl:with-param name="a" select="'mobileph'"/></xsl:call-template></td></tr>
<tr><td>Fax</td><td><xsl:call-template name="in"><xsl:with-param name="n" select="'fax'"/></xsl:call-template></td></tr>
<tr><td>E-mail</td><td><xsl:call-template name="in"><xsl:with-param name="n" select="'email'"/></xsl:call-template></td></tr>
<tr><td>Web</td><td><xsl:call-template name="in"><xsl:with-param name="n" select="'web'"/></xsl:call-template></td></tr>
<tr><td>Address</td><td><xsl:call-template name="in"><xsl:with-param name="n" select="'address'"/><xsl:with-param name="a" select="'address1'"/></xsl:call-template><br/><xsl:call-template name="in"><xsl:with-param name="n" select="'address2'"/></xsl:call-template></td></tr>
<tr><td>City, state, country, zip</td><td><xsl:call-template name="in"><xsl:with-param name="n" select="'city'"/></xsl:call-template> <xsl:call-template name="in"><xsl:with-param name="n" select="'state'"/></xsl:call-template> <xsl:call-template name="in"><xsl:with-param name="n" select="'country'"/></xsl:call-template> <xsl:call-template name="in"><xsl:with-param name="n" select="'zip'"/></xsl:call-template></td></tr>
<tr><td>Other address</td><td><xsl:call-template name="in"><xsl:with-param name="n" select="'addressalt'"/><xsl:with-param name="a" select="'address1alt'"/></xsl:call-template><br/><xsl:call-template name="in"><xsl:with-param name="n" select="'address2alt'"/></xsl:call-template></td></tr>
<tr><td>City, state, country, zip</td><td><xsl:call-template name="in"><xsl:with-param name="n" select="'cityalt'"/></xsl:call-template> <xsl:call-template name="in"><xsl:with-param name="n" select="'statealt'"/></xsl:call-template> <xsl:call-template name="in"><xsl:with-param name="n" select="'countryalt'"/></xsl:call-template> <xsl:call-template name="in"><xsl:with-param name="n" select="'zipalt'"/></xsl:call-template></td></tr>
<tr><td>Category</td><td><input type="text" name="category" value="{category/@name}"/></td></tr>
<tr><td>Date</td><td><xsl:call-template name="in"><xsl:with-param name="n" select="'date'"/></xsl:call-template></td></tr>
<tr><td>Status</td><td><xsl:call-template name="in"><xsl:with-param name="n" select="'status'"/></xsl:call-template></td></tr>
<tr><td>Number</td><td><xsl:call-template name="in"><xsl:with-param name="n" select="'number'"/></xsl:call-template></td></tr>
<tr><td>Info</td><td><xsl:call-template name="in"><xsl:with-param name="n" select="'info'"/></xsl:call-template></td></tr>
<tr><td>Notes</td><td><textarea name="notes" rows="3" cols="40"><xsl:call-template name="dec"><xsl:with-param name="s" select="@notes"/></xsl:call-template></textarea></td></tr>
<tr><td>Custom fields 1-5</td><td><xsl:call-template name="in"><xsl:with-param name="n" select="'custom1'"/></xsl:call-template> <xsl:call-template name="in"><xsl:with-param name="n" select="'custom2'"/></xsl:call-template> <xsl:call-template name="in"><xsl:with-param name="n" select="'custom3'"/></xsl:call-template> <xsl:call-template name="in"><xsl:with-param name="n" select="'custom4'"/></xsl:call-template> <xsl:call-template name="in"><xsl:with-param name="n" select="'custom5'"/></xsl:call-template></td></tr>
<tr><td>Custom fields 6-10</td><td><xsl:call-template name="in"><xsl:with-param name="n" select="'custom6'"/></xsl:call-template> <xsl:call-template name="in"><xsl:with-param name="n" select="'custom7'"/></xsl:call-template> <xsl:call-template name="in"><xsl:with-param name="n" select="'custom8'"/></xsl:call-template> <xsl:call-template name="in"><xsl:with-param name="n" select="'custom9'"/></xsl:call-template> <xsl:call-template name="in"><xsl:with-param name="n" select="'custom10'"/></xsl:call-template></td></tr>
<tr><td>Private</td><td><input type="checkbox" name="private" value="true"><xsl:if test="@private = 'true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input></td></tr>
<tr><td>Online booking login</td><td><input type="checkbox" name="enablelogin" value="true"><xsl:if test="@enablelogin = 'true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input>
 password <xsl:call-template name="in"><xsl:with-param name="n" select="'password'"/><xsl:with-param name="type" select="'password'"/></xsl:call-template></td></tr>
</table>
<xsl:if test="@canedit = 'true'"><input type="submit" value="Save"/></xsl:if>
</form>
<xsl:if test="linkedevent">
<p>Events:</p>
<ul><xsl:for-each select="linkedevent"><li><xsl:value-of select="@start"/><xsl:text> </xsl:text><xsl:value-of select="@name"/></li></xsl:for-each></ul>
</xsl:if>
</xsl:for-each>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
