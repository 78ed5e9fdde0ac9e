// Stand-in for the host's issue factory, written from this project's calls.
package standin.core;

import org.apache.lucene.document.Document;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.MutableIssue;

public class HostIssueFactory implements IssueFactory
{
    /** The index document field that holds the issue id. */
    public static final String ISSUE_ID_FIELD = "issue_id";

    /** The index document field that holds the issue key. */
    public static final String ISSUE_KEY_FIELD = "key";

    private final HostStore store;

    public HostIssueFactory(HostStore store)
    {
        this.store = store;
    }

    @Override
    public MutableIssue getIssue()
    {
        return store.newIssue();
    }

    /** The stored issue whose id (field issue_id) or else key (field key) the document holds. */
    @Override
    public Issue getIssue(Document issueDocument)
    {
        String id = issueDocument.get(ISSUE_ID_FIELD);
        if (id != null)
        {
            return store.getIssue(Long.valueOf(id));
        }
        return store.getIssueByKey(issueDocument.get(ISSUE_KEY_FIELD));
    }
}
