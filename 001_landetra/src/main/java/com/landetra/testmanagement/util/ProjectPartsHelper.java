package com.landetra.testmanagement.util;

import com.atlassian.jira.project.Project;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to quickly return project parts
 *
 */
public class ProjectPartsHelper {

	// Constants
	private static final String STR_RSRC_URL = "rsrc_url"; 

	/**
	 * Create combined content part for action-bar
	 * @param engine
	 * 		Template render engine to use
	 * @param prj
	 * 		Project to generate content for
	 * @param active
	 * 		String identifier for active table
	 * @param endpoints
	 * 		Dictionary of endpoints and their active state
	 * @return
	 * 		HTML resource
	 * @throws IOException
	 * 		Unable to create content
	 */
	public static HtmlContent createActionBarPart(TemplateRenderer engine, Project prj, String baseResourceUrl, String active, HashMap<String, Boolean> endpoints) throws IOException {
		
		// Each endpoint flag becomes its own template variable next to active. An endpoint keyed
		// active would overwrite it, and keys data or rsrc_url would replace the values createPart
		// sets.
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("active", active);
		data.putAll(endpoints);
		
		return createPart(engine, prj, data, baseResourceUrl, "templates/project/actionbar-part.vm");
	}
	
	/**
	 * Create combined content part for filter
	 * @param engine
	 * 		Template render engine to use
	 * @param prj
	 * 		Project to generate content for
	 * @return
	 * 		HTML resource
	 * @throws IOException
	 * 		Unable to create content
	 */
	public static HtmlContent createFilterPart(TemplateRenderer engine, Project prj, String baseResourceUrl) throws IOException {
		// With null data the model holds only the project and the resource URL.
		return createPart(engine, prj, null, baseResourceUrl, "templates/project/filter-part.vm");
	}
	
	/**
	 * Create combined content part for copy dialog
	 * @param engine
	 * 		Template render engine to use
	 * @param prj
	 * 		Project to generate content for
	 * @return
	 * 		HTML resource
	 * @throws IOException
	 * 		Unable to create content
	 */
	public static HtmlContent createCopyDialogPart(TemplateRenderer engine, Project prj) throws IOException {
		// No base URL is passed, so the template receives rsrc_url as an empty string.
		return createPart(engine, prj, null, null, "templates/project/copy-dialog-part.vm");
	}
	
	/**
	 * Create combined content part for project setting
	 * @param engine
	 * 		Template render engine to use
	 * @param prj
	 * 		Project to generate content for
	 * @return
	 * 		HTML resource
	 * @throws IOException
	 * 		Unable to create content
	 */
	public static HtmlContent createSettingPart(TemplateRenderer engine, Project prj) throws IOException {
		// No base URL here either, so rsrc_url is empty.
		return createPart(engine, prj, null, null, "templates/project/setting-part.vm");
	}
	
	/**
	 * Create combined content part for tree base
	 * @param engine
	 * 		Template render engine to use
	 * @param prj
	 * 		Project to generate content for
	 * @return
	 * 		HTML resource
	 * @throws IOException
	 * 		Unable to create content
	 */
	public static HtmlContent createTreeBasePart(TemplateRenderer engine, Project prj, String baseResourceUrl) throws IOException {
		return createPart(engine, prj, null, baseResourceUrl, "templates/tree/tree-base-part.vm");
	}
	
	/**
	 * Create combined content part for tree filter
	 * @param engine
	 * 		Template render engine to use
	 * @param prj
	 * 		Project to generate content for
	 * @return
	 * 		HTML resource
	 * @throws IOException
	 * 		Unable to create content
	 */
	public static HtmlContent createTreeFilterPart(TemplateRenderer engine, Project prj) throws IOException {
		// rsrc_url is empty for this template as well.
		return createPart(engine, prj, null, null, "templates/tree/tree-filter-part.vm");
	}
	
	/**
	 * Create combined content part for test steps on definition page
	 * @param engine
	 * 		Template render engine to use
	 * @param prj
	 * 		Project to generate content for
	 * @return
	 * 		HTML resource
	 * @throws IOException
	 * 		Unable to create content
	 */
	public static HtmlContent createDefinitionTestStepsPart(TemplateRenderer engine, Project prj, String baseResourceUrl) throws IOException {

		HashMap<String, Object> data = new HashMap<String, Object>();
		// This value goes in through data, which createPart merges last. A null URL therefore
		// reaches the template as null instead of the empty-string default.
		data.put(STR_RSRC_URL, baseResourceUrl);
		
		return createPart(engine, prj, data, baseResourceUrl, "templates/definition/teststeps-part.vm");
	}
	
