/*
 * Bundles issues, a folder and its parent, field names, and switches and link settings for
 * creating links and including related items, as public fields. Unknown JSON properties are
 * ignored.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectTreeReuseData {

    /**
     * Lists start empty, flags false, directions as empty strings and link type ids at 0. After
     * construction only folder and parent are null, so other code can read the remaining fields
     * without null checks.
     */
    public ProjectTreeReuseData() {

        issueArrayList = new ArrayList<>();
        folder = null;
        parent = null;
        fields = new ArrayList<>();
        createLinkEnabled = false;
        includeRelatedEnabled = false;
        newRecord = false;
        this.includeObjectsArrayList = new ArrayList<>();
        includeRelatedDirection = "";
        includeRelatedLinkTypeId = 0L;
        createLinkDirection = "";
        createLinkTypeId = 0L;
    }

    public ArrayList<ProjectTreeDataIssue> issueArrayList;
    public ProjectTreeDataParentFolder parent;
    public ProjectTreeDataFolder folder;
    public ArrayList<String> fields;
    public boolean createLinkEnabled;
    public boolean includeRelatedEnabled;
    public boolean newRecord;
    public ArrayList<RequestDataReuseInclude> includeObjectsArrayList;
    public String includeRelatedDirection;
    public String createLinkDirection;
    public Long includeRelatedLinkTypeId;
    public Long createLinkTypeId;

}
