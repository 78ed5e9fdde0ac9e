// Stand-in for the host's issue field constants, written from this project's calls.
package com.atlassian.jira.issue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The ids of the system fields and their names.
 */
public class IssueFieldConstants
{
    private static final Map<String, String> FIELD_IDS_TO_LABELS = createFieldIdsToLabels();

    private IssueFieldConstants()
    {
    }

    /**
     * Every system field id with the field's name, in the order the host shows them.
     */
    public static Map<String, String> getFieldIdsToLabels()
    {
        return FIELD_IDS_TO_LABELS;
    }

    /**
     * The names here are fixed English text, whereas the host takes its field names from i18n keys
     * and shows them in the user's language.
     */
    private static Map<String, String> createFieldIdsToLabels()
    {
        Map<String, String> labels = new LinkedHashMap<>();
        labels.put("issuekey", "Key");
        labels.put("project", "Project");
        labels.put("summary", "Summary");
        labels.put("issuetype", "Issue Type");
        labels.put("status", "Status");
        labels.put("priority", "Priority");
        labels.put("resolution", "Resolution");
        labels.put("assignee", "Assignee");
        labels.put("reporter", "Reporter");
        labels.put("created", "Created");
        labels.put("updated", "Updated");
        labels.put("resolutiondate", "Resolved");
        labels.put("duedate", "Due Date");
        labels.put("versions", "Affects Version/s");
        labels.put("fixVersions", "Fix Version/s");
        labels.put("components", "Component/s");
        labels.put("labels", "Labels");
        labels.put("environment", "Environment");
        labels.put("description", "Description");
        labels.put("security", "Security Level");
        labels.put("timetracking", "Time Tracking");
        labels.put("timeoriginalestimate", "Original Estimate");
        labels.put("timeestimate", "Remaining Estimate");
        labels.put("timespent", "Time Spent");
        labels.put("attachment", "Attachment");
        labels.put("comment", "Comment");
        labels.put("issuelinks", "Linked Issues");
        labels.put("subtasks", "Sub-Tasks");
        return Collections.unmodifiableMap(labels);
    }
}
