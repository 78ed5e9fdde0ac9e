// Stand-in for the host's comment manager, written from this project's calls.
package com.atlassian.jira.issue.comments;

import java.util.List;

import com.atlassian.jira.issue.Issue;

public interface CommentManager
{
    List<Comment> getComments(Issue issue);
}
