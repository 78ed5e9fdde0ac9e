/*
 * Holds compile-time constants for paging sizes, default setting flags and name and description
 * length limits; the private constructor throws, so the class is never instantiated.
 */
package com.landetra.testmanagement.util;

final public class ServiceConstants {

  public static final int PAGE_SIZE_ISSUETRACELINK = 5;
  public static final int PAGE_SIZE_PARAMETER = 5;
  public static final int PAGE_SIZE_PROJECTFILTER = 5;
  public static final int PAGE_SIZE_TESTPLAN = 10;
  public static final int TREE_PAGE_SIZE_TESTPLAN = 5;
  public static final int PAGE_SIZE_TESTSTEP = 5;

  public static final boolean DEFAULT_AUTO_NUM = true;
  public static final boolean DEFAULT_SHOW_TOOLTIPS = true;
  public static final boolean DEFAULT_LAST_POSITION = true;

  public static final int NAME_LENGTH_MAX = 250;
  public static final int DESCRIPTION_LENGTH_MAX = 767;
  public static final int DESCRIPTION_LENGTH = 1000;

  public static final String KEY = "key";


  /**
   * Throws even when reached through reflection, so no instance can exist.
   */
  private ServiceConstants() {
    throw new IllegalStateException("Utility class");
  }
}
