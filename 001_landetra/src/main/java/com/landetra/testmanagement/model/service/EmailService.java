package com.landetra.testmanagement.model.service;

import com.atlassian.jira.user.ApplicationUser;

import org.w3c.dom.Document;

/**
 * Interface for basic email service
 *
 */
public interface EmailService
{
	/**
	 * send mail for assignment
	 * @param recipient
	 * @param context
	 * @param single
	 */
	void sendMailForExecutionAssignment(ApplicationUser recipient, Document context, boolean single);
}
