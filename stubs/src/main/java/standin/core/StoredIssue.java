// Stand-in for the host's stored issue, written from this project's calls.
package standin.core;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import standin.HostContainer;

/**
 * An issue of the store. Its users are kept by user key, its constants by id, its components and
 * versions by id, its custom field values by field key (customfield_ID) as plain JSON values.
 */
public class StoredIssue implements MutableIssue
{
    private Long id;

    private String key;

    private Long projectId;

    private String summary;

    private String description;

    private String environment;

    /** The issue type id. */
    private String type;

    /** The status id. */
    private String status;

    /** The priority id. */
    private String priority;

    /** The resolution id. */
    private String resolution;

    /** The assignee's user key. */
    private String assignee;

    /** The reporter's user key. */
    private String reporter;

    private List<String> labels = new ArrayList<>();

    private List<Long> components = new ArrayList<>();

    private List<Long> fixVersions = new ArrayList<>();

    private List<Long> affectedVersions = new ArrayList<>();

    private Map<String, Object> customFieldValues = new LinkedHashMap<>();

    private Timestamp created;

    private Timestamp updated;

    private Timestamp dueDate;

    private Timestamp resolutionDate;

    /** The parent issue's id, for a sub-task. */
    private Long parent;

    private Long originalEstimate;

    private Long estimate;

    private Long timeSpent;

    private Long securityLevel;

    private List<StoredAttachment> attachments = new ArrayList<>();

    private List<StoredComment> comments = new ArrayList<>();

    private transient HostStore store;

    public StoredIssue()
    {
    }

    StoredIssue(HostStore hostStore)
    {
        this.store = hostStore;
    }

    void attach(HostStore hostStore)
    {
        this.store = hostStore;
        if (labels == null)
        {
            labels = new ArrayList<>();
        }
        if (components == null)
        {
            components = new ArrayList<>();
        }
        if (fixVersions == null)
        {
            fixVersions = new ArrayList<>();
        }
        if (affectedVersions == null)
        {
            affectedVersions = new ArrayList<>();
        }
        if (customFieldValues == null)
        {
            customFieldValues = new LinkedHashMap<>();
        }
        if (attachments == null)
        {
            attachments = new ArrayList<>();
        }
        if (comments == null)
        {
            comments = new ArrayList<>();
        }
        attachments.forEach(attachment -> attachment.attach(hostStore, id));
        comments.forEach(comment -> comment.attach(hostStore, id));
    }

    HostStore store()
    {
        return store;
    }

    @Override
    public Long getId()
    {
        return id;
    }

    void setId(Long id)
    {
        this.id = id;
    }

    @Override
    public String getKey()
    {
        return key;
    }

    void setKey(String key)
    {
        this.key = key;
    }

    @Override
    public Long getProjectId()
    {
        return projectId;
    }

    public void setProjectId(Long projectId)
    {
        this.projectId = projectId;
    }

    @Override
    public Project getProjectObject()
    {
        return projectId == null ? null : store.getProject(projectId);
    }

    @Override
    public void setProjectObject(Project project)
    {
        this.projectId = project == null ? null : project.getId();
    }

    @Override
    public String getSummary()
    {
        return summary;
    }

