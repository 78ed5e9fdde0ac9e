<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns the report of one execution (ResultDataSummary: result with its tests, their steps and
  parameters) into JSON with the properties of ResultDataSummary, ResultDataTest, ResultDataStep,
  ResultDataParameter, ResultDataIssueLink and ResultDataIssue: repeated elements become arrays,
  a missing value becomes null, dates stay in their XML form (2024-01-15T10:20:30.123+01:00).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

    <xsl:output method="text" encoding="UTF-8"/>

    <xsl:template match="/">
        <xsl:apply-templates select="result"/>
    </xsl:template>

    <xsl:template match="result">
        <xsl:text>{</xsl:text>
        <xsl:call-template name="number"><xsl:with-param name="name" select="'id'"/><xsl:with-param name="value" select="id"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="string"><xsl:with-param name="name" select="'name'"/><xsl:with-param name="value" select="name"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="string"><xsl:with-param name="name" select="'description'"/><xsl:with-param name="value" select="description"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="boolean"><xsl:with-param name="name" select="'deleted'"/><xsl:with-param name="value" select="deleted"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="string"><xsl:with-param name="name" select="'assignee'"/><xsl:with-param name="value" select="assignee"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="boolean"><xsl:with-param name="name" select="'passed'"/><xsl:with-param name="value" select="passed"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="boolean"><xsl:with-param name="name" select="'failed'"/><xsl:with-param name="value" select="failed"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="boolean"><xsl:with-param name="name" select="'running'"/><xsl:with-param name="value" select="running"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="boolean"><xsl:with-param name="name" select="'aborted'"/><xsl:with-param name="value" select="aborted"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="boolean"><xsl:with-param name="name" select="'notrun'"/><xsl:with-param name="value" select="notrun"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="string"><xsl:with-param name="name" select="'created'"/><xsl:with-param name="value" select="created"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="string"><xsl:with-param name="name" select="'started'"/><xsl:with-param name="value" select="started"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="string"><xsl:with-param name="name" select="'finished'"/><xsl:with-param name="value" select="finished"/></xsl:call-template>
        <xsl:text>,"tests":[</xsl:text>
        <xsl:for-each select="tests">
            <xsl:if test="position() &gt; 1">,</xsl:if>
            <xsl:apply-templates select="." mode="test"/>
        </xsl:for-each>
        <xsl:text>],</xsl:text>
        <xsl:call-template name="strings"><xsl:with-param name="name" select="'components'"/><xsl:with-param name="values" select="components"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="strings"><xsl:with-param name="name" select="'versions'"/><xsl:with-param name="values" select="versions"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="string"><xsl:with-param name="name" select="'resultId'"/><xsl:with-param name="value" select="resultId"/></xsl:call-template>
        <xsl:text>}</xsl:text>
    </xsl:template>

    <xsl:template match="*" mode="test">
        <xsl:text>{</xsl:text>
        <xsl:call-template name="number"><xsl:with-param name="name" select="'id'"/><xsl:with-param name="value" select="id"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="string"><xsl:with-param name="name" select="'name'"/><xsl:with-param name="value" select="name"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="string"><xsl:with-param name="name" select="'description'"/><xsl:with-param name="value" select="description"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="string"><xsl:with-param name="name" select="'descriptionRendered'"/><xsl:with-param name="value" select="descriptionRendered"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="string"><xsl:with-param name="name" select="'failureMessage'"/><xsl:with-param name="value" select="failureMessage"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="strings"><xsl:with-param name="name" select="'folders'"/><xsl:with-param name="values" select="folders"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="boolean"><xsl:with-param name="name" select="'failed'"/><xsl:with-param name="value" select="failed"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="boolean"><xsl:with-param name="name" select="'passed'"/><xsl:with-param name="value" select="passed"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="boolean"><xsl:with-param name="name" select="'notrun'"/><xsl:with-param name="value" select="notrun"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="boolean"><xsl:with-param name="name" select="'skipped'"/><xsl:with-param name="value" select="skipped"/></xsl:call-template>
        <xsl:text>,"steps":[</xsl:text>
        <xsl:for-each select="steps">
            <xsl:if test="position() &gt; 1">,</xsl:if>
            <xsl:apply-templates select="." mode="step"/>
        </xsl:for-each>
        <xsl:text>],</xsl:text>
        <xsl:call-template name="string"><xsl:with-param name="name" select="'finished'"/><xsl:with-param name="value" select="finished"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="string"><xsl:with-param name="name" select="'executedBy'"/><xsl:with-param name="value" select="executedBy"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="string"><xsl:with-param name="name" select="'executedByUrl'"/><xsl:with-param name="value" select="executedByUrl"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="string"><xsl:with-param name="name" select="'issueUrl'"/><xsl:with-param name="value" select="issueUrl"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="string"><xsl:with-param name="name" select="'issueKey'"/><xsl:with-param name="value" select="issueKey"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="string"><xsl:with-param name="name" select="'issueStatus'"/><xsl:with-param name="value" select="issueStatus"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="string"><xsl:with-param name="name" select="'issueType'"/><xsl:with-param name="value" select="issueType"/></xsl:call-template>
        <xsl:text>,"issueLinks":[</xsl:text>
        <xsl:for-each select="issueLinks">
            <xsl:if test="position() &gt; 1">,</xsl:if>
            <xsl:text>{</xsl:text>
            <xsl:call-template name="string"><xsl:with-param name="name" select="'linkName'"/><xsl:with-param name="value" select="linkName"/></xsl:call-template>
            <xsl:text>,"linkedIssues":[</xsl:text>
            <xsl:for-each select="linkedIssues">
                <xsl:if test="position() &gt; 1">,</xsl:if>
                <xsl:text>{</xsl:text>
                <xsl:call-template name="string"><xsl:with-param name="name" select="'key'"/><xsl:with-param name="value" select="key"/></xsl:call-template>
                <xsl:text>,</xsl:text>
                <xsl:call-template name="string"><xsl:with-param name="name" select="'type'"/><xsl:with-param name="value" select="type"/></xsl:call-template>
                <xsl:text>,</xsl:text>
                <xsl:call-template name="string"><xsl:with-param name="name" select="'typeIconUrl'"/><xsl:with-param name="value" select="typeIconUrl"/></xsl:call-template>
                <xsl:text>,</xsl:text>
                <xsl:call-template name="string"><xsl:with-param name="name" select="'url'"/><xsl:with-param name="value" select="url"/></xsl:call-template>
                <xsl:text>}</xsl:text>
            </xsl:for-each>
            <xsl:text>]}</xsl:text>
        </xsl:for-each>
        <xsl:text>],</xsl:text>
        <xsl:call-template name="boolean"><xsl:with-param name="name" select="'hasAttachments'"/><xsl:with-param name="value" select="hasAttachments"/></xsl:call-template>
        <xsl:text>}</xsl:text>
    </xsl:template>

    <xsl:template match="*" mode="step">
        <xsl:text>{</xsl:text>
        <xsl:call-template name="number"><xsl:with-param name="name" select="'id'"/><xsl:with-param name="value" select="id"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="string"><xsl:with-param name="name" select="'name'"/><xsl:with-param name="value" select="name"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="string"><xsl:with-param name="name" select="'description'"/><xsl:with-param name="value" select="description"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="string"><xsl:with-param name="name" select="'failureMessage'"/><xsl:with-param name="value" select="failureMessage"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="boolean"><xsl:with-param name="name" select="'failed'"/><xsl:with-param name="value" select="failed"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="boolean"><xsl:with-param name="name" select="'passed'"/><xsl:with-param name="value" select="passed"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="boolean"><xsl:with-param name="name" select="'notrun'"/><xsl:with-param name="value" select="notrun"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="boolean"><xsl:with-param name="name" select="'skipped'"/><xsl:with-param name="value" select="skipped"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="string"><xsl:with-param name="name" select="'expectedResult'"/><xsl:with-param name="value" select="expectedResult"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="string"><xsl:with-param name="name" select="'run'"/><xsl:with-param name="value" select="run"/></xsl:call-template>
        <xsl:text>,"parameters":[</xsl:text>
        <xsl:for-each select="parameters">
            <xsl:if test="position() &gt; 1">,</xsl:if>
            <xsl:text>{</xsl:text>
            <xsl:call-template name="string"><xsl:with-param name="name" select="'key'"/><xsl:with-param name="value" select="key"/></xsl:call-template>
            <xsl:text>,</xsl:text>
            <xsl:call-template name="string"><xsl:with-param name="name" select="'identifier'"/><xsl:with-param name="value" select="identifier"/></xsl:call-template>
            <xsl:text>,</xsl:text>
            <xsl:call-template name="string"><xsl:with-param name="name" select="'value'"/><xsl:with-param name="value" select="value"/></xsl:call-template>
            <xsl:text>}</xsl:text>
        </xsl:for-each>
        <xsl:text>],</xsl:text>
        <xsl:call-template name="string"><xsl:with-param name="name" select="'originalName'"/><xsl:with-param name="value" select="originalName"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="string"><xsl:with-param name="name" select="'originalDescription'"/><xsl:with-param name="value" select="originalDescription"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="string"><xsl:with-param name="name" select="'originalExpectedResult'"/><xsl:with-param name="value" select="originalExpectedResult"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="string"><xsl:with-param name="name" select="'executedBy'"/><xsl:with-param name="value" select="executedBy"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="string"><xsl:with-param name="name" select="'executedByUrl'"/><xsl:with-param name="value" select="executedByUrl"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="string"><xsl:with-param name="name" select="'descriptionHtml'"/><xsl:with-param name="value" select="descriptionHtml"/></xsl:call-template>
        <xsl:text>,</xsl:text>
        <xsl:call-template name="string"><xsl:with-param name="name" select="'expectedResultHtml'"/><xsl:with-param name="value" select="expectedResultHtml"/></xsl:call-template>
        <xsl:text>}</xsl:text>
    </xsl:template>

    <!-- "name":"text", or "name":null when the element is missing. -->
    <xsl:template name="string">
        <xsl:param name="name"/>
        <xsl:param name="value"/>
        <xsl:value-of select="concat('&quot;', $name, '&quot;:')"/>
        <xsl:choose>
            <xsl:when test="$value">
                <xsl:call-template name="quoted">
                    <xsl:with-param name="text" select="string($value)"/>
                </xsl:call-template>
            </xsl:when>
            <xsl:otherwise>null</xsl:otherwise>
        </xsl:choose>
    </xsl:template>

    <!-- "name":["text", ...] -->
    <xsl:template name="strings">
        <xsl:param name="name"/>
        <xsl:param name="values"/>
        <xsl:value-of select="concat('&quot;', $name, '&quot;:[')"/>
        <xsl:for-each select="$values">
            <xsl:if test="position() &gt; 1">,</xsl:if>
            <xsl:call-template name="quoted">
                <xsl:with-param name="text" select="string(.)"/>
            </xsl:call-template>
        </xsl:for-each>
        <xsl:text>]</xsl:text>
    </xsl:template>

    <!-- "name":true or false, or "name":null when the element is missing. -->
    <xsl:template name="boolean">
        <xsl:param name="name"/>
        <xsl:param name="value"/>
        <xsl:value-of select="concat('&quot;', $name, '&quot;:')"/>
        <xsl:choose>
            <xsl:when test="string($value) = 'true'">true</xsl:when>
            <xsl:when test="string($value) = 'false'">false</xsl:when>
            <xsl:otherwise>null</xsl:otherwise>
        </xsl:choose>
    </xsl:template>

    <!-- "name":number, or "name":null when the element is missing. -->
    <xsl:template name="number">
        <xsl:param name="name"/>
        <xsl:param name="value"/>
        <xsl:value-of select="concat('&quot;', $name, '&quot;:')"/>
        <xsl:choose>
            <xsl:when test="string(number($value)) != 'NaN'"><xsl:value-of select="normalize-space($value)"/></xsl:when>
            <xsl:otherwise>null</xsl:otherwise>
        </xsl:choose>
    </xsl:template>

    <!-- A JSON string: quotes around, with backslash, quote, newline, carriage return and tab escaped. -->
    <xsl:template name="quoted">
        <xsl:param name="text"/>
        <xsl:text>"</xsl:text>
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
        <xsl:text>"</xsl:text>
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
