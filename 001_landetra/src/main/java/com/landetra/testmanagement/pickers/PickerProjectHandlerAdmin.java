/*
 * Admin-side project picker. Its search and key lookup work like the base handler's, but return an
 * empty list whenever the permission settings turn project visibility off. They draw from the
 * readable projects minus those getAllProjects returns for the user. Request handling, paging and
 * JSON output are inherited unchanged.
 */
package com.landetra.testmanagement.pickers;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.landetra.testmanagement.model.ao.PermissionSettings;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.PermissionSettingsService;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.UrlHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PickerProjectHandlerAdmin extends PickerProjectHandler {
	/**
	 * The base class keeps its project manager private, so this class holds its own reference,
	 * alongside its own copies of the other services it uses.
	 */
	private final ProjectManager _projectManager;
	private final PermissionSettingsService _permissionSettingsService;
	private final PermissionAccessService _permissionAccess;

	public PickerProjectHandlerAdmin(UrlHelper urlHelper, PermissionSettingsService permissionSettingsService, PermissionAccessService permissionAccess, ProjectManager projectManager) {
		super(urlHelper, permissionAccess, projectManager);
		_projectManager = projectManager;
		_permissionSettingsService = permissionSettingsService;
		_permissionAccess = permissionAccess;
	}

	@Override
	protected ArrayList<Project> handleProjectsSearch(ServletHelper.CheckResult check, String term) {
        // A null term returns null, which the inherited handler turns into a bad request. This
        // check comes before the visibility setting is read.
        if (term==null) {
        	return null;
        }
		PermissionSettings permissionSettings = _permissionSettingsService.getPermissionSettings();
		// With visibility off the response is an empty page, not an error.
		if (!permissionSettings.getProjectVisibility()) {
			return new ArrayList<>();
		}

        final ArrayList<Project> filteredProjects = new ArrayList<Project>();
		for (Project project : getProjectByAccess(check)) {
			if (project.getKey().toLowerCase().contains(term.toLowerCase()) || project.getName().toLowerCase().contains(term.toLowerCase())) {
				filteredProjects.add(project);
			}
		}
		return filteredProjects;
	}
	@Override
	protected ArrayList<Project> handleProjectsGet(ServletHelper.CheckResult check, String[] projectKeys) {
		// An empty or missing key array returns null and so leads to a bad request.
		if (projectKeys == null || projectKeys.length==0) {
			return null;
		}
		PermissionSettings permissionSettings = _permissionSettingsService.getPermissionSettings();
		// Visibility off again gives an empty page rather than a bad request.
		if (!permissionSettings.getProjectVisibility()) {
			return new ArrayList<>();
		}
		
		List<String> projectsKeysList = Arrays.asList(projectKeys);
        final ArrayList<Project> filteredProjects = new ArrayList<Project>();
		for (Project project : getProjectByAccess(check)) {
			if (projectsKeysList.contains(project.getKey())) {
				filteredProjects.add(project);
			}
		}
		return filteredProjects;
	}
	/**
	 * Worked example: if the user can read A, B and C and getAllProjects returns B, the picker
	 * offers A and C. removeAll relies on the equality of the Project objects.
	 */
	private ArrayList<Project> getProjectByAccess(ServletHelper.CheckResult check) {
		ArrayList<Project> projects = new ArrayList<>();
		List<Project> selectedProjects = _permissionAccess.getAllProjects(check.appUser);
		for (Project prj : _projectManager.getProjectObjects()) {
			if (_permissionAccess.hasAccess(check.appUser, prj, PermissionAccessService.AccessByPrj.PROJECT_READ)) {
				projects.add(prj);
			}
		}
		projects.removeAll(selectedProjects);
		return projects;
	}
}
