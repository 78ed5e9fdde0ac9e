package com.landetra.testmanagement.model.service;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.Configuration;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.enums.WithTests;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.util.ServletHelper;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service to import tests
 *
 */
public interface ImportTestService {

	/**
	 * handle plan - import
	 * @param cResult
	 * @param response
	 * @param request
	 * @param importFolderData
	 * @param json
	 * @param typeParam
	 * @throws IOException
	 */
	void handleImportPlan(ServletHelper.CheckResult cResult, HttpServletResponse response, HttpServletRequest request,
			ImportTestServiceImpl.RequestImportPlanData importFolderData, JSONObject json, TypeParam typeParam)
			throws IOException;

	/**
	 * import plan details
	 * @param json
	 * @param cResult
	 * @param importFile
	 * @param typeParam
	 * @throws JSONException
	 * @throws BadData
	 */
	void importPlanDetails(JSONObject json, ServletHelper.CheckResult cResult, File importFile, TypeParam typeParam)
			throws ServletHelper.BadData, JSONException;

	/**
	 * create JSON object for exporting test designs
	 * @param tplan
	 * @param project
	 * @param withTests
	 * @param appUser
	 * @return
	 * @throws JSONException
	 */
	JSONObject createJsonFor(TestPlan tplan, Project project, WithTests withTests,
			ApplicationUser appUser) throws JSONException;

	/**
	 * create JSON object for exporting test designs
	 * @param tplan
	 * @param user
	 * @param project
	 * @return
	 * @throws JSONException
	 */
	JSONObject createJsonForTests(TestPlan tplan,
			ApplicationUser user, Project project) throws JSONException;

	/**
	 * check data, before starting import
	 * @param jsonTop
	 * @param project
	 * @param config
	 * @param name
	 * @param description
	 * @param plan
	 * @param configurationId
	 * @return
	 * @throws JSONException
	 */
	boolean checkDataForErrors(JSONObject jsonTop, Project project,
			Configuration config, String name, String description,
			TestPlan plan, Long configurationId)
			throws JSONException;

	/**
	 * returns importples request data from request object
	 * @param request
	 * @param servletContext
	 * @return
	 */
	ImportTestServiceImpl.RequestImportPlanData getOperationImportRequestData(HttpServletRequest request, ServletContext servletContext);
}