    /**
     * The setters here only change the stored field, whereas the host's issue also records each
     * change among its modified fields.
     */
    @Override
    public void setSummary(String summary)
    {
        this.summary = summary;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public void setDescription(String description)
    {
        this.description = description;
    }

    @Override
    public String getEnvironment()
    {
        return environment;
    }

    public String getIssueTypeId()
    {
        return type;
    }

    public void setIssueTypeId(String issueTypeId)
    {
        this.type = issueTypeId;
    }

    @Override
    public IssueType getIssueType()
    {
        return type == null ? null : store.getIssueType(type);
    }

    @Override
    public IssueType getIssueTypeObject()
    {
        return getIssueType();
    }

    @Override
    public void setIssueTypeObject(IssueType issueType)
    {
        this.type = issueType == null ? null : issueType.getId();
    }

    @Override
    public String getStatusId()
    {
        return status;
    }

    public void setStatusId(String statusId)
    {
        this.status = statusId;
    }

    @Override
    public Status getStatus()
    {
        return status == null ? null : store.getStatus(status);
    }

    @Override
    public Status getStatusObject()
    {
        return getStatus();
    }

    public String getPriorityId()
    {
        return priority;
    }

    public void setPriorityId(String priorityId)
    {
        this.priority = priorityId;
    }

    @Override
    public Priority getPriority()
    {
        return priority == null ? null : store.getPriority(priority);
    }

    @Override
    public Priority getPriorityObject()
    {
        return getPriority();
    }

    public String getResolutionId()
    {
        return resolution;
    }

    public void setResolutionId(String resolutionId)
    {
        this.resolution = resolutionId;
    }

    @Override
    public Resolution getResolution()
    {
        return resolution == null ? null : store.getResolution(resolution);
    }

    @Override
    public Resolution getResolutionObject()
    {
        return getResolution();
    }

    @Override
    public String getAssigneeId()
    {
        return assignee;
    }

    public void setAssigneeId(String assigneeKey)
    {
        this.assignee = assigneeKey;
    }

    @Override
    public ApplicationUser getAssignee()
    {
        return assignee == null ? null : store.getUserByKey(assignee);
    }

    @Override
    public void setAssignee(ApplicationUser user)
    {
        this.assignee = user == null ? null : user.getKey();
    }

    @Override
    public String getReporterId()
    {
        return reporter;
    }

    public void setReporterId(String reporterKey)
    {
        this.reporter = reporterKey;
    }

    @Override
    public ApplicationUser getReporter()
    {
        return reporter == null ? null : store.getUserByKey(reporter);
    }

    @Override
    public void setReporter(ApplicationUser user)
    {
        this.reporter = user == null ? null : user.getKey();
    }

    /** The label texts. */
    public List<String> getLabelNames()
    {
        return Collections.unmodifiableList(labels);
    }

    public void setLabelNames(Collection<String> labelNames)
    {
        this.labels = new ArrayList<>(new LinkedHashSet<>(labelNames));
    }

    @Override
    public Set<Label> getLabels()
    {
        Set<Label> result = new LinkedHashSet<>();
        long number = 1;
        for (String label : labels)
        {
            // Label ids are made up from the issue id and the label's position (issue 42's second
            // label gets 42002), whereas the host gives each label its own stored id.
            result.add(new Label(id == null ? null : id * 1000 + number, id, label));
            number++;
        }
        return Collections.unmodifiableSet(result);
    }

    public List<Long> getComponentIds()
    {
        return Collections.unmodifiableList(components);
    }

    @Override
    public Collection<ProjectComponent> getComponentObjects()
    {
        return resolve(components, store::getComponent);
    }

    public List<Long> getFixVersionIds()
    {
        return Collections.unmodifiableList(fixVersions);
    }

    @Override
    public Collection<Version> getFixVersions()
    {
        return resolve(fixVersions, store::getVersion);
    }

    public List<Long> getAffectedVersionIds()
    {
        return Collections.unmodifiableList(affectedVersions);
    }

    @Override
    public Collection<Version> getAffectedVersions()
    {
        return resolve(affectedVersions, store::getVersion);
    }

    private static <T> Collection<T> resolve(List<Long> ids, Function<Long, T> lookup)
    {
        List<T> result = new ArrayList<>();
        for (Long itemId : ids)
        {
            T item = lookup.apply(itemId);
            if (item != null)
            {
                result.add(item);
            }
        }
        return Collections.unmodifiableList(result);
    }

    /** The stored custom field values by field key (customfield_ID), as plain JSON values. */
    public Map<String, Object> getCustomFieldValues()
    {
        return Collections.unmodifiableMap(customFieldValues);
    }

    /** The stored value of the custom field with the key (customfield_ID), or null. */
    public Object getStoredCustomFieldValue(String fieldKey)
    {
        return customFieldValues.get(fieldKey);
    }

    public void setStoredCustomFieldValue(String fieldKey, Object value)
    {
        if (value == null)
        {
            customFieldValues.remove(fieldKey);
        }
        else
        {
            customFieldValues.put(fieldKey, value);
        }
    }

    /**
     * The field's value on this issue, as the field's type hands it out (see
     * {@link CustomFieldValueReader}); null when the issue has none.
     */
    @Override
    public Object getCustomFieldValue(CustomField customField)
    {
        Object storedValue = customFieldValues.get(customField.getId());
        CustomFieldValueReader reader = HostContainer.get(CustomFieldValueReader.class);
        // With no reader registered, the raw stored JSON value is returned as it is, whereas the
        // host always converts it through the field's type.
        return reader == null ? storedValue : reader.read(customField, this, storedValue);
    }

    @Override
    public Timestamp getCreated()
    {
        return created;
    }

    void setCreated(Timestamp created)
    {
        this.created = created;
    }

    @Override
    public Timestamp getUpdated()
    {
        return updated;
    }

    void setUpdated(Timestamp updated)
    {
        this.updated = updated;
    }

    @Override
    public Timestamp getDueDate()
    {
        return dueDate;
    }

    @Override
    public Timestamp getResolutionDate()
    {
        return resolutionDate;
    }

    @Override
    public Long getOriginalEstimate()
    {
        return originalEstimate;
    }

    @Override
    public Long getEstimate()
    {
        return estimate;
    }

    @Override
    public Long getTimeSpent()
    {
        return timeSpent;
    }

    @Override
    public Long getSecurityLevelId()
    {
        return securityLevel;
    }

    @Override
    public boolean isSubTask()
    {
        // An issue counts as a sub-task here only by having a parent id, whereas the host's issue
        // asks its issue type.
        return parent != null;
    }

    @Override
    public Long getParentId()
    {
        return parent;
    }

    public void setParentId(Long parentId)
    {
        this.parent = parentId;
    }

    @Override
    public Issue getParentObject()
    {
        return parent == null ? null : store.getIssue(parent);
    }

    @Override
    public Collection<Issue> getSubTaskObjects()
    {
        return Collections.unmodifiableList(new ArrayList<>(store.getSubTasks(id)));
    }

    @Override
    public Collection<Attachment> getAttachments()
    {
        synchronized (attachments)
        {
            return Collections.unmodifiableList(new ArrayList<>(attachments));
        }
    }

    /** The stored attachments themselves. */
    List<StoredAttachment> attachmentList()
    {
        return attachments;
    }

    public List<StoredComment> getComments()
    {
        synchronized (comments)
        {
            return Collections.unmodifiableList(new ArrayList<>(comments));
        }
    }

    @Override
    public IssueRenderContext getIssueRenderContext()
    {
        return new IssueRenderContext(this);
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof StoredIssue && id != null && Objects.equals(id, ((StoredIssue) other).id);
    }

    @Override
    public int hashCode()
    {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    @Override
    public String toString()
    {
        return key;
    }
}
