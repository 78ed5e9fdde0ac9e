<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns the trees export (TreesExportData: trees/tree/folders with nested folders and issues)
  into an HTML document that a word processor opens: a heading per folder (nested by depth, with
  its description), under it each test with its fields, description, test steps, parameters and
  links.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

    <xsl:output method="html" encoding="UTF-8" indent="yes"/>

    <xsl:template match="/">
        <html>
            <head>
                <title><xsl:value-of select="trees/prjKey"/></title>
            </head>
            <body>
                <xsl:for-each select="trees/tree">
                    <xsl:apply-templates select="folders" mode="folder"/>
                    <xsl:apply-templates select="issue[string(key) != '']" mode="issue">
                        <xsl:with-param name="level" select="1"/>
                    </xsl:apply-templates>
                </xsl:for-each>
            </body>
        </html>
    </xsl:template>

    <xsl:template match="*" mode="folder">
        <xsl:variable name="level" select="count(ancestor-or-self::folders)"/>
        <xsl:call-template name="heading">
            <xsl:with-param name="level" select="$level"/>
            <xsl:with-param name="text">
                <xsl:choose>
                    <xsl:when test="string(nameDisplay) != ''"><xsl:value-of select="nameDisplay"/></xsl:when>
                    <xsl:otherwise><xsl:value-of select="name"/></xsl:otherwise>
                </xsl:choose>
            </xsl:with-param>
        </xsl:call-template>
        <xsl:if test="string(description) != ''">
            <p><xsl:value-of select="description"/></p>
        </xsl:if>
        <xsl:apply-templates select="issues[string(key) != '']" mode="issue">
            <xsl:with-param name="level" select="$level + 1"/>
        </xsl:apply-templates>
        <xsl:apply-templates select="folders" mode="folder"/>
    </xsl:template>

    <!-- One test: heading, main fields, description, other fields, test steps, parameters, links. -->
    <xsl:template match="*" mode="issue">
        <xsl:param name="level" select="2"/>
        <xsl:call-template name="heading">
            <xsl:with-param name="level" select="$level"/>
            <xsl:with-param name="text" select="concat(key, ' ', summary)"/>
        </xsl:call-template>
        <table border="1" cellpadding="4" cellspacing="0">
            <tr><th align="left">Key</th><td><a href="{url}"><xsl:value-of select="key"/></a></td></tr>
            <tr><th align="left">Summary</th><td><xsl:value-of select="summary"/></td></tr>
            <tr><th align="left">Issue Type</th><td><xsl:value-of select="issueType"/></td></tr>
            <tr><th align="left">Status</th><td><xsl:value-of select="status"/></td></tr>
            <tr><th align="left">Priority</th><td><xsl:value-of select="priority"/></td></tr>
            <xsl:if test="string(combinedPath) != ''">
                <tr><th align="left">Path</th><td><xsl:value-of select="combinedPath"/></td></tr>
            </xsl:if>
        </table>
        <p><b>Description</b></p>
        <xsl:choose>
            <xsl:when test="string(descriptionHTML) != ''">
                <div><xsl:value-of select="descriptionHTML" disable-output-escaping="yes"/></div>
            </xsl:when>
            <xsl:otherwise>
                <p><xsl:value-of select="description"/></p>
            </xsl:otherwise>
        </xsl:choose>
        <xsl:if test="attributes/attribute">
            <p><b>Fields</b></p>
            <table border="1" cellpadding="4" cellspacing="0">
                <xsl:for-each select="attributes/attribute">
                    <tr><th align="left"><xsl:value-of select="name"/></th><td><xsl:value-of select="value"/></td></tr>
                </xsl:for-each>
            </table>
        </xsl:if>
        <p><b>Test Steps</b></p>
        <xsl:choose>
            <xsl:when test="teststeps/teststep">
                <table border="1" cellpadding="4" cellspacing="0">
                    <tr><th>#</th><th>Step Name</th><th>Step Description</th><th>Expected Result</th></tr>
                    <xsl:for-each select="teststeps/teststep">
                        <tr>
                            <td><xsl:value-of select="position()"/></td>
                            <td><xsl:value-of select="name"/></td>
                            <td><xsl:value-of select="description"/></td>
                            <td><xsl:value-of select="result"/></td>
                        </tr>
                    </xsl:for-each>
                </table>
            </xsl:when>
            <xsl:otherwise>
                <p>None</p>
            </xsl:otherwise>
        </xsl:choose>
        <xsl:if test="parameters/parameter">
            <p><b>Parameters</b></p>
            <table border="1" cellpadding="4" cellspacing="0">
                <tr><th>Parameter</th><th>Value</th></tr>
                <xsl:for-each select="parameters/parameter">
                    <tr><td><xsl:value-of select="key"/></td><td><xsl:value-of select="value"/></td></tr>
                </xsl:for-each>
            </table>
        </xsl:if>
        <xsl:if test="links/link">
            <p><b>Links</b></p>
            <table border="1" cellpadding="4" cellspacing="0">
                <tr><th>Link</th><th>Key</th><th>Summary</th><th>Status</th><th>Priority</th></tr>
                <xsl:for-each select="links/link">
                    <tr>
                        <td><xsl:value-of select="linkName"/></td>
                        <td><a href="{issueUrl}"><xsl:value-of select="issueKey"/></a></td>
                        <td><xsl:value-of select="issueSummary"/></td>
                        <td><xsl:value-of select="status"/></td>
                        <td><xsl:value-of select="priority"/></td>
                    </tr>
                </xsl:for-each>
            </table>
        </xsl:if>
    </xsl:template>

    <!-- A heading of the given level, h1 to h6 (deeper levels stay h6). -->
    <xsl:template name="heading">
        <xsl:param name="level"/>
        <xsl:param name="text"/>
        <xsl:variable name="name">
            <xsl:choose>
                <xsl:when test="$level &gt; 6">h6</xsl:when>
                <xsl:otherwise><xsl:value-of select="concat('h', $level)"/></xsl:otherwise>
            </xsl:choose>
        </xsl:variable>
        <xsl:element name="{$name}"><xsl:value-of select="$text"/></xsl:element>
    </xsl:template>

</xsl:stylesheet>
