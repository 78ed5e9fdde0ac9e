/*
 * Builds the data for a test-assignment notification email and renders it through a stored XSL
 * template. createExecutionAssignmentNotificationData collects the instance's base URL and display
 * name, the assigned user's details and profile link, and the execution and plan names.
 * createXMLForSchema marshals that object into a DOM document with JAXB. renderTemplate then loads
 * the template for a type from the service and passes it, with the document, to
 * EmailTemplateRenderer. Callers are expected to run these three steps in that order; the private
 * constructor leaves only the static methods.
 */
package com.landetra.testmanagement.model.objects.emailtemplate;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.userformat.UserFormats;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.ApplicationProperties;
import com.landetra.testmanagement.model.ao.EmailTemplate;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.model.objects.emailtemplate.xml.BasicEmail;
import com.landetra.testmanagement.model.objects.emailtemplate.xml.EmailUser;
import com.landetra.testmanagement.model.objects.emailtemplate.xml.TestAssignmentNotificationEmail;
import com.landetra.testmanagement.model.service.EmailTemplateService;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Helpers for email generation.
 */
public class EmailTemplateHelper {

    private EmailTemplateHelper()
    {}

    /**
     * Render an email template.
     */
    public static EmailTemplateRenderer.RenderContent renderTemplate(EmailTemplateService service,
                                                                  EmailTemplateType templateType, Document data)
    {
        // The stored text is handed over as is; when it is null or empty, the renderer falls back
        // to the type's default stylesheet resource.
        EmailTemplate template = service.getTemplate(templateType);
        EmailTemplateRenderer templateRenderer = new EmailTemplateRenderer(templateType, template.getText());
        // Data must be set before render(), because render wraps whatever document is held at that
        // moment.
        templateRenderer.setData(data);
        return templateRenderer.render();
    }

    /**
     * Create execution assignment notification data.
     */
    public static TestAssignmentNotificationEmail createExecutionAssignmentNotificationData(ApplicationUser user,
                                                                          ResultSummary resultSummary, String name)
    {
        // Starting from createBasicEmail copies the base URL and instance name into the
        // notification object through its constructor.
        final TestAssignmentNotificationEmail assignmentNotificationEmail =
                new TestAssignmentNotificationEmail(createBasicEmail());

        final UserFormats userFormats = ComponentAccessor
                .getOSGiComponentInstanceOfType(UserFormats.class);

        EmailUser emailUser = new EmailUser();
        emailUser.setDisplayName(user.getDisplayName());
        emailUser.setUsername(user.getUsername());
        // The link comes from the "profileLink" user formatter, so it follows that formatter's
        // markup for the user key.
        emailUser.setLink(createUserLink(userFormats, user));
        assignmentNotificationEmail.setAssignedUser(emailUser);

        // The execution name is read from the result summary, while the plan name comes from the
        // separate argument.
        assignmentNotificationEmail.setExecutionName(resultSummary.getName());
        assignmentNotificationEmail.setPlanName(name);

        return assignmentNotificationEmail;
    }

    private static BasicEmail createBasicEmail()
    {
        ApplicationProperties applicationProperties = ComponentAccessor
                .getOSGiComponentInstanceOfType(ApplicationProperties.class);

        // The base URL and display name become the baseUrl and instanceName elements available to
        // every template.
        return new BasicEmail(applicationProperties.getBaseUrl(), applicationProperties.getDisplayName());
    }

    /**
     * Create the xml data for the schema.
     */
    public static Document createXMLForSchema(TestAssignmentNotificationEmail data)
    {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();

            // The context is bound to the subclass, so the marshalled "result" root holds both the
            // inherited fields and the assignment fields.
            JAXBContext context = JAXBContext.newInstance(TestAssignmentNotificationEmail.class);
            Marshaller marshaller = context.createMarshaller();
            marshaller.marshal(data, doc);
            return doc;
        } catch (Exception e) {
            // Any failure while creating the builder or marshalling produces null here instead of
            // an exception.
            return null;
        }
    }

    private static String createUserLink(UserFormats userFormats, ApplicationUser user)
    {
        return userFormats.formatter("profileLink").formatUserkey(user.getKey(), "email");
    }
}
