// Stand-in for the host's field, text and REST bean components: the list that the start creates, written from this project's calls.
package standin.fields;

import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.web.util.FileIconUtil;

import java.util.List;

/**
 * The fields area's implementations, each with one public constructor taking the host components
 * it needs by their host interface (and the core's HostStore). The start creates them by
 * constructor injection. JiraDurationUtils and FileIconUtil are host classes that the project takes
 * in as they are. HostCustomFieldValueReader is the core's CustomFieldValueReader: with it
 * registered, issues hand out their custom field values in their types' forms.
 */
public final class FieldsComponents
{
    public static final List<Class<?>> IMPLEMENTATIONS = List.of(
        HostJiraBaseUrls.class,
        HostAvatarService.class,
        HostUserBeanFactory.class,
        HostI18nHelper.class,
        HostI18nHelperFactory.class,
        HostDateTimeFormatter.class,
        HostTimeZoneService.class,
        JiraDurationUtils.class,
        FileIconUtil.class,
        HostCustomFieldManager.class,
        HostCustomFieldValueReader.class,
        HostOptionsManager.class,
        HostFieldManager.class,
        HostFieldLayoutManager.class,
        HostRendererManager.class,
        HostIssueTypeScreenSchemeManager.class);

    private FieldsComponents()
    {
    }
}
