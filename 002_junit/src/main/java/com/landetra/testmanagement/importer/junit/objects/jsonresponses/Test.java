/*
 * Holds the id and issue key of one test from a JSON response. Because unknown JSON properties are
 * ignored, extra fields in the response do not make binding fail.
 */
package com.landetra.testmanagement.importer.junit.objects.jsonresponses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Test {

	/**
	 * The id is a primitive, so when it is absent from the JSON it reads as 0 rather than null.
	 */
	private long id;
	private String issueKey;

	public long getId() {
		return this.id;
	}

	public String getIssueKey() {
		return this.issueKey;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setIssueKey(String issueKey) {
		this.issueKey = issueKey;
	}

	@Override
	public String toString() {
		return "com.landetra.testmanagement.importer.junit.objects.jsonresponses.Test(id=" + this.getId()
				+ ", issueKey=" + this.getIssueKey() + ")";
	}

}
