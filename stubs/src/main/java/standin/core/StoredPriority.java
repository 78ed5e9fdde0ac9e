// Stand-in for the host's stored priority, written from this project's calls.
package standin.core;

import org.apache.commons.lang3.StringEscapeUtils;

import com.atlassian.jira.issue.priority.Priority;

public class StoredPriority extends StoredIssueConstant implements Priority
{
    private String statusColor;

    @Override
    public String getStatusColor()
    {
        return statusColor;
    }

    @Override
    public String getIconUrlHtml()
    {
        String url = getIconUrl();
        return url == null ? "" : StringEscapeUtils.escapeHtml4(url);
    }
}
