/*
 * Declares operations to add, remove and look up blacklisted Jira fields by field id, and to list
 * all of them, only the system ones or only the custom ones.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.jira.issue.fields.Field;
import com.landetra.testmanagement.model.ao.BlackListField;

import java.util.List;

public interface BlackListFieldService {
    BlackListField addBlacklistField(Field field);
    boolean removeBlacklistField(Field field);
    BlackListField getBlacklistField(Field field);
    List<BlackListField> getAllBlackListFields();
    List<BlackListField> getAllBlackListJiraFields();
    List<BlackListField> getAllBlackListCustomFields();
}
