// Stand-in for the host's project category JSON bean, written from this project's calls.
package com.atlassian.jira.issue.fields.rest.json.beans;

/**
 * Only named in the project's types; the stand-in never builds one.
 */
public class ProjectCategoryJsonBean
{
}
