// Stand-in for the host's issue link type manager, written from this project's calls.
package com.atlassian.jira.issue.link;

import java.util.Collection;

public interface IssueLinkTypeManager
{
    IssueLinkType getIssueLinkType(Long id);

    Collection<IssueLinkType> getIssueLinkTypes();

    /** The link types, those of the host's own use (sub-task links) left out unless asked for. */
    Collection<IssueLinkType> getIssueLinkTypes(boolean includeSystemLinks);

    Collection<IssueLinkType> getIssueLinkTypesByName(String name);
}
