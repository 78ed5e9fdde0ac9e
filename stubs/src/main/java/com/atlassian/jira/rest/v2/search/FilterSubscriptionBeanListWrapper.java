// Stand-in for the host's filter subscription list REST bean, written from this project's calls.
package com.atlassian.jira.rest.v2.search;

/**
 * Only named in the project's types; the stand-in never builds one.
 */
public class FilterSubscriptionBeanListWrapper
{
}
