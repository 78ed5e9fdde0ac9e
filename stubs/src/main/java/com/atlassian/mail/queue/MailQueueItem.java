// Stand-in for the host's mail queue item, written from this project's calls.
package com.atlassian.mail.queue;

import com.atlassian.jira.mail.Email;

/**
 * A mail waiting in the mail queue: the e-mail with its rendered body.
 */
public interface MailQueueItem
{
    Email getEmail();
}
