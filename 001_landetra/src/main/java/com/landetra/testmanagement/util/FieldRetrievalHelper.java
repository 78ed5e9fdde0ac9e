package com.landetra.testmanagement.util;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.customfields.impl.LabelsCFType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.util.ObjectUtils;
import com.landetra.testmanagement.model.ao.BlackListField;
import com.landetra.testmanagement.model.service.BlackListFieldService;
import com.landetra.testmanagement.model.service.FeatureService;
import com.landetra.testmanagement.model.service.FieldValueRetrievalService;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringEscapeUtils;

public class FieldRetrievalHelper {

    /**
     * Returns the fields, keyed by id, without the matching keys in the
     * removeFields argument list
     *
     * @param fieldManager source of the fields
     * @param removeFields an ArrayList of field ids to ignore in the final
     * results.
     * @return HashMap using getFields(FieldManager, ArrayList)
     */
    public static HashMap<String, Field> getFieldsWithout(FieldManager fieldManager,
            ArrayList<String> removeFields) {
        // removeFields lists extra ids to leave out, on top of the fixed ids getFields always
        // removes.
        return getFields(fieldManager, removeFields);
    }

    public static HashMap<String, Field> getAllFields(FieldManager fieldManager) {
        // Null means no extra ids are removed, only the fixed set.
        return getFields(fieldManager, null);
    }

    /**
     * Returns the issue's visible, non-blacklisted fields mapped by name to
     * their values, rendered as HTML.
     */
    public static Map<String, String> getAvailableFieldsWithValuesRendered(
            FieldManager fieldManager,
            Issue issue, ApplicationUser appUser,
            FieldValueRetrievalService fieldValueRetrievalService,
            UrlHelper urlHelper,
            BlackListFieldService blackListFieldService,
            WikiRendererHelper wikiRendererHelper) {

        return getAvailableFieldsWithValuesInternal(fieldManager, issue, appUser,
                fieldValueRetrievalService,
                urlHelper,
                blackListFieldService,
                true,
                wikiRendererHelper);
    }

    /**
     * Returns the issue's visible, non-blacklisted fields mapped by name to
     * their values, without HTML rendering.
     */
    public static Map<String, String> getAvailableFieldsWithValues(FieldManager fieldManager,
            Issue issue, ApplicationUser appUser,
            FieldValueRetrievalService fieldValueRetrievalService,
            UrlHelper urlHelper,
            BlackListFieldService blackListFieldService,
            WikiRendererHelper wikiRendererHelper) {

        return getAvailableFieldsWithValuesInternal(fieldManager, issue, appUser,
                fieldValueRetrievalService,
                urlHelper,
                blackListFieldService,
                false,
                wikiRendererHelper);
    }

    /**
     * Method used to remove the ignored fields from the field list
     *
     * @param defaultFields
     * @param allBlackListJiraFields
     */
    private static void removeBlackListedJiraFields(List<String> defaultFields,
            List<BlackListField> allBlackListJiraFields) {
        for (BlackListField blackListField : allBlackListJiraFields) {
            // List.remove(Object) drops only the first occurrence of the id.
            defaultFields.remove(blackListField.getFieldId());
        }
    }

    private static HashMap<String, String> getAssigneeField(Issue issue, String fieldName,
            boolean renderFields,
            UrlHelper urlHelper,
            I18nHelper i18nHelper) {

        HashMap<String, String> result = new HashMap<String, String>();
        if (issue.getAssigneeId() != null) {

            // Any failure while reading or rendering the assignee leaves no entry for this field.
            try {
                ApplicationUser assignee = issue.getAssignee();
                if (renderFields) {
                    // Only the display name is HTML-escaped. The link target comes from urlHelper
                    // as is.
                    String value = "<a href=\"" + urlHelper.createUrlFor(assignee)
                            + "\">" + StringEscapeUtils.escapeHtml4(assignee.getDisplayName())
                            + "</a> ";
                    if (!assignee.isActive()) {
                        // For inactive users, the translated inactive marker is appended after the
                        // link and its trailing space.
                        value += i18nHelper.getText(
                                "com.landetra.testmanagement.template.project.tree.inactive");
                    }
                    result.put(fieldName, value);
                } else {
                    // The unrendered value is the raw display name, without escaping.
                    result.put(fieldName, assignee.getDisplayName());
                }
            } catch (Exception e) {

            }
        } else {
            // An unassigned issue gets the literal text "Unassigned", not a translated one.
            result.put(fieldName, "Unassigned");
        }
        return result;
    }

