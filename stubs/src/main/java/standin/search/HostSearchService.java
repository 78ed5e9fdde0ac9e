// Stand-in for the host's issue search service, written from this project's calls.
package standin.search;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.List;

public class HostSearchService implements SearchService
{
    private final JqlQueryParser jqlQueryParser;
    private final IssueQueryEvaluator evaluator;

    public HostSearchService(JqlQueryParser jqlQueryParser, IssueQueryEvaluator evaluator)
    {
        this.jqlQueryParser = jqlQueryParser;
        this.evaluator = evaluator;
    }

    @Override
    public SearchResults<Issue> search(ApplicationUser searcher, Query query, PagerFilter<?> pager) throws SearchException
    {
        return page(evaluator.find(searcher, query), pager);
    }

    /**
     * A syntax error leaves no query; an unknown field or function, or a function's own
     * validation message, leaves the query with the errors.
     */
    @Override
    public ParseResult parseQuery(ApplicationUser searcher, String query)
    {
        Query parsed;
        try
        {
            parsed = jqlQueryParser.parseQuery(query);
        }
        catch (JqlParseException e)
        {
            MessageSet errors = new MessageSetImpl();
            errors.addErrorMessage(e.getMessage());
            return new ParseResult(null, errors);
        }
        return new ParseResult(parsed, evaluator.validate(searcher, parsed));
    }

    /**
     * The part of the hits that the pager shows, with the number of all hits.
     */
    static <T> SearchResults<T> page(List<T> hits, PagerFilter<?> pager)
    {
        int start = pager == null ? 0 : pager.getStart();
        int max = pager == null ? Integer.MAX_VALUE : pager.getMax();
        List<T> page = new ArrayList<>();
        for (int index = start; index < hits.size() && (max < 0 || index - start < max); index++)
        {
            page.add(hits.get(index));
        }
        return new SearchResults<>(page, hits.size(), max, start);
    }
}
