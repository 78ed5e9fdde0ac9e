<?xml version="1.0" encoding="UTF-8"?>
<!--
  Default template of the notification that an execution of a test plan was assigned to a user.
  Input: the mail's data as XML:
    <result>
      <baseUrl/> <instanceName/>
      <assignedUser> <displayName/> <username/> <link/> </assignedUser>
      <executionName/> <planName/>
    </result>
  Parameters: forSubject, forBodyHtml, forBodyText ("yes" for the part to produce, "no" for the others).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="no"/>

  <xsl:param name="forSubject" select="'no'"/>
  <xsl:param name="forBodyHtml" select="'no'"/>
  <xsl:param name="forBodyText" select="'no'"/>

  <xsl:template match="/">
    <xsl:choose>
      <xsl:when test="$forSubject = 'yes'">
        <xsl:apply-templates select="result" mode="subject"/>
      </xsl:when>
      <xsl:when test="$forBodyHtml = 'yes'">
        <xsl:apply-templates select="result" mode="html"/>
      </xsl:when>
      <xsl:when test="$forBodyText = 'yes'">
        <xsl:apply-templates select="result" mode="text"/>
      </xsl:when>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="result" mode="subject">
    <xsl:text>[</xsl:text>
    <xsl:value-of select="instanceName" disable-output-escaping="yes"/>
    <xsl:text>] Execution assigned: </xsl:text>
    <xsl:value-of select="executionName" disable-output-escaping="yes"/>
    <xsl:text> (</xsl:text>
    <xsl:value-of select="planName" disable-output-escaping="yes"/>
    <xsl:text>)</xsl:text>
  </xsl:template>

  <xsl:template match="result" mode="html">
    <p>
      <xsl:text>The execution </xsl:text>
      <strong><xsl:value-of select="executionName"/></strong>
      <xsl:text> of the test plan </xsl:text>
      <strong><xsl:value-of select="planName"/></strong>
      <xsl:text> has been assigned to </xsl:text>
      <xsl:choose>
        <xsl:when test="string(assignedUser/link) != ''">
          <xsl:value-of select="assignedUser/link" disable-output-escaping="yes"/>
        </xsl:when>
        <xsl:otherwise>
          <xsl:value-of select="assignedUser/displayName"/>
        </xsl:otherwise>
      </xsl:choose>
      <xsl:text>.</xsl:text>
    </p>
    <p>
      <a href="{baseUrl}"><xsl:value-of select="instanceName"/></a>
    </p>
  </xsl:template>

  <xsl:template match="result" mode="text">
    <xsl:text>The execution "</xsl:text>
    <xsl:value-of select="executionName" disable-output-escaping="yes"/>
    <xsl:text>" of the test plan "</xsl:text>
    <xsl:value-of select="planName" disable-output-escaping="yes"/>
    <xsl:text>" has been assigned to </xsl:text>
    <xsl:value-of select="assignedUser/displayName" disable-output-escaping="yes"/>
    <xsl:text> (</xsl:text>
    <xsl:value-of select="assignedUser/username" disable-output-escaping="yes"/>
    <xsl:text>).&#10;&#10;</xsl:text>
    <xsl:value-of select="instanceName" disable-output-escaping="yes"/>
    <xsl:text>: </xsl:text>
    <xsl:value-of select="baseUrl" disable-output-escaping="yes"/>
    <xsl:text>&#10;</xsl:text>
  </xsl:template>
</xsl:stylesheet>