    private static HashMap<String, String> getEnvironmentField(Issue issue, String fieldName,
            boolean renderFields, RendererManager rendererManager, FieldLayoutManager fieldLayoutManager) {
        HashMap<String, String> result = new HashMap<String, String>();
        if (issue.getEnvironment() != null) {
            if (renderFields) {
                // The rendered value goes through the renderer configured in the issue's field
                // layout. If the layout has no environment item, no entry is added.
                FieldLayoutItem layoutitem = fieldLayoutManager.getFieldLayout(issue).getFieldLayoutItem("environment");

                if (layoutitem != null) {
                    result.put(fieldName, rendererManager.getRenderedContent(layoutitem, issue));
                }
            } else {
                result.put(fieldName, issue.getEnvironment());
            }
        }
        return result;
    }

    private static HashMap<String, String> getReporterField(Issue issue,
            boolean renderFields, String fieldName,
            UrlHelper urlHelper, I18nHelper i18nHelper) {
        HashMap<String, String> result = new HashMap<String, String>();
        ApplicationUser reporter;

        // A failure while reading the reporter is treated like having no reporter, so no entry is
        // added.
        try {
            reporter = issue.getReporter();
        } catch (Exception ex) {
            reporter = null;
        }
        if (reporter != null) {
            if (renderFields) {
                String value = "<a href=\"" + urlHelper.createUrlFor(reporter) + "\">"
                        + StringEscapeUtils.escapeHtml4(reporter.getDisplayName()) + "</a> ";
                if (!reporter.isActive()) {
                    value += i18nHelper.getText(
                            "com.landetra.testmanagement.template.project.tree.inactive");
                }
                result.put(fieldName, value);
            } else {
                result.put(fieldName, reporter.getDisplayName());
            }
        }


        return result;
    }

    private static HashMap<String, String> getCreatedField(Issue issue, String fieldName,
            SimpleDateFormat datetimeFormat) {
        HashMap<String, String> result = new HashMap<String, String>();
        java.sql.Timestamp created = issue.getCreated();
        if (created != null) {
            result.put(fieldName, datetimeFormat.format(created));
        }
        return result;
    }

    private static Map<String, String> getUpdateField(Issue issue, String fieldName,
            SimpleDateFormat datetimeFormat) {
        Map<String, String> result = new HashMap<String, String>();
        java.sql.Timestamp created = issue.getUpdated();
        if (created != null) {
            result.put(fieldName, datetimeFormat.format(created));
        }
        return result;
    }

    private static HashMap<String, String> getDueDateField(Issue issue, String fieldName,
            SimpleDateFormat dateFormat) {
        HashMap<String, String> result = new HashMap<String, String>();
        java.sql.Timestamp dueDate = issue.getDueDate();
        if (issue.getDueDate() != null) {
            result.put(fieldName, dateFormat.format(dueDate));
        }
        return result;
    }

    private static HashMap<String, String> getPriorityField(Issue issue, String fieldName) {
        HashMap<String, String> result = new HashMap<String, String>();

        Priority priorityObject = issue.getPriorityObject();
        if (priorityObject != null) {
            result.put(fieldName, issue.getPriorityObject().getNameTranslation());
        }

        return result;
    }

    private static HashMap<String, String> getFixForVersionsField(Issue issue, String fieldName) {
        HashMap<String, String> result = new HashMap<String, String>();
        Collection<Version> fixVersions = issue.getFixVersions();
        // Names are joined with a trailing ", " and the last two characters are cut off. Versions
        // "1.0" and "2.0" give "1.0, 2.0". The result is escaped whether or not rendering is
        // requested. No fix versions means no entry.
        if (fixVersions.size() > 0) {
            String fixVersionsString = "";
            for (Version v : fixVersions) {
                fixVersionsString += v.getName() + ", ";
            }
            result.put(fieldName, StringEscapeUtils.escapeHtml4(
                    fixVersionsString.substring(0, fixVersionsString.length() - 2)));
        }
        return result;
    }

    private static HashMap<String, String> getAffectedVersionsField(Issue issue, String fieldName) {
        HashMap<String, String> result = new HashMap<String, String>();
        Collection<Version> affectedVersions = issue.getAffectedVersions();
        // Same joining as the fix versions. No affected versions means no entry.
        if (affectedVersions.size() > 0) {
            String affectedVersionsString = "";
            for (Version v : affectedVersions) {
                affectedVersionsString += v.getName() + ", ";
            }
            result.put(fieldName, StringEscapeUtils.escapeHtml4(
                    affectedVersionsString.substring(0,
                            affectedVersionsString.length() - 2)));
        }
        return result;
    }

