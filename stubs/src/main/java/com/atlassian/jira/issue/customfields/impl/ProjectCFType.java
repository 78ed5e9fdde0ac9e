// Stand-in for the host's project picker (single project) custom field type, written from this project's calls.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.project.Project;

import standin.fields.NamedCustomFieldType;

/**
 * Project Picker (single project): its value is a project.
 */
public class ProjectCFType extends NamedCustomFieldType<Project, Project>
{
    public ProjectCFType()
    {
        super("Project Picker (single project)");
    }
}
