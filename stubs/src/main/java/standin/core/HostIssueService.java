// Stand-in for the host's issue service, written from this project's calls.
package standin.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

/**
 * Validates the input for a new issue against the store (permission, project, type, summary,
 * priority, status, users, custom fields) and creates it through the issue manager.
 */
public class HostIssueService implements IssueService
{
    /** The field id under which the labels come. */
    public static final String LABELS = "labels";

    private final HostStore store;

    private final PermissionManager permissionManager;

    private final IssueManager issueManager;

    public HostIssueService(HostStore store, PermissionManager permissionManager, IssueManager issueManager)
    {
        this.store = store;
        this.permissionManager = permissionManager;
        this.issueManager = issueManager;
    }

    @Override
    public IssueInputParameters newIssueInputParameters()
    {
        return new HostIssueInputParameters();
    }

    @Override
    public CreateValidationResult validateCreate(ApplicationUser user, IssueInputParameters parameters)
    {
        HostErrorCollection errors = new HostErrorCollection();
        MutableIssue issue = store.newIssue();
        StoredIssue newIssue = (StoredIssue) issue;

        Project project = store.getProject(parameters.getProjectId());
        if (project == null)
        {
            errors.addError("pid", "The project with the id " + parameters.getProjectId() + " does not exist.");
            errors.addReason(ErrorCollection.Reason.VALIDATION_FAILED);
            return new CreateValidationResult(null, errors);
        }
        if (user == null || !permissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, project, user))
        {
            errors.addErrorMessage("You do not have the permission to create issues in this project.");
            errors.addReason(ErrorCollection.Reason.FORBIDDEN);
            return new CreateValidationResult(null, errors);
        }
        newIssue.setProjectObject(project);

        IssueType issueType = store.getIssueType(parameters.getIssueTypeId());
        if (issueType == null || !project.getIssueTypes().contains(issueType))
        {
            errors.addError("issuetype", "The issue type selected is invalid.");
        }
        else
        {
            newIssue.setIssueTypeObject(issueType);
        }

        if (parameters.getSummary() == null || parameters.getSummary().trim().isEmpty())
        {
            errors.addError("summary", "You must specify a summary of the issue.");
        }
        else if (parameters.getSummary().length() > 255)
        {
            errors.addError("summary", "The summary must be less than 255 characters.");
        }
        else
        {
            newIssue.setSummary(parameters.getSummary());
        }
        newIssue.setDescription(parameters.getDescription());

        if (parameters.getPriorityId() != null)
        {
            if (store.getPriority(parameters.getPriorityId()) == null)
            {
                errors.addError("priority", "The priority selected is invalid.");
            }
            else
            {
                newIssue.setPriorityId(parameters.getPriorityId());
            }
        }
        else if (!store.getPriorities().isEmpty())
        {
            // Without a given priority this stub takes the first stored priority, while Jira uses
            // the default priority configured for the project.
            newIssue.setPriorityId(store.getPriorities().get(0).getId());
        }

        if (parameters.getStatusId() != null)
        {
            if (store.getStatus(parameters.getStatusId()) == null)
            {
                errors.addError("status", "The status selected is invalid.");
            }
            else
            {
                newIssue.setStatusId(parameters.getStatusId());
            }
        }

        String reporterName = parameters.getReporterId() == null ? user.getName() : parameters.getReporterId();
        ApplicationUser reporter = store.getUserByName(reporterName);
        if (reporter == null)
        {
            errors.addError("reporter", "The reporter specified is not a user.");
        }
        else
        {
            newIssue.setReporter(reporter);
        }
        if (parameters.getAssigneeId() != null)
        {
            ApplicationUser assignee = store.getUserByName(parameters.getAssigneeId());
            if (assignee == null || !assignee.isActive())
            {
                errors.addError("assignee", "User '" + parameters.getAssigneeId() + "' cannot be assigned issues.");
            }
            else
            {
                newIssue.setAssignee(assignee);
            }
        }

        for (Map.Entry<String, String[]> entry : parameters.getActionParameters().entrySet())
        {
            setCustomFieldValue(newIssue, project, entry.getKey(), entry.getValue(), errors);
        }

        if (errors.hasAnyErrors())
        {
            errors.addReason(ErrorCollection.Reason.VALIDATION_FAILED);
        }
        // Unlike Jira, this stub consults no field configuration, so fields that Jira's field
        // configuration marks as required are not checked here.
        return new CreateValidationResult(issue, errors);
    }

    private void setCustomFieldValue(StoredIssue issue, Project project, String fieldId, String[] values, HostErrorCollection errors)
    {
        List<String> given = new ArrayList<>();
        for (String value : values)
        {
            if (value != null && !value.isEmpty())
            {
                given.add(value);
            }
        }
        if (LABELS.equals(fieldId))
        {
            for (String label : given)
            {
                if (label.contains(" "))
                {
                    errors.addError(LABELS, "The label '" + label + "' contains spaces, which is invalid.");
                    return;
                }
            }
            issue.setLabelNames(given);
            return;
        }
        StoredCustomField customField = store.getCustomField(fieldId);
        if (customField == null)
        {
            errors.addError(fieldId, "Field '" + fieldId + "' does not exist.");
            return;
        }
        if (!customField.getProjectIds().isEmpty() && !customField.getProjectIds().contains(project.getId()))
        {
            errors.addError(fieldId, "Field '" + customField.getName() + "' cannot be set in this project.");
            return;
        }
        if (given.isEmpty())
        {
            return;
        }
        List<String> stored = new ArrayList<>();
        for (String value : given)
        {
            if (customField.getOptions().isEmpty())
            {
                // A field without options keeps the text as given, with none of the conversion or
                // checks by field type that Jira's custom field types make.
                stored.add(value);
                continue;
            }
            StoredOption option = customField.getOptions().stream()
                .filter(candidate -> candidate.getValue().equals(value) || String.valueOf(candidate.getId()).equals(value))
                .findFirst().orElse(null);
            if (option == null)
            {
                errors.addError(fieldId, "Invalid value '" + value + "' passed for customfield '" + customField.getName() + "'.");
                return;
            }
            stored.add(option.getValue());
        }
        issue.setStoredCustomFieldValue(customField.getKey(), stored.size() == 1 ? stored.get(0) : stored);
    }

    @Override
    public IssueResult create(ApplicationUser user, CreateValidationResult createValidationResult)
    {
        if (!createValidationResult.isValid() || createValidationResult.getIssue() == null)
        {
            return new IssueResult(null, createValidationResult.getErrorCollection());
        }
        MutableIssue created = (MutableIssue) issueManager.createIssueObject(user, Map.of("issue", createValidationResult.getIssue()));
        return new IssueResult(created, new HostErrorCollection());
    }
}