    private static HashMap<String, String> getComponentsField(Issue issue, String fieldName,
            I18nHelper i18nHelper) {
        HashMap<String, String> result = new HashMap<String, String>();
        Collection<ProjectComponent> componentObjects = issue.getComponentObjects();
        // Same joining as the versions. No components gives the translated "none" text instead of
        // leaving the field out.
        if (componentObjects.size() > 0) {
            String componentString = "";
            for (ProjectComponent pc : componentObjects) {
                componentString += pc.getName() + ", ";
            }
            result.put(fieldName, StringEscapeUtils.escapeHtml4(
                    componentString.substring(0, componentString.length() - 2)));
        } else {
            result.put(fieldName, i18nHelper.getText(
                    "com.landetra.testmanagement.template.project.tree.none"));
        }
        return result;
    }

    private static HashMap<String, String> getTimeOriginalEstimateField(Issue issue,
            String fieldName,
            JiraDurationUtils jiraDurationUtils,
            Locale userLocale) {
        HashMap<String, String> result = new HashMap<String, String>();
        Long originalEstimate = issue.getOriginalEstimate();
        if (originalEstimate != null) {
            result.put(fieldName, jiraDurationUtils.getFormattedDuration(originalEstimate,
                    userLocale));
        }
        return result;
    }

    private static HashMap<String, String> getTimeEstimateField(Issue issue, String fieldName,
            JiraDurationUtils jiraDurationUtils, Locale userLocale) {
        HashMap<String, String> result = new HashMap<String, String>();
        Long estimate = issue.getEstimate();
        if (estimate != null) {
            result.put(fieldName, jiraDurationUtils.getFormattedDuration(estimate, userLocale));
        }


        return result;
    }

    private static HashMap<String, String> getTimeSpentField(Issue issue, String fieldName,
            JiraDurationUtils jiraDurationUtils, Locale userLocale) {
        HashMap<String, String> result = new HashMap<String, String>();
        Long timeSpent = issue.getTimeSpent();
        if (timeSpent != null) {
            result.put(fieldName, jiraDurationUtils.getFormattedDuration(timeSpent, userLocale));
        }


        return result;
    }

    private static HashMap<String, String> getLabelsField(Issue issue, String fieldName,
            I18nHelper i18nHelper) {
        HashMap<String, String> result = new HashMap<String, String>();
        Set<Label> labels = issue.getLabels();
        // Same joining. No labels gives the translated "none" text.
        if (labels.size() > 0) {
            String labelString = "";
            for (Label l : labels) {
                labelString += l.getLabel() + ", ";
            }
            result.put(fieldName, StringEscapeUtils.escapeHtml4(
                    labelString.substring(0,
                            labelString.length() - 2)));
        } else {
            result.put(fieldName, i18nHelper.getText(
                    "com.landetra.testmanagement.template.project.tree.none"));
        }


        return result;
    }

    private static HashMap<String, String> getResolutionField(Issue issue, String fieldName,
            I18nHelper i18nHelper) {
        HashMap<String, String> result = new HashMap<String, String>();

        Resolution resolutionObject = issue.getResolutionObject();
        // An unresolved issue gets the translated "unresolved" text, so this field always has an
        // entry.
        if (resolutionObject
                != null) {
            result.put(fieldName,
                    StringEscapeUtils.escapeHtml4(issue.getResolution().getNameTranslation()));
        } else {
            result.put(fieldName, i18nHelper.getText(
                    "com.landetra.testmanagement.template.project.tree.unresolved"));
        }


        return result;
    }

    private static HashMap<String, String> getResolutionDateField(Issue issue, String fieldName,
            SimpleDateFormat datetimeFormat) {
        HashMap<String, String> result = new HashMap<String, String>();
        Timestamp resolutionDate = issue.getResolutionDate();
        if (resolutionDate != null) {
            result.put(fieldName, datetimeFormat.format(resolutionDate));
        }


        return result;
    }

    private static HashMap<String, String> getValueForSecurityLevel(Long securityLevelId,
            String fieldName) {
        HashMap<String, String> result = new HashMap<String, String>();
        // A missing security level still yields an entry, with an empty string as its value.
        result.put(fieldName, securityLevelId == null ? ""
                : StringEscapeUtils.escapeHtml4(
                        ComponentAccessor.getIssueSecurityLevelManager().getIssueSecurityName(
                                securityLevelId)));
        return result;
    }

