/*
 * Declares reading and saving of one filter string per user and project; @Transactional runs each
 * call in an Active Objects transaction.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.TestPlanFilter;

@Transactional
public interface TestPlanFilterService
{
    public TestPlanFilter getFilter(ApplicationUser user, Project prj);

    public TestPlanFilter saveFilter(ApplicationUser user, Project prj, String filter);
}
