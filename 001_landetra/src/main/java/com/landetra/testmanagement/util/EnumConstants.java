/*
 * Groups the enums used across the test management code. They cover validation outcomes, yes/no
 * switches, navigation direction, export formats, and the states of steps, tests, summaries and
 * the test runner. Only Direction carries a value, and only TestRunnerState has helper methods,
 * which sort its values into step states, test states and step failures.
 */
package com.landetra.testmanagement.util;

public class EnumConstants {
    public static enum Result {
		SUCCESS, ERROR_EMPTY, ERROR_NAME_LENGTH, ERROR_NAME_EXISTS
	}
	
	public static enum TESTPLANCHECK {
		SUCCESS, NAMEEMPTY, NAMELENGTH, EXISTS, DESCRIPTIONLENGTH, CONFIG
	}
	
	public static enum COPY {
		YES, NO
	} 
	
	public static enum Direction {
		PREV("prev"), NEXT("next");

		/**
		 * The lowercase text for each direction: PREV gives "prev" and NEXT gives "next".
		 */
		String value;

		Direction(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}
	}
	
	public static enum NextStepParameters {
		WITHOUT_PARAMETERS, WITH_PARAMETERS
	}
	
	public static enum NextStepList {
		WITHOUT_STEP_LIST, WITH_STEP_LIST
	}
	
	public static enum NextTestList {
		WITHOUT_TEST_LIST, WITH_TEST_LIST
	}

	public static enum RECURSE {
		YES, NO
	}
	
	public static enum DETAILS {
		YES, NO
	}
	
	public static enum ISSUES_FILL {
		YES, NO
	}
	
	public static enum ExportOption {
		XML , EXCEL, WORD, JSON
	}

	public static enum TestRunnerState {
		STEP_FAILED,
		STEP_PASSED,
		STEP_SKIPPED,
		STEP_FAILED_CONTINUE_TEST,
		STEP_FAILED_CONTINUE_STEP,
		TEST_FAILED,
		TEST_PASSED,
		TEST_SKIPPED,
		TEST_FAILED_CONTINUE,
		NOT_RUN;

		/**
		 * The step group here and the test group below cover every value except NOT_RUN, which
		 * belongs to neither.
		 */
		public static boolean checkStateStep(TestRunnerState state) {
			return state == STEP_FAILED || state == STEP_PASSED || state == STEP_SKIPPED || state == STEP_FAILED_CONTINUE_TEST || state == STEP_FAILED_CONTINUE_STEP;
		}
		
		public static boolean checkTestStep(TestRunnerState state) {
			return state == TEST_FAILED || state == TEST_PASSED || state == TEST_SKIPPED || state == TEST_FAILED_CONTINUE;
		}
		
		/**
		 * Only the three step failure states count. TEST_FAILED and TEST_FAILED_CONTINUE return
		 * false here.
		 */
		public static boolean checkFailState(TestRunnerState state) {
			return state == STEP_FAILED || state == STEP_FAILED_CONTINUE_TEST || state == STEP_FAILED_CONTINUE_STEP;
		}
	}
	
	public static enum StepState {
		NOT_RUN, FAILED, PASSED, SKIPPED
	}
	
	public static enum TestState {
		NOT_RUN, FAILED, PASSED, SKIPPED
	}
	
	public static enum SummaryState {
		ABORTED, CREATING, NOT_RUN, RUNNING, FAILED, PASSED, SKIPPED
	}
	
	public static enum ExecutionDataValidationResult {
		SUCCESS, NAME_EMPTY, NAME_LENGTH, DESCRIPTION_LENGTH
	}
}
