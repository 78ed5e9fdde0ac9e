/*
 * Checks how EmailTemplateHelper renders the assignment notifications' subject, HTML body and text
 * body from the mail data turned into XML. The template service decides which stylesheet is used:
 * the type's default, or one saved for that type. The cases cover the default output and its
 * escaping, a saved stylesheet that replaces the default only for its own type until it is reset,
 * and a broken stylesheet that yields an error and three empty parts. The template is reset after
 * each test, so a template saved by one case is gone before the next one runs.
 */
package com.landetra.testmanagement.model.objects.emailtemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.ApplicationProperties;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.model.service.EmailTemplateService;

import standin.StandInHost;
import standin.host.PluginContainer;

/**
 * The assignment notification's subject and bodies, rendered from the mail's data XML with the
 * type's default template (emailtemplates/.../text.xsl) or with the one saved on the admin page.
 */
class EmailTemplateHelperTest
{
    private final PluginContainer container = StandInHost.forTests();

    private final EmailTemplateService service = container.getComponent(EmailTemplateService.class);

    @AfterEach
    void resetTemplates()
    {
        service.resetTemplate(EmailTemplateType.ASSIGNMENT_NOTIFICATION);
    }

    @Test
    void defaultTemplateRendersTheAssignment()
    {
        // Reset first, so the default template is used no matter what state the service started
        // in.
        service.resetTemplate(EmailTemplateType.ASSIGNMENT_NOTIFICATION);

        EmailTemplateRenderer.RenderContent content = EmailTemplateHelper.renderTemplate(service, EmailTemplateType.ASSIGNMENT_NOTIFICATION, data());

        ApplicationProperties properties = container.getComponent(ApplicationProperties.class);
        String instance = properties.getDisplayName();
        assertNull(content.getError());
        // The subject puts the instance's display name in brackets and keeps the run name's angle
        // brackets unescaped.
        assertEquals("[" + instance + "] Execution assigned: Nightly <run> (Release plan)", content.getSubject());
        // In the HTML body, the same name is escaped as &lt;run&gt; inside a strong element.
        assertTrue(content.getMessageHtml().contains("<strong>Nightly &lt;run&gt;</strong>"), content.getMessageHtml());
        assertTrue(content.getMessageHtml().contains(">Tess Tester</a>") && content.getMessageHtml().contains("<a href=\"" + properties.getBaseUrl() + "\">"),
                content.getMessageHtml());
        // The text body is plain text: unescaped names, the assignee's display and user name, then
        // the instance name and base URL, each line ending in \n.
        assertEquals("The execution \"Nightly <run>\" of the test plan \"Release plan\" has been assigned to Tess Tester (tester).\n\n"
                + instance + ": " + properties.getBaseUrl() + "\n", content.getMessageText());
    }

    @Test
    void savedTemplateReplacesTheDefaultUntilReset()
    {
        // The saved stylesheet writes text only when the forSubject parameter is 'yes' and
        // otherwise writes nothing.
        service.saveTemplate(EmailTemplateType.ASSIGNMENT_NOTIFICATION, "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:output method=\"text\"/><xsl:param name=\"forSubject\"/><xsl:template match=\"/\">"
                + "<xsl:if test=\"$forSubject = 'yes'\">To do: <xsl:value-of select=\"result/planName\"/></xsl:if></xsl:template></xsl:stylesheet>");

        EmailTemplateRenderer.RenderContent content = EmailTemplateHelper.renderTemplate(service, EmailTemplateType.ASSIGNMENT_NOTIFICATION, data());
        assertEquals("To do: Release plan", content.getSubject());
        // The bodies come from the same stylesheet, but only the forSubject 'yes' branch prints
        // anything, so the text body is empty.
        assertEquals("", content.getMessageText());
        // The saved template belongs to ASSIGNMENT_NOTIFICATION only; the single-assignment type
        // still renders from its default.
        assertTrue(EmailTemplateHelper.renderTemplate(service, EmailTemplateType.SINGLE_ASSIGNMENT_NOTIFICATION, data()).getSubject().contains("] Test execution assigned: "));

        service.resetTemplate(EmailTemplateType.ASSIGNMENT_NOTIFICATION);
        // After a reset, the stored text is the empty string and rendering falls back to the
        // default template.
        assertEquals("", service.getTemplate(EmailTemplateType.ASSIGNMENT_NOTIFICATION).getText());
        assertTrue(EmailTemplateHelper.renderTemplate(service, EmailTemplateType.ASSIGNMENT_NOTIFICATION, data()).getSubject().contains("Execution assigned"));
    }

    @Test
    void brokenTemplateGivesAnErrorAndNoMail()
    {
        // The select expression ends in an unclosed parenthesis, so it is not valid XPath.
        service.saveTemplate(EmailTemplateType.ASSIGNMENT_NOTIFICATION, "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:template match=\"/\"><xsl:value-of select=\"result/planName(\"/></xsl:template></xsl:stylesheet>");

        EmailTemplateRenderer.RenderContent content = EmailTemplateHelper.renderTemplate(service, EmailTemplateType.ASSIGNMENT_NOTIFICATION, data());

        assertNotNull(content.getError());
        // All three parts are empty strings, not null; concatenating a null would give text
        // containing "null" and fail this check.
        assertEquals("", content.getSubject() + content.getMessageHtml() + content.getMessageText());
    }

    /** The notification data of an execution assigned to the tester, as XML. */
    private Document data()
    {
        // A new execution row named with angle brackets, so the escaping in the HTML body can be
        // checked.
        ResultSummary execution = container.getComponent(ActiveObjects.class).create(ResultSummary.class);
        execution.setName("Nightly <run>");
        execution.save();
        ApplicationUser tester = container.getStore().getUserByName("tester");
        // Builds the assignment data for the tester, this execution and the plan name "Release
        // plan", then turns it into the XML document the templates read.
        return EmailTemplateHelper.createXMLForSchema(EmailTemplateHelper.createExecutionAssignmentNotificationData(tester, execution, "Release plan"));
    }
}
