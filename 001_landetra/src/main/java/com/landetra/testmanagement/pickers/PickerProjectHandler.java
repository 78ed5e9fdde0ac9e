/*
 * Serves project picker requests as JSON and lists only the projects for which
 * PermissionAccessService grants the requesting user PROJECT_READ. handleProjects either matches a
 * term against key and name or looks up comma-separated keys, then pages the list with
 * PaginationHelper and writes totalCount, maxResults and results. handleAllProjects writes every
 * readable project without paging, behind a leading "<all>" entry. The search and lookup methods
 * are protected so a subclass can change which projects they draw from, while the JSON building in
 * createProjectsJSON is shared.
 */
package com.landetra.testmanagement.pickers;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.util.PaginationHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.UrlHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickerProjectHandler {
	
	/**
	 * Thrown for an unusable request and caught below, which sends a bad request.
	 */
	private class BadData extends Exception {
		private static final long serialVersionUID = 9L;
	}
	
	protected final UrlHelper _urlHelper;
	protected final PermissionAccessService _permissionAccess;
	private final ProjectManager _projectManager;
	
	public PickerProjectHandler(UrlHelper urlHelper, PermissionAccessService permissionAccess, ProjectManager projectManager) {
		_urlHelper = urlHelper;
		_permissionAccess = permissionAccess;
		_projectManager = projectManager;
	}
	/**
	 * Page size handed to PaginationHelper for project results.
	 */
	protected static final int MAX_RESULTS = 50;
	
	/**
	 * A term takes precedence over keys when both are given. With neither, the empty starting list
	 * is paged, and an empty result is written instead of an error.
	 */
	public void handleProjects(ServletHelper.CheckResult check, HttpServletResponse resp, String term, String page, String key) {
		try {
            List<Project> projects = new ArrayList<>();
            if (term != null) {
                projects = handleProjectsSearch(check, term);
            } else if (key != null) {
                // String.split drops trailing empty parts, so "A,B," looks up "A" and "B".
                String[] keys = key.split(",");
                projects = handleProjectsGet(check, keys);
            }
            // A null result, for example from key "," which splits to no keys, ends the request
            // with a bad request.
            if (projects == null) throw new BadData();
			// A missing page parameter means page 1.
			PaginationHelper<Project> pagination = new PaginationHelper<Project>(projects, page==null?1:Integer.parseInt(page), MAX_RESULTS);
			JSONObject json = new JSONObject();
			json.put("totalCount", pagination.getTotal());
            json.put("maxResults", pagination.getPageSize());
            json.put ("results", createProjectsJSON(pagination.getPage(),_urlHelper, false));
            ServletHelper.writeJsonBody(resp, json);
		} catch (JSONException | IOException | BadData e) {
			e.printStackTrace();
			ServletHelper.sendBadRequest(resp);
		}
	}
	/**
	 * Case-insensitive substring match on key or name. For example, term "ab" matches a project
	 * with key "LAB" and one named "Abacus".
	 */
	protected ArrayList<Project> handleProjectsSearch(ServletHelper.CheckResult check, String term) {
        if(term == null){
            return null;
        }
		List<Project> projects = getAvailableProjects(check.appUser);
        final ArrayList<Project> filteredProjects = new ArrayList<Project>();
        
		for (Project project : projects) {
			if (project.getKey().toLowerCase().contains(term.toLowerCase()) || project.getName().toLowerCase().contains(term.toLowerCase())) {
				filteredProjects.add(project);
			}
		}
		return filteredProjects;
	}
	/**
	 * Keys must match exactly, case included. The result follows the project manager's order, not
	 * the order of the requested keys, and unknown or unreadable keys are skipped without error.
	 */
	protected ArrayList<Project> handleProjectsGet(ServletHelper.CheckResult check, String[] projectKeys) {
		if (projectKeys == null || projectKeys.length==0) {
			return null;
		}
		List<String> projectsKeysList = Arrays.asList(projectKeys);
		List<Project> projects = getAvailableProjects(check.appUser);
        final ArrayList<Project> filteredProjects = new ArrayList<Project>();
        
		for (Project project : projects) {
			if (projectsKeysList.contains(project.getKey())) {
				filteredProjects.add(project);
			}
		}
		return filteredProjects;
	}
    /**
     * Keeps each project the user has PROJECT_READ on, in the order the project manager returns
     * them.
     */
    private ArrayList<Project> getAvailableProjects(ApplicationUser appUser) {
        ArrayList<Project> result = new ArrayList<>();
        for (Project prj : _projectManager.getProjectObjects()) {
            if (_permissionAccess.hasAccess(appUser, prj, PermissionAccessService.AccessByPrj.PROJECT_READ)) {
                result.add(prj);
            }
        }
        return result;
    }
	/**
	 * When multiple is true, a pseudo-entry with id -1 and "<all>" as both name and key comes
	 * first, without url or icon. Project names are HTML-escaped and keys are not. A JSONException
	 * ends the loop, and the entries built so far are returned.
	 */
	public static JSONArray createProjectsJSON(List<Project> projects, UrlHelper urlHelper, boolean multiple) {
		JSONArray projectsJSON = new JSONArray();
		try {
			if (multiple) {
				JSONObject projectJSON = new JSONObject();
				projectJSON.put("id", NumberUtils.LONG_MINUS_ONE);
				projectJSON.put("name", "<all>");
				projectJSON.put("key", "<all>");
				projectsJSON.put(projectJSON);
			}
			for (Project project : projects) {
				JSONObject projectJSON = new JSONObject();
				projectJSON.put("id", project.getId());
				projectJSON.put("key", project.getKey());
				projectJSON.put("name", StringEscapeUtils.escapeHtml4(project.getName()));
				projectJSON.put("url", urlHelper.createUrlFor(project));
				projectJSON.put("icon", ComponentAccessor.getAvatarService().getProjectAvatarURL(project, Avatar.Size.NORMAL)
                        .toString());
                
				projectsJSON.put(projectJSON);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return projectsJSON;
	}
	/**
	 * Unlike handleProjects, this takes no term, key or page and writes only a results array.
	 */
	public void handleAllProjects(ServletHelper.CheckResult check, HttpServletResponse resp) {
		try {
			List<Project> projects = getAvailableProjects(check.appUser);
			JSONObject json = new JSONObject();
			json.put ("results", createProjectsJSON(projects, _urlHelper, true));
			ServletHelper.writeJsonBody(resp, json);
		} catch (JSONException | IOException e) {
			e.printStackTrace();
			ServletHelper.sendBadRequest(resp);
		}
	}
}
