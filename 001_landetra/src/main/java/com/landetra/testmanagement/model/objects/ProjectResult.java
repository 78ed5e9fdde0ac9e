/*
 * Holds the outcome of a project query: a project list, a total result count, a ProjectResultPages
 * navigation object and the query string. The fields are package-private, set only in the
 * constructor and read through getters, and the class has no setters.
 */
package com.landetra.testmanagement.model.objects;

import com.atlassian.jira.project.Project;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectResult {

    List<Project> projects;
    int totalResults;
    ProjectResultPages pages;
    String query;

    /**
     * Stores the list reference as given and does not copy it.
     */
    public ProjectResult(List<Project> projects, int totalResults, ProjectResultPages pages, String query) {
        this.projects = projects;
        this.totalResults = totalResults;
        this.pages = pages;
        this.query = query;
    }

    public List<Project> getProjects() {
        return projects;
    }

    public int getTotalResults() {
        return totalResults;
    }

    public ProjectResultPages getPages() {
        return pages;
    }

    public String getQuery() {
        return query;
    }
}