	/**
	 * Create combined content part for parameters on definition page
	 * @param engine
	 * 		Template render engine to use
	 * @param prj
	 * 		Project to generate content for
	 * @return
	 * 		HTML resource
	 * @throws IOException
	 * 		Unable to create content
	 */
	public static HtmlContent createDefinitionParametersPart(TemplateRenderer engine, Project prj, String baseResourceUrl) throws IOException {
		return createPart(engine, prj, null, baseResourceUrl, "templates/definition/parameters-part.vm");
	}
	
	/**
	 * Create combined content part for executions on definition page
	 * @param engine
	 * 		Template render engine to use
	 * @param prj
	 * 		Project to generate content for
	 * @return
	 * 		HTML resource
	 * @throws IOException
	 * 		Unable to create content
	 */
	public static HtmlContent createDefinitionExecutionsPart(TemplateRenderer engine, Project prj, String baseResourceUrl) throws IOException {
		return createPart(engine, prj, null, baseResourceUrl, "templates/definition/executions-part.vm");
	}
	/**
	 * Create combined content part for plan overview on definition page
	 * @param engine
	 * 		Template render engine to use
	 * @param prj
	 * 		Project to generate content for
	 * @return
	 * 		HTML resource
	 * @throws IOException
	 * 		Unable to create content
	 */
	public static HtmlContent createDefinitionPlanOverviewPart(TemplateRenderer engine, Project prj, String baseResourceUrl, boolean enableConfiguration) throws IOException {

		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("enableConfiguration", enableConfiguration);
		
		return createPart(engine, prj, data, baseResourceUrl, "templates/definition/plan-overview-part.vm");
	}
	/**
	 * Create combined content part for attachment on definition page
	 * @param engine
	 * 		Template render engine to use
	 * @param prj
	 * 		Project to generate content for
	 * @return
	 * 		HTML resource
	 * @throws IOException
	 * 		Unable to create content
	 */
	public static HtmlContent createDefinitionAttachmentsPart(TemplateRenderer engine, Project prj, String baseResourceUrl) throws IOException {
		return createPart(engine, prj, null, baseResourceUrl, "templates/definition/attachments-part.vm");
	}
	
	/**
	 * Create combined content part for execution dialog
	 * @param engine
	 * 		Template render engine to use
	 * @param prj
	 * 		Project to generate content for
	 * @return
	 * 		HTML resource
	 * @throws IOException
	 * 		Unable to create content
	 */
	public static HtmlContent createExecutionDialogPart(TemplateRenderer engine, Project prj, String baseResourceUrl, String executionPageUrl) throws IOException {
		
		HashMap<String, Object> data = new HashMap<String, Object>();
		// The template reads this value under the exact key exeuctionPageUrl.
		data.put("exeuctionPageUrl", executionPageUrl);
		
		return createPart(engine, prj, data, baseResourceUrl, "templates/execution/execution-dialog-part.vm");
	}
	
	/**
	 * Create combined content part for issue detail section
	 * @param engine
	 * 		Template render engine to use
	 * @param prj
	 * 		Project to generate content for
	 * @return
	 * 		HTML resource
	 * @throws IOException
	 * 		Unable to create content
	 */
	public static HtmlContent createIssueDetailPart(TemplateRenderer engine, Project prj, String baseResourceUrl) throws IOException {
		return createPart(engine, prj, null, baseResourceUrl, "templates/project/issue-detail-part.vm");
	}
	
	/**
	 * Create combined content part for issues link dialog
	 * @param engine
	 * 		Template render engine to use
	 * @param prj
	 * 		Project to generate content for
	 * @return
	 * 		HTML resource
	 * @throws IOException
	 * 		Unable to create content
	 */
	public static HtmlContent createIssueLinkPart(TemplateRenderer engine, Project prj) throws IOException {
		return createPart(engine, prj, null, null, "templates/project/issuelink-part.vm");
	}
	
	/**
	 * Create combined content part for reading view dialog
	 * @param engine
	 * 		Template render engine to use
	 * @param prj
	 * 		Project to generate content for
	 * @return
	 * 		HTML resource
	 * @throws IOException
	 * 		Unable to create content
	 */
	public static HtmlContent createReadingViewPart(TemplateRenderer engine, Project prj, String baseResourceUrl) throws IOException {
		return createPart(engine, prj, null, baseResourceUrl, "templates/project/reading-view-part.vm");
	}
	
