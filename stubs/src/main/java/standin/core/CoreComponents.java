// Stand-in for the host's core components: the list that the start creates, written from this project's calls.
package standin.core;

import java.util.List;

/**
 * The core's implementations, each with one public constructor taking the host components it needs
 * by their host interface (and the {@link HostStore} and {@link CoreSettings}, which the start
 * registers first). The start creates them by constructor injection.
 */
public final class CoreComponents
{
    public static final List<Class<?>> IMPLEMENTATIONS = List.of(
        HostAuthenticationContext.class,
        HostGlobalPermissionManager.class,
        HostPermissionManager.class,
        HostUserManager.class,
        HostSalUserManager.class,
        HostUserSearchService.class,
        HostGroupManager.class,
        HostUserPreferencesManager.class,
        HostUserProjectHistoryManager.class,
        HostProjectManager.class,
        HostProjectService.class,
        HostProjectComponentManager.class,
        HostVersionManager.class,
        HostProjectRoleManager.class,
        HostIssueTypeManager.class,
        HostPriorityManager.class,
        HostStatusManager.class,
        HostIssueManager.class,
        HostIssueFactory.class,
        HostIssueService.class,
        HostIssueLinkManager.class,
        HostIssueLinkTypeManager.class,
        HostAttachmentManager.class,
        HostCommentManager.class,
        HostIssueSecurityLevelManager.class,
        HostSearchRequestService.class,
        HostApplicationProperties.class,
        HostSalApplicationProperties.class,
        HostHome.class,
        HostLoginUriProvider.class,
        HostLocaleManager.class);

    private CoreComponents()
    {
    }
}
