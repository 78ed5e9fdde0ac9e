/*
 * Turns the value of one custom field on an issue into a list of key/text pairs. The public method
 * reads the raw value from the issue and first tries the type-specific branches of the private
 * overload (labels, multi group, multi select, multi user, cascading select, single user,
 * date-time). Only when that overload returns null does it fall back to generic handling of dates,
 * collections and single objects. In the generic case the text of each value comes from
 * getTextOfCustomFieldValue, which uses plain toString for the field types listed in
 * getSimpleCustomFieldTypes and otherwise renders the value with the renderer set in the issue's
 * field layout. Both date formatters belong to the instance and are used only through synchronized
 * methods.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.customfields.impl.ImportIdLinkCFType;
import com.atlassian.jira.issue.customfields.impl.LabelsCFType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.impl.ProjectCFType;
import com.atlassian.jira.issue.customfields.impl.ReadOnlyCFType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.StringCFType;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.customfields.impl.TextCFType;
import com.atlassian.jira.issue.customfields.impl.URLCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.util.FieldValueEvaluationHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Service to retrieve values of custom fields of an issue
 *
 */
public class FieldValueRetrievalServiceImpl implements FieldValueRetrievalService
{
	//constants
	private static final String ISO_DATE_TIME = "yyyy-MM-dd HH:mm:ss"; //$NON-NLS-1$
	private static final String ISO_SHORT_DATE = "yyyy-MM-dd"; //$NON-NLS-1$
	/***
	 * list of custom field types in objects
	 */
	private static Class<?>[] _simpleCustomFieldTypeClasses;

	//properties
	private final FieldLayoutManager _fieldLayoutManager;
	private final RendererManager _rendererManager;

	//members
	private final SimpleDateFormat _datetimeFormat;
	/**
	 * SimpleDateFormat keeps mutable state while formatting, so these two formatters are only used
	 * inside the synchronized formatDate and formatDatetime methods.
	 */
	private final SimpleDateFormat _dateFormat;

	/**
	 * constructor
	 */
	public FieldValueRetrievalServiceImpl(FieldLayoutManager fieldLayoutManager, RendererManager rendererManager)
	{
		_fieldLayoutManager=fieldLayoutManager;
		_rendererManager=rendererManager;

		//initialize date formatter
		_datetimeFormat = new SimpleDateFormat(ISO_DATE_TIME);
		_dateFormat = new SimpleDateFormat(ISO_SHORT_DATE);
	}

	/**
	 * list of object types
	 * @return
	 */
	private static Class<?>[] getSimpleCustomFieldTypes() {
		// Built on the first call and reused afterwards, so the list is shared by all instances.
		if(_simpleCustomFieldTypeClasses==null) {
			_simpleCustomFieldTypeClasses = new Class[] {
				CalculatedCFType.class,
				CascadingSelectCFType.class,
				DateCFType.class,
				DateTimeCFType.class,
				GenericTextCFType.class,
				ImportIdLinkCFType.class,
				LabelsCFType.class,
				MultiGroupCFType.class,
				MultiSelectCFType.class,
				MultiUserCFType.class,
				NumberCFType.class,
				ProjectCFType.class,
				ReadOnlyCFType.class,
				RenderableTextCFType.class,
				SelectCFType.class,
				StringCFType.class,
				TextAreaCFType.class,
				TextCFType.class,
				URLCFType.class,
				UserCFType.class,
				VersionCFType.class
			};
		}
		return _simpleCustomFieldTypeClasses;
	}

	/**
	 * Gets the field values for a custom field
	 */
	@Override
	public List<Map.Entry<String, String>> getCustomFieldValues(CustomField customField, Issue issue) {
		// A null field or issue yields an empty list rather than null, so callers can always
		// iterate the result.
		ArrayList<Map.Entry<String, String>> values=new ArrayList<>();
		if (customField==null || issue==null) {
			return values;
		}

		//request value from issue
		Object valueData = issue.getCustomFieldValue(customField);
		// The overload returns null, not an empty list, when no type-specific branch produced a
		// pair, and that null is what turns on the default handling below.
		ArrayList<Map.Entry<String, String>> customFieldValues = getCustomFieldValues(customField.getCustomFieldType(), valueData);
		boolean doDefault = true;
		if(customFieldValues!=null) {
			doDefault=false;
			values=customFieldValues;
		}

		//do the default handling
		if (doDefault && valueData!=null) {
			// Default handling runs only for a non-null raw value, so an unmatched null value
			// gives an empty list. A Date here gets the short yyyy-MM-dd form and a null key,
			// because DateCFType values are not handled in the overload.
			if(valueData instanceof Date) {
				values.add(FieldValueEvaluationHelper.createPair(null,formatDate((Date)valueData)));
			}
			else if(valueData instanceof Collection) {
				//for all TYPES which handles values, but doesn't support the normal way
				Iterator<?> iter = ((Collection<?>)valueData).iterator();
				// Each element gives one pair: its toString as key and its display text as value,
				// so a collection of three options yields three pairs.
				while(iter.hasNext()) {
					Object current = iter.next();
					String key = current.toString();
					values.add(FieldValueEvaluationHelper.createPair(key,getTextOfCustomFieldValue(issue,customField,current)));
				}
			}
			else {
				// A single non-date value gives exactly one pair, keyed by its toString.
				values.add(FieldValueEvaluationHelper.createPair(valueData.toString(),getTextOfCustomFieldValue(issue,customField,valueData)));
			}
		}
		return values;
	}

