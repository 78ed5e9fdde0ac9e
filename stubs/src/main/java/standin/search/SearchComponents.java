// Stand-in for the host's search components: the list that the start creates by constructor injection, written from this project's calls.
package standin.search;

import java.util.List;

public final class SearchComponents
{
    /**
     * The implementations of the search area: JqlQueryParser, SearchService, SearchProvider,
     * SearchProviderFactory (the issue index), SearchRequestManager, LuceneQueryModifier,
     * SearchHandlerManager, and the JQL evaluator that the services share.
     */
    public static final List<Class<?>> IMPLEMENTATIONS = List.of(
            HostJqlQueryParser.class,
            IssueQueryEvaluator.class,
            HostSearchService.class,
            HostIssueIndex.class,
            HostSearchProvider.class,
            HostSearchRequestManager.class,
            HostLuceneQueryModifier.class,
            HostSearchHandlerManager.class);

    private SearchComponents()
    {
    }
}
