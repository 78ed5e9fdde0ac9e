// Stand-in for the host's issue tab action, written from this project's calls.
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.Date;

/**
 * One entry of an issue tab panel: its HTML and the time it stands for.
 */
public interface IssueAction
{
    String getHtml();

    /** The time the entry stands for, or null. */
    Date getTimePerformed();
}
