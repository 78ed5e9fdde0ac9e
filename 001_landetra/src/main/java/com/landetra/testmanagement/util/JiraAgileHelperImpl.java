/*
 * Resolves Jira's agile issue types, the epic link type and the agile custom fields from the agile
 * plugin's own services, and caches them in one holder object. Each public getter first checks the
 * feature flag from FeatureService and then reads the cached holder. getJiraAgileInfo builds that
 * holder on first use under a cluster-wide lock. The services are reached through the plugin's
 * class loader and VersionedInvoker, so they are handled only as Object. When the flag is off or a
 * value could not be resolved, getters return null, isIssueEpic returns false and getIssuesInEpic
 * returns an empty list.
 */
package com.landetra.testmanagement.util;

import com.atlassian.beehive.ClusterLockService;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.plugin.PluginAccessor;
import com.landetra.testmanagement.model.service.FeatureService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

public class JiraAgileHelperImpl implements JiraAgileHelper
{
    private final IssueLinkManager _issueLinkManager;
    private final FeatureService _featureService;
    private final PluginAccessor _pluginAccessor;
    private final LoggerHelper _loggerHelper;
    private final ClusterLockService _clusterLockService;

    /**
     * Name of the cluster lock; it is derived from the class name, so every node and instance asks
     * for the same lock.
     */
    private final static String LOCK_NAME = JiraAgileHelperImpl.class.getName() + ".myLockedTask";
    /**
     * Lazily built cache of the looked-up values; it is null until the first getJiraAgileInfo call
     * and is then kept for the life of this instance.
     */
    private JiraAgileInfo _jiraAgileInfo;

    public JiraAgileHelperImpl(IssueLinkManager issueLinkManager,
                               FeatureService featureService,
                               PluginAccessor pluginAccessor,
                               ClusterLockService clusterLockService)
    {
        _issueLinkManager = issueLinkManager;
        _featureService = featureService;
        _pluginAccessor = pluginAccessor;
        _clusterLockService = clusterLockService;
        // The logger is keyed by the interface class, not by this implementation.
        _loggerHelper = new LoggerHelper(JiraAgileHelper.class);
    }

    @Override
    public IssueType getStoryIssueType()
    {
        // Every getter below follows this pattern. The && short-circuits, so when the feature is
        // disabled the lock and lookup are never touched. When it is enabled, getJiraAgileInfo is
        // called twice and takes the lock each time.
        if (_featureService.enableJiraAgile() && getJiraAgileInfo().storyType != null)
        {
            return getJiraAgileInfo().storyType;
        }

        return null;
    }

    @Override
    public IssueType getEpicIssueType()
    {
        if (_featureService.enableJiraAgile() && getJiraAgileInfo().epicType != null)
        {
            return getJiraAgileInfo().epicType;
        }

        return null;
    }

    @Override
    public IssueLinkType getEpicLinkType()
    {
        if (_featureService.enableJiraAgile() && getJiraAgileInfo().epicLinkType != null)
        {
            return getJiraAgileInfo().epicLinkType;
        }

        return null;
    }

    @Override
    public CustomField getEpicNameCustomField()
    {
        if (_featureService.enableJiraAgile() && getJiraAgileInfo().epicNameCustomField != null)
        {
            return getJiraAgileInfo().epicNameCustomField;
        }

        return null;
    }

    @Override
    public CustomField getEpicLinkCustomField()
    {
        if (_featureService.enableJiraAgile() && getJiraAgileInfo().epicLinkCustomField != null)
        {
            return getJiraAgileInfo().epicLinkCustomField;
        }

        return null;
    }

    @Override
    public CustomField getEpicStatusCustomField()
    {
        if (_featureService.enableJiraAgile() && getJiraAgileInfo().epicStatusCustomField != null)
        {
            return getJiraAgileInfo().epicStatusCustomField;
        }

        return null;
    }

    @Override
    public CustomField getEpicColorCustomField()
    {
        if (_featureService.enableJiraAgile() && getJiraAgileInfo().epicColorCustomField != null)
        {
            return getJiraAgileInfo().epicColorCustomField;
        }

        return null;
    }

    @Override
    public CustomField getSprintCustomField()
    {
        if (_featureService.enableJiraAgile() && getJiraAgileInfo().sprintCustomField != null)
        {
            return getJiraAgileInfo().sprintCustomField;
        }

        return null;
    }

    @Override
    public boolean isIssueEpic(final Issue issue)
    {
        if (_featureService.enableJiraAgile() && getJiraAgileInfo().epicType != null)
        {
            // Matches by type ID rather than object identity. For example, an issue whose type ID
            // is "10000" is an epic only if the resolved epic type also has ID "10000".
            return issue.getIssueTypeObject().getId().equals(getJiraAgileInfo().epicType.getId());
        }

        return false;
    }

    @Override
    public List<Issue> getIssuesInEpic(final Issue epic)
    {
        final List<Issue> issues = new ArrayList<>();
        // Only the epic's outward links are read, and only those whose link type ID equals the
        // resolved epic link type are kept. They stay in the order getOutwardLinks gives them, and
        // the destination issue of each kept link is collected.
        if (_featureService.enableJiraAgile() && getJiraAgileInfo().epicLinkType != null)
        {
            final List<IssueLink> links = _issueLinkManager.getOutwardLinks(epic.getId());
            for (final IssueLink link : links)
            {
                if (link.getLinkTypeId().equals(getJiraAgileInfo().epicLinkType.getId()))
                {
                    issues.add(link.getDestinationObject());
                }
            }
        }

        return issues;
    }