	/**
	 * Create combined content part for test runner part
	 * @param engine
	 * 		Template render engine to use
	 * @param prj
	 * 		Project to generate content for
	 * @param noTestSteps
	 * 		Message to display is no test steps exist
	 * @return
	 * 		HTML resource
	 * @throws IOException
	 * 		Unable to create content
	 */
	public static HtmlContent createTestRunnerPart(TemplateRenderer engine, Project prj, String baseResourceUrl, String noTestSteps) throws IOException {
		
		HashMap<String, Object> data = new HashMap<String, Object>();
		// Stored even when null. The template reads the message under noTestSteps.
		data.put("noTestSteps", noTestSteps);
		
		return createPart(engine, prj, data, baseResourceUrl, "templates/execution/test-runner.vm");
	}
	
	/**
	 * Create combined content part for new test runner part
	 * @param engine
	 * 		Template render engine to use
	 * @param prj
	 * 		Project to generate content for
	 * @param noTestSteps
	 * 		Message to display is no test steps exist
	 * @return
	 * 		HTML resource
	 * @throws IOException
	 * 		Unable to create content
	 */
	public static HtmlContent createTestRunnerNewPart(TemplateRenderer engine, Project prj, String baseResourceUrl, String noTestSteps) throws IOException {
		
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("noTestSteps", noTestSteps);
		// Same override as the test steps part: a null base URL reaches this template as null, not
		// as an empty string.
		data.put(STR_RSRC_URL, baseResourceUrl);
		
		return createPart(engine, prj, data, baseResourceUrl, "templates/execution/test-runner-new.vm");
	}
	
	/**
	 * Create combined content part for execution statistics part
	 * @param engine
	 * 		Template render engine to use
	 * @param prj
	 * 		Project to generate content for
	 * @return
	 * 		HTML resource
	 * @throws IOException
	 * 		Unable to create content
	 */
	public static HtmlContent createExecutionStatisticsPart(TemplateRenderer engine, Project prj, String resourceKeyCoverageAddIssueControl, String baseResourceUrl) throws IOException {
		
		HashMap<String, Object> data = new HashMap<String, Object>();
		// The add-issue part is rendered first and passed in as an HtmlContent variable. An
		// IOException from it stops the call before the statistics template renders.
		data.put("coverageAddIssuePart", createCoverageAddIssuePart(engine, prj, resourceKeyCoverageAddIssueControl, baseResourceUrl));
		
		return createPart(engine, prj, data, baseResourceUrl, "templates/execution/statistics-part.vm");
	}
	
	/**
	 * Create combined content part for execution plan detail part
	 * @param engine
	 * 		Template render engine to use
	 * @param prj
	 * 		Project to generate content for
	 * @return
	 * 		HTML resource
	 * @throws IOException
	 * 		Unable to create content
	 */
	public static HtmlContent createExecutionPlanDetailPart(TemplateRenderer engine, Project prj, String baseResourceUrl) throws IOException {
		return createPart(engine, prj, null, baseResourceUrl, "templates/execution/plandetail-part.vm");
	}
	
	/**
	 * Create combined content part for project header template
	 * @param engine
	 * 		Template render engine to use
	 * @param prj
	 * 		Project to generate content for
	 * @return
	 * 		HTML resource
	 * @throws IOException
	 * 		Unable to create content
	 */
	public static HtmlContent createProjectHeaderPart(TemplateRenderer engine, Project prj, UrlHelper _urlHelper) throws IOException {
		
		HashMap<String, Object> data = new HashMap<String, Object>();
		// Evaluated before createPart runs its argument checks, so a null _urlHelper fails here
		// with a NullPointerException rather than an InvalidParameterException.
		data.put("prj_icon_url", _urlHelper.createIconUrlFor(prj));
		
		// No base URL, so rsrc_url is empty in the header template.
		return createPart(engine, prj, data, null, "templates/project/project-header-part.vm");
	}
	
	// Coverage Templates 
	// --------------------------------------------------------------------------------
	
	/**
	 * Create combined content part for coverage add issue part
	 * @param engine
	 * 		Template render engine to use
	 * @param prj
	 * 		Project to generate content for
	 * @return
	 * 		HTML resource
	 * @throws IOException
	 * 		Unable to create content
	 */
	public static HtmlContent createCoverageAddIssuePart(TemplateRenderer engine, Project prj, String resourceKey, String baseResourceUrl) throws IOException {
		
		HashMap<String, Object> data = new HashMap<String, Object>();
		// createExecutionStatisticsPart also uses this method and embeds the result in its own
		// model.
		data.put("resourceKey", resourceKey);
		
		return createPart(engine, prj, data, baseResourceUrl, "templates/coverage/coverage-add-issue-part.vm");
	}
	
