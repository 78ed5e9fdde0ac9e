/*
 * Builds an issue-search Lucene query from a free-text term: the trimmed term goes to the
 * compatibility adapter along with two empty ordered sets, and any query it returns is passed
 * through Jira's LuceneQueryModifier.
 */
package com.landetra.testmanagement.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.search.util.LuceneQueryModifier;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.search.Query;

public class IssuePickerFilterQueryCreator
{
    public static Query createFilterQuery(final String term)
    {
        // Empty or whitespace-only input becomes null here, before the adapter sees it.
        final String query = StringUtils.trimToNull(term);
        final Collection<String> keyTerms = new LinkedHashSet<>();
        final Collection<String> summaryTerms = new LinkedHashSet<>();
        Query filterQuery = CompatibilityAdapterImpl.getInstance().createQuery(query, keyTerms, summaryTerms);

        // A null query from the adapter is returned as it is.
        if (filterQuery != null) {
            filterQuery = ComponentAccessor.getComponent(LuceneQueryModifier.class).getModifiedQuery(filterQuery);
        }

        return filterQuery;
    }
}
