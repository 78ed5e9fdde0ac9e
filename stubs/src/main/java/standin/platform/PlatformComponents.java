// Stand-in for the host's platform services: the list of their working implementations, written from this project's calls.
package standin.platform;

import java.util.List;

/**
 * The platform area's implementations, each with one public constructor taking the host components
 * it needs. What the start provides besides:
 * <ul>
 * <li>HostPluginAccessor takes the loaded plug-in: the start builds it with LoadedPlugin.read(classLoader)
 * (the plug-in's atlassian-plugin.xml) and registers that instance.</li>
 * <li>FolderMailQueue takes the host home (JiraHome); the mails go to its folder "mail".</li>
 * <li>VelocityTemplateRenderer takes the authentication context, locale manager and i18n helper factory, for $i18n.</li>
 * <li>HostUserFormats takes the user manager and the shared-access application properties (base URL).</li>
 * <li>The plug-in's listeners register themselves with the event publisher (afterPropertiesSet);
 * the start publishes PluginEnabledEvent(loadedPlugin) once the plug-in's components are up.</li>
 * <li>Per issue-tabpanel module, the start creates the panel from the module's class and an
 * IssueTabPanelModule(module, templateRenderer, panel); the issue view shows its renderActions.</li>
 * <li>Conditions, context providers and web item providers get WebFragmentContext.of(user, request, project).</li>
 * <li>The REST layer hands @MultipartFormParam parameters UploadedFilePart.fromForm(form, name).</li>
 * </ul>
 */
public final class PlatformComponents
{
    public static final List<Class<?>> IMPLEMENTATIONS = List.of(
            VelocityTemplateRenderer.class,
            ExecutorSchedulerService.class,
            ExecutorPluginScheduler.class,
            HostEventPublisher.class,
            HostClusterLockService.class,
            HostCacheManager.class,
            FolderMailQueue.class,
            HostUserFormats.class,
            UnlicensedPluginLicenseManager.class,
            HostLicenseManager.class,
            HostPluginAccessor.class,
            HostWebResourceUrlProvider.class,
            HttpTrustedRequestFactory.class);

    private PlatformComponents()
    {
    }
}
