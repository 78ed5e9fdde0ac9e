// Stand-in for the host's issue type screen scheme manager, written from this project's calls.
package standin.fields;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import standin.core.HostStore;

/**
 * Every project has one screen for every issue type and operation, with one tab: the system
 * fields that an issue screen shows, then the custom fields of the project.
 */
public class HostIssueTypeScreenSchemeManager implements IssueTypeScreenSchemeManager
{
    private static final List<String> SCREEN_SYSTEM_FIELDS = List.of("summary", "issuetype", "security", "priority",
            "duedate", "components", "versions", "fixVersions", "assignee", "reporter", "environment", "description",
            "timetracking", "attachment", "labels");

    private final CustomFieldManager customFieldManager;

    private final HostStore store;

    public HostIssueTypeScreenSchemeManager(CustomFieldManager customFieldManager, HostStore store)
    {
        this.customFieldManager = customFieldManager;
        this.store = store;
    }

    @Override
    public IssueTypeScreenScheme getIssueTypeScreenScheme(Project project)
    {
        if (project == null)
        {
            return null;
        }
        FieldScreenTab tab = () -> getScreenItems(project);
        FieldScreen screen = () -> List.of(tab);
        FieldScreenScheme fieldScreenScheme = issueOperation -> screen;
        return issueType -> fieldScreenScheme;
    }

    private List<FieldScreenLayoutItem> getScreenItems(Project project)
    {
        List<FieldScreenLayoutItem> items = new ArrayList<>();
        for (String fieldId : SCREEN_SYSTEM_FIELDS)
        {
            items.add(() -> fieldId);
        }
        // Any custom field whose project list is empty joins the screen of every project, and the
        // others join only their listed projects. The host works otherwise: a screen holds only
        // the fields that were placed on it, whatever their contexts.
        for (CustomField customField : customFieldManager.getCustomFieldObjects())
        {
            Collection<Long> projectIds = store.getCustomField(customField.getId()).getProjectIds();
            if (projectIds.isEmpty() || projectIds.contains(project.getId()))
            {
                String fieldId = customField.getId();
                items.add(() -> fieldId);
            }
        }
        return items;
    }
}
