// Stand-in for the host's date picker custom field type, written from this project's calls.
package com.atlassian.jira.issue.customfields.impl;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import standin.fields.NamedCustomFieldType;

/**
 * Date Picker: its value is a day.
 */
public class DateCFType extends NamedCustomFieldType<Date, Date>
{
    public DateCFType()
    {
        super("Date Picker");
    }

    @Override
    public String getStringFromSingularObject(Date singularObject)
    {
        return singularObject == null ? null
                : DateTimeFormatter.ISO_LOCAL_DATE.format(singularObject.toInstant().atZone(ZoneId.systemDefault()));
    }
}
