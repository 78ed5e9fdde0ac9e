/*
 * Holds the string and number constants shared across the test management code. These are path
 * pieces, error keys, JSON field names, link directions, integrity checker job keys, and SQL
 * ordering and join fragments. The class cannot be instantiated, and nearly all fields are final,
 * so the values are fixed at class load.
 */
package com.landetra.testmanagement.util;

public class Constants {
	
	/**
	 * The pieces join to "/data/ease.testmanagement.files/attachments/". The trailing slash lets a
	 * file name be appended directly.
	 */
	public static final String UPLOAD_ATTACHMENTS_PATH = "/data/" + "ease.testmanagement.files" +"/attachments/";
	public static final String PATH_SEPARATOR = "/";

	/* error START*/
	public static final String PROJECT_INVALID = "com.landetra.testmanagement.rest.error.project_invalid";// project does not exist
	public static final String PLUGIN_KEY = "com.landetra.jira.plugins.testmanagement";
	public static final String INTERNAL_ERROR = "com.landetra.testmanagement.rest.error.internal_error";// internal exception
	public static final String INVALID_REQUEST = "com.landetra.testmanagement.rest.error.invalid_request_data";// request body not found or incomplete
	public static final String SAME_SOURCE_FOLDER = "com.landetra.testmanagement.rest.error.same_source_target_folder"; // source same with target folder
	public static final String INVALID_TARGET_FOLDER = "com.landetra.testmanagement.rest.error.invalid_target_folder";// invalid target folder
	public static final String INVALID_PLAN_ID_TARGET = "com.landetra.testmanagement.rest.error.invalid_plan_id_target";// invalid target planId
	public static final String INVALID_PLAN_ID = "com.landetra.testmanagement.rest.error.invalid_plan_id";// invalid planId
	public static final String INVALID_PARENT_FOLDER = "com.landetra.testmanagement.rest.error.parent_folder_invalid";// invalid parent folder
	public static final String INVALID_TEST_PLAN_ID = "com.landetra.testmanagement.rest.error.folder_id_for_test_plan";// folderId does not belong to a plan
	public static final String REQUIRED_FOLDER_ID = "com.landetra.testmanagement.rest.error.null_folder_id";// missing folderId
	public static final String NO_TARGET_FOLDER = "com.landetra.testmanagement.rest.error.no_folder_for_folder";// the target folder does not exist
	public static final String INVALID_TEST_PLAN = "com.landetra.testmanagement.rest.error.plan_not_found";// plan does not exist
	public static final String INVALID_SOURCE_FOLDER = "com.landetra.testmanagement.rest.error.invalid_source_folder";// invalid source folder
	public static final String INVALID_FOLDER_ID = "com.landetra.testmanagement.rest.error.invalid_folder_id";// id does not belong to a folder
	public static final String INVALID_FOLDER = "com.landetra.testmanagement.rest.error.folder_not_exist";// folder does not exist
	public static final String INVALID_FOLDER_NAME = "com.landetra.testmanagement.rest.error.invalid_folder_name";// invalid folder name
	/* error END*/
	public static final String COPY_INDICATOR = "(copy)";
	/**
	 * These three words name link directions, while the DIRECTION_ constants below use a
	 * different, shorter vocabulary ("in", "out", "in-out"), so the two sets are not
	 * interchangeable.
	 */
	public static final String INWARDS = "inward";
	public static final String OUTWARDS = "outward";
	public static final String BOTH = "both";

	public static final String DIRECTION_IN = "in";
	public static final String DIRECTION_OUT = "out";
	public static final String DIRECTION_INOUT = "in-out";

	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String DIRECTION = "direction";
	public static final String EPIC_LINKTYPE_NAME ="Epic-Story Link";
	/**
	 * CurrentProjectContextProvider passes this as the permission argument to
	 * UserProjectHistoryManager.getCurrentProject.
	 */
	public static final int BROWSE_PROJECT_PERMISSION_KEY = 10;
	
	/**
	 * Shared size for splitting large queries into chunks of at most 1000.
	 */
	public static final int QUERY_BATCH_SIZE = 1000;

	private Constants() {}
	
	public static String INTEGRITY_CHECK_SUCCESS_MESSAGE =  "Integrity check finished successfully";
	public static String INTEGRITY_CHECK_APP_PROPERTY_KEY =  "integritycheckerjob";
	
	public static final int POS_START = 1;
	/**
	 * NO_PARENT and OFFSET_ROOT_PLAN_TREE share the value -1, so code comparing a raw -1 cannot
	 * tell which of the two was meant.
	 */
	public static final int NO_PARENT = -1;
	public static final int DEFAULT_MAX_RESULTS = 5;
	public static final int EXECUTION_PAGE_DEFAULT_SIZE = 5;
	public static final int OFFSET_ROOT_PLAN_TREE = -1;
	public static final int PLAN_ROOT_FOLDER_BASE = -100;
	public static final int PLAN_ID_DEFINITION = 0;
	public static final String FOLDER = "folder";
	public static final String ISSUE = "issue";
	public static final String ERROR = "error";
	public static final String ERRORS = "errors";
	public static final String SUCCESS = "success";
	public static final String RESULT = "result";
	public static final String RESULTS = "results";
	public static final String PASSED = "passed";
	public static final String RUNNING = "running";
	public static final String PROGRESS = "progress";
	public static final String DURATION = "duration";
	public static final String STATUS = "status";