    /**
     * Resolves the value of one system field.
     *
     * @param params in this order: field id, fieldManager, issue, urlHelper,
     * renderFields, userLocale, jiraDurationUtils, rendererManager,
     * fieldLayoutManager, dateFormat, datetimeFormat, i18nHelper
     * @return Mapping from Jira field name to value
     */
    private static HashMap<String, String> getDefaultFields(Object[] params) {
        HashMap<String, String> result = new HashMap<String, String>();
        String field = (String) params[0];
        FieldManager fieldManager = (FieldManager) params[1];
        Issue issue = (Issue) params[2];
        UrlHelper urlHelper = (UrlHelper) params[3];
        // params[4] arrives as a boxed Boolean and is read back through its string form.
        boolean renderFields = Boolean.valueOf(params[4].toString());
        Locale userLocale = (Locale) params[5];
        JiraDurationUtils jiraDurationUtils = (JiraDurationUtils) params[6];
        RendererManager rendererManager = (RendererManager) params[7];
        FieldLayoutManager fieldLayoutManager = (FieldLayoutManager) params[8];
        SimpleDateFormat dateFormat = (SimpleDateFormat) params[9];
        SimpleDateFormat datetimeFormat = (SimpleDateFormat) params[10];
        I18nHelper i18nHelper = (I18nHelper) params[11];

        // The key of every entry is the field's display name, not its id. Ids not matched in the
        // chain below produce no entry.
        String fieldName = fieldManager.getField(field).getName();

        if (field.equals("assignee")) {
            result.putAll(getAssigneeField(issue, fieldName, renderFields, urlHelper, i18nHelper));
        } else if (field.equals("environment")) {
            result.putAll(getEnvironmentField(issue, fieldName, renderFields,
                    rendererManager, fieldLayoutManager));
        } else if (field.equals("reporter")) {
            result.putAll(getReporterField(issue, renderFields, fieldName, urlHelper, i18nHelper));
        } else if (field.equals("created")) {
            result.putAll(getCreatedField(issue, fieldName, datetimeFormat));
        } else if (field.equals("duedate")) {
            result.putAll(getDueDateField(issue, fieldName, dateFormat));
        } else if (field.equals("priority")) {
            result.putAll(getPriorityField(issue, fieldName));
        } else if (field.equals("fixVersions")) {
            result.putAll(getFixForVersionsField(issue, fieldName));
        } else if (field.equals("versions")) {
            result.putAll(getAffectedVersionsField(issue, fieldName));
        } else if (field.equals("components")) {
            result.putAll(getComponentsField(issue, fieldName, i18nHelper));
        } else if (field.equals("timeoriginalestimate")) {
            result.putAll(getTimeOriginalEstimateField(issue, fieldName, jiraDurationUtils,
                    userLocale));
        } else if (field.equals("timeestimate")) {
            result.putAll(getTimeEstimateField(issue, fieldName, jiraDurationUtils,
                    userLocale));
        } else if (field.equals("timespent")) {
            result.putAll(getTimeSpentField(issue, fieldName, jiraDurationUtils, userLocale));
        } else if (field.equals("labels")) {
            result.putAll(getLabelsField(issue, fieldName, i18nHelper));
        } else if (field.equals("resolution")) {
            result.putAll(getResolutionField(issue, fieldName, i18nHelper));
        } else if (field.equals("resolutiondate")) {
            result.putAll(getResolutionDateField(issue, fieldName, datetimeFormat));
        } else if (field.equals("updated")) {
            result.putAll(getUpdateField(issue, fieldName, datetimeFormat));
        } else if (field.equals("security")) {
            result.putAll(getValueForSecurityLevel(issue.getSecurityLevelId(), fieldName));
        }

        return result;
    }

    private static boolean getBlackListedJiraCustomFields(
            List<BlackListField> allBlackListJiraCustomFields, CustomField customField) {
        boolean blacklisted = false;
        for (BlackListField blacklistItem : allBlackListJiraCustomFields) {
            if (blacklistItem.getFieldId().equals(customField.getId())) {
                blacklisted = true;
                break;
            }
        }
        return blacklisted;
    }

    /**
     * Formats number values and tells whether values of the field type should
     * be escaped.
     *
     * @return the formatted value (or the given one) and the escape flag
     */
    private static Object[] checkCustomFieldValue(CustomField customField,
            Issue issue, Object customFieldType,
            String formattedValue, boolean escapeStrings) {

        // Number values get a precomputed text and are not escaped. Grouping is off and whole
        // numbers lose the separator, so 3.0 gives "3" and 1234.5 gives "1234.5" in a locale that
        // uses a dot. The separator follows the JVM default locale.
        if (customFieldType instanceof NumberCFType) {
            Object customFieldValue = issue.getCustomFieldValue(customField);
            if (customFieldValue instanceof Double
                    || customFieldValue instanceof Float
                    || customFieldValue instanceof Long
                    || customFieldValue instanceof Integer) {
                Double doubleValue = ((Number) customFieldValue).doubleValue();
                DecimalFormat decimalFormat = new DecimalFormat();
                decimalFormat.setDecimalSeparatorAlwaysShown(false);
                decimalFormat.setGroupingUsed(false);
                formattedValue = decimalFormat.format(doubleValue);
            }
        } else if (escapable(customFieldType)) {
            escapeStrings = true;
        }

        return new Object[]{formattedValue, escapeStrings};
    }

