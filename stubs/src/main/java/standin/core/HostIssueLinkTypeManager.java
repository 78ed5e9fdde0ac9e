// Stand-in for the host's issue link type manager, written from this project's calls.
package standin.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;

public class HostIssueLinkTypeManager implements IssueLinkTypeManager
{
    private final HostStore store;

    public HostIssueLinkTypeManager(HostStore store)
    {
        this.store = store;
    }

    @Override
    public IssueLinkType getIssueLinkType(Long id)
    {
        return store.getLinkType(id);
    }

    /** The link types, the host's own (sub-task links) left out. */
    @Override
    public Collection<IssueLinkType> getIssueLinkTypes()
    {
        return getIssueLinkTypes(false);
    }

    @Override
    public Collection<IssueLinkType> getIssueLinkTypes(boolean includeSystemLinks)
    {
        List<IssueLinkType> result = new ArrayList<>();
        for (IssueLinkType linkType : store.getLinkTypes())
        {
            // Here any link type with a style counts as a system link, unlike the host, which
            // counts only styles that begin with "jira_".
            if (includeSystemLinks || linkType.getStyle() == null)
            {
                result.add(linkType);
            }
        }
        return result;
    }

    @Override
    public Collection<IssueLinkType> getIssueLinkTypesByName(String name)
    {
        List<IssueLinkType> result = new ArrayList<>();
        for (IssueLinkType linkType : store.getLinkTypes())
        {
            if (linkType.getName().equals(name))
            {
                result.add(linkType);
            }
        }
        return result;
    }
}