	/**
	 * retrieve custom field value of a special field type
	 * @param customFieldType
	 * @param valueData
	 * @return
	 */
	private ArrayList<Map.Entry<String, String>> getCustomFieldValues(Object customFieldType, Object valueData) {
		ArrayList<Map.Entry<String, String>> values=new ArrayList<>();
		FieldValueEvaluationHelper feHelper = new FieldValueEvaluationHelper(valueData);

		// Each branch needs both the field type and the runtime class of the value to match. For
		// example, a LabelsCFType whose value is not a Set matches no branch, which leads to null
		// and then to the default handling in the caller.
		if(customFieldType instanceof LabelsCFType && valueData instanceof Set) {
			values = feHelper.getValuesForLabelsCFType();
		}
		else if(customFieldType instanceof MultiGroupCFType && valueData instanceof Collection) {
			values = feHelper.getValuesForMultiGroupCFType();
		}
		else if(customFieldType instanceof MultiSelectCFType && valueData instanceof Collection) {
			values = feHelper.getValuesForMultiSelectCFType();
		}
		else if(customFieldType instanceof MultiUserCFType && valueData instanceof Collection) {
			values = feHelper.getValuesForMultiUserCFType();
		}
		else if(customFieldType instanceof CascadingSelectCFType && valueData instanceof Map) {
			values = feHelper.getValuesForCascadingSelectCFType();
		}
		else if(customFieldType instanceof UserCFType && valueData instanceof ApplicationUser) {
			// A single user maps to its user key as key and its display name as text.
			ApplicationUser user = (ApplicationUser)valueData;
			values.add(FieldValueEvaluationHelper.createPair(user.getKey(), user.getDisplayName()));
		}
		else if(customFieldType instanceof DateTimeCFType && valueData instanceof Date) {
			values.add(FieldValueEvaluationHelper.createPair(null,formatDatetime((Date)valueData)));
		}
		// A helper that returns an empty list is treated the same as no matching branch.
		return values.isEmpty() ? null : values;
	}

	/**
	 * get the text of a certain customfield
	 * @param issue
	 * @param customField
	 * @param value
	 * @return
	 */
	private String getTextOfCustomFieldValue(Issue issue, CustomField customField, Object value) {
		@SuppressWarnings("unchecked")
		CustomFieldType<Object, Object> customFieldObjectType = customField.getCustomFieldType();
		// A field without a type has no way to convert or render, so its text is empty.
		if(customFieldObjectType==null) {
			return ""; //$NON-NLS-1$
		}

		//we have "simple" cases, where the value is a basic text of an available value
		boolean isSimpleValue = false;
		// The match compares exact classes, so a subclass of a listed type does not count as
		// simple and goes through the renderer.
		for(Class<?> simpleType : getSimpleCustomFieldTypes()) {
			Class<?> customFieldTypeClass = customFieldObjectType.getClass();
			if(simpleType.equals(customFieldTypeClass)) {
				isSimpleValue = true;
				break;
			}
		}

		// toString is the result for simple types, and also for complex types when no layout item
		// or renderer is found; a null value gives an empty string.
		String displayValue = value!=null ? value.toString() : ""; //$NON-NLS-1$
		if(!isSimpleValue) {
			//but there are complex values described by complex types
			//like selection of users many times
			FieldLayoutItem layoutitem = _fieldLayoutManager.getFieldLayout(issue).getFieldLayoutItem(customField.getId());
			// Rendering needs both a layout item for this field in the issue's field layout and a
			// renderer for that item; without either one, the toString text is kept.
			if(layoutitem!=null)
			{
				JiraRendererPlugin plugin = _rendererManager.getRendererForField(layoutitem);
				if(plugin!=null) {
					String objValueString = customFieldObjectType.getStringFromSingularObject(value);
					// Only rendered text is HTML-escaped; toString text for simple types is
					// returned as is.
					displayValue=StringEscapeUtils.escapeHtml4(plugin.renderAsText(objValueString, new IssueRenderContext(issue)));
				}
			}
		}
		return displayValue;
	}

	/**
	 * format date object with predefined format
	 * @param date
	 * @return
	 */
	private synchronized String formatDate(Date date) {
		// A null date formats to an empty string instead of throwing.
		return date==null ? "" : _dateFormat.format(date); //$NON-NLS-1$
	}

	/**
	 * format date object with predefined format
	 * @param date
	 * @return
	 */
	private synchronized String formatDatetime(Date date) {
		// Same null handling as formatDate, but it also writes hours, minutes and seconds, in the
		// yyyy-MM-dd HH:mm:ss form.
		return date==null ? "" : _datetimeFormat.format(date); //$NON-NLS-1$
	}
}
