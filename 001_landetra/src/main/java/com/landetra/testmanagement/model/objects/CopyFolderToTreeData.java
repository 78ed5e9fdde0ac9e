/*
 * Groups the issues, the parent folder and the folder involved in copying a folder into a tree.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CopyFolderToTreeData {
    public ArrayList<ProjectTreeDataIssue> issueArrayList;
    public ProjectTreeDataParentFolder parent;
    public ProjectTreeDataFolder folder;

    /**
     * Starts with an empty issue list so callers can add to it at once; parent and folder stay
     * null until they are assigned.
     */
    public CopyFolderToTreeData() {
        issueArrayList = new ArrayList<ProjectTreeDataIssue>();
        folder = null;
        parent = null;
    }
}
