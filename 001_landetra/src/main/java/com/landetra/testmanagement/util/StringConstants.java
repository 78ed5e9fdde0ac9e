/*
 * Collects string constants used across the plugin: web-resource module keys, XSLT stylesheet
 * paths for exports, test state and option names, i18n keys for REST error messages and an issue
 * key pattern. The private constructor throws, so the class serves only its static fields.
 */
package com.landetra.testmanagement.util;

public final class StringConstants {

  private StringConstants() {
    throw new IllegalStateException("Utility class");
  }

  /**
   * Each web resource key is the plugin key, a colon and a module key; the prefix has to match the
   * plugin descriptor for the resource to be found.
   */
  public static final String WEB_RESOURCE_NAME_DEFINITION_TREE = "com.landetra.jira.plugins.testmanagement:definition.tree.resources";
  public static final String WEB_RESOURCE_NAME_PLAN_TREE = "com.landetra.jira.plugins.testmanagement:plan.tree.resources";
  public static final String WEB_RESOURCE_NAME_EXECUTION_TAB = "com.landetra.jira.plugins.testmanagement:issuepanel.execution.resources";
  public static final String WEB_RESOURCE_NAME_STEPS_TAB = "com.landetra.jira.plugins.testmanagement:issuepanel.teststep.resources";
  public static final String WEB_RESOURCE_NAME_PLAN_MAIN = "com.landetra.jira.plugins.testmanagement:plan.main.resources";
  public static final String WEB_RESOURCE_NAME_EXECUTION_MAIN = "com.landetra.jira.plugins.testmanagement:execution.main.resources";
  public static final String WEB_RESOURCE_NAME_CONFIGURATION = "com.landetra.jira.plugins.testmanagement:configuration.main.resources";
  public static final String WEB_RESOURCE_NAME_LANDING_PAGE = "com.landetra.jira.plugins.testmanagement:project.landingpage.resources";
  public static final String WEB_RESOURCE_NAME_COVERAGE_MAIN = "com.landetra.jira.plugins.testmanagement:coverage.main.resources";
  public static final String WEB_RESOURCE_NAME_ADMIN_INTEGRITY = "com.landetra.jira.plugins.testmanagement:admin.integrity.resources";
  public static final String WEB_RESOURCE_NAME_ADMIN_EMAILTEMPLATE = "com.landetra.jira.plugins.testmanagement:admin.emailtemplate.resources";
  public static final String WEB_RESOURCE_NAME_ADMIN_ACTIVE = "com.landetra.jira.plugins.testmanagement:admin.activate.resources";
  public static final String WEB_RESOURCE_NAME_DHTMLX = "com.landetra.jira.plugins.testmanagement:dhtmlx.resources";
  /**
   * Unlike the keys above, this names a different plugin from this one.
   */
  public static final String JIRA_AGILE_PLUGIN_KEY = "com.pyxis.greenhopper.jira";

  //used for the XSL-Exports

  public static final String PATH_SEPARATOR = "/";
  /**
   * A marker value rather than a path, grouped with the export constants.
   */
  public static final String NO_STEPS = "NO_STEPS";
  /**
   * Paths start with a slash and point into an xslt folder; the Excel and Word tree exports each
   * have an -issue variant, while the JSON export has none.
   */
  public static final String XSLT_TREE_EXPORT_EXCEL_PATH = "/xslt/tree-export-excel.xsl";
  public static final String XSLT_TREE_EXPORT_EXCEL_ISSUE_PATH = "/xslt/tree-export-excel-issue.xsl";
  public static final String XSLT_TREE_EXPORT_WORD_PATH = "/xslt/tree-export-word.xsl";
  public static final String XSLT_TREE_EXPORT_WORD_ISSUE_PATH = "/xslt/tree-export-word-issue.xsl";
  public static final String XSLT_TREE_EXPORT_JSON_PATH = "/xslt/tree-export-json.xsl";
  public static final String XSLT_PLAN_OVERVIEW_EXPORT_EXCEL_PATH = "/xslt/plan-overview-export-excel.xsl";
  public static final String XSLT_PLAN_DETAILS_EXPORT_EXCEL_PATH = "/xslt/plan-details-export-excel.xsl";
  public static final String XSLT_PLAN_EXECUTION_OVERVIEW_EXPORT_EXCEL_PATH = "/xslt/plan-execution-overview-export-excel.xsl";
  public static final String XSLT_COVERAGE_EXPORT_PATH = "/xslt/coverage-export.xsl";

