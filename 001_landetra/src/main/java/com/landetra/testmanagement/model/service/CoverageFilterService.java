package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.rest.api.field.FieldBean;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.CoveragePersonalFilter;
import com.landetra.testmanagement.model.ao.CoveragePublicFilter;
import com.landetra.testmanagement.model.objects.CoverageViewColumnData;
import com.landetra.testmanagement.model.objects.CoverageViewData;
import com.landetra.testmanagement.util.ServletHelper;

import java.util.List;

import org.json.JSONArray;

/**
 * Coverage filter service interface
 */
@Transactional
public interface CoverageFilterService
{
	/**
	 * add a public filter
	 * @param addFields
	 * @return
	 */
	CoveragePublicFilter addPublicFilter(String name, long projectId, String jsonObject, String addFields);
	
	/**
	 * add a personal filter
	 * @param name
	 * @param jsonObject
	 * @param addFields
	 * @return
	 */
	CoveragePersonalFilter addPersonalFilter(String name, long projectId, String userKey, String jsonObject, String addFields);
		
	/**
	 * update a public filter
	 * @param filterId
	 * @param jsonObject
	 * @param addFields
	 * @return
	 */
	CoveragePublicFilter updatePublicFilter(long filterId, String jsonObject, String addFields);

	/**
	 * update a personal filter
	 * @param filterId
	 * @param userKey
	 * @param jsonObject
	 * @param addFields
	 * @return
	 */
	CoveragePersonalFilter updatePersonalFilter(long filterId, String userKey, String jsonObject, String addFields);

	/**
	 * rename a public filter
	 * @param filterId
	 * @param name
	 * @return
	 */
	CoveragePublicFilter renamePublicFilter(long filterId, String name);

	/**
	 * rename a personal filter
	 * @param id
	 * @param name
	 * @param userKey
	 * @return
	 */
	CoveragePersonalFilter renamePersonalFilter(long id, String name, String userKey);

	/**
	 * delete a public filter
	 * @param filterId
	 */
	void deletePublicFilter(long filterId);

	/**
	 * delete a personal filter
	 * @param filterId
	 * @param userKey
	 */
	void deletePersonalFilter(long filterId, String userKey);

	/**
	 * load a public filter
	 * @param filterId
	 * @return
	 */
	CoveragePublicFilter getPublicFilter(long filterId);

	/**
	 * load a personal filter
	 * @param filterId
	 * @param userKey
	 * @return
	 */
	CoveragePersonalFilter getPersonalFilter(long filterId, String userKey);

	/**
	 * get a list of all public filters
	 * @return
	 */
	List<CoveragePublicFilter> getAllPublicFilters(long projectId);

	/**
	 * get a list of all personal filters
	 * @param userKey
	 * @return
	 */
	List<CoveragePersonalFilter> getAllPersonalFilters(String userKey, long projectId);

	/**
	 * check for existing filtername
	 * @param filtername
	 * @return
	 */
	Boolean checkForPublicFilterName(String filtername, Long projectId);

	/**
	 * check for existing filter
	 * @param userKey
	 * @param name
	 * @return
	 */
	Boolean checkForPersonalFilterName(String userKey, String name, Long projectId);

	/**
	 * check for public filter name except for given index
	 * @param id
	 * @param filtername
	 * @return
	 */
	Boolean checkForPublicFilterName(long id, String filtername, Long projectId);

	/**
	 * check for personal filter name except for given index
	 * @param id
	 * @param userKey
	 * @param name
	 * @return
	 */
	Boolean checkForPersonalFilterName(long id, String userKey, String name, Long projectId);

	/**
	 * return field values in JSON
	 * @param columns
	 * @param user
	 * @return
	 */
	JSONArray convertColumnsToJSONArray(List<CoverageViewColumnData> columns, ApplicationUser user) throws ServletHelper.BadData;

	/**
	 * validate field list
	 * @param fields
	 * @return
	 */
	boolean validateFields(List<FieldBean> fields);

	/**
	 * get coverage view data
	 * @param filterId
	 * @param isPublic
	 * @param applicationUser
	 * @return
	 */
	CoverageViewData getCoverageViewData(long filterId, boolean isPublic, ApplicationUser applicationUser);

	/**
	 * generate positions for column list
	 * @param columns
	 */
	void generatePositions(List<CoverageViewColumnData> columns);
}
