// Stand-in for the host's project REST bean, written from this project's calls.
package com.atlassian.jira.rest.v2.issue.project;

/**
 * Only named in the project's types; the stand-in never builds one.
 */
public class ProjectBean
{
}
