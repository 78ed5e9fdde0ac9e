// Stand-in for the host's data: the in-memory store that the core stand-ins work on, written from this project's calls.
package standin.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The host's data in memory: users, groups, projects (with components and versions), issue types,
 * statuses with their categories, priorities, resolutions, project roles, security levels, custom
 * field definitions, issues (with their custom field values, attachments and comments), issue link
 * types and links, saved filters, user preferences and project history, application properties.
 * A JSON data file fills it ({@link #load(Path)}); the core stand-ins' calls change it.
 * All methods are safe to call from several threads.
 */
public class HostStore
{
    /** The data file that ships with the stand-in, on the classpath. */
    public static final String SAMPLE_DATA = "/standin/sample-data.json";

    /** The application property that holds the base URL. */
    public static final String BASE_URL_PROPERTY = "jira.baseurl";

    /** The application property that holds the host's display name. */
    public static final String TITLE_PROPERTY = "host.display.name";

    private static final String DEFAULT_BASE_URL = "http://127.0.0.1:2990/jira";

    private static final String DEFAULT_TITLE = "Stand-in Host";

    private static final long FIRST_ISSUE_ID = 10000L;

    private final Object lock = new Object();

    private String administratorsGroup = "jira-administrators";

    private final Map<String, StoredGroup> groups = new LinkedHashMap<>();

    private final Map<String, StoredUser> usersByKey = new LinkedHashMap<>();

    private final Map<String, StoredStatusCategory> statusCategories = new LinkedHashMap<>();

    private final Map<String, StoredIssueType> issueTypes = new LinkedHashMap<>();

    private final Map<String, StoredStatus> statuses = new LinkedHashMap<>();

    private final Map<String, StoredPriority> priorities = new LinkedHashMap<>();

    private final Map<String, StoredResolution> resolutions = new LinkedHashMap<>();

    private final Map<Long, StoredProjectRole> projectRoles = new LinkedHashMap<>();

    private final Map<Long, StoredSecurityLevel> securityLevels = new LinkedHashMap<>();

    private final Map<Long, StoredProject> projects = new LinkedHashMap<>();

    private final Map<Long, StoredCustomField> customFields = new LinkedHashMap<>();

    private final Map<Long, StoredIssue> issues = new TreeMap<>();

    private final Map<Long, StoredLinkType> linkTypes = new LinkedHashMap<>();

    private final Map<Long, StoredLink> links = new TreeMap<>();

    private final Map<Long, StoredFilter> filters = new TreeMap<>();

    private final Map<String, Map<String, Object>> userPreferences = new LinkedHashMap<>();

    private final Map<String, LinkedList<Long>> projectHistory = new LinkedHashMap<>();

    private final Map<String, String> applicationProperties = new LinkedHashMap<>();

    private final Map<String, String> applicationTexts = new LinkedHashMap<>();

    /** The highest issue number per project key, for the next key PROJECT-n. */
    private final Map<String, Long> issueCounters = new LinkedHashMap<>();

    private long nextIssueId = FIRST_ISSUE_ID;

    private long nextLinkId = 10000L;

    private long nextAttachmentId = 10000L;

    private long nextCommentId = 10000L;


    /** An empty store. */
    public HostStore()
    {
    }

    // ---------------------------------------------------------------- loading

    /** A store filled from the JSON data file. */
    public static HostStore load(Path dataFile)
    {
        try (InputStream input = Files.newInputStream(dataFile))
        {
            return load(input);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("Cannot read the data file " + dataFile, e);
        }
    }

    /** A store filled from JSON data. */
    public static HostStore load(InputStream input)
    {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
        DataFile data;
        try
        {
            data = mapper.readValue(input, DataFile.class);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("Cannot read the host's data", e);
        }
        HostStore store = new HostStore();
        store.fill(data);
        return store;
    }

    /** A store filled from the sample data file that ships with the stand-in. */
    public static HostStore loadSample()
    {
        try (InputStream input = HostStore.class.getResourceAsStream(SAMPLE_DATA))
        {
            if (input == null)
            {
                throw new IllegalStateException("The sample data file " + SAMPLE_DATA + " is not on the classpath");
            }
            return load(input);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    private void fill(DataFile data)
    {
        if (data.administratorsGroup != null)
        {
            administratorsGroup = data.administratorsGroup;
        }
        for (StoredGroup group : data.groups)
        {
            groups.put(group.getName(), group);
        }
        for (StoredUser user : data.users)
        {
            user.completeAfterLoad();
            usersByKey.put(user.getKey(), user);
            for (String groupName : user.getGroupNames())
            {
                groups.computeIfAbsent(groupName, StoredGroup::new);
            }
        }
        for (StoredStatusCategory category : data.statusCategories)
        {
            statusCategories.put(category.getKey(), category);
        }
        putConstants(data.issueTypes, issueTypes);
        putConstants(data.statuses, statuses);
        putConstants(data.priorities, priorities);
        putConstants(data.resolutions, resolutions);
        for (StoredProjectRole role : data.projectRoles)
        {
            projectRoles.put(role.getId(), role);
        }
        for (StoredSecurityLevel level : data.securityLevels)
        {
            securityLevels.put(level.getId(), level);
        }
        for (StoredProject project : data.projects)
        {
            project.attach(this);
            projects.put(project.getId(), project);
            issueCounters.put(project.getKey(), 0L);
        }
        for (StoredCustomField customField : data.customFields)
        {
            customFields.put(customField.getId(), customField);
        }
        for (StoredLinkType linkType : data.issueLinkTypes)
        {
            linkTypes.put(linkType.getId(), linkType);
        }
        for (StoredIssue issue : data.issues)
        {
            fillIssue(issue);
        }
        for (StoredLink link : data.issueLinks)
        {
            link.attach(this);
            links.put(link.getId(), link);
            nextLinkId = Math.max(nextLinkId, link.getId() + 1);
        }
        for (StoredFilter filter : data.filters)
        {
            filters.put(filter.getId(), filter);
        }
        data.userPreferences.forEach((user, preferences) -> userPreferences.put(userKeyOf(user), new LinkedHashMap<>(preferences)));
        data.projectHistory.forEach((user, projectIds) -> projectHistory.put(userKeyOf(user), new LinkedList<>(projectIds)));
        applicationProperties.putAll(data.applicationProperties);
        applicationTexts.putAll(data.applicationTexts);
    }

    private void fillIssue(StoredIssue issue)
    {
        Objects.requireNonNull(issue.getId(), "An issue of the data file has no id");
        Objects.requireNonNull(issue.getKey(), "An issue of the data file has no key");
        String projectKey = projectKeyOf(issue.getKey());
        if (issue.getProjectId() == null)
        {
            Project project = findProjectByKey(projectKey);
            if (project == null)
            {
                throw new IllegalArgumentException("The issue " + issue.getKey() + " names no project of the data file");
            }
            issue.setProjectId(project.getId());
        }
        issue.setAssigneeId(userKeyOf(issue.getAssigneeId()));
        issue.setReporterId(userKeyOf(issue.getReporterId()));
        Timestamp now = new Timestamp(System.currentTimeMillis());
        if (issue.getCreated() == null)
        {
            issue.setCreated(now);
        }
        if (issue.getUpdated() == null)
        {
            issue.setUpdated(issue.getCreated());
        }
        issue.attach(this);
        issues.put(issue.getId(), issue);
        nextIssueId = Math.max(nextIssueId, issue.getId() + 1);
        issueCounters.merge(projectKey.toUpperCase(Locale.ROOT), issueNumberOf(issue.getKey()), Math::max);
        for (StoredAttachment attachment : issue.attachmentList())
        {
            nextAttachmentId = Math.max(nextAttachmentId, attachment.getId() + 1);
        }
        for (StoredComment comment : issue.getComments())
        {
            nextCommentId = Math.max(nextCommentId, comment.getId() + 1);
        }
    }

    private <T extends StoredIssueConstant> void putConstants(List<T> constants, Map<String, T> target)
    {
        for (T constant : constants)
        {
            constant.attach(this);
            target.put(constant.getId(), constant);
        }
    }

    /** The user key of a user given by key or by name (the data file may use either); null stays null. */
    private String userKeyOf(String userKeyOrName)
    {
        if (userKeyOrName == null || usersByKey.containsKey(userKeyOrName))
        {
            return userKeyOrName;
        }
        StoredUser user = findUserByName(userKeyOrName);
        return user == null ? userKeyOrName : user.getKey();
    }

    private static String projectKeyOf(String issueKey)
    {
        int dash = issueKey.lastIndexOf('-');
        if (dash <= 0)
        {
            throw new IllegalArgumentException("Not an issue key: " + issueKey);
        }
        return issueKey.substring(0, dash);
    }

    private static long issueNumberOf(String issueKey)
    {
        try
        {
            return Long.parseLong(issueKey.substring(issueKey.lastIndexOf('-') + 1));
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException("Not an issue key: " + issueKey, e);
        }
    }

    // ---------------------------------------------------------------- settings

    /** The base URL of the host (the application property jira.baseurl), without a trailing slash. */
    public String getBaseUrl()
    {
        String baseUrl = getApplicationProperty(BASE_URL_PROPERTY);
        if (baseUrl == null || baseUrl.isEmpty())
        {
            baseUrl = DEFAULT_BASE_URL;
        }
        return baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    /** Sets the base URL (the start does so from its port and context path). */
    public void setBaseUrl(String baseUrl)
    {
        setApplicationProperty(BASE_URL_PROPERTY, baseUrl);
    }

    /** The host's display name (the application property host.display.name). */
    public String getDisplayName()
    {
        String title = getApplicationProperty(TITLE_PROPERTY);
        return title == null ? DEFAULT_TITLE : title;
    }

    /** The group whose members hold the global permissions. */
    public String getAdministratorsGroup()
    {
        return administratorsGroup;
    }

    // ---------------------------------------------------------------- users and groups

    public Collection<ApplicationUser> getUsers()
    {
        synchronized (lock)
        {
            return Collections.unmodifiableList(new ArrayList<>(usersByKey.values()));
        }
    }

    public ApplicationUser getUserByKey(String key)
    {
        if (key == null)
        {
            return null;
        }
        synchronized (lock)
        {
            return usersByKey.get(key);
        }
    }

    /** The user with the name, whatever its case. */
    public ApplicationUser getUserByName(String name)
    {
        synchronized (lock)
        {
            return findUserByName(name);
        }
    }

    private StoredUser findUserByName(String name)
    {
        if (name == null)
        {
            return null;
        }
        for (StoredUser user : usersByKey.values())
        {
            if (user.getName().equalsIgnoreCase(name))
            {
                return user;
            }
        }
        return null;
    }

    /** The user with the name and password, or null (the host's plain sign-in). */
    public ApplicationUser authenticate(String name, String password)
    {
        synchronized (lock)
        {
            StoredUser user = findUserByName(name);
            // Sign-in here compares the stored password as plain text and refuses inactive users.
            // Jira checks credentials through its user directories instead.
            return user != null && user.isActive() && user.getPassword() != null && user.getPassword().equals(password) ? user : null;
        }
    }

    public Collection<Group> getGroups()
    {
        synchronized (lock)
        {
            return Collections.unmodifiableList(new ArrayList<>(groups.values()));
        }
    }

    /** The group with the name, whatever its case. */
    public Group getGroup(String name)
    {
        if (name == null)
        {
            return null;
        }
        synchronized (lock)
        {
            StoredGroup group = groups.get(name);
            if (group == null)
            {
                group = groups.values().stream().filter(candidate -> candidate.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
            }
            return group;
        }
    }

    /** The names of the user's groups; empty for no user. */
    public Collection<String> getGroupNamesOf(ApplicationUser user)
    {
        StoredUser stored = user == null ? null : (StoredUser) getUserByKey(user.getKey());
        return stored == null ? Collections.emptySet() : stored.getGroupNames();
    }

    public boolean isUserInGroup(ApplicationUser user, String groupName)
    {
        StoredUser stored = user == null ? null : (StoredUser) getUserByKey(user.getKey());
        return stored != null && stored.isInGroup(groupName);
    }

    public Collection<ApplicationUser> getGroupMembers(String groupName)
    {
        synchronized (lock)
        {
            List<ApplicationUser> members = new ArrayList<>();
            for (StoredUser user : usersByKey.values())
            {
                if (user.isInGroup(groupName))
                {
                    members.add(user);
                }
            }
            return Collections.unmodifiableList(members);
        }
    }

    /** Whether the user is an active member of the administrators group. */
    public boolean isAdministrator(ApplicationUser user)
    {
        return user != null && user.isActive() && isUserInGroup(user, administratorsGroup);
    }

    // ---------------------------------------------------------------- issue constants

    public Collection<IssueType> getIssueTypes()
    {
        synchronized (lock)
        {
            return Collections.unmodifiableList(new ArrayList<>(issueTypes.values()));
        }
    }

    public IssueType getIssueType(String id)
    {
        synchronized (lock)
        {
            return id == null ? null : issueTypes.get(id);
        }
    }

    public Collection<Status> getStatuses()
    {
        synchronized (lock)
        {
            return Collections.unmodifiableList(new ArrayList<>(statuses.values()));
        }
    }

    public Status getStatus(String id)
    {
        synchronized (lock)
        {
            return id == null ? null : statuses.get(id);
        }
    }

    public Collection<StatusCategory> getStatusCategories()
    {
        synchronized (lock)
        {
            return Collections.unmodifiableList(new ArrayList<>(statusCategories.values()));
        }
    }

    public StatusCategory getStatusCategory(String key)
    {
        synchronized (lock)
        {
            return key == null ? null : statusCategories.get(key);
        }
    }

    public List<Priority> getPriorities()
    {
        synchronized (lock)
        {
            return Collections.unmodifiableList(new ArrayList<>(priorities.values()));
        }
    }

    public Priority getPriority(String id)
    {
        synchronized (lock)
        {
            return id == null ? null : priorities.get(id);
        }
    }

    public Collection<Resolution> getResolutions()
    {
        synchronized (lock)
        {
            return Collections.unmodifiableList(new ArrayList<>(resolutions.values()));
        }
    }

    public Resolution getResolution(String id)
    {
        synchronized (lock)
        {
            return id == null ? null : resolutions.get(id);
        }
    }

    public Collection<ProjectRole> getProjectRoles()
    {
        synchronized (lock)
        {
            return Collections.unmodifiableList(new ArrayList<>(projectRoles.values()));
        }
    }

    /** The name of the issue security level, or null. */
    public String getSecurityLevelName(Long id)
    {
        synchronized (lock)
        {
            StoredSecurityLevel level = id == null ? null : securityLevels.get(id);
            return level == null ? null : level.getName();
        }
    }

    // ---------------------------------------------------------------- projects

    public Collection<Project> getProjects()
    {
        synchronized (lock)
        {
            return Collections.unmodifiableList(new ArrayList<>(projects.values()));
        }
    }

    public Project getProject(Long id)
    {
        synchronized (lock)
        {
            return id == null ? null : projects.get(id);
        }
    }

    /** The project with the key, whatever its case. */
    public Project getProjectByKey(String key)
    {
        synchronized (lock)
        {
            return findProjectByKey(key);
        }
    }

    private StoredProject findProjectByKey(String key)
    {
        if (key == null)
        {
            return null;
        }
        return projects.values().stream().filter(project -> project.getKey().equalsIgnoreCase(key)).findFirst().orElse(null);
    }

    /** The project with the name, whatever its case. */
    public Project getProjectByName(String name)
    {
        if (name == null)
        {
            return null;
        }
        synchronized (lock)
        {
            return projects.values().stream().filter(project -> project.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
        }
    }

    public ProjectComponent getComponent(Long id)
    {
        if (id == null)
        {
            return null;
        }
        synchronized (lock)
        {
            for (StoredProject project : projects.values())
            {
                for (ProjectComponent component : project.getProjectComponents())
                {
                    if (id.equals(component.getId()))
                    {
                        return component;
                    }
                }
            }
            return null;
        }
    }

    public Version getVersion(Long id)
    {
        if (id == null)
        {
            return null;
        }
        synchronized (lock)
        {
            for (StoredProject project : projects.values())
            {
                for (Version version : project.getVersions())
                {
                    if (id.equals(version.getId()))
                    {
                        return version;
                    }
                }
            }
            return null;
        }
    }

    // ---------------------------------------------------------------- custom fields

    public Collection<StoredCustomField> getCustomFields()
    {
        synchronized (lock)
        {
            return Collections.unmodifiableList(new ArrayList<>(customFields.values()));
        }
    }

    /** The custom field with the numeric id, or null. */
    public StoredCustomField getCustomField(Long id)
    {
        synchronized (lock)
        {
            return id == null ? null : customFields.get(id);
        }
    }

    /** The custom field with the key customfield_ID, or null. */
    public StoredCustomField getCustomField(String key)
    {
        if (key == null || !key.startsWith(StoredCustomField.KEY_PREFIX))
        {
            return null;
        }
        try
        {
            return getCustomField(Long.valueOf(key.substring(StoredCustomField.KEY_PREFIX.length())));
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    // ---------------------------------------------------------------- issues

    public Collection<MutableIssue> getIssues()
    {
        synchronized (lock)
        {
            return Collections.unmodifiableList(new ArrayList<>(issues.values()));
        }
    }

    public MutableIssue getIssue(Long id)
    {
        synchronized (lock)
        {
            return id == null ? null : issues.get(id);
        }
    }

    /** The issue with the key, whatever its case. */
    public MutableIssue getIssueByKey(String key)
    {
        if (key == null)
        {
            return null;
        }
        synchronized (lock)
        {
            for (StoredIssue issue : issues.values())
            {
                if (issue.getKey().equalsIgnoreCase(key))
                {
                    return issue;
                }
            }
            return null;
        }
    }

    public Collection<MutableIssue> getIssuesOfProject(Long projectId)
    {
        synchronized (lock)
        {
            List<MutableIssue> result = new ArrayList<>();
            for (StoredIssue issue : issues.values())
            {
                if (Objects.equals(projectId, issue.getProjectId()))
                {
                    result.add(issue);
                }
            }
            return Collections.unmodifiableList(result);
        }
    }

    public Collection<MutableIssue> getSubTasks(Long parentId)
    {
        synchronized (lock)
        {
            List<MutableIssue> result = new ArrayList<>();
            for (StoredIssue issue : issues.values())
            {
                if (parentId != null && parentId.equals(issue.getParentId()))
                {
                    result.add(issue);
                }
            }
            return Collections.unmodifiableList(result);
        }
    }

    /** A new issue that is not stored yet (see {@link #createIssue(MutableIssue)}). */
    public MutableIssue newIssue()
    {
        return new StoredIssue(this);
    }

    /**
     * Stores a new issue (one of {@link #newIssue()}): it gets the next id and the key PROJECT-n,
     * its creation and update dates, and the first status when it has none.
     */
    public MutableIssue createIssue(MutableIssue newIssue)
    {
        if (!(newIssue instanceof StoredIssue) || ((StoredIssue) newIssue).store() != this)
        {
            throw new IllegalArgumentException("Not a new issue of this store: " + newIssue);
        }
        StoredIssue issue = (StoredIssue) newIssue;
        synchronized (lock)
        {
            if (issue.getId() != null)
            {
                throw new IllegalArgumentException("The issue is stored already: " + issue.getKey());
            }
            StoredProject project = issue.getProjectId() == null ? null : projects.get(issue.getProjectId());
            if (project == null)
            {
                throw new IllegalArgumentException("The new issue has no project of the store");
            }
            if (issue.getIssueTypeId() == null)
            {
                throw new IllegalArgumentException("The new issue has no issue type");
            }
            String projectKey = project.getKey().toUpperCase(Locale.ROOT);
            long number = issueCounters.merge(projectKey, 1L, Long::sum);
            issue.setId(nextIssueId++);
            issue.setKey(project.getKey() + "-" + number);
            if (issue.getStatusId() == null && !statuses.isEmpty())
            {
                // A new issue without a status takes whichever status the data file lists first.
                // Jira instead gives a new issue the initial status of the workflow that its
                // project and issue type use.
                issue.setStatusId(statuses.keySet().iterator().next());
            }
            Timestamp now = new Timestamp(System.currentTimeMillis());
            issue.setCreated(now);
            issue.setUpdated(now);
            issue.attach(this);
            issues.put(issue.getId(), issue);
            return issue;
        }
    }

    /** Removes the issue, its sub-tasks and every link to or from them; the removed issues, the given one first. */
    public List<MutableIssue> deleteIssue(Long id)
    {
        synchronized (lock)
        {
            List<MutableIssue> removed = new ArrayList<>();
            StoredIssue issue = issues.remove(id);
            if (issue == null)
            {
                return removed;
            }
            removed.add(issue);
            for (StoredIssue subTask : new ArrayList<>(issues.values()))
            {
                if (id.equals(subTask.getParentId()))
                {
                    removed.addAll(deleteIssue(subTask.getId()));
                }
            }
            links.values().removeIf(link -> id.equals(link.getSourceId()) || id.equals(link.getDestinationId()));
            return removed;
        }
    }

    // ---------------------------------------------------------------- attachments and comments

    public StoredAttachment getAttachment(Long id)
    {
        if (id == null)
        {
            return null;
        }
        synchronized (lock)
        {
            for (StoredIssue issue : issues.values())
            {
                for (StoredAttachment attachment : issue.attachmentList())
                {
                    if (id.equals(attachment.getId()))
                    {
                        return attachment;
                    }
                }
            }
            return null;
        }
    }

    public boolean deleteAttachment(Long id)
    {
        synchronized (lock)
        {
            for (StoredIssue issue : issues.values())
            {
                if (issue.attachmentList().removeIf(attachment -> id.equals(attachment.getId())))
                {
                    return true;
                }
            }
            return false;
        }
    }

    public List<StoredComment> getComments(Long issueId)
    {
        synchronized (lock)
        {
            StoredIssue issue = issueId == null ? null : issues.get(issueId);
            return issue == null ? Collections.emptyList() : issue.getComments();
        }
    }

    // ---------------------------------------------------------------- links

    public Collection<IssueLinkType> getLinkTypes()
    {
        synchronized (lock)
        {
            return Collections.unmodifiableList(new ArrayList<>(linkTypes.values()));
        }
    }

    public IssueLinkType getLinkType(Long id)
    {
        synchronized (lock)
        {
            return id == null ? null : linkTypes.get(id);
        }
    }

    public Collection<IssueLink> getLinks()
    {
        synchronized (lock)
        {
            return Collections.unmodifiableList(new ArrayList<>(links.values()));
        }
    }

    public IssueLink getLink(Long id)
    {
        synchronized (lock)
        {
            return id == null ? null : links.get(id);
        }
    }

    /** The links from the issue (it is their source). */
    public List<IssueLink> getOutwardLinks(Long issueId)
    {
        synchronized (lock)
        {
            List<IssueLink> result = new ArrayList<>();
            for (StoredLink link : links.values())
            {
                if (Objects.equals(issueId, link.getSourceId()))
                {
                    result.add(link);
                }
            }
            return result;
        }
    }

    /** The links to the issue (it is their destination). */
    public List<IssueLink> getInwardLinks(Long issueId)
    {
        synchronized (lock)
        {
            List<IssueLink> result = new ArrayList<>();
            for (StoredLink link : links.values())
            {
                if (Objects.equals(issueId, link.getDestinationId()))
                {
                    result.add(link);
                }
            }
            return result;
        }
    }

    /** Links the two issues with the link type; an equal link that exists already is kept and returned. */
    public IssueLink createLink(Long sourceId, Long destinationId, Long linkTypeId, Long sequence)
    {
        synchronized (lock)
        {
            if (!issues.containsKey(sourceId) || !issues.containsKey(destinationId))
            {
                throw new IllegalArgumentException("No issue with the id " + (issues.containsKey(sourceId) ? destinationId : sourceId));
            }
            if (!linkTypes.containsKey(linkTypeId))
            {
                throw new IllegalArgumentException("No issue link type with the id " + linkTypeId);
            }
            for (StoredLink link : links.values())
            {
                if (link.getSourceId().equals(sourceId) && link.getDestinationId().equals(destinationId) && link.getLinkTypeId().equals(linkTypeId))
                {
                    return link;
                }
            }
            StoredLink link = new StoredLink(nextLinkId++, sourceId, destinationId, linkTypeId, sequence);
            link.attach(this);
            links.put(link.getId(), link);
            return link;
        }
    }

    public boolean deleteLink(Long id)
    {
        synchronized (lock)
        {
            return links.remove(id) != null;
        }
    }

    // ---------------------------------------------------------------- saved filters

    public Collection<StoredFilter> getFilters()
    {
        synchronized (lock)
        {
            return Collections.unmodifiableList(new ArrayList<>(filters.values()));
        }
    }

    public StoredFilter getFilter(Long id)
    {
        synchronized (lock)
        {
            return id == null ? null : filters.get(id);
        }
    }

    // ---------------------------------------------------------------- user preferences and history

    /** The user's stored preferences by key (values as the data file gives them). */
    public Map<String, Object> getUserPreferences(ApplicationUser user)
    {
        if (user == null)
        {
            return Collections.emptyMap();
        }
        synchronized (lock)
        {
            Map<String, Object> preferences = userPreferences.get(user.getKey());
            return preferences == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(preferences));
        }
    }

    /** The ids of the projects that the user visited, the latest first. */
    public List<Long> getProjectHistory(ApplicationUser user)
    {
        if (user == null)
        {
            return Collections.emptyList();
        }
        synchronized (lock)
        {
            LinkedList<Long> history = projectHistory.get(user.getKey());
            return history == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(history));
        }
    }

    /** Puts the project first in the user's history. */
    public void addProjectToHistory(ApplicationUser user, Long projectId)
    {
        synchronized (lock)
        {
            LinkedList<Long> history = projectHistory.computeIfAbsent(user.getKey(), userKey -> new LinkedList<>());
            history.remove(projectId);
            history.addFirst(projectId);
        }
    }

    // ---------------------------------------------------------------- application properties

    public Map<String, String> getApplicationProperties()
    {
        synchronized (lock)
        {
            return Collections.unmodifiableMap(new LinkedHashMap<>(applicationProperties));
        }
    }

    public String getApplicationProperty(String key)
    {
        synchronized (lock)
        {
            return applicationProperties.get(key);
        }
    }

    /** Stores the string; null removes it. */
    public void setApplicationProperty(String key, String value)
    {
        synchronized (lock)
        {
            if (value == null)
            {
                applicationProperties.remove(key);
            }
            else
            {
                applicationProperties.put(key, value);
            }
        }
    }

    public String getApplicationText(String key)
    {
        synchronized (lock)
        {
            return applicationTexts.get(key);
        }
    }

    /** Stores the text; null removes it. */
    public void setApplicationText(String key, String value)
    {
        synchronized (lock)
        {
            if (value == null)
            {
                applicationTexts.remove(key);
            }
            else
            {
                applicationTexts.put(key, value);
            }
        }
    }

    /** What the data file holds, as Jackson reads it. */
    private static final class DataFile
    {
        private String administratorsGroup;

        private List<StoredGroup> groups = new ArrayList<>();

        private List<StoredUser> users = new ArrayList<>();

        private List<StoredStatusCategory> statusCategories = new ArrayList<>();

        private List<StoredIssueType> issueTypes = new ArrayList<>();

        private List<StoredStatus> statuses = new ArrayList<>();

        private List<StoredPriority> priorities = new ArrayList<>();

        private List<StoredResolution> resolutions = new ArrayList<>();

        private List<StoredProjectRole> projectRoles = new ArrayList<>();

        private List<StoredSecurityLevel> securityLevels = new ArrayList<>();

        private List<StoredProject> projects = new ArrayList<>();

        private List<StoredCustomField> customFields = new ArrayList<>();

        private List<StoredIssue> issues = new ArrayList<>();

        private List<StoredLinkType> issueLinkTypes = new ArrayList<>();

        private List<StoredLink> issueLinks = new ArrayList<>();

        private List<StoredFilter> filters = new ArrayList<>();

        private Map<String, Map<String, Object>> userPreferences = new LinkedHashMap<>();

        private Map<String, List<Long>> projectHistory = new LinkedHashMap<>();

        private Map<String, String> applicationProperties = new LinkedHashMap<>();

        private Map<String, String> applicationTexts = new LinkedHashMap<>();
    }
}
