<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns the trees export (TreesExportData as JAXB writes it: trees/tree/folders..., trees/prjKey)
  into the JSON that ImportTestServiceImpl reads back:
  {"trees": {"prjKey": "...", "tree": [{"folders": [folder, ...]}]}}
  A folder carries "name", "description", "folders" and "issues" (always arrays); an issue carries
  "key", "summary", "issueType", "description", "status", "priority" and the objects "attributes"
  {"attribute": [...]}, "links" {"link": [...]}, "teststeps" {"teststep": [...]} and
  "parameters" {"parameter": [...]}, each with its array even when empty. A link's "inward" is
  the text "true" or "false", as the import reads it.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

    <xsl:output method="text" encoding="UTF-8"/>

    <xsl:template match="/">
        <xsl:apply-templates select="trees"/>
    </xsl:template>

    <xsl:template match="trees">
        <xsl:text>{"trees":{"prjKey":</xsl:text>
        <xsl:call-template name="string">
            <xsl:with-param name="text" select="prjKey"/>
        </xsl:call-template>
        <xsl:text>,"tree":[</xsl:text>
        <xsl:for-each select="tree">
            <xsl:if test="position() &gt; 1">,</xsl:if>
            <xsl:apply-templates select="."/>
        </xsl:for-each>
        <xsl:text>]}}</xsl:text>
    </xsl:template>

    <xsl:template match="tree">
        <xsl:text>{"folders":[</xsl:text>
        <xsl:for-each select="folders">
            <xsl:if test="position() &gt; 1">,</xsl:if>
            <xsl:apply-templates select="." mode="folder"/>
        </xsl:for-each>
        <xsl:text>]</xsl:text>
        <xsl:if test="issue[string(key) != '']">
            <xsl:text>,"issue":</xsl:text>
            <xsl:apply-templates select="issue" mode="issue"/>
        </xsl:if>
        <xsl:text>}</xsl:text>
    </xsl:template>

    <xsl:template match="*" mode="folder">
        <xsl:text>{"id":</xsl:text>
        <xsl:call-template name="number">
            <xsl:with-param name="value" select="id"/>
        </xsl:call-template>
        <xsl:text>,"parent":</xsl:text>
        <xsl:call-template name="number">
            <xsl:with-param name="value" select="parent"/>
        </xsl:call-template>
        <xsl:text>,"position":</xsl:text>
        <xsl:call-template name="number">
            <xsl:with-param name="value" select="position"/>
        </xsl:call-template>
        <xsl:text>,"name":</xsl:text>
        <xsl:call-template name="string">
            <xsl:with-param name="text" select="name"/>
        </xsl:call-template>
        <xsl:text>,"nameDisplay":</xsl:text>
        <xsl:call-template name="string">
            <xsl:with-param name="text" select="nameDisplay"/>
        </xsl:call-template>
        <xsl:text>,"description":</xsl:text>
        <xsl:call-template name="string">
            <xsl:with-param name="text" select="description"/>
        </xsl:call-template>
        <xsl:text>,"folders":[</xsl:text>
        <xsl:for-each select="folders">
            <xsl:if test="position() &gt; 1">,</xsl:if>
            <xsl:apply-templates select="." mode="folder"/>
        </xsl:for-each>
        <xsl:text>],"issues":[</xsl:text>
        <xsl:for-each select="issues[string(key) != '']">
            <xsl:if test="position() &gt; 1">,</xsl:if>
            <xsl:apply-templates select="." mode="issue"/>
        </xsl:for-each>
        <xsl:text>]}</xsl:text>
    </xsl:template>

    <xsl:template match="*" mode="issue">
        <xsl:text>{"id":</xsl:text>
        <xsl:call-template name="number">
            <xsl:with-param name="value" select="id"/>
        </xsl:call-template>
        <xsl:text>,"issueId":</xsl:text>
        <xsl:call-template name="number">
            <xsl:with-param name="value" select="issueId"/>
        </xsl:call-template>
        <xsl:text>,"position":</xsl:text>
        <xsl:call-template name="number">
            <xsl:with-param name="value" select="position"/>
        </xsl:call-template>
        <xsl:for-each select="key | url | summary | description | iconUrl | issueType | status | statusUrl | priority | priorityUrl | combinedPath">
            <xsl:text>,"</xsl:text>
            <xsl:value-of select="local-name()"/>
            <xsl:text>":</xsl:text>
            <xsl:call-template name="string">
                <xsl:with-param name="text" select="."/>
            </xsl:call-template>
        </xsl:for-each>
        <!-- the import reads these, so they are written even when the XML lacks them -->
        <xsl:if test="not(summary)">,"summary":""</xsl:if>
        <xsl:if test="not(description)">,"description":""</xsl:if>
        <xsl:if test="not(issueType)">,"issueType":""</xsl:if>
        <xsl:if test="not(status)">,"status":""</xsl:if>
        <xsl:if test="not(priority)">,"priority":""</xsl:if>
        <xsl:text>,"path":[</xsl:text>
        <xsl:for-each select="path">
            <xsl:if test="position() &gt; 1">,</xsl:if>
            <xsl:call-template name="string">
                <xsl:with-param name="text" select="."/>
            </xsl:call-template>
        </xsl:for-each>
        <xsl:text>],"attributes":{"attribute":[</xsl:text>
        <xsl:for-each select="attributes/attribute">
            <xsl:if test="position() &gt; 1">,</xsl:if>
            <xsl:text>{"name":</xsl:text>
            <xsl:call-template name="string">
                <xsl:with-param name="text" select="name"/>
            </xsl:call-template>
            <xsl:text>,"value":</xsl:text>
            <xsl:call-template name="string">
                <xsl:with-param name="text" select="value"/>
            </xsl:call-template>
            <xsl:text>}</xsl:text>
        </xsl:for-each>
        <xsl:text>]},"links":{"link":[</xsl:text>
        <xsl:for-each select="links/link">
            <xsl:if test="position() &gt; 1">,</xsl:if>
            <xsl:text>{"linkName":</xsl:text>
            <xsl:call-template name="string">
                <xsl:with-param name="text" select="linkName"/>
            </xsl:call-template>
            <xsl:text>,"issueKey":</xsl:text>
            <xsl:call-template name="string">
                <xsl:with-param name="text" select="issueKey"/>
            </xsl:call-template>
            <xsl:text>,"issueSummary":</xsl:text>
            <xsl:call-template name="string">
                <xsl:with-param name="text" select="issueSummary"/>
            </xsl:call-template>
            <xsl:text>,"issueUrl":</xsl:text>
            <xsl:call-template name="string">
                <xsl:with-param name="text" select="issueUrl"/>
            </xsl:call-template>
            <xsl:text>,"priority":</xsl:text>
            <xsl:call-template name="string">
                <xsl:with-param name="text" select="priority"/>
            </xsl:call-template>
            <xsl:text>,"status":</xsl:text>
            <xsl:call-template name="string">
                <xsl:with-param name="text" select="status"/>
            </xsl:call-template>
            <xsl:text>,"inward":</xsl:text>
            <xsl:choose>
                <xsl:when test="string(inward) = 'true'">"true"</xsl:when>
                <xsl:otherwise>"false"</xsl:otherwise>
            </xsl:choose>
            <xsl:text>}</xsl:text>
        </xsl:for-each>
        <xsl:text>]},"teststeps":{"teststep":[</xsl:text>
        <xsl:for-each select="teststeps/teststep">
            <xsl:if test="position() &gt; 1">,</xsl:if>
            <xsl:text>{"id":</xsl:text>
            <xsl:call-template name="number">
                <xsl:with-param name="value" select="id"/>
            </xsl:call-template>
            <xsl:text>,"name":</xsl:text>
            <xsl:call-template name="string">
                <xsl:with-param name="text" select="name"/>
            </xsl:call-template>
            <xsl:text>,"description":</xsl:text>
            <xsl:call-template name="string">
                <xsl:with-param name="text" select="description"/>
            </xsl:call-template>
            <xsl:text>,"result":</xsl:text>
            <xsl:call-template name="string">
                <xsl:with-param name="text" select="result"/>
            </xsl:call-template>
            <xsl:text>}</xsl:text>
        </xsl:for-each>
        <xsl:text>]},"parameters":{"parameter":[</xsl:text>
        <xsl:for-each select="parameters/parameter">
            <xsl:if test="position() &gt; 1">,</xsl:if>
            <xsl:text>{"key":</xsl:text>
            <xsl:call-template name="string">
                <xsl:with-param name="text" select="key"/>
            </xsl:call-template>
            <xsl:text>,"value":</xsl:text>
            <xsl:call-template name="string">
                <xsl:with-param name="text" select="value"/>
            </xsl:call-template>
            <xsl:text>}</xsl:text>
        </xsl:for-each>
        <xsl:text>]}}</xsl:text>
    </xsl:template>

    <!-- A number as it stands in the XML; 0 when the element is missing. -->
    <xsl:template name="number">
        <xsl:param name="value"/>
        <xsl:choose>
            <xsl:when test="string(number($value)) != 'NaN'">
                <xsl:value-of select="normalize-space($value)"/>
            </xsl:when>
            <xsl:otherwise>0</xsl:otherwise>
        </xsl:choose>
    </xsl:template>

    <!-- A JSON string: quotes around, with backslash, quote, newline, carriage return and tab escaped. -->
    <xsl:template name="string">
        <xsl:param name="text"/>
        <xsl:text>"</xsl:text>
        <xsl:call-template name="escape">
            <xsl:with-param name="text" select="string($text)"/>
        </xsl:call-template>
        <xsl:text>"</xsl:text>
    </xsl:template>

    <xsl:template name="escape">
        <xsl:param name="text"/>
        <xsl:call-template name="replace">
            <xsl:with-param name="text">
                <xsl:call-template name="replace">
                    <xsl:with-param name="text">
                        <xsl:call-template name="replace">
                            <xsl:with-param name="text">
                                <xsl:call-template name="replace">
                                    <xsl:with-param name="text">
                                        <xsl:call-template name="replace">
                                            <xsl:with-param name="text" select="$text"/>
                                            <xsl:with-param name="from" select="'\'"/>
                                            <xsl:with-param name="to" select="'\\'"/>
                                        </xsl:call-template>
                                    </xsl:with-param>
                                    <xsl:with-param name="from" select="'&quot;'"/>
                                    <xsl:with-param name="to" select="'\&quot;'"/>
                                </xsl:call-template>
                            </xsl:with-param>
                            <xsl:with-param name="from" select="'&#10;'"/>
                            <xsl:with-param name="to" select="'\n'"/>
                        </xsl:call-template>
                    </xsl:with-param>
                    <xsl:with-param name="from" select="'&#13;'"/>
                    <xsl:with-param name="to" select="'\r'"/>
                </xsl:call-template>
            </xsl:with-param>
            <xsl:with-param name="from" select="'&#9;'"/>
            <xsl:with-param name="to" select="'\t'"/>
        </xsl:call-template>
    </xsl:template>

    <!-- Replaces every occurrence of from in text by to. -->
    <xsl:template name="replace">
        <xsl:param name="text"/>
        <xsl:param name="from"/>
        <xsl:param name="to"/>
        <xsl:choose>
            <xsl:when test="contains($text, $from)">
                <xsl:value-of select="substring-before($text, $from)"/>
                <xsl:value-of select="$to"/>
                <xsl:call-template name="replace">
                    <xsl:with-param name="text" select="substring-after($text, $from)"/>
                    <xsl:with-param name="from" select="$from"/>
                    <xsl:with-param name="to" select="$to"/>
                </xsl:call-template>
            </xsl:when>
            <xsl:otherwise>
                <xsl:value-of select="$text"/>
            </xsl:otherwise>
        </xsl:choose>
    </xsl:template>

</xsl:stylesheet>
