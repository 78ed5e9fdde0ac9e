// Stand-in for the host's issue input parameters, written from this project's calls.
package standin.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.atlassian.jira.issue.IssueInputParameters;

/** The field values for a new issue; the custom field values by field id (and "labels"). */
public class HostIssueInputParameters implements IssueInputParameters
{
    private Long projectId;

    private String issueTypeId;

    private String summary;

    private String description;

    private String reporterId;

    private String assigneeId;

    private String priorityId;

    private String statusId;

    private final Map<String, String[]> actionParameters = new LinkedHashMap<>();

    @Override
    public IssueInputParameters setProjectId(Long projectId)
    {
        this.projectId = projectId;
        return this;
    }

    @Override
    public IssueInputParameters setIssueTypeId(String issueTypeId)
    {
        this.issueTypeId = issueTypeId;
        return this;
    }

    @Override
    public IssueInputParameters setSummary(String summary)
    {
        this.summary = summary;
        return this;
    }

    @Override
    public IssueInputParameters setDescription(String description)
    {
        this.description = description;
        return this;
    }

    @Override
    public IssueInputParameters setReporterId(String reporterName)
    {
        this.reporterId = reporterName;
        return this;
    }

    @Override
    public IssueInputParameters setAssigneeId(String assigneeName)
    {
        this.assigneeId = assigneeName;
        return this;
    }

    @Override
    public IssueInputParameters setPriorityId(String priorityId)
    {
        this.priorityId = priorityId;
        return this;
    }

    @Override
    public IssueInputParameters setStatusId(String statusId)
    {
        this.statusId = statusId;
        return this;
    }

    @Override
    public IssueInputParameters addCustomFieldValue(String fieldId, String... values)
    {
        actionParameters.put(fieldId, values == null ? new String[0] : values.clone());
        return this;
    }

    @Override
    public Long getProjectId()
    {
        return projectId;
    }

    @Override
    public String getIssueTypeId()
    {
        return issueTypeId;
    }

    @Override
    public String getSummary()
    {
        return summary;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public String getReporterId()
    {
        return reporterId;
    }

    @Override
    public String getAssigneeId()
    {
        return assigneeId;
    }

    @Override
    public String getPriorityId()
    {
        return priorityId;
    }

    @Override
    public String getStatusId()
    {
        return statusId;
    }

    /**
     * Holds only the values given through addCustomFieldValue. Project, type, summary and the
     * other fields set above stay in their own fields and are absent from this map, unlike the
     * host's implementation, which keeps every field in its action parameters.
     */
    @Override
    public Map<String, String[]> getActionParameters()
    {
        return Collections.unmodifiableMap(actionParameters);
    }
}
