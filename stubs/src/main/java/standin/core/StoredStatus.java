// Stand-in for the host's stored status, written from this project's calls.
package standin.core;

import org.apache.commons.lang3.StringEscapeUtils;

import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;

public class StoredStatus extends StoredIssueConstant implements Status
{
    /** The key of the status category. */
    private String statusCategory;

    @Override
    public StatusCategory getStatusCategory()
    {
        return store.getStatusCategory(statusCategory);
    }

    @Override
    public String getIconUrlHtml()
    {
        String url = getIconUrl();
        return url == null ? "" : StringEscapeUtils.escapeHtml4(url);
    }
}
