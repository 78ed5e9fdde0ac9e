// Stand-in for the host's stored project, written from this project's calls.
package standin.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

/**
 * A project of the data file: id, key, name, description, lead, components, versions, issue types,
 * the groups that may browse it (none listed: every user may) and the members of its roles.
 */
public class StoredProject implements Project
{
    private Long id;

    private String key;

    private String name;

    private String description;

    /** The lead's user name. */
    private String lead;

    private boolean archived;

    private List<StoredComponent> components = new ArrayList<>();

    private List<StoredVersion> versions = new ArrayList<>();

    /** The ids of the project's issue types; none listed: every issue type. */
    private List<String> issueTypes = new ArrayList<>();

    /** The groups whose members may browse the project and work on its issues; null: every user. */
    private List<String> browseGroups;

    /** By project role id: the names of the users and groups in the role. */
    private Map<Long, List<String>> roles = new LinkedHashMap<>();

    private transient HostStore store;

    void attach(HostStore hostStore)
    {
        this.store = hostStore;
        if (components == null)
        {
            components = new ArrayList<>();
        }
        if (versions == null)
        {
            versions = new ArrayList<>();
        }
        if (issueTypes == null)
        {
            issueTypes = new ArrayList<>();
        }
        if (roles == null)
        {
            roles = new LinkedHashMap<>();
        }
        components.forEach(component -> component.attach(id));
        versions.forEach(version -> version.attach(id));
    }

    @Override
    public Long getId()
    {
        return id;
    }

    @Override
    public String getKey()
    {
        return key;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public String getLeadUserName()
    {
        return lead;
    }

    @Override
    public String getLeadUserKey()
    {
        ApplicationUser user = getProjectLead();
        return user == null ? null : user.getKey();
    }

    @Override
    public ApplicationUser getProjectLead()
    {
        return lead == null ? null : store.getUserByName(lead);
    }

    public boolean isArchived()
    {
        return archived;
    }

    @Override
    public Collection<ProjectComponent> getProjectComponents()
    {
        return Collections.unmodifiableList(new ArrayList<>(components));
    }

    @Override
    public Collection<Version> getVersions()
    {
        return Collections.unmodifiableList(new ArrayList<>(versions));
    }

    @Override
    public Collection<IssueType> getIssueTypes()
    {
        if (issueTypes.isEmpty())
        {
            return store.getIssueTypes();
        }
        List<IssueType> result = new ArrayList<>();
        for (String issueTypeId : issueTypes)
        {
            IssueType issueType = store.getIssueType(issueTypeId);
            if (issueType != null)
            {
                result.add(issueType);
            }
        }
        return Collections.unmodifiableList(result);
    }

    /** The groups that may browse the project, or null when every user may. */
    public List<String> getBrowseGroups()
    {
        return browseGroups == null ? null : Collections.unmodifiableList(browseGroups);
    }

    /** The names of the users and groups in the project role; empty when the role has none here. */
    public List<String> getRoleMembers(Long roleId)
    {
        List<String> members = roles.get(roleId);
        return members == null ? Collections.emptyList() : Collections.unmodifiableList(members);
    }

    public boolean hasRoleMembers()
    {
        return !roles.isEmpty();
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof StoredProject && Objects.equals(id, ((StoredProject) other).id);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(id);
    }

    @Override
    public String toString()
    {
        return key;
    }
}
