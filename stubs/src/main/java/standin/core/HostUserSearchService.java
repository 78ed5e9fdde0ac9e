// Stand-in for the host's user search service, written from this project's calls.
package standin.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserFilter;

/**
 * Finds the users whose name or display name (or e-mail, when asked) starts with the query, or
 * has a word that does, whatever the case. An enabled user filter keeps the members of its groups
 * and of its project roles (in the given projects, else in any); a filter that names neither keeps
 * everyone.
 */
public class HostUserSearchService implements UserSearchService
{
    private final HostStore store;

    public HostUserSearchService(HostStore store)
    {
        this.store = store;
    }

    @Override
    public List<ApplicationUser> findUsers(String query, UserSearchParams userSearchParams)
    {
        String term = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<ApplicationUser> result = new ArrayList<>();
        if (term.isEmpty() && !userSearchParams.allowEmptyQuery())
        {
            return result;
        }
        for (ApplicationUser user : store.getUsers())
        {
            if (!user.isActive() && !userSearchParams.includeInactive())
            {
                continue;
            }
            if (!term.isEmpty() && !matches(user.getName(), term) && !matches(user.getDisplayName(), term)
                && !(userSearchParams.canMatchEmail() && matches(user.getEmailAddress(), term)))
            {
                continue;
            }
            if (!passes(user, userSearchParams.getUserFilter(), userSearchParams.getProjectIds()))
            {
                continue;
            }
            result.add(user);
        }
        if (userSearchParams.isSorted())
        {
            result.sort(Comparator.comparing((ApplicationUser user) -> user.getDisplayName().toLowerCase(Locale.ROOT))
                .thenComparing(ApplicationUser::getName));
        }
        return result;
    }

    private static boolean matches(String text, String term)
    {
        if (text == null)
        {
            return false;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        if (lower.startsWith(term))
        {
            return true;
        }
        for (String word : lower.split("[\\s@._-]+"))
        {
            if (word.startsWith(term))
            {
                return true;
            }
        }
        return false;
    }

    private boolean passes(ApplicationUser user, UserFilter filter, Set<Long> projectIds)
    {
        if (filter == null || !filter.isEnabled() || (filter.getGroups().isEmpty() && filter.getRoleIds().isEmpty()))
        {
            return true;
        }
        for (String group : filter.getGroups())
        {
            if (store.isUserInGroup(user, group))
            {
                return true;
            }
        }
        Collection<Project> projects = new ArrayList<>();
        if (projectIds == null || projectIds.isEmpty())
        {
            projects.addAll(store.getProjects());
        }
        else
        {
            for (Long projectId : projectIds)
            {
                Project project = store.getProject(projectId);
                if (project != null)
                {
                    projects.add(project);
                }
            }
        }
        for (Project project : projects)
        {
            for (Long roleId : filter.getRoleIds())
            {
                for (String member : ((StoredProject) project).getRoleMembers(roleId))
                {
                    if (member.equalsIgnoreCase(user.getName()) || store.isUserInGroup(user, member))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