    private JiraAgileInfo getJiraAgileInfo()
    {
        // The lock is taken on every call, even after the cache is filled, so concurrent callers
        // wait while the holder is being built.
        final Lock lock = _clusterLockService.getLockForName(LOCK_NAME);
        lock.lock();
        try
        {
            // The holder is assigned before it is filled. If a lookup throws, the remaining fields
            // stay null, and because the holder is no longer null, the lookups are not attempted
            // again.
            if (_jiraAgileInfo == null)
            {
                _jiraAgileInfo = new JiraAgileInfo();

                try
                {
                    // The agile service classes are loaded through that plugin's own class loader
                    // and fetched as OSGi components, which is why they are held here only as
                    // Object.
                    final ClassLoader classLoader = _pluginAccessor.getPlugin("com.pyxis.greenhopper.jira").getClassLoader();

                    final Object managedIssueTypesService = ComponentAccessor.getOSGiComponentInstanceOfType(classLoader.loadClass("com.atlassian.greenhopper.api.issuetype.ManagedIssueTypesService"));
                    final Object managedIssueLinkTypesService = ComponentAccessor.getOSGiComponentInstanceOfType(classLoader.loadClass("com.atlassian.greenhopper.api.issuelink.ManagedIssueLinkTypesService"));
                    final Object managedCustomFieldsService = ComponentAccessor.getOSGiComponentInstanceOfType(classLoader.loadClass("com.atlassian.greenhopper.api.customfield.ManagedCustomFieldsService"));

                    // Each outcome is cast unchecked. A null outcome leaves its field null;
                    // otherwise getReturnedValue supplies the value. The eight lookups run in
                    // sequence, so an exception stops all the ones after it.
                    final ServiceOutcome<IssueType> epicIssueType = (ServiceOutcome<IssueType>)VersionedInvoker.invoke(managedIssueTypesService, "getEpicIssueType");
                    if (epicIssueType != null) _jiraAgileInfo.epicType = epicIssueType.getReturnedValue();

                    final ServiceOutcome<IssueType> storyIssueType = (ServiceOutcome<IssueType>)VersionedInvoker.invoke(managedIssueTypesService, "getStoryIssueType");
                    if (storyIssueType != null) _jiraAgileInfo.storyType = storyIssueType.getReturnedValue();

                    final ServiceOutcome<IssueLinkType> epicIssueLinkType = (ServiceOutcome<IssueLinkType>)VersionedInvoker.invoke(managedIssueLinkTypesService, "getEpicLinkIssueLinkType");
                    if (epicIssueLinkType != null) _jiraAgileInfo.epicLinkType = epicIssueLinkType.getReturnedValue();

                    final ServiceOutcome<CustomField> epicNameCustomField = (ServiceOutcome<CustomField>)VersionedInvoker.invoke(managedCustomFieldsService, "getEpicNameCustomField");
                    if (epicNameCustomField != null) _jiraAgileInfo.epicNameCustomField = epicNameCustomField.getReturnedValue();

                    final ServiceOutcome<CustomField> epicLinkCustomField = (ServiceOutcome<CustomField>)VersionedInvoker.invoke(managedCustomFieldsService, "getEpicLinkCustomField");
                    if (epicLinkCustomField != null) _jiraAgileInfo.epicLinkCustomField = epicLinkCustomField.getReturnedValue();

                    final ServiceOutcome<CustomField> epicStatusCustomField = (ServiceOutcome<CustomField>)VersionedInvoker.invoke(managedCustomFieldsService, "getEpicStatusCustomField");
                    if (epicStatusCustomField != null) _jiraAgileInfo.epicStatusCustomField = epicStatusCustomField.getReturnedValue();

                    final ServiceOutcome<CustomField> epicColorCustomField = (ServiceOutcome<CustomField>)VersionedInvoker.invoke(managedCustomFieldsService, "getEpicColorCustomField");
                    if (epicColorCustomField != null) _jiraAgileInfo.epicColorCustomField = epicColorCustomField.getReturnedValue();

                    final ServiceOutcome<CustomField> sprintCustomField = (ServiceOutcome<CustomField>)VersionedInvoker.invoke(managedCustomFieldsService, "getSprintCustomField");
                    if (sprintCustomField != null) _jiraAgileInfo.sprintCustomField = sprintCustomField.getReturnedValue();
                }
                catch (final Exception ex)
                {
                    // Any failure, from the plugin lookup to a single service call, is logged with
                    // its stack trace and swallowed, so callers see null fields instead of an
                    // exception.
                    _loggerHelper.error(ex);
                }
            }
        }
        finally
        {
            // Released in finally so that an error during the build cannot leave the cluster lock
            // held.
            lock.unlock();
        }

        // Read after the lock is released; it is never null once this method has run.
        return _jiraAgileInfo;
    }

    /**
     * Plain mutable holder whose fields are written only inside getJiraAgileInfo.
     */
    private class JiraAgileInfo
    {
        public IssueType epicType;
        public IssueType storyType;
        public IssueLinkType epicLinkType;
        public CustomField epicNameCustomField;
        public CustomField epicLinkCustomField;
        public CustomField epicStatusCustomField;
        public CustomField epicColorCustomField;
        public CustomField sprintCustomField;
    }
}