    private static HashMap<String, String> getCustomFields(Object[] params,
            WikiRendererHelper wikiRendererHelper) {

        // When this lookup yields null, no field is treated as a sprint field.
        JiraAgileHelper jiraAgileHelper = ComponentAccessor
                .getOSGiComponentInstanceOfType(JiraAgileHelper.class);

        HashMap<String, String> result = new HashMap<String, String>();
        Issue issue = (Issue) params[0];
        boolean renderFields = Boolean.valueOf(params[1].toString());
        FieldValueRetrievalService fieldValueRetrievalService = (FieldValueRetrievalService) params[2];
        List<CustomField> customFieldObjects = (List<CustomField>) params[3];
        List<BlackListField> allBlackListJiraCustomFields = (List<BlackListField>) params[4];
        CustomField epicLink = (CustomField) params[5];
        CustomField epicStatus = (CustomField) params[6];
        CustomField epicColor = (CustomField) params[7];
        CustomField sprintCustomField = null;

        if (null != jiraAgileHelper) {
            sprintCustomField = jiraAgileHelper.getSprintCustomField();
        }

        for (CustomField customField : customFieldObjects) {
            // Custom fields are matched against the blacklist by id, one scan per field.
            if (getBlackListedJiraCustomFields(allBlackListJiraCustomFields, customField)) {
                continue;
            } else {
                String formattedValue = null;
                boolean escapeStrings = false;

                boolean isSprint = false;

                if (renderFields) {
                    Object customFieldType = customField.getCustomFieldType();
                    // The array holds the formatted value (a String or null) and the escape flag
                    // (a Boolean), in that order.
                    Object[] obj = checkCustomFieldValue(customField, issue, customFieldType,
                            formattedValue, escapeStrings);

                    formattedValue = (String) obj[0];
                    escapeStrings = Boolean.valueOf(obj[1].toString());

                    // Sprint fields are recognised by type name, epic fields by type equality. The
                    // sprint column HTML is used as is and bypasses getFormattedValue below.
                    if (null != sprintCustomField && ((CustomFieldType) customFieldType)
                            .getName().equals(sprintCustomField.getCustomFieldType().getName())) {
                        formattedValue = sprintCustomField.getColumnViewHtml(null,
                                new HashMap<String, Object>(), issue);
                        isSprint = true;
                    } else if (epicLink != null && customFieldType.equals(
                            epicLink.getCustomFieldType())) {
                        formattedValue = epicLink.getColumnViewHtml(null,
                                new HashMap<String, Object>(), issue);
                    } else if ((epicStatus != null && customFieldType.equals(
                            epicStatus.getCustomFieldType())) || (epicColor != null && customFieldType
                            .equals(epicColor.getCustomFieldType()))) {
                        // When rendering, epic status and epic colour fields are dropped entirely
                        // and produce no entry.
                        continue;
                    }
                }
                if (!isSprint) {
                    formattedValue = getFormattedValue(formattedValue, escapeStrings, issue,
                            customField, fieldValueRetrievalService, wikiRendererHelper);
                }
                // Custom fields that end up with an empty string are left out, whereas system
                // fields such as security may be kept with an empty value.
                if (!formattedValue.isEmpty()) {
                    result.put(customField.getName(), formattedValue);
                }
            }
        }
        return result;
    }

    private static String getFormattedValue(String formattedValue, Boolean escapeStrings,
            Issue issue, CustomField customField, FieldValueRetrievalService fieldValueRetrievalService,
            WikiRendererHelper wikiRendererHelper) {
        // A null value means nothing was precomputed. A value already formatted, for example a
        // number or an epic link, is returned unchanged.
        if (formattedValue == null) {
            formattedValue = "";
            List<Map.Entry<String, String>> customFieldValues = fieldValueRetrievalService
                    .getCustomFieldValues(customField, issue);
            // Null values are skipped and the rest are joined with ", ", so the values "a", null
            // and "b" give "a, b".
            for (Map.Entry<String, String> entry : customFieldValues) {
                String val = entry.getValue();
                if (val != null) {
                    if (formattedValue.length() > 0) {
                        formattedValue += ", ";
                    }
                    // Values are HTML-escaped first and then wiki-rendered when a helper is given.
                    // Without rendering, escapeStrings stays false and raw values are returned.
                    if (escapeStrings) {
                        if (wikiRendererHelper != null) {
                            val = wikiRendererHelper
                                    .getHtmlForText(StringEscapeUtils.escapeHtml4(val));
                        } else {
                            val = StringEscapeUtils.escapeHtml4(val);
                        }
                    }
                    formattedValue += val;
                }
            }
        }
        return formattedValue;
    }

