/*
 * Holds one plugin-qualified resource key for the coverage add-issue control.
 */
package com.landetra.testmanagement.util;

public class ResourceKeyConstants {
  public static final String keyCoverageAddIssueControl = "com.landetra.jira.plugins.testmanagement:coverage.addissue.control";
}
