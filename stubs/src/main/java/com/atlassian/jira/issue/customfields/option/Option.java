// Stand-in for the host's custom field option, written from this project's calls.
package com.atlassian.jira.issue.customfields.option;

/**
 * One choice of a select field.
 */
public interface Option
{
    Long getOptionId();

    String getValue();
}
