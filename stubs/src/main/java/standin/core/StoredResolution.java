// Stand-in for the host's stored resolution, written from this project's calls.
package standin.core;

import com.atlassian.jira.issue.resolution.Resolution;

public class StoredResolution extends StoredIssueConstant implements Resolution
{
}
