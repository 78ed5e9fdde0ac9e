// Stand-in for the host's index hit (a Lucene document with its document id), written from this project's calls.
package com.atlassian.jira.issue.search;

import org.apache.lucene.document.Document;

public class DocumentWithId
{
    private final Document document;
    private final int docId;

    public DocumentWithId(Document document, int docId)
    {
        this.document = document;
        this.docId = docId;
    }

    public Document getDocument()
    {
        return document;
    }

    public int getDocId()
    {
        return docId;
    }
}