  //STATES
  public static final String STATE ="state";
  /**
   * Six lowercase state values follow the key name STATE; notrun is written as one word without a
   * separator.
   */
  public static final String PASSED = "passed";
  public static final String FAILED ="failed";
  public static final String SKIPPED = "skipped";
  public static final String NOTRUN = "notrun";
  public static final String RUNNING = "running";
  public static final String ABORTED = "aborted";

  //OPTIONS
  public static final String FAILED_CONTINUE = "failedContinue";

  /**
   * Option names are camelCase, unlike the lowercase state values.
   */
  public static final  String FAILED_CONTINUE_STEP = "failedContinueStep";

  public static final String MESSAGE = "message";

  // Rest API related constants
  public static final String REST_ERROR_PERMISSION_DENIED = "com.landetra.testmanagement.rest.error.permission_denied";
  public static final String REST_ERROR_PROJECT_INVALID = "com.landetra.testmanagement.rest.error.project_invalid";
  public static final String REST_ERROR_JSON_INVALID = "com.landetra.testmanagement.rest.error.json_invalid";
  public static final String REST_ERROR_STEP_INVALID = "com.landetra.testmanagement.rest.error.step_invalid";
  public static final String REST_ERROR_PLAN_INVALID = "com.landetra.testmanagement.rest.error.plan_invalid";
  public static final String REST_ERROR_ASSIGNEE_INVALID = "com.landetra.testmanagement.rest.error.assignee_invalid";
  public static final String REST_ERROR_RESULT_INVALID = "com.landetra.testmanagement.rest.error.result_invalid";
  public static final String REST_ERROR_TEST_INVALID = "com.landetra.testmanagement.rest.error.test_invalid";
  public static final String REST_ERROR_TEST_PROJECT_INVALID = "com.landetra.testmanagement.rest.error.test_project_invalid";
  public static final String REST_ERROR_RUN_RESULT_INVALID = "com.landetra.testmanagement.rest.error.run_result_invalid";
  public static final String REST_ERROR_FAILURE_MESSAGE_REQUIRED = "com.landetra.testmanagement.rest.error.failure_message_required";
  public static final String REST_ERROR_SET_TEST_RESULT = "com.landetra.testmanagement.rest.error.set_test_result";
  public static final String REST_ERROR_NEW_EXECUTION_NAME_LENGTH = "com.landetra.testmanagement.rest.error.new_execution_name_length";
  public static final String REST_ERROR_NEW_EXECUTION_DESCRIPTION_LENGTH = "com.landetra.testmanagement.rest.error.new_execution_description_length";
  public static final String REST_ERROR_FOLDER_NAME_EMPTY = "com.landetra.testmanagement.rest.error.folder_name_empty";
  public static final String REST_ERROR_FOLDER_NAME_LENGTH = "com.landetra.testmanagement.rest.error.folder_name_length";
  public static final String REST_ERROR_FOLDER_NAME_INVALID = "com.landetra.testmanagement.rest.error.folder_name_invalid";
  public static final String REST_ERROR_FOLDER_CREATION = "com.landetra.testmanagement.rest.error.folder_creation";
  public static final String REST_ERROR_FOLDER_ID_INVALID = "com.landetra.testmanagement.rest.error.folder_id_invalid";
  public static final String REST_ERROR_ISSUE_ADD_FOLDER = "com.landetra.testmanagement.rest.error.issue_add_folder";
  public static final String REST_ERROR_FOLDER_FROM_ID_INVALID = "com.landetra.testmanagement.rest.error.folder_from_id_invalid";
  public static final String REST_ERROR_FOLDER_TO_ID_INVALID = "com.landetra.testmanagement.rest.error.folder_to_id_invalid";
  public static final String REST_ERROR_ISSUE_MOVE = "com.landetra.testmanagement.rest.error.issue_move";
  public static final String REST_ERROR_ISSUE_ID_INVALID = "com.landetra.testmanagement.rest.error.issue_id_invalid";

  /**
   * Matches issue keys such as ABC-123 or A1_B-7: an uppercase letter, at least one more uppercase
   * letter, digit or underscore, a hyphen and digits, so a one-letter key like A-1 does not match.
   * With matches() the whole string must fit, while find() also accepts a key embedded in text.
   */
  public static final String ISSUE_KEY_REGEX = "[A-Z][A-Z0-9_]+-\\d+";
}
