/*
 * Holds the outcome of one test from a JSON response as three flags and a message. Unknown JSON
 * properties are ignored, so only these four fields are bound.
 */
package com.landetra.testmanagement.importer.junit.objects.jsonresponses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TestResult {

	/**
	 * The flags are Boolean wrappers rather than primitives. A flag absent from the JSON stays
	 * null, which callers can tell apart from false.
	 */
	private Boolean passed;
	private Boolean failed;
	private Boolean failedContinue;
	private String message;

	public Boolean getPassed() {
		return this.passed;
	}

	public void setPassed(Boolean passed) {
		this.passed = passed;
	}

	public Boolean getFailed() {
		return this.failed;
	}

	public void setFailed(Boolean failed) {
		this.failed = failed;
	}

	public Boolean getFailedContinue() {
		return this.failedContinue;
	}

	public void setFailedContinue(Boolean failedContinue) {
		this.failedContinue = failedContinue;
	}

	public String getMessage() {
		return this.message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
