package com.landetra.testmanagement.model.objects;

import com.atlassian.jira.issue.Issue;
import com.landetra.testmanagement.model.ao.ProjectSettings;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Carries the state gathered while resolving a folder's contents: a folder list, project settings,
 * the current folder or issue, a last id with flags that describe it, and a JSON array of opened
 * entries. All fields are private and are reached only through plain getters and setters, which
 * store and return references without copying them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FolderContents {

    private List<ProjectTreeFolder> projectTreeFolderList;
    private ProjectSettings settings;
    private ProjectTreeFolder folder;
    private boolean isFolderId;
    private Issue issue;
    private Long lastId;
    private boolean lastIdIsFolder;
    private boolean lastIdIsChild;
    private boolean itemIsInRootFolder;
    private JSONArray jsonOpened;

    /**
     * Starts the folder list and the opened array empty rather than null, so callers can add to
     * them before any setter runs; every other field stays null or false until it is set.
     */
    public FolderContents() {
        projectTreeFolderList = new ArrayList<>();
        jsonOpened = new JSONArray();
    }

    public List<ProjectTreeFolder> getProjectTreeFolderList() {
        return projectTreeFolderList;
    }

    /**
     * Replaces the list reference; passing null here makes later getProjectTreeFolderList calls
     * return null.
     */
    public void setProjectTreeFolderList(List<ProjectTreeFolder> projectTreeFolderList) {
        this.projectTreeFolderList = projectTreeFolderList;
    }

    public ProjectSettings getSettings() {
        return settings;
    }

    public void setSettings(ProjectSettings settings) {
        this.settings = settings;
    }

    public ProjectTreeFolder getFolder() {
        return folder;
    }

    public void setFolder(ProjectTreeFolder folder) {
        this.folder = folder;
    }

    public boolean isFolderId() {
        return isFolderId;
    }

    /**
     * Stores only the boolean isFolderId flag; this setter keeps no id value.
     */
    public void setFolderId(boolean folderId) {
        isFolderId = folderId;
    }

    public Issue getIssue() {
        return issue;
    }

    public void setIssue(Issue issue) {
        this.issue = issue;
    }

    /**
     * lastId is a boxed Long and stays null until setLastId is called, so unboxing it before then
     * throws NullPointerException.
     */
    public Long getLastId() {
        return lastId;
    }

    public void setLastId(Long lastId) {
        this.lastId = lastId;
    }

    public boolean isLastIdIsFolder() {
        return lastIdIsFolder;
    }

    public void setLastIdIsFolder(boolean lastIdIsFolder) {
        this.lastIdIsFolder = lastIdIsFolder;
    }

    public boolean isLastIdIsChild() {
        return lastIdIsChild;
    }

    public void setLastIdIsChild(boolean lastIdIsChild) {
        this.lastIdIsChild = lastIdIsChild;
    }

    public boolean isItemIsInRootFolder() {
        return itemIsInRootFolder;
    }

    public void setItemIsInRootFolder(boolean itemIsInRootFolder) {
        this.itemIsInRootFolder = itemIsInRootFolder;
    }

    /**
     * Returns the live JSONArray, so changes the caller makes to it show up in this object.
     */
    public JSONArray getJsonOpened() {
        return jsonOpened;
    }

    public void setJsonOpened(JSONArray jsonOpened) {
        this.jsonOpened = jsonOpened;
    }
}
