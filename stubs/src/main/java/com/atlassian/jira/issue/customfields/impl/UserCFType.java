// Stand-in for the host's user picker (single user) custom field type, written from this project's calls.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.user.ApplicationUser;

import standin.fields.NamedCustomFieldType;

/**
 * User Picker (single user): its value is one user.
 */
public class UserCFType extends NamedCustomFieldType<ApplicationUser, ApplicationUser>
{
    public UserCFType()
    {
        super("User Picker (single user)");
    }

    @Override
    public String getStringFromSingularObject(ApplicationUser singularObject)
    {
        return singularObject == null ? null : singularObject.getName();
    }
}
