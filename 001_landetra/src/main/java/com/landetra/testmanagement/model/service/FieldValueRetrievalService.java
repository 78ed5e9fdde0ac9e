package com.landetra.testmanagement.model.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.List;
import java.util.Map;

/**
 * Service to retrive values of custom fields of an issue
 *
 */
public interface FieldValueRetrievalService {
	/**
	 * Gets the field values for a custom field
	 */
	List<Map.Entry<String, String>> getCustomFieldValues(CustomField cf, Issue issue);
}
