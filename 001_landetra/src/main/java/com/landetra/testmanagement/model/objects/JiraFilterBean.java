/*
 * Extends the Jira REST filter bean so that share permissions are held as this package's own
 * permission type, in a public field. Every other filter property goes to the parent constructor,
 * and Jackson skips unknown JSON properties when reading it.
 */
package com.landetra.testmanagement.model.objects;

import com.atlassian.jira.rest.v2.issue.UserBean;
import com.atlassian.jira.rest.v2.search.FilterBean;
import com.atlassian.jira.rest.v2.search.FilterSubscriptionBeanListWrapper;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.net.URI;
import java.util.Collection;

/**
 * Filter bean that carries its share permissions in a public field.
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class JiraFilterBean extends FilterBean {

    public Collection<JiraFilterPermissionBean> sharePermissions;

    public JiraFilterBean(URI self, String id, String name, String description, UserBean owner, String jql, URI viewUrl, URI searchUrl, boolean isFavourite,
            Collection<JiraFilterPermissionBean> sharePermissions, FilterSubscriptionBeanListWrapper subscriptionsWrapper) {

        // Passes null in the slot between isFavourite and the subscriptions wrapper. The
        // collection given here is kept in this class's sharePermissions field instead.
        super(self, id, name, description, owner, jql, viewUrl, searchUrl, isFavourite, null, subscriptionsWrapper);
        this.sharePermissions = sharePermissions;
    }

}
