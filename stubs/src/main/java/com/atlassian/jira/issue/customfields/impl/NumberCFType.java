// Stand-in for the host's number field custom field type, written from this project's calls.
package com.atlassian.jira.issue.customfields.impl;

import java.math.BigDecimal;

import standin.fields.NamedCustomFieldType;

/**
 * Number Field: its value is a number.
 */
public class NumberCFType extends NamedCustomFieldType<Double, Double>
{
    public NumberCFType()
    {
        super("Number Field");
    }

    @Override
    public String getStringFromSingularObject(Double singularObject)
    {
        return singularObject == null ? null : BigDecimal.valueOf(singularObject).stripTrailingZeros().toPlainString();
    }
}
