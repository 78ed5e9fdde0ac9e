// Stand-in for the host's date time picker custom field type, written from this project's calls.
package com.atlassian.jira.issue.customfields.impl;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import standin.fields.NamedCustomFieldType;

/**
 * Date Time Picker: its value is a day and time.
 */
public class DateTimeCFType extends NamedCustomFieldType<Date, Date>
{
    public DateTimeCFType()
    {
        super("Date Time Picker");
    }

    @Override
    public String getStringFromSingularObject(Date singularObject)
    {
        return singularObject == null ? null
                : DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(singularObject.toInstant().atZone(ZoneId.systemDefault()));
    }
}