	/**
	 * Create combined content part for coverage header info part
	 * @param engine
	 * 		Template render engine to use
	 * @param prj
	 * 		Project to generate content for
	 * @return
	 * 		HTML resource
	 * @throws IOException
	 * 		Unable to create content
	 */
	public static HtmlContent createCoverageHeaderInfoPart(TemplateRenderer engine, Project prj, String resourceKey, String baseResourceUrl) throws IOException {
		
		HashMap<String, Object> data = new HashMap<String, Object>();
		// Same single-variable model as the add-issue part; only the template differs.
		data.put("resourceKey", resourceKey);
		
		return createPart(engine, prj, data, baseResourceUrl, "templates/coverage/coverage-header-info-part.vm");
	}
	
	/**
	 * Create combined content part for project header part add type
	 * @param engine
	 * 		Template render engine to use
	 * @param prj
	 * 		Project to generate content for
	 * @return
	 * 		HTML resource
	 * @throws IOException
	 * 		Unable to create content
	 */
	public static HtmlContent createAddTypePart(TemplateRenderer engine, Project prj, String resourceKey, String baseResourceUrl) throws IOException {
		
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("resourceKey", resourceKey);
		
		return createPart(engine, prj, data, baseResourceUrl, "templates/project/add-type-part.vm");
	}
	
	/**
	 * Create combined content part for coverage dialog
	 * @param engine
	 * 		Template render engine to use
	 * @param prj
	 * 		Project to generate content for
	 * @return
	 * 		HTML resource
	 * @throws IOException
	 * 		Unable to create content
	 */
	public static HtmlContent createCoverageDialogPart(TemplateRenderer engine, Project prj, String resourceKey, String baseResourceUrl) throws IOException {
		
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("resourceKey", resourceKey);
		
		return createPart(engine, prj, data, baseResourceUrl, "templates/coverage/coverage-dialog.vm");
	}
	
	// Field Templates 
	// --------------------------------------------------------------------------------
	
	/**
	 * Create combined content part for field multi select part
	 * @param engine
	 * 		Template render engine to use
	 * @param prj
	 * 		Project to generate content for
	 * @return
	 * 		HTML resource
	 * @throws IOException
	 * 		Unable to create content
	 */
	public static HtmlContent createFieldMultiSelectPart(TemplateRenderer engine, Project prj, String resourceKey) throws IOException {
		
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("resourceKey", resourceKey);
		
		// No base URL is passed, so rsrc_url is empty.
		return createPart(engine, prj, data, null, "templates/project/field-multi-select-part.vm");
	}
	
	// --------------------------------------------------------------------------------
	
	/**
	 * Create combined content part
	 * @param engine
	 * 		Template render engine to use
	 * @param prj
	 * 		Project to generate content for
	 * @param templateName
	 * 		Template name/path
	 * @return
	 * 		HTML resource
	 * @throws IOException
	 * 		Unable to create content
	 */
	public static HtmlContent createPart(TemplateRenderer engine, Project prj, HashMap<String, Object> data, String baseResourceUrl, String templateName) throws IOException {
		// Argument Check
		if (engine == null) {
			// InvalidParameterException is unchecked, so it is thrown apart from the declared
			// IOException and callers must catch it separately.
			throw new InvalidParameterException("engine");
		}
		
		// Argument Check
		if (prj == null) {
			throw new InvalidParameterException("prj");
		}
		
		// A fresh model is built on every call; the caller's data map is only read, never
		// modified.
		HashMap<String, Object> model = new HashMap<String, Object>();
		// Templates see the project under the name data, not the map passed in as data.
		model.put("data", prj);
		// A null base URL becomes an empty string, so templates always receive a string for
		// rsrc_url.
		model.put(STR_RSRC_URL, baseResourceUrl == null ? "" : baseResourceUrl);
		// Caller entries are copied last and win on any key clash, including data and rsrc_url.
		if (data != null) {
			for (Map.Entry<String, Object> entry : data.entrySet()) {
				model.put(entry.getKey(), entry.getValue());
			}
		}
		
		// The whole rendered output is held in memory before being wrapped.
		StringWriter writer = new StringWriter();
		engine.render(templateName, model, writer);
		
		return new HtmlContent(writer.toString());
	}
}
