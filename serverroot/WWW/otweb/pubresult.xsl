<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Publish result (PubResultDisplayGenerator): the options are saved; the link gets the PDF (OTPClientPDF?sessionid=). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="ISO-8859-1"/>
<xsl:template match="/pubresult">
<html>
<head><title>Publish</title></head>
<body>
<h3>Publish options saved</h3>
<p><a href="/otweb/OTPClientPDF?sessionid={http-params/param[@name='session']/@value}" target="_blank">Open the PDF</a></p>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
