/*
 * Declares the two constants YES and NO.
 */
package com.landetra.testmanagement.model.enums;

public enum WithTests {

	YES, NO;

}
