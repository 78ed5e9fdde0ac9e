// Stand-in for the host's field manager, written from this project's calls.
package standin.fields;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraDurationUtils;

import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import standin.core.HostStore;

/**
 * The system fields (those of IssueFieldConstants) and the custom fields of the data file. Every
 * system field but time tracking, attachment and comment is navigable; every one but time
 * tracking, linked issues and sub-tasks is searchable.
 */
public class HostFieldManager implements FieldManager
{
    private static final Set<String> NOT_NAVIGABLE = Set.of("timetracking", "attachment", "comment");

    private static final Set<String> NOT_SEARCHABLE = Set.of("timetracking", "issuelinks", "subtasks");

    private static final java.time.format.DateTimeFormatter DUE_DATE_FORMAT =
            java.time.format.DateTimeFormatter.ofPattern("dd/MMM/yy", Locale.getDefault());

    private final HostStore store;

    private final CustomFieldManager customFieldManager;

    private final PermissionManager permissionManager;

    private final DateTimeFormatter dateTimeFormatter;

    private final JiraDurationUtils jiraDurationUtils;

    private final Map<String, HostSystemField> systemFields = new LinkedHashMap<>();

    public HostFieldManager(HostStore store, CustomFieldManager customFieldManager, PermissionManager permissionManager,
            DateTimeFormatter dateTimeFormatter, JiraDurationUtils jiraDurationUtils)
    {
        this.store = store;
        this.customFieldManager = customFieldManager;
        this.permissionManager = permissionManager;
        this.dateTimeFormatter = dateTimeFormatter;
        this.jiraDurationUtils = jiraDurationUtils;
        for (Map.Entry<String, String> idAndLabel : IssueFieldConstants.getFieldIdsToLabels().entrySet())
        {
            String id = idAndLabel.getKey();
            systemFields.put(id, NOT_NAVIGABLE.contains(id) ? new HostSystemField(id, idAndLabel.getValue())
                    : new HostNavigableSystemField(id, idAndLabel.getValue(), valueTextOf(id)));
        }
    }

    @Override
    public Field getField(String id)
    {
        if (id == null)
        {
            return null;
        }
        Field field = systemFields.get(id);
        return field != null ? field : customFieldManager.getCustomFieldObject(id);
    }

    @Override
    public boolean isCustomField(Field field)
    {
        return field instanceof CustomField;
    }

    @Override
    public Set<NavigableField> getNavigableFields()
    {
        Set<NavigableField> fields = getNavigableSystemFields();
        fields.addAll(customFieldManager.getCustomFieldObjects());
        return fields;
    }

    @Override
    public Set<NavigableField> getAvailableNavigableFields(ApplicationUser user)
    {
        Set<NavigableField> fields = getNavigableSystemFields();
        // A custom field counts here when the user may browse any project of its context, or any
        // project at all when it has none. Field configurations are not consulted, unlike Jira,
        // which also leaves out fields that are hidden in every field layout the user can see.
        for (CustomField customField : customFieldManager.getCustomFieldObjects())
        {
            Collection<Long> projectIds = store.getCustomField(customField.getId()).getProjectIds();
            Stream<Project> projects = projectIds.isEmpty() ? store.getProjects().stream()
                    : projectIds.stream().map(store::getProject).filter(Objects::nonNull);
            if (projects.anyMatch(project -> permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user)))
            {
                fields.add(customField);
            }
        }
        return fields;
    }

    @Override
    public Set<Field> getSystemSearchableFields()
    {
        return systemFields.values().stream().filter(field -> !NOT_SEARCHABLE.contains(field.getId()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private Set<NavigableField> getNavigableSystemFields()
    {
        return systemFields.values().stream().filter(field -> field instanceof NavigableField)
                .map(field -> (NavigableField) field).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * How the column of the system field gives the text of an issue's value.
     */
    private Function<Issue, String> valueTextOf(String id)
    {
        switch (id)
        {
            case "issuekey":
                return Issue::getKey;
            case "project":
                return issue -> issue.getProjectObject() == null ? "" : issue.getProjectObject().getName();
            case "summary":
                return Issue::getSummary;
            case "issuetype":
                return issue -> nameOf(issue.getIssueType());
            case "status":
                return issue -> nameOf(issue.getStatus());
            case "priority":
                return issue -> nameOf(issue.getPriority());
            case "resolution":
                return issue -> issue.getResolution() == null ? "Unresolved" : issue.getResolution().getName();
            case "assignee":
                return issue -> issue.getAssignee() == null ? "Unassigned" : issue.getAssignee().getDisplayName();
            case "reporter":
                return issue -> issue.getReporter() == null ? "" : issue.getReporter().getDisplayName();
            case "created":
                return issue -> formatDateTime(issue.getCreated());
            case "updated":
                return issue -> formatDateTime(issue.getUpdated());
            case "resolutiondate":
                return issue -> formatDateTime(issue.getResolutionDate());
            // The due date uses a fixed pattern in the JVM's default locale and zone. Jira instead
            // takes the date picker format configured for the instance and the user's language and
            // time zone.
            case "duedate":
                return issue -> issue.getDueDate() == null ? ""
                        : DUE_DATE_FORMAT.format(issue.getDueDate().toInstant().atZone(ZoneId.systemDefault()));
            case "versions":
                return issue -> join(issue.getAffectedVersions(), Version::getName, ", ");
            case "fixVersions":
                return issue -> join(issue.getFixVersions(), Version::getName, ", ");
            case "components":
                return issue -> join(issue.getComponentObjects(), ProjectComponent::getName, ", ");
            case "labels":
                return issue -> join(issue.getLabels(), Label::getLabel, " ");
            case "environment":
                return Issue::getEnvironment;
            case "description":
                return Issue::getDescription;
            case "security":
                return issue -> issue.getSecurityLevelId() == null ? "" : store.getSecurityLevelName(issue.getSecurityLevelId());
            case "timeoriginalestimate":
                return issue -> jiraDurationUtils.getFormattedDuration(issue.getOriginalEstimate(), Locale.getDefault());
            case "timeestimate":
                return issue -> jiraDurationUtils.getFormattedDuration(issue.getEstimate(), Locale.getDefault());
            case "timespent":
                return issue -> jiraDurationUtils.getFormattedDuration(issue.getTimeSpent(), Locale.getDefault());
            case "subtasks":
                return issue -> join(issue.getSubTaskObjects(), Issue::getKey, ", ");
            case "issuelinks":
                return issue -> Stream.concat(
                        store.getOutwardLinks(issue.getId()).stream().map(IssueLink::getDestinationObject),
                        store.getInwardLinks(issue.getId()).stream().map(IssueLink::getSourceObject))
                        .filter(Objects::nonNull).map(Issue::getKey).distinct().collect(Collectors.joining(", "));
            default:
                throw new IllegalArgumentException("No column for the system field " + id);
        }
    }

    private static String nameOf(IssueConstant constant)
    {
        return constant == null ? "" : constant.getName();
    }

    private String formatDateTime(Date date)
    {
        return date == null ? "" : dateTimeFormatter.format(date);
    }

    private static <T> String join(Collection<T> values, Function<T, String> text, String separator)
    {
        return values == null ? "" : values.stream().map(text).filter(Objects::nonNull).collect(Collectors.joining(separator));
    }
}
