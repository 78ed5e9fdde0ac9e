// Stand-in for the host's e-mail builder, written from this project's calls.
package com.atlassian.jira.mail.builder;

import com.atlassian.jira.mail.Email;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.mail.queue.MailQueueItem;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import standin.HostContainer;

/**
 * Builds an e-mail for a recipient: the body is the given Velocity template from the classpath,
 * rendered with the given parameters by the host's template renderer; the body type follows the
 * recipient's mail format.
 */
public class EmailBuilder
{
    private final Email email;

    private final NotificationRecipient recipient;

    private final Map<String, Object> parameters = new HashMap<>();

    private String bodyTemplate;

    private String subject;

    public EmailBuilder(Email email, NotificationRecipient recipient)
    {
        this.email = email;
        this.recipient = recipient;
    }

    /** The classpath path of the body's Velocity template. */
    public EmailBuilder withBodyFromFile(String templatePath)
    {
        this.bodyTemplate = templatePath;
        return this;
    }

    public EmailBuilder withSubject(String subject)
    {
        this.subject = subject;
        return this;
    }

    public EmailBuilder addParameters(Map<String, Object> parameters)
    {
        this.parameters.putAll(parameters);
        return this;
    }

    /**
     * Renders the body now and gives the finished e-mail as a mail queue item.
     *
     * @throws IllegalStateException when no body template was given
     */
    public MailQueueItem renderNowAsQueueItem()
    {
        if (bodyTemplate == null)
        {
            throw new IllegalStateException("The e-mail has no body template.");
        }
        StringWriter body = new StringWriter();
        try
        {
            HostContainer.get(TemplateRenderer.class).render(bodyTemplate, new HashMap<>(parameters), body);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        email.setSubject(subject);
        email.setBody(body.toString());
        email.setMimeType(recipient.isHtml() ? "text/html" : "text/plain");
        return () -> email;
    }
}
