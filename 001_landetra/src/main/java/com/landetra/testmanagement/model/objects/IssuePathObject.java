/*
 * Holds an issue with its project, project URL and folder path, all fixed at construction, and
 * renders the path as a slash-separated string.
 */
package com.landetra.testmanagement.model.objects;

import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IssuePathObject {
    private final String projectUrl;
    private final String project;
    private final List<ProjectTreeFolder> path;
    private final String issue;

    public IssuePathObject(String projectUrl, String project, List<ProjectTreeFolder> path, String issue) {
        this.projectUrl = projectUrl;
        this.project = project;
        this.path = path;
        this.issue = issue;
    }

    public String getProjectUrl() {
        return projectUrl;
    }
    public String getProject() {
        return project;
    }
    /**
     * Puts a slash before each folder name, so folders A then B give "/A/B", and an empty path
     * gives "/"; a null path list throws NullPointerException.
     */
    public String getPathString() {
        String pathString = "";
        for (ProjectTreeFolder folder : path) {
            pathString += ("/" + folder.getName());
        }
        if (pathString.isEmpty()) {
            pathString = "/";
        }
        return pathString;
    }
    public String getIssue() {
        return issue;
    }
}
