// Stand-in for the host's project role REST bean, written from this project's calls.
package com.atlassian.jira.rest.api.project;

/**
 * Only named in the project's types; the stand-in never builds one.
 */
public class ProjectRoleBean
{
}
