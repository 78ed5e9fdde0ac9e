package com.landetra.testmanagement.model.service;

import com.atlassian.jira.mail.Email;
import com.atlassian.jira.mail.builder.EmailBuilder;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.mail.queue.MailQueue;
import com.landetra.testmanagement.model.objects.emailtemplate.EmailTemplateHelper;
import com.landetra.testmanagement.model.objects.emailtemplate.EmailTemplateRenderer;
import com.landetra.testmanagement.model.objects.emailtemplate.EmailTemplateType;

import java.util.HashMap;
import java.util.Map;

import javax.mail.MessagingException;

import org.w3c.dom.Document;

/**
 * service for email management
 *
 */
public class EmailServiceImpl implements EmailService
{
	//properties
	private MailQueue _mailQueue;
	private EmailTemplateService _emailTemplateService;

	/**
	 * constructor
	 * @param mailQueue
	 * @param emailTemplateService
	 */
	public EmailServiceImpl(MailQueue mailQueue, EmailTemplateService emailTemplateService) {
		_mailQueue = mailQueue;
		_emailTemplateService = emailTemplateService;
	}

	/**
	 * send mail for a assignment
	 * @param recipient
	 * @param context
	 */
	@Override
	public void sendMailForExecutionAssignment(ApplicationUser recipient, Document context, boolean single) {
		//choose template
		EmailTemplateType templateType = null;
		// A single assignment uses its own template; every other call uses the general assignment
		// notification template.
		if(single) {
			templateType = EmailTemplateType.SINGLE_ASSIGNMENT_NOTIFICATION;
		}
		else {
			templateType = EmailTemplateType.ASSIGNMENT_NOTIFICATION;
		}

		//render content for this assignment
		EmailTemplateRenderer.RenderContent renderContent = EmailTemplateHelper.renderTemplate(_emailTemplateService, templateType, context);
		// If rendering fails, the method returns without queuing a mail and without telling the
		// caller.
		if (renderContent.getError() != null) {
			return;
		}

		//prepare parameters
		Map<String, Object> params = new HashMap<>();
		// The "content" entry is added later, in createAndAddEmail, because its value depends on
		// whether the recipient wants HTML or text.
		params.put("user", recipient);
		params.put("title", templateType.getI18nTitle());

		//try to send emails
		try {
			//send only to active users
			if(recipient!=null && recipient.isActive()) {
				//create and store item
				createAndAddEmail(recipient, templateType, renderContent, params);
			}
		} catch (MessagingException e) {
			throw new IllegalStateException("Could not queue assignment notification mail", e);
		}
	}

	/**
	 * put the email into the queue
	 * @param recipient
	 * @param templateType
	 * @param renderContent
	 * @param params
	 * @throws MessagingException
	 */
	private void createAndAddEmail(ApplicationUser recipient, EmailTemplateType templateType, EmailTemplateRenderer.RenderContent renderContent, Map<String, Object> params) throws MessagingException {
		//build mail
		NotificationRecipient notificationRecipient = new NotificationRecipient(recipient);
		// NotificationRecipient supplies both the address and the HTML-or-text preference that the
		// branch below depends on.
		Email email = new Email(notificationRecipient.getEmail());
		String bodyTemplate;
		// The body template and the rendered message must come from the same format. Otherwise an
		// HTML template would be filled with plain text, or the other way round.
		if (notificationRecipient.isHtml()) {
			bodyTemplate = templateType.getBodyHtmlTemplatePath();
			params.put("content", renderContent.getMessageHtml());
		} else {
			bodyTemplate = templateType.getBodyTextTemplatePath();
			params.put("content", renderContent.getMessageText());
		}

		//create a builder and fill it
		EmailBuilder builder = new EmailBuilder(email,notificationRecipient)
			.withBodyFromFile(bodyTemplate)
			.withSubject(renderContent.getSubject())
			.addParameters(params);

		//add item to the queue
		_mailQueue.addItem(builder.renderNowAsQueueItem());
	}
}
