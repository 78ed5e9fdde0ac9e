package com.landetra.testmanagement.util;

/**
 * This class will be used to store and retrive all the I18n Key constants
 * defined in the plugin
 * 
 */
public final class I18nKeyConstants {
	/**
	 * Throwing, and not only hiding the constructor, also blocks creation through reflection. The
	 * values are i18n lookup keys and must match the keys in the message resources.
	 */
	private I18nKeyConstants() {
		throw new IllegalStateException("Utility class");
	}

	// Execution states
	public static final String EXECUTION_STATE_PASSED = "com.landetra.testmanagement.execution.state.passed";
	public static final String EXECUTION_STATE_SKIPPED = "com.landetra.testmanagement.execution.state.skipped";
	public static final String EXECUTION_STATE_FAILED = "com.landetra.testmanagement.execution.state.failed";
	public static final String EXECUTION_STATE_RUNNING = "com.landetra.testmanagement.execution.state.running";
	public static final String EXECUTION_STATE_NOTRUN = "com.landetra.testmanagement.execution.state.notrun";
	public static final String EXECUTION_STATE_ABORTED = "com.landetra.testmanagement.execution.state.aborted";
}
