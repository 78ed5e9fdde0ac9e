// Stand-in for the host's mail queue, written from this project's calls.
package com.atlassian.mail.queue;

/**
 * Takes the mails to send.
 */
public interface MailQueue
{
    void addItem(MailQueueItem item);
}
