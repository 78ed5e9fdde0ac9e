// Stand-in for the host's issue index: an in-memory Lucene index of the stored issues, written from this project's calls.
package standin.search;

import com.atlassian.jira.index.ManagedIndexSearcher;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.index.DefaultIndexManager;
import com.atlassian.jira.issue.search.SearchProviderFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.NoMergePolicy;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.util.Bits;

import standin.core.HostIssueFactory;
import standin.core.HostStore;

/**
 * One Lucene document per stored issue, with the fields issue_id, key (upper case), keynumpart
 * (the number of the key), projid and summary (words, as the searching analyzer splits them).
 * Before each use the index takes in the issues that were added, changed or removed since; the
 * documents of unchanged issues keep their document ids (segments are never merged), so a
 * document id from one search still names its issue in the next searcher.
 */
public class HostIssueIndex implements SearchProviderFactory
{
    public static final String ISSUES_SEARCHER = "issues";

    public static final String ISSUE_ID_FIELD = HostIssueFactory.ISSUE_ID_FIELD;

    public static final String KEY_FIELD = HostIssueFactory.ISSUE_KEY_FIELD;

    public static final String KEY_NUMBER_FIELD = "keynumpart";

    public static final String PROJECT_ID_FIELD = "projid";

    public static final String SUMMARY_FIELD = "summary";

    private final HostStore store;
    private final IndexWriter writer;
    private final Map<Long, String> indexedIssues = new HashMap<>();
    private DirectoryReader reader;
    private Snapshot snapshot;

    public HostIssueIndex(HostStore store)
    {
        this.store = store;
        try
        {
            IndexWriterConfig config = new IndexWriterConfig(DefaultIndexManager.ANALYZER_FOR_SEARCHING);
            config.setMergePolicy(NoMergePolicy.INSTANCE);
            writer = new IndexWriter(new ByteBuffersDirectory(), config);
            reader = DirectoryReader.open(writer);
            snapshot = new Snapshot(new ManagedIndexSearcher(reader), Map.of());
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("Cannot open the issue index", e);
        }
    }

    /**
     * The searcher of the "issues" index, up to date with the store; the caller closes it when done.
     */
    @Override
    public ManagedIndexSearcher getSearcher(String searcherName)
    {
        if (!ISSUES_SEARCHER.equals(searcherName))
        {
            throw new IllegalArgumentException("There is no index named " + searcherName);
        }
        ManagedIndexSearcher searcher = refresh().searcher;
        searcher.getIndexReader().incRef();
        return searcher;
    }

    /**
     * A searcher of the index, up to date with the store, with the document id of each issue in it.
     */
    static final class Snapshot
    {
        final ManagedIndexSearcher searcher;
        private final Map<Long, Integer> documentIds;

        Snapshot(ManagedIndexSearcher searcher, Map<Long, Integer> documentIds)
        {
            this.searcher = searcher;
            this.documentIds = documentIds;
        }

        /**
         * The issue's document id in this searcher, or null when the issue is not indexed.
         */
        Integer documentIdOf(Long issueId)
        {
            return documentIds.get(issueId);
        }
    }

    synchronized Snapshot refresh()
    {
        try
        {
            Collection<? extends Issue> issues = store.getIssues();
            Map<Long, String> current = new LinkedHashMap<>();
            for (Issue issue : issues)
            {
                current.put(issue.getId(), issue.getKey() + '\n' + issue.getProjectId() + '\n' + issue.getSummary());
            }
            boolean changed = false;
            for (Iterator<Map.Entry<Long, String>> indexed = indexedIssues.entrySet().iterator(); indexed.hasNext(); )
            {
                Map.Entry<Long, String> entry = indexed.next();
                if (!current.containsKey(entry.getKey()))
                {
                    writer.deleteDocuments(new Term(ISSUE_ID_FIELD, entry.getKey().toString()));
                    indexed.remove();
                    changed = true;
                }
            }
            for (Issue issue : issues)
            {
                String signature = current.get(issue.getId());
                if (!signature.equals(indexedIssues.get(issue.getId())))
                {
                    writer.updateDocument(new Term(ISSUE_ID_FIELD, issue.getId().toString()), document(issue));
                    indexedIssues.put(issue.getId(), signature);
                    changed = true;
                }
            }
            if (changed)
            {
                DirectoryReader newReader = DirectoryReader.openIfChanged(reader, writer);
                if (newReader != null)
                {
                    reader = newReader;
                    snapshot = new Snapshot(new ManagedIndexSearcher(reader), readDocumentIds());
                }
            }
            return snapshot;
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("Cannot update the issue index", e);
        }
    }

    private Map<Long, Integer> readDocumentIds() throws IOException
    {
        Map<Long, Integer> documentIds = new HashMap<>();
        for (LeafReaderContext leaf : reader.leaves())
        {
            LeafReader leafReader = leaf.reader();
            Bits liveDocs = leafReader.getLiveDocs();
            for (int document = 0; document < leafReader.maxDoc(); document++)
            {
                if (liveDocs == null || liveDocs.get(document))
                {
                    String issueId = leafReader.document(document).get(ISSUE_ID_FIELD);
                    documentIds.put(Long.valueOf(issueId), leaf.docBase + document);
                }
            }
        }
        return documentIds;
    }

    private static Document document(Issue issue)
    {
        Document document = new Document();
        String key = issue.getKey();
        document.add(new StringField(ISSUE_ID_FIELD, issue.getId().toString(), Field.Store.YES));
        document.add(new StringField(KEY_FIELD, key.toUpperCase(Locale.ROOT), Field.Store.YES));
        document.add(new StringField(KEY_NUMBER_FIELD, key.substring(key.lastIndexOf('-') + 1), Field.Store.YES));
        document.add(new StringField(PROJECT_ID_FIELD, String.valueOf(issue.getProjectId()), Field.Store.YES));
        if (issue.getSummary() != null)
        {
            document.add(new TextField(SUMMARY_FIELD, issue.getSummary(), Field.Store.YES));
        }
        return document;
    }
}
