// Stand-in for the host's comment manager, written from this project's calls.
package standin.core;

import java.util.ArrayList;
import java.util.List;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;

public class HostCommentManager implements CommentManager
{
    private final HostStore store;

    public HostCommentManager(HostStore store)
    {
        this.store = store;
    }

    @Override
    public List<Comment> getComments(Issue issue)
    {
        return new ArrayList<>(store.getComments(issue.getId()));
    }
}
