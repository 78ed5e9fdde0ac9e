/*
 * Holds a single error key, NO_DATA_FOUND; the class cannot be instantiated.
 */
package com.landetra.testmanagement.util;

public class ErrorConstants {
	private ErrorConstants() {}
	public static final String NO_DATA_FOUND = "com.landetra.testmanagement.rest.error.execution.invalid_page";
}
