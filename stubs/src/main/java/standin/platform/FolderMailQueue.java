// Stand-in for the host's mail queue, writing each mail as a file under the host home, written from this project's calls.
package standin.platform;

import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.mail.Email;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.MailQueueItem;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sends no mail: writes each queued mail as a message file (headers, a blank line, the body, in
 * UTF-8) into the folder "mail" of the host home, named by the time of queuing and a running
 * number, e.g. mail/20240201-101500-123-1.eml.
 */
public class FolderMailQueue implements MailQueue
{
    /** The folder under the host home that takes the mails. */
    public static final String MAIL_FOLDER = "mail";

    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private final JiraHome jiraHome;

    private final AtomicLong sequence = new AtomicLong();

    public FolderMailQueue(JiraHome jiraHome)
    {
        this.jiraHome = jiraHome;
    }

    @Override
    public void addItem(MailQueueItem item)
    {
        Email email = item.getEmail();
        ZonedDateTime now = ZonedDateTime.now();
        StringBuilder message = new StringBuilder();
        message.append("Date: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(now)).append("\r\n");
        message.append("To: ").append(headerValue(email.getTo())).append("\r\n");
        message.append("Subject: ").append(headerValue(email.getSubject())).append("\r\n");
        message.append("MIME-Version: 1.0\r\n");
        message.append("Content-Type: ").append(email.getMimeType()).append("; charset=UTF-8\r\n");
        message.append("\r\n");
        message.append(email.getBody() == null ? "" : email.getBody());
        try
        {
            Path folder = jiraHome.getHome().toPath().resolve(MAIL_FOLDER);
            Files.createDirectories(folder);
            Path file = folder.resolve(FILE_TIME.format(now) + "-" + sequence.incrementAndGet() + ".eml");
            Files.write(file, message.toString().getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("The mail to " + email.getTo() + " could not be written.", e);
        }
    }

    /** A header value on one line. */
    private static String headerValue(String value)
    {
        return value == null ? "" : value.replaceAll("[\\r\\n]+", " ");
    }
}
