// Stand-in for the host's static component accessor, written from this project's calls.
package com.atlassian.jira.component;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;

import standin.HostContainer;

/**
 * Hands out the running host's components, and the plug-in's, from the container that the host
 * builds (standin.HostContainer); null for a type that no component serves.
 */
public final class ComponentAccessor
{
    private ComponentAccessor()
    {
    }

    public static <T> T getComponent(Class<T> componentClass)
    {
        return HostContainer.get(componentClass);
    }

    public static <T> T getComponentOfType(Class<T> componentClass)
    {
        return HostContainer.get(componentClass);
    }

    /** A component of the host's plug-ins or of this plug-in. */
    public static <T> T getOSGiComponentInstanceOfType(Class<T> componentClass)
    {
        // In this stub, this reads the same container as getComponent. The host's version looks
        // the type up among the components that plug-ins export through OSGi, not among its core
        // components.
        return HostContainer.get(componentClass);
    }

    public static ApplicationProperties getApplicationProperties()
    {
        return HostContainer.get(ApplicationProperties.class);
    }

    public static AvatarService getAvatarService()
    {
        return HostContainer.get(AvatarService.class);
    }

    public static CommentManager getCommentManager()
    {
        return HostContainer.get(CommentManager.class);
    }

    public static CustomFieldManager getCustomFieldManager()
    {
        return HostContainer.get(CustomFieldManager.class);
    }

    public static FieldLayoutManager getFieldLayoutManager()
    {
        return HostContainer.get(FieldLayoutManager.class);
    }

    public static FieldManager getFieldManager()
    {
        return HostContainer.get(FieldManager.class);
    }

    public static I18nHelper.BeanFactory getI18nHelperFactory()
    {
        return HostContainer.get(I18nHelper.BeanFactory.class);
    }

    public static IssueSecurityLevelManager getIssueSecurityLevelManager()
    {
        return HostContainer.get(IssueSecurityLevelManager.class);
    }

    public static IssueTypeScreenSchemeManager getIssueTypeScreenSchemeManager()
    {
        return HostContainer.get(IssueTypeScreenSchemeManager.class);
    }

    public static JiraDurationUtils getJiraDurationUtils()
    {
        return HostContainer.get(JiraDurationUtils.class);
    }

    public static LocaleManager getLocaleManager()
    {
        return HostContainer.get(LocaleManager.class);
    }

    public static PermissionManager getPermissionManager()
    {
        return HostContainer.get(PermissionManager.class);
    }

    public static PluginAccessor getPluginAccessor()
    {
        return HostContainer.get(PluginAccessor.class);
    }

    public static RendererManager getRendererManager()
    {
        return HostContainer.get(RendererManager.class);
    }

    public static UserManager getUserManager()
    {
        return HostContainer.get(UserManager.class);
    }

    public static WebResourceUrlProvider getWebResourceUrlProvider()
    {
        return HostContainer.get(WebResourceUrlProvider.class);
    }
}