    /**
     * Collects the system field ids and custom fields of the issue, leaving out
     * blacklisted ones and a fixed set of system fields.
     */
    private static void populateDefaultAndCustomFieldObjects(
            BlackListFieldService blackListFieldService,
            Issue issue,
            List<String> defaultFields,
            List<CustomField> customFieldObjects) {

        IssueTypeScreenSchemeManager issueTypeScreenSchemeManager = ComponentAccessor
                .getIssueTypeScreenSchemeManager();
        // Without a screen scheme manager, every system field id known to IssueFieldConstants is
        // used, plus a few extra ids. An id listed twice only recomputes the same map entry.
        if (issueTypeScreenSchemeManager == null) {
            Map<String, String> fieldIdsToLabels = IssueFieldConstants.getFieldIdsToLabels();
            defaultFields.addAll(fieldIdsToLabels.keySet());
            defaultFields.add("reporter");
            defaultFields.add("timeestimate");
            defaultFields.add("timeoriginalestimate");
            defaultFields.add("labels");
            defaultFields.add("resolution");
            defaultFields.add("resolutiondate");
            defaultFields.add("security");
        } else {

            IssueTypeScreenScheme prjScreenScheme = issueTypeScreenSchemeManager
                    .getIssueTypeScreenScheme(issue.getProjectObject());
            // With no screen scheme for the project, both lists stay empty and the result holds no
            // fields.
            if (prjScreenScheme
                    != null) {
                evaluateDefaultAndCustomFieldObjectsFromFieldScreenScheme(prjScreenScheme, issue,
                        defaultFields, customFieldObjects);

                // These ids are added whether or not the view screen shows them.
                defaultFields.add("resolution");
                defaultFields.add("created");
                defaultFields.add("updated");
                defaultFields.add("resolutiondate");
            }
        }
        // Blacklist removal runs after both sources are merged, so it applies to the fallback ids
        // and to the screen-derived ids alike.
        removeBlackListedJiraFields(defaultFields, blackListFieldService.getAllBlackListJiraFields());
        // These ids are removed from the list after the blacklist, whichever branch filled it.
        defaultFields.remove("attachment");
        defaultFields.remove("comment");
        defaultFields.remove("summary");
        defaultFields.remove("description");
        defaultFields.remove("issuetype");
        defaultFields.remove("priority");
    }

    /**
     * Adds the fields of the issue's view screen to defaultFields (system
     * fields) or customFieldObjects (custom fields).
     */
    private static void evaluateDefaultAndCustomFieldObjectsFromFieldScreenScheme(
            IssueTypeScreenScheme prjScreenScheme,
            Issue issue,
            List<String> defaultFields,
            List<CustomField> customFieldObjects) {
        FieldScreenScheme fieldScreenScheme = prjScreenScheme
                .getEffectiveFieldScreenScheme(issue.getIssueType());
        // Only the view-issue screen of the issue type's effective scheme decides which fields are
        // shown.
        FieldScreen fieldScreen = fieldScreenScheme
                .getFieldScreen(IssueOperations.VIEW_ISSUE_OPERATION);
        List<FieldScreenTab> fieldTabs = fieldScreen.getTabs();
        // Null or empty tab lists add nothing, and null tabs are skipped one by one.
        if (ObjectUtils.isNotEmpty(fieldTabs)) {
            FieldManager fieldManager = ComponentAccessor.getFieldManager();
            List<FieldScreenLayoutItem> fieldScreenLayoutItems = new LinkedList<FieldScreenLayoutItem>();
            for (FieldScreenTab fieldScreenTab : fieldTabs) {
                if (fieldScreenTab == null) {
                    continue;
                }
                fieldScreenLayoutItems.addAll(fieldScreenTab.getFieldScreenLayoutItems());
            }
            for (FieldScreenLayoutItem fieldScreenLayoutItem : fieldScreenLayoutItems) {
                Field field = fieldManager.getField(fieldScreenLayoutItem.getFieldId());
                // Layout items whose id the FieldManager does not resolve are ignored. Resolved
                // fields go to one of the two lists depending on whether they are custom.
                if (field != null) {
                    if (!fieldManager.isCustomField(field)) {
                        defaultFields.add(fieldScreenLayoutItem.getFieldId());
                    } else {
                        customFieldObjects.add((CustomField) field);
                    }
                }
            }
        }
    }