	public static final String ITEM_TYPE = "itemtype";
	public static final String FOLDER_IDS = "folderIds";
	public static final String ISSUE_IDS = "issueIds";
	/**
	 * FIX_ERRORS_OP and FIX_ERRORS further down hold the same string "fixErrors", as do ID and
	 * TREE_ITEM_ID ("id") and NAME and TREE_ITEM_NAME ("name"); changing one of a pair does not
	 * change the other.
	 */
	public static final String FIX_ERRORS_OP = "fixErrors";
	public static final String CHECK_COUNT_OP = "checkCount";
	public static final String ALL_CHECKS_OP = "allChecks";
	public static final String CHECK_REFERENCES = "checkReferences";
	public static final String CHECK_FOLDER_PARENT_REFERENCES = "checkFolderParentReferences";
	public static final String CHECK_ISSUE_REFERENCES = "checkIssueReferences";
	public static final String TREE_ITEM_ID = "id";
	public static final String TREE_ITEM_NAME = "name";
	public static final String TREE_ITEM_JIRA_ID = "jiraIssueId";
	public static final String TREE_ITEM_TREE_TYPE = "type";
	public static final String ITEMS = "items";
	public static final String FOLDER_PARENT_REFERENCE_KEY = "FolderParentReferences";
	public static final String ISSUE_REFERENCE_KEY = "issueReferences";
	public static final String CHILD = "child";
	public static final String CURRENT = "current";
	public static final String TOTAL = "total";
	public static final String FIX_ERRORS = "fixErrors";
	public static final String PLANS = "plans";
	public static final String SINGLES = "singles";
	public static final String TOTAL_RESULTS = "totalResults";

	/**
	 * All the job property keys below except JOB_ID_JOB_KEY start with this runner key plus a dot
	 * and a suffix, which keeps them grouped under one prefix.
	 */
	public static final String JOB_RUNNER_KEY = "landetra.requirements.integritychecker";
	public static final String JOB_ID_JOB_KEY = "IntegrityCheckerJob";
	public static final String LAST_RUN_JOB_KEY = "landetra.requirements.integritychecker.LAST_RUN_JOB";
	public static final String PROGRESS_JOB_KEY = "landetra.requirements.integritychecker.PROGRESS";
	public static final String TOTAL_STEP_JOB_KEY = "landetra.requirements.integritychecker.TOTAL_STEP";
	public static final String CURRENT_STEP_JOB_KEY = "landetra.requirements.integritychecker.CURRENT_STEP";
	public static final String FIX_ERRORS_JOB_KEY = "landetra.requirements.integritychecker.FIX_ERRORS";

	public static final String JIRA_FILTER_ID = "jiraFilterId";
	public static final String SHOW_EXECUTIONS = "showExecutions";
	/**
	 * The Java literal is a backslash followed by a comma, a regular expression that matches one
	 * literal comma; used with String.split, "a,b" gives ["a", "b"].
	 */
	public static final String DELIMITER = "\\,";
	public static final String DIRECTIONS = "directions";
	public static final String LABEL = "label";
	public static final String LINK_TYPES = "linkTypes";
	public static final String CURRENT_ISSUE_TYPES = "currentIssueTypes";
	public static final String JIRA_JQL = "jiraJql";
	public static final String CURRENT_PROJECTS = "currentProjects";
	public static final String EXECUTION_COUNT = "executionCount";
	/**
	 * These are ORDER BY fragments that name database columns as stored, so their spelling must
	 * match the column names exactly.
	 */
	public static final String DCREATED_DESC = "DCREATED DESC";
	public static final String FILTER_SUMMARIES = "filterSummaries";
	public static final String DFINISED_DESC = "DFINISED DESC";
	/**
	 * Same ordering as DFINISED_DESC but qualified with the rst alias, for queries that join the
	 * table under that name, as in ROOT_ID_ID_JOIN_CLAUSE.
	 */
	public static final String RST_DFINISED_DESC = "rst.DFINISED DESC";
	public static final String STEP_POSITION_ASC = "STEP_POSITION ASC";

	public static final String RESOURCE_URL = "rsrc_url";
	public static final String DHTMLX_RESOURCE_URL = "dhtmlxResourceUrl";
	
	public static final String API_TAG_EXECUTIONS = "executions";
	public static final String EASE_TEST_EXECUTION_COMMON_KEY = "easeTestExecutions";
	/**
	 * A date pattern with a four-digit year and a 24-hour clock with seconds, separated by a
	 * single space.
	 */
	public static final String ISO_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	public static final String ROOT_ID_ID_JOIN_CLAUSE = "RST.ROOT_ID = RS.ID";
	public static final String CAN_RUN = "canRun";
}
