/*
 * Permission entry type used by JiraFilterBean's share permissions. It adds only the rule that
 * Jackson ignores unknown JSON properties on top of the Jira filter permission bean.
 */
package com.landetra.testmanagement.model.objects;

import com.atlassian.jira.issue.fields.rest.json.beans.GroupJsonBean;
import com.atlassian.jira.rest.api.project.ProjectRoleBean;
import com.atlassian.jira.rest.v2.issue.UserBean;
import com.atlassian.jira.rest.v2.issue.project.ProjectBean;
import com.atlassian.jira.rest.v2.search.FilterPermissionBean;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JiraFilterPermissionBean extends FilterPermissionBean {

    /**
     * No-argument constructor, which Jackson needs to create instances when reading JSON.
     */
    public JiraFilterPermissionBean() {
    }

    public JiraFilterPermissionBean(Long id, String type, ProjectBean project, ProjectRoleBean role, GroupJsonBean group, UserBean user) {
    }

}
