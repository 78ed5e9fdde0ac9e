// Stand-in for the host's user picker (multiple users) custom field type, written from this project's calls.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

import standin.fields.NamedCustomFieldType;

/**
 * User Picker (multiple users): its value is several users.
 */
public class MultiUserCFType extends NamedCustomFieldType<Collection<ApplicationUser>, ApplicationUser>
{
    public MultiUserCFType()
    {
        super("User Picker (multiple users)");
    }

    @Override
    public String getStringFromSingularObject(ApplicationUser singularObject)
    {
        return singularObject == null ? null : singularObject.getName();
    }
}
