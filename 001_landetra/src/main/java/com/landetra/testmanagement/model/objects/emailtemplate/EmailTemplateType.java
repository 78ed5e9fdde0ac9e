package com.landetra.testmanagement.model.objects.emailtemplate;

import java.util.HashMap;
import java.util.Map;

/**
 * Email template types and the paths for rendering.
 */
public enum EmailTemplateType {

    /**
     * The int values are the keys of valueMap, so each must be unique; a duplicate would replace
     * the earlier entry. Both types use the shared body templates.
     */
    ASSIGNMENT_NOTIFICATION(1, "assignment_notification", false),
    SINGLE_ASSIGNMENT_NOTIFICATION(2, "single_assignment_notification", false);

    private final int value;
    private final String name;
    private final boolean hasCustomBodyTemplate;
    /**
     * This is the resource root. For example, the default XSL of ASSIGNMENT_NOTIFICATION is
     * "/emailtemplates/assignment_notification/text.xsl".
     */
    private final String templatePath = "/emailtemplates/";
    private static final Map<Integer,EmailTemplateType> valueMap;

    /**
     * Creates a new email template type.
     * @param value
     * @param name
     * @param hasCustomBodyTemplate     If the default body templates (bodyHtml.vm and bodyText.vm) will be used (false).
     */
    EmailTemplateType(int value, String name, boolean hasCustomBodyTemplate)
    {
        this.value = value;
        this.name = name;
        this.hasCustomBodyTemplate = hasCustomBodyTemplate;
    }

    /**
     * The int value.
     */
    public int getValue() {
        return value;
    }

    /**
     * The i18n key for the name.
     */
    public String getI18nName()
    {
        // For example,
        // "com.landetra.testmanagement.email.template.type.assignment_notification".
        return "com.landetra.testmanagement.email.template.type." + name;
    }

    /**
     * The i18n key for the title.
     */
    public String getI18nTitle()
    {
        return "com.landetra.testmanagement.email.template.title." + name;
    }

    /**
     * Returns the path of the default text.
     */
    public String getDefaultTextPath()
    {
        return templatePath + name + "/text.xsl";
    }

    /**
     * Returns the information page.
     */
    public String getInfoPath()
    {
        return templatePath + name + "/info.vm";
    }

    /**
     * Returns the preview page.
     */
    public String getPreviewPath()
    {
        return templatePath + name + "/preview.vm";
    }

    /**
     * Returns the path of the velocity template that is used to render this template to HTML.
     */
    public String getBodyHtmlTemplatePath()
    {
        if(hasCustomBodyTemplate)
        {
            return templatePath + name + "/bodyHtml.vm";
        }
        else
        {
            // Every type without its own body uses the shared "/emailtemplates/bodyHtml.vm".
            return templatePath + "bodyHtml.vm";
        }
    }

    /**
     * Returns the path of the velocity template that is used to render this template to Text.
     */
    public String getBodyTextTemplatePath()
    {
        if(hasCustomBodyTemplate)
        {
            return templatePath + name + "/bodyText.vm";
        }
        else
        {
            return templatePath +  "bodyText.vm";
        }
    }

    /**
     * Returns the EmailTemplateType for the given integer, or null if there is none.
     */
    public static EmailTemplateType fromValue(int value)
    {
        // An unknown value gives null rather than an exception.
        if (!valueMap.containsKey(value))
        {
            return null;
        }

        return valueMap.get(value);
    }

    public static Map<Integer, EmailTemplateType> getValueMap()
    {
        // This returns the shared map itself, not a copy.
        return valueMap;
    }

    static
    {
        // This block runs after all constants are constructed, so values() is complete here.
        valueMap = new HashMap<Integer, EmailTemplateType>();
        for (EmailTemplateType type : values())
        {
            valueMap.put(type.value, type);
        }
    }
}
