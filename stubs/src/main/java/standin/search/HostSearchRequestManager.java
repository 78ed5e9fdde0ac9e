// Stand-in for the host's saved filter store, over the stored filters, written from this project's calls.
package standin.search;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestEntity;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.Visitor;
import com.atlassian.query.Query;

import standin.core.HostStore;
import standin.core.StoredFilter;

/**
 * The saved filters of the store. The data file shares no filter with anyone in particular, so
 * every signed-in user may see every filter; no one signed in sees none.
 */
public class HostSearchRequestManager implements SearchRequestManager
{
    private final HostStore store;
    private final JqlQueryParser jqlQueryParser;

    public HostSearchRequestManager(HostStore store, JqlQueryParser jqlQueryParser)
    {
        this.store = store;
        this.jqlQueryParser = jqlQueryParser;
    }

    /**
     * The filter with its JQL parsed; null as well when the stored JQL does not parse, as such a
     * filter cannot be run.
     */
    @Override
    public SearchRequest getSearchRequestById(ApplicationUser user, Long id)
    {
        StoredFilter filter = id == null ? null : store.getFilter(id);
        if (filter == null || user == null || store.getUserByKey(user.getKey()) == null)
        {
            return null;
        }
        Query query;
        try
        {
            query = jqlQueryParser.parseQuery(filter.getJql());
        }
        catch (JqlParseException e)
        {
            return null;
        }
        return new SearchRequest(filter.getId(), filter.getName(), filter.getDescription(), store.getUserByName(filter.getOwner()),
                query, filter.getFavouriteCount());
    }

    @Override
    public void visitAll(Visitor<SearchRequestEntity> visitor)
    {
        for (StoredFilter filter : store.getFilters())
        {
            visitor.visit(new SearchRequestEntity(filter.getId()));
        }
    }
}
