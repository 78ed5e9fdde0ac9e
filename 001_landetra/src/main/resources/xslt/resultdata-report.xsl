<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns the report of one execution (ResultDataSummary: result with its tests, their steps and
  parameters) into the HTML report: the execution's result, dates, components and versions, then
  per test its result, its issue's status, who ran it, its description and issue links, and its
  steps (description, expected result, result, who ran it and when).
  ResultSummaryReportServiceImpl passes the labels in the user's language (intl* parameters);
  without them the English defaults below are shown.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

    <xsl:output method="html" encoding="UTF-8" indent="yes"/>

    <xsl:param name="intlTest" select="'Test'"/>
    <xsl:param name="intlDescription" select="'Description'"/>
    <xsl:param name="intlExecutionResult" select="'Execution Result'"/>
    <xsl:param name="intlStatus" select="'Status'"/>
    <xsl:param name="intlExecutedBy" select="'Executed by'"/>
    <xsl:param name="intlCompleted" select="'Completed'"/>
    <xsl:param name="intlIssueLinks" select="'Issue Links'"/>
    <xsl:param name="intlCreated" select="'Created'"/>
    <xsl:param name="intlStarted" select="'Started'"/>
    <xsl:param name="intlPassed" select="'Passed'"/>
    <xsl:param name="intlFailed" select="'Failed'"/>
    <xsl:param name="intlNotRun" select="'Not run'"/>
    <xsl:param name="intlRunning" select="'Running'"/>
    <xsl:param name="intlAborted" select="'Aborted'"/>
    <xsl:param name="intlSkipped" select="'Skipped'"/>
    <xsl:param name="intlNoTestStepsDefined" select="'No test steps defined'"/>
    <xsl:param name="intlComponents" select="'Components'"/>
    <xsl:param name="intlVersions" select="'Versions'"/>
    <xsl:param name="intlNone" select="'None'"/>
    <xsl:param name="intlDeleted" select="'Deleted'"/>

    <xsl:template match="/">
        <xsl:apply-templates select="result"/>
    </xsl:template>

    <xsl:template match="result">
        <div class="resultdata-report">
            <h2>
                <xsl:value-of select="name"/>
                <xsl:if test="deleted = 'true'">
                    <xsl:value-of select="concat(' (', $intlDeleted, ')')"/>
                </xsl:if>
            </h2>
            <xsl:if test="string(description) != ''">
                <p><xsl:value-of select="description"/></p>
            </xsl:if>
            <table>
                <tr>
                    <th align="left"><xsl:value-of select="$intlExecutionResult"/></th>
                    <td>
                        <xsl:choose>
                            <xsl:when test="passed = 'true'"><xsl:value-of select="$intlPassed"/></xsl:when>
                            <xsl:when test="failed = 'true'"><xsl:value-of select="$intlFailed"/></xsl:when>
                            <xsl:when test="running = 'true'"><xsl:value-of select="$intlRunning"/></xsl:when>
                            <xsl:when test="aborted = 'true'"><xsl:value-of select="$intlAborted"/></xsl:when>
                            <xsl:when test="notrun = 'true'"><xsl:value-of select="$intlNotRun"/></xsl:when>
                        </xsl:choose>
                    </td>
                </tr>
                <tr>
                    <th align="left"><xsl:value-of select="$intlCreated"/></th>
                    <td><xsl:call-template name="date"><xsl:with-param name="value" select="created"/></xsl:call-template></td>
                </tr>
                <tr>
                    <th align="left"><xsl:value-of select="$intlStarted"/></th>
                    <td><xsl:call-template name="date"><xsl:with-param name="value" select="started"/></xsl:call-template></td>
                </tr>
                <tr>
                    <th align="left"><xsl:value-of select="$intlCompleted"/></th>
                    <td><xsl:call-template name="date"><xsl:with-param name="value" select="finished"/></xsl:call-template></td>
                </tr>
                <tr>
                    <th align="left"><xsl:value-of select="$intlComponents"/></th>
                    <td><xsl:call-template name="list"><xsl:with-param name="items" select="components"/></xsl:call-template></td>
                </tr>
                <tr>
                    <th align="left"><xsl:value-of select="$intlVersions"/></th>
                    <td><xsl:call-template name="list"><xsl:with-param name="items" select="versions"/></xsl:call-template></td>
                </tr>
            </table>
            <xsl:apply-templates select="tests"/>
        </div>
    </xsl:template>

    <xsl:template match="tests">
        <div class="resultdata-report-test">
            <h3>
                <xsl:value-of select="concat($intlTest, ': ')"/>
                <xsl:choose>
                    <xsl:when test="string(issueUrl) != ''">
                        <a href="{issueUrl}"><xsl:value-of select="issueKey"/></a>
                    </xsl:when>
                    <xsl:otherwise>
                        <xsl:value-of select="issueKey"/>
                    </xsl:otherwise>
                </xsl:choose>
                <xsl:value-of select="concat(' ', name)"/>
            </h3>
            <xsl:if test="folders">
                <p>
                    <xsl:for-each select="folders">
                        <xsl:if test="position() &gt; 1"> / </xsl:if>
                        <xsl:value-of select="."/>
                    </xsl:for-each>
                </p>
            </xsl:if>
            <table>
                <tr>
                    <th align="left"><xsl:value-of select="$intlExecutionResult"/></th>
                    <td>
                        <xsl:call-template name="state"/>
                        <xsl:if test="string(failureMessage) != ''">
                            <xsl:value-of select="concat(': ', failureMessage)"/>
                        </xsl:if>
                    </td>
                </tr>
                <tr>
                    <th align="left"><xsl:value-of select="$intlStatus"/></th>
                    <td>
                        <xsl:value-of select="issueStatus"/>
                        <xsl:if test="string(issueType) != ''">
                            <xsl:value-of select="concat(' (', issueType, ')')"/>
                        </xsl:if>
                    </td>
                </tr>
                <tr>
                    <th align="left"><xsl:value-of select="$intlExecutedBy"/></th>
                    <td><xsl:call-template name="user"/></td>
                </tr>
                <tr>
                    <th align="left"><xsl:value-of select="$intlCompleted"/></th>
                    <td><xsl:call-template name="date"><xsl:with-param name="value" select="finished"/></xsl:call-template></td>
                </tr>
                <tr>
                    <th align="left"><xsl:value-of select="$intlDescription"/></th>
                    <td>
                        <xsl:choose>
                            <xsl:when test="string(descriptionRendered) != ''">
                                <xsl:value-of select="descriptionRendered" disable-output-escaping="yes"/>
                            </xsl:when>
                            <xsl:otherwise>
                                <xsl:value-of select="description"/>
                            </xsl:otherwise>
                        </xsl:choose>
                    </td>
                </tr>
                <tr>
                    <th align="left"><xsl:value-of select="$intlIssueLinks"/></th>
                    <td>
                        <xsl:choose>
                            <xsl:when test="issueLinks/linkedIssues">
                                <xsl:for-each select="issueLinks">
                                    <div>
                                        <xsl:value-of select="concat(linkName, ': ')"/>
                                        <xsl:for-each select="linkedIssues">
                                            <xsl:if test="position() &gt; 1">, </xsl:if>
                                            <a href="{url}" title="{type}"><xsl:value-of select="key"/></a>
                                        </xsl:for-each>
                                    </div>
                                </xsl:for-each>
                            </xsl:when>
                            <xsl:otherwise>
                                <xsl:value-of select="$intlNone"/>
                            </xsl:otherwise>
                        </xsl:choose>
                    </td>
                </tr>
            </table>
            <xsl:choose>
                <xsl:when test="steps">
                    <table border="1" cellpadding="4" cellspacing="0">
                        <tr>
                            <th>#</th>
                            <th><xsl:value-of select="$intlTest"/></th>
                            <th><xsl:value-of select="$intlDescription"/></th>
                            <th><xsl:value-of select="$intlExecutionResult"/></th>
                            <th><xsl:value-of select="$intlExecutedBy"/></th>
                            <th><xsl:value-of select="$intlCompleted"/></th>
                        </tr>
                        <xsl:for-each select="steps">
                            <tr>
                                <td><xsl:value-of select="position()"/></td>
                                <td><xsl:value-of select="name"/></td>
                                <td>
                                    <div>
                                        <xsl:call-template name="html-or-text">
                                            <xsl:with-param name="html" select="descriptionHtml"/>
                                            <xsl:with-param name="text" select="description"/>
                                        </xsl:call-template>
                                    </div>
                                    <xsl:if test="string(expectedResult) != ''">
                                        <div>
                                            <xsl:call-template name="html-or-text">
                                                <xsl:with-param name="html" select="expectedResultHtml"/>
                                                <xsl:with-param name="text" select="expectedResult"/>
                                            </xsl:call-template>
                                        </div>
                                    </xsl:if>
                                </td>
                                <td>
                                    <xsl:call-template name="state"/>
                                    <xsl:if test="string(failureMessage) != ''">
                                        <xsl:value-of select="concat(': ', failureMessage)"/>
                                    </xsl:if>
                                </td>
                                <td><xsl:call-template name="user"/></td>
                                <td><xsl:call-template name="date"><xsl:with-param name="value" select="run"/></xsl:call-template></td>
                            </tr>
                        </xsl:for-each>
                    </table>
                </xsl:when>
                <xsl:otherwise>
                    <p><xsl:value-of select="$intlNoTestStepsDefined"/></p>
                </xsl:otherwise>
            </xsl:choose>
        </div>
    </xsl:template>

    <!-- The state of a test or step. -->
    <xsl:template name="state">
        <xsl:choose>
            <xsl:when test="passed = 'true'"><xsl:value-of select="$intlPassed"/></xsl:when>
            <xsl:when test="failed = 'true'"><xsl:value-of select="$intlFailed"/></xsl:when>
            <xsl:when test="skipped = 'true'"><xsl:value-of select="$intlSkipped"/></xsl:when>
            <xsl:when test="notrun = 'true'"><xsl:value-of select="$intlNotRun"/></xsl:when>
        </xsl:choose>
    </xsl:template>

    <!-- Who ran the test or step, linked to the user's profile when known. -->
    <xsl:template name="user">
        <xsl:choose>
            <xsl:when test="string(executedByUrl) != ''">
                <a href="{executedByUrl}"><xsl:value-of select="executedBy"/></a>
            </xsl:when>
            <xsl:otherwise>
                <xsl:value-of select="executedBy"/>
            </xsl:otherwise>
        </xsl:choose>
    </xsl:template>

    <!-- The rendered HTML when there is some, otherwise the plain text. -->
    <xsl:template name="html-or-text">
        <xsl:param name="html"/>
        <xsl:param name="text"/>
        <xsl:choose>
            <xsl:when test="string($html) != ''">
                <xsl:value-of select="$html" disable-output-escaping="yes"/>
            </xsl:when>
            <xsl:otherwise>
                <xsl:value-of select="$text"/>
            </xsl:otherwise>
        </xsl:choose>
    </xsl:template>

    <!-- The components or versions; the service writes the single entry "None" when there are none. -->
    <xsl:template name="list">
        <xsl:param name="items"/>
        <xsl:choose>
            <xsl:when test="not($items) or (count($items) = 1 and string($items) = 'None')">
                <xsl:value-of select="$intlNone"/>
            </xsl:when>
            <xsl:otherwise>
                <xsl:for-each select="$items">
                    <xsl:if test="position() &gt; 1">, </xsl:if>
                    <xsl:value-of select="."/>
                </xsl:for-each>
            </xsl:otherwise>
        </xsl:choose>
    </xsl:template>

    <!-- An XML date and time (2024-01-15T10:20:30.123+01:00) as 2024-01-15 10:20:30. -->
    <xsl:template name="date">
        <xsl:param name="value"/>
        <xsl:value-of select="translate(substring($value, 1, 19), 'T', ' ')"/>
    </xsl:template>

</xsl:stylesheet>