    /**
     * @return Map from field name to value
     */
    private static Map<String, String> getAvailableFieldsWithValuesInternal(FieldManager fieldManager,
            Issue issue, ApplicationUser appUser,
            FieldValueRetrievalService fieldValueRetrievalService,
            UrlHelper urlHelper,
            BlackListFieldService blackListFieldService,
            boolean renderFields,
            WikiRendererHelper wikiRendererHelper) {
        /**
         * Initialize svc handlers
         */
        Locale userLocale = ComponentAccessor.getLocaleManager().getLocaleFor(appUser);
        JiraDurationUtils jiraDurationUtils = ComponentAccessor.getJiraDurationUtils();
        RendererManager rendererManager = ComponentAccessor.getRendererManager();
        FieldLayoutManager fieldLayoutManager = ComponentAccessor.getFieldLayoutManager();
        I18nHelper i18nHelper = ComponentAccessor.getI18nHelperFactory().getInstance(userLocale);

        /**
         * End svc handlers
         */
        List<String> defaultFields = new ArrayList<String>();
        List<CustomField> customFieldObjects = new ArrayList<CustomField>();

        populateDefaultAndCustomFieldObjects(blackListFieldService, issue, defaultFields,
                customFieldObjects);

        // ConcurrentHashMap rejects null keys and values, so every helper feeding this map must
        // put non-null names and values, or putAll throws. Entries are keyed by display name, so
        // two fields with the same name share one entry and the later put wins.
        Map<String, String> result = new ConcurrentHashMap<String, String>();
        // Both formats are created for each call and not shared between calls. They use the JVM
        // default time zone.
        SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        /**
         * Start with default fields before custom fields
         */
        for (String field : defaultFields) {

            // The order of the params array must match the casts in getDefaultFields.
            Object[] params = {field,fieldManager,issue,urlHelper,renderFields,userLocale,
                    jiraDurationUtils,rendererManager,fieldLayoutManager,dateFormat,
                    datetimeFormat,i18nHelper};
            result.putAll(getDefaultFields(params));
       
        }

        CustomField epicLink = null;
        CustomField epicStatus = null;
        CustomField epicColor = null;

        // The epic fields are looked up only when the feature flag is on. Otherwise they stay null
        // and no epic handling happens.
        if (ComponentAccessor.getOSGiComponentInstanceOfType(
                FeatureService.class).enableJiraAgile()) {
            JiraAgileHelper jiraAgileHelper = ComponentAccessor
                    .getOSGiComponentInstanceOfType(JiraAgileHelper.class);
            epicLink = jiraAgileHelper.getEpicLinkCustomField();
            epicStatus = jiraAgileHelper.getEpicStatusCustomField();
            epicColor = jiraAgileHelper.getEpicColorCustomField();
        }

        List<BlackListField> allBlackListJiraCustomFields = blackListFieldService
                .getAllBlackListCustomFields();
        // The order of the params array must match the casts in getCustomFields.
        Object[] params = {issue,renderFields,fieldValueRetrievalService,customFieldObjects,
                allBlackListJiraCustomFields,epicLink,epicStatus,epicColor};
        // Custom fields are added after the system fields, so a custom field whose name equals a
        // system field's name replaces that system field's value.
        result.putAll(getCustomFields(params, wikiRendererHelper));

        return result;
    }

    /**
     * Unlike getFields, duplicates are dropped by Field equality, not by id. The list keeps the
     * navigable fields first.
     */
    public static ArrayList<Field> getAllFieldsList(FieldManager fieldManager) {
        ArrayList<Field> fields = new ArrayList<Field>();
        for (Field f : fieldManager.getNavigableFields()) {
            fields.add(f);
        }

        for (Field f : fieldManager.getSystemSearchableFields()) {
            if (!fields.contains(f)) {
                fields.add(f);
            }
        }

        ArrayList<String> fieldsToRemove = new ArrayList<String>();
        fieldsToRemove.add("workratio");
        fieldsToRemove.add("thumbnail");
        fieldsToRemove.add("lastViewed");
        fieldsToRemove.add("progress");
        fieldsToRemove.add("aggregateprogress");
        fieldsToRemove.add("aggregatetimeestimate");
        fieldsToRemove.add("aggregatetimeoriginalestimate");
        fieldsToRemove.add("aggregatetimespent");
        fieldsToRemove.add("issuekey");
        fieldsToRemove.add("timetracking");

        fields.removeIf(field -> fieldsToRemove.contains(field.getId()));

        return fields;
    }

