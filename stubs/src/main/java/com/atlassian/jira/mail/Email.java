// Stand-in for the host's e-mail, written from this project's calls.
package com.atlassian.jira.mail;

/**
 * An e-mail to one address: its subject, body and body type, filled in by the e-mail builder.
 */
public class Email
{
    private final String to;

    private String subject;

    private String body;

    private String mimeType = "text/plain";

    public Email(String to)
    {
        this.to = to;
    }

    public String getTo()
    {
        return to;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public String getBody()
    {
        return body;
    }

    public void setBody(String body)
    {
        this.body = body;
    }

    /** text/html or text/plain. */
    public String getMimeType()
    {
        return mimeType;
    }

    public void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }
}
