/*
 * Keeps one stored tree filter per user, project and tree type, as an ActiveObjects
 * ProjectTreeFilter record. loadFilter finds that record by querying USER, PROJECT and TREE_TYPE.
 * getFilter and switchActiveFilter create a default record through saveFilter when none exists, so
 * reads can write. Each of the three save methods reuses the found record or creates one,
 * overwrites its fields and saves. saveFilter writes every field, saveFilterId also resets both
 * filter modes to BASIC, and saveFilterJQL sets both to ADVANCED. Every returned record passes
 * through AoSanitizer.sanitize.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.ProjectTreeFilter;
import com.landetra.testmanagement.util.AoSanitizer;
import com.landetra.testmanagement.util.QueryHelper;
import com.google.common.collect.Lists;

import java.security.InvalidParameterException;
import java.util.List;

public class ProjectTreeFilterServiceImpl implements ProjectTreeFilterService
{
	/**
	 * ActiveObjects handle used for every query, create and save in this class.
	 */
	private ActiveObjects ao;
	
	public ProjectTreeFilterServiceImpl(final ActiveObjects ao)
	{
		this.ao = ao;
	}
	
	@Override
	public ProjectTreeFilter getFilter(ApplicationUser user, Project prj, ProjectTreeService.TYPE treeType)
	{
		ProjectTreeFilter filter = loadFilter(user, prj, treeType);
		// A missing record is stored as the default: filter id 0, empty name and JQL, and both
		// modes BASIC.
		if (filter == null)
			return AoSanitizer.sanitize(saveFilter(user, prj, treeType, 0, "", "", ActiveFilter.BASIC, ActiveFilter.BASIC));
		else
			return AoSanitizer.sanitize(filter);
	}
	
	private ProjectTreeFilter loadFilter(ApplicationUser user, Project prj, ProjectTreeService.TYPE treeType)
	{
		// If several records match the user key, project id and tree type, only the first in query
		// order is used.
		List<ProjectTreeFilter> list = Lists.newArrayList(ao.find(ProjectTreeFilter.class, QueryHelper.select(ProjectTreeFilter.class).where("USER = ? AND PROJECT = ? AND TREE_TYPE = ?", user.getKey(), prj.getId(), treeType.getValue())));
		
		if (list.isEmpty())
			return null;
		else
			return AoSanitizer.sanitize(list.get(0));
	}

	@Override
	public ProjectTreeFilter saveFilter(ApplicationUser user, Project prj, ProjectTreeService.TYPE treeType, long filterId, String filterName, String filterJQL, Enum<ActiveFilter> activeFilter, Enum<ActiveFilter> submittedFilter)
	{
		// check parameters
		if (user == null)
			throw new InvalidParameterException("user");
		if (prj == null)
			throw new InvalidParameterException("prj");
		if (treeType == null)
			throw new InvalidParameterException("treeType");
		// An id below 1 means no saved filter is chosen. For example, -5 becomes 0 and the name is
		// cleared, so a name is never stored without a valid id. With an id of 1 or more,
		// filterName must be non-null because it is trimmed below, and activeFilter and
		// submittedFilter must be non-null in every case.
		if (filterId < 1)
		{
			filterId = 0;
			filterName = "";
		}
		if (filterJQL == null)
			filterJQL = "";
		
		// load new or existing setting
		ProjectTreeFilter filter = loadFilter(user, prj, treeType);
		if (filter == null)
			filter = ao.create(ProjectTreeFilter.class);
		
		// write properties
		filter.setFilterId(filterId);
		filter.setFilterName(filterName.trim());
		filter.setFilterJQL(filterJQL.trim());
		filter.setActiveFilter(activeFilter.toString());
		filter.setSubmittedFilter(submittedFilter.toString());
		// User, project and type are written again even on a found record, with the same values
		// loadFilter matched on, so a newly created record can be found by the next lookup.
		filter.setUser(user.getKey());
		filter.setProject(prj.getId());
		filter.setTreeType(treeType.getValue());
		filter.save();
		
		return AoSanitizer.sanitize(filter);
	}
	
	@Override
	public com.landetra.testmanagement.model.ao.ProjectTreeFilter saveFilterId(ApplicationUser user, Project prj, ProjectTreeService.TYPE treeType, long filterId, String filterName)
	{
		// check parameters
		if (user == null)
			throw new InvalidParameterException("user");
		if (prj == null)
			throw new InvalidParameterException("prj");
		if (treeType == null)
			throw new InvalidParameterException("treeType");
		if (filterId < 1)
		{
			filterId = 0;
			filterName = "";
		}
		
		// load new or existing setting
		ProjectTreeFilter filter = loadFilter(user, prj, treeType);
		if (filter == null)
		{
			filter = ao.create(ProjectTreeFilter.class);
			// A new record gets empty JQL because this method never writes JQL. A found record
			// keeps its stored JQL.
			filter.setFilterJQL("");
		}
				
		// write properties
		filter.setFilterId(filterId);
		filter.setFilterName(filterName.trim());
		// Choosing a saved filter puts both the active and the submitted mode back to BASIC.
		filter.setActiveFilter(ActiveFilter.BASIC.toString());
		filter.setSubmittedFilter(ActiveFilter.BASIC.toString());
		filter.setUser(user.getKey());
		filter.setProject(prj.getId());
		filter.setTreeType(treeType.getValue());
		filter.save();
		
		return AoSanitizer.sanitize(filter);
	}
	
	@Override
	public com.landetra.testmanagement.model.ao.ProjectTreeFilter saveFilterJQL(ApplicationUser user, Project prj, ProjectTreeService.TYPE treeType, String filterJQL)
	{
		// check parameters
		if (user == null)
			throw new InvalidParameterException("user");
		if (prj == null)
			throw new InvalidParameterException("prj");
		if (treeType == null)
			throw new InvalidParameterException("treeType");
		if (filterJQL == null)
			filterJQL = "";
		
		// load new or existing setting
		ProjectTreeFilter filter = loadFilter(user, prj, treeType);
		if (filter == null)
		{
			// A new record starts with no saved filter (id 0, empty name). A found record keeps
			// its filter id and name, and only the JQL changes.
			filter = ao.create(ProjectTreeFilter.class);
			filter.setFilterId(0);
			filter.setFilterName("");
		}
				
		// write properties
		filter.setFilterJQL(filterJQL.trim());
		// Saving JQL switches both modes to ADVANCED.
		filter.setActiveFilter(ActiveFilter.ADVANCED.toString());
		filter.setSubmittedFilter(ActiveFilter.ADVANCED.toString());
		filter.setUser(user.getKey());
		filter.setProject(prj.getId());
		filter.setTreeType(treeType.getValue());
		filter.save();
		
		return AoSanitizer.sanitize(filter);
	}

	@Override
	public ProjectTreeFilter switchActiveFilter(ApplicationUser user, Project prj, ProjectTreeService.TYPE treeType)
	{
		// load new or existing setting
		ProjectTreeFilter filter = loadFilter(user, prj, treeType);
		
		// A record created here starts at BASIC, so the first switch turns it to ADVANCED.
		if (filter == null)
			filter = saveFilter(user, prj, treeType, 0, "", "", ActiveFilter.BASIC, ActiveFilter.BASIC);
		
		// Only the active mode toggles and the submitted mode is left alone. A stored value equal
		// to neither name stays unchanged but is still saved.
		if (filter.getActiveFilter().equals(ActiveFilter.BASIC.toString()))
			filter.setActiveFilter(ActiveFilter.ADVANCED.toString());
		else if (filter.getActiveFilter().equals(ActiveFilter.ADVANCED.toString()))
			filter.setActiveFilter(ActiveFilter.BASIC.toString());
		
		filter.save();
		
		return AoSanitizer.sanitize(filter);
	}
}