    /**
     * A fixed set of field ids (work ratio, thumbnail, last viewed, progress,
     * aggregate and time tracking fields, issue key) is always removed from
     * the resulting field list.
     *
     * This will read the navigable and searchable system fields from the
     * FieldManager and map them as HashMap<fieldId, field>
     *
     * @param fieldManager
     * @param removeFields
     * @return HashMap<String, Field>
     */
    private static HashMap<String, Field> getFields(FieldManager fieldManager,
            ArrayList<String> removeFields) {

        ArrayList<Field> fields = new ArrayList<Field>();
        /**
         * Get navigable fields, and searchable system fields first
         */
        for (Field f : fieldManager.getNavigableFields()) {
            fields.add(f);
        }
        // No duplicate check here. filterFields drops repeated ids.
        for (Field f : fieldManager.getSystemSearchableFields()) {
            fields.add(f);
        }

        /**
         * Field ids that are never returned
         */
        ArrayList<String> fieldsToRemove = new ArrayList<String>();
        fieldsToRemove.add("workratio");
        fieldsToRemove.add("thumbnail");
        fieldsToRemove.add("lastViewed");
        fieldsToRemove.add("progress");
        fieldsToRemove.add("aggregateprogress");
        fieldsToRemove.add("aggregatetimeestimate");
        fieldsToRemove.add("aggregatetimeoriginalestimate");
        fieldsToRemove.add("aggregatetimespent");
        fieldsToRemove.add("issuekey");
        fieldsToRemove.add("timetracking");

        return filterFields(fields, removeFields, fieldsToRemove);
    }

    private static HashMap<String, Field> filterFields(ArrayList<Field> fields,
            ArrayList<String> removeFields, ArrayList<String> fieldsToRemove) {

        HashMap<String, Field> result = new HashMap<String, Field>();

        for (Field field : fields) {
            String id = field.getId();

            // The same id can come from both the navigable and the searchable list. The first
            // occurrence is kept, so the navigable instance wins over the searchable one.
            if (result.containsKey(id)) {
                continue;
            }
            if (fieldsToRemove.contains(id)) {
                continue;
            }
            // A non-null removeFields excludes its ids. Null means the caller asks for no extra
            // filtering.
            if (removeFields != null) {
                if (!removeFields.contains(id)) {
                    result.put(id, field);
                }
            }
            if (removeFields == null) {
                result.put(id, field);
            }
        }
        return result;
    }

    /**
     * Filter fields for coverage report: Always here: Assignee Components
     * Created Due Fix Version Labels Reporter Resolution Custom fields:
     * text, renderable text, label and number custom field types
     *
     * @param fieldManager
     * @return
     */
    public static List<Field> getCoverageFilterFields(FieldManager fieldManager) {

        List<Field> fields = new ArrayList<Field>();

        // These system fields are added by id even when the FieldManager returns null for one of
        // them.
        fields.add(fieldManager.getField("assignee"));
        fields.add(fieldManager.getField("components"));
        fields.add(fieldManager.getField("created"));
        fields.add(fieldManager.getField("duedate"));
        fields.add(fieldManager.getField("fixVersions"));
        fields.add(fieldManager.getField("labels"));
        fields.add(fieldManager.getField("reporter"));
        fields.add(fieldManager.getField("resolution"));

        HashMap<String, CustomField> customFields = getCustomFields();
        ArrayList<Class> customFieldTextTypes = getCustomFieldFilterField();

        for (CustomField customField : customFields.values()) {
            CustomFieldType customFieldType = customField.getCustomFieldType();
            // This is an exact class match via getClass(), so subclasses of the listed types are
            // not offered here. escapable() uses instanceof and does accept subclasses.
            if(customFieldTextTypes.contains(customFieldType.getClass())) {
                fields.add(customField);
            }
        }

        return fields;
    }

    /**
     * Get custom fields keyed by id
     *
     * @return
     */
    private static HashMap<String, CustomField> getCustomFields() {
        HashMap<String, CustomField> result = new HashMap<String, CustomField>();

        CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
        List<CustomField> customFieldObjects = customFieldManager.getCustomFieldObjects();

        for (CustomField customField : customFieldObjects) {
            result.put(customField.getId(), customField);
        }

        return result;
    }

    /**
     * Compatible custom field types for coverage filter
     *
     * @return
     */
    private static ArrayList<Class> getCustomFieldFilterField() {
        ArrayList<Class> result = new ArrayList<Class>();
        result.add(GenericTextCFType.class);
        result.add(RenderableTextCFType.class);
        result.add(LabelsCFType.class);
        result.add(NumberCFType.class);

        return result;
    }

    /**
     * instanceof also matches subclasses of these types.
     */
    public static boolean escapable(Object customFieldType) {
        return customFieldType instanceof RenderableTextCFType
                || customFieldType instanceof GenericTextCFType
                || customFieldType instanceof MultiGroupCFType
                || customFieldType instanceof CascadingSelectCFType
                || customFieldType instanceof LabelsCFType
                || customFieldType instanceof MultiSelectCFType
                || customFieldType instanceof SelectCFType
                || customFieldType instanceof MultiUserCFType
                || customFieldType instanceof UserCFType
                || customFieldType instanceof VersionCFType;
    }
}
