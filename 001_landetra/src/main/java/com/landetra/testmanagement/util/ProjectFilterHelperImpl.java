/*
 * Builds a searchable, paged project list for a user. The public overloads pick the source list
 * and hand it to the private pipeline. That list is either Jira's browsable projects intersected
 * with the permission service's projects, or the permission service's projects for one access
 * level. The pipeline filters by query, cuts out the requested page and builds page navigation.
 * Page size comes from the user's issues-per-page preference, read anew on each call.
 */
package com.landetra.testmanagement.util;

import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.landetra.testmanagement.model.objects.ProjectResult;
import com.landetra.testmanagement.model.objects.ProjectResultPage;
import com.landetra.testmanagement.model.objects.ProjectResultPages;
import com.landetra.testmanagement.model.service.PermissionAccessService;

import java.util.ArrayList;
import java.util.List;

public class ProjectFilterHelperImpl implements ProjectFilterHelper {

    private final PermissionAccessService permissionAccessService;
    private final ProjectService projectService;
    private final UserPreferencesManager userPreferencesManager;

    public ProjectFilterHelperImpl(PermissionAccessService permissionAccessService, ProjectService projectService, UserPreferencesManager userPreferencesManager) {
        this.permissionAccessService = permissionAccessService;
        this.projectService = projectService;
        this.userPreferencesManager = userPreferencesManager;
    }

    @Override
    public ProjectResult getProjects(ApplicationUser appUser) {
        // Page 1 with an empty query, so there is no filtering and only the first page is
        // returned.
        return getProjects(appUser, 1, "");
    }

    @Override
    public ProjectResult getProjects(ApplicationUser appUser, Integer page, String query) {
        List<Project> projects = new ArrayList<>(projectService.getAllProjects(appUser).getReturnedValue());
        List<Project> permissionProjects = permissionAccessService.getAllProjects(appUser);
        // Keeps only projects present in both lists, in Jira's order.
        projects.retainAll(permissionProjects);
        return getProjects(projects, page, query, appUser);
    }

    @Override
    public ProjectResult getProjects(ApplicationUser appUser, PermissionAccessService.AccessByPrj access) {
        return getProjects(appUser, access, 1, "");
    }

    @Override
    public ProjectResult getProjects(ApplicationUser appUser, PermissionAccessService.AccessByPrj access, Integer page, String query) {
        return getProjects(permissionAccessService.getAllProjects(appUser, access), page, query, appUser);
    }

    private ProjectResult getProjects(List<Project> allProjects, Integer page, String query, ApplicationUser appUser) {
        List<Project> filteredProjects = filterProjects(allProjects, query);
        List<Project> projects = limitProjects(filteredProjects, page, appUser);
        int totalResults = filteredProjects.size();
        // The total counts filtered projects before paging. A null page becomes active page 0,
        // which no page matches, while limitProjects returns the whole list.
        ProjectResultPages pages = retrievePages(totalResults, page == null ? 0 : page, appUser);
        return new ProjectResult(projects, totalResults, pages, query);
    }

    private long getUserPageSize(ApplicationUser appUser) {
        return userPreferencesManager.getExtendedPreferences(appUser).getLong("user.issues.per.page");
    }

    private List<Project> limitProjects(List<Project> projects, Integer page, ApplicationUser appUser) {
        // No paging was requested, so the full filtered list is returned.
        if (page == null || page < 1) {
            return projects;
        }
        // toIntExact throws ArithmeticException if the preference does not fit in an int.
        int pageSize = Math.toIntExact(getUserPageSize(appUser));
        int fromIndex = (page - 1) * pageSize;
        int toIndex = fromIndex + pageSize;
        if (toIndex > projects.size()) {
            toIndex = projects.size();
        }
        // A start index past the end makes subList throw and yields an empty page, e.g. 12
        // projects, size 10, page 3 gives from 20 and to clamped to 12.
        try {
            return projects.subList(fromIndex, toIndex);
        }
        catch (Exception e){
            return new ArrayList<>();
        }
    }

    private List<Project> filterProjects(List<Project> projects, String query) {
        // Matching is a case-insensitive substring test on name or key. An empty or null query
        // keeps the input list itself.
        if (query == null || query.isEmpty()) {
            return projects;
        }
        query = query.toLowerCase();
        List<Project> filteredProjects = new ArrayList<>();
        for (Project project : projects) {
            if (project.getName().toLowerCase().contains(query) || project.getKey().toLowerCase().contains(query)) {
                filteredProjects.add(project);
            }
        }
        return filteredProjects;
    }

    private int calcPages(int totalResults, ApplicationUser appUser) {
        int pageSize = Math.toIntExact(getUserPageSize(appUser));
        // Ceiling division, e.g. 23 results at 10 per page gives 2 full pages plus a remainder, so
        // 3.
        int pages = totalResults / pageSize;
        if (totalResults % pageSize != 0) {
            pages++;
        }
        return pages;
    }

    private List<Integer> calcShownPages(int totalPages, int page) {
        // The active page goes first, then existing pages within three of it, e.g. page 5 of 10
        // gives [5, 2, 3, 4, 6, 7, 8].
        List<Integer> shownPages = new ArrayList<>();
        shownPages.add(page);
        for (int i = page - 3; i <= page + 3; i++) {
            if (i >= 1 && i <= totalPages && !shownPages.contains(i)) {
                shownPages.add(i);
            }
        }
        return shownPages;
    }

    private ProjectResultPages retrievePages(int totalResults, int activePage, ApplicationUser appUser) {
        ProjectResultPages pages = new ProjectResultPages(calcPages(totalResults, appUser));
        List<Integer> shownPages = calcShownPages(pages.getTotalPages(), activePage);
        for (int i = 1; i <= pages.getTotalPages(); i++) {
            ProjectResultPage page = new ProjectResultPage(i, i == activePage, shownPages.contains(i));
            pages.addPages(page);
            // Hidden pages set morePrev or moreNext by side. For page 5 of 10, page 1 sets
            // morePrev and pages 9 and 10 set moreNext.
            if (!page.isVisible()) {
                if (page.getPage() < activePage) {
                    pages.setMorePrev(true);
                }
                else if (page.getPage() > activePage) {
                    pages.setMoreNext(true);
                }
            }
        }
        return pages;
    }
}
