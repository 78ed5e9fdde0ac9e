/*
 * Holds the importer's fixed user-facing text: the version string, error descriptions with
 * suggested actions, test-mode banners, and the Option enum that pairs each command-line flag with
 * its help text. Nothing here changes at run time, because every field is a constant and the enum
 * fields are set only when the constants are built. Messages use two placeholder styles: one uses
 * a %s slot, and the rest use {} slots that must be filled in order by a formatter that
 * understands braces.
 */
package com.landetra.testmanagement.importer.junit.objects;

public class CommandLineOutput {

    public static final String VERSION = "0.9";

    /**
     * This is the only message with a %s specifier, so it needs String.format-style formatting.
     * Its one argument goes after "Binding to target". A brace formatter would print the %s
     * literally.
     */
    public static final String MAIN_NO_PLAN_ARG_DESC = "Binding to target %s failed:\n" +
            "\nReason: Missing plan or xmlPlanNameAttrName" +
            " argument.";
    public static final String MAIN_NO_PLAN_ARG_ACTION = "Update your application's configuration";
    /**
     * The two leading line breaks set the message apart from earlier console output. The trailing
     * break ends the line.
     */
    public static final String MAIN_NO_TESTCASES = "\n\nNo testcases found to be imported.\n";
    public static final String MAIN_NO_XML_FILES = "\n\nNo result xml file(s) found to be imported.\n";
    /**
     * The three concatenated pieces each end in a newline, so the message prints as three separate
     * lines.
     */
    public static final String FILE_UTIL_UNSUPPORTED_EXTENSION = "\nThe specified file path contains an unsupported extension. " +
            "Only .xml files can be read.\n" +
            "Please specify a valid file path.\n";

    /**
     * Each {} takes one argument in order. String.format would leave the braces as they are, so
     * these strings need a formatter that fills brace slots.
     */
    public static final String IMPORT_EXEC_FAIL = "\n\nCould not create execution: {}\n";
    public static final String IMPORT_GET_PLAN_FAIL = "\n\nCould not find plan: {}\n";
    public static final String IMPORT_CONNECTION_FAIL = "\n\nFailed to connect to the T4J Rest API";
    public static final String IMPORT_IMPORT_TESTCASE_FAIL = "\n\nCould not import execution for testcase with issue key: {}\n";
    /**
     * This message has two slots, filled in order: first the count of failed testcases, then their
     * list. Unlike the messages around it, it has no leading line breaks.
     */
    public static final String IMPORT_MULTI_TESTCASE_FAIL = "The following {} testcases could not be imported: {}";
    public static final String IMPORT_GET_ISSUE_FAIL = "\n\nCould not find issue: {} for testcase from result xml\n";
    /**
     * The four IMPORT_ERROR_ACTION strings are advice lines that each end in a newline, while the
     * reason string below them has none.
     */
    public static final String IMPORT_ERROR_ACTION_URL = "Please check whether the specified url of the JIRA instance is correct.\n";
    public static final String IMPORT_ERROR_ACTION_PRJ_KEY = "Please check whether the specified project key is correct.\n";
    public static final String IMPORT_ERROR_ACTION_CREDS = "Please check whether the specified user credentials are correct.\n";
    public static final String IMPORT_ERROR_ACTION_SETTINGS = "Please check whether the specified application settings are correct.\n";
    public static final String IMPORT_ERROR_REASON_AUTH = "Authentication failed.";

    /**
     * Both READER messages concatenate a problem line with an advice line. The file variant takes
     * one {} argument for the file.
     */
    public static final String READER_READ_XML_FILES_FAIL = "\n\nSomething went wrong reading the XML files. No changes were made.\n"
            + "Please try to restart the application.\n";
    public static final String READER_READ_XML_FILE_FAIL = "\n\nAn error occurred reading the specified XML file ({}).\n"
            + "Please check if the file path you specified is correct.\n";
    public static final String READER_READ_ISSUE_ATTR_FAIL = "\n\nCouldn't retrieve the JIRA issue key attribute value for a testcase.\n"
            + "Please check if the name of the JIRA issue key attribute you specified is correct.\n";
    public static final String READER_READ_PLAN_ATTR_FAIL = "\n\nCouldn't retrieve the plan name attribute value for a testcase.\n"
            + "Please check if the name of the plan name attribute you specified is correct or add a valid plan name argument.\n";
    public static final String READER_TRANSFORM_XSLT_FAIL = "\n\nCouldn't apply XSLT to XML. Please check your *.xsl file.\n";

    /**
     * Each SETTINGS_INVALID message names one required setting and matches one Option flag below.
     * The test and version flags have no matching message.
     */
    public static final String SETTINGS_INVALID_PLAN = "Missing plan name.";
    public static final String SETTINGS_INVALID_PRJ = "Missing project key.";
    public static final String SETTINGS_INVALID_URL = "Missing jira instance url.";
    public static final String SETTINGS_INVALID_USER = "Missing user name.";
    public static final String SETTINGS_INVALID_PW = "Missing password.";
    public static final String SETTINGS_INVALID_PATH = "Missing path to junit results xml file.";
    public static final String SETTINGS_INVALID_ATTR_NAME = "Missing name of attribute containing the JIRA issue key in the results xml file.";
    public static final String SETTINGS_INVALID_EXEC = "Missing execution name.";

    public static final String TEST_MODE = "\n\n---Application is running in Test Mode.---\n";
    /**
     * The two {} slots take the project first and then the plan, in that order.
     */
    public static final String TEST_SUCCESS = "\n\n*Connection to JIRA instance successful.\n"
            + "*User Credentials are correct.\n"
            + "*Project \"{}\" exists.\n"
            + "*Plan \"{}\" exists.\n"
            + "All tests passed.\n";

    /**
     * Each constant pairs a command-line flag string with the help text for that flag.
     */
    public enum Option {
        PLAN("--plan", "The name of the testplan to create a new execution for."),
        PROJECT("--project", "The key of the JIRA project the plan was created on."),
        URL("--url", "The url of the JIRA instance to be used. Should be of the form http://host:port/jira/"),
        USER("--user", "The name of the user creating the execution."),
        PW("--pw", "The password of the user."),
        XMLPATH("--xmlFilePath", "The path to the xml file(s) containing the junit test results."),
        ATTRNAME("--xmlIssueKeyAttrName", "The name of the attribute of the testcases from the results file containing the issue key of " +
                "the corresponding test in JIRA."),
        EXEC("--execution", "The name of the execution that will be created by the importer."),
        /**
         * Any value for this flag turns on test mode. In test mode, every other option except
         * --version must still be supplied.
         */
        TEST("--testMode", "Set value to anything to test the user authentication, JIRA project and test plan without " +
                "actually creating an execution. Note that all other options except for --version are required when " +
                "testing the connection."),
        /**
         * This constant has the same name as the outer String VERSION. Inside the enum, the bare
         * name refers to this constant, so the version string must be written as
         * CommandLineOutput.VERSION there.
         */
        VERSION("--version", "Pass this argument without any value to retrieve version information about the software. " +
                "Don't pass any other arguments.\n"
                + "Note that you have to pass the version argument via command line and not via a properties file.");

        /**
         * These fields are assigned only in the constructor and have no setters, so each constant
         * keeps its flag and text fixed.
         */
        private String optionName;
        private String description;

        Option(String optionName, String description) {
            this.optionName = optionName;
            this.description = description;
        }

        public String getOptionName() {
            return optionName;
        }

        public String getDescription() {
            return description;
        }

    }

}
