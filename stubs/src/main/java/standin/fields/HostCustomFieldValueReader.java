// Stand-in for the host's custom field value conversion, written from this project's calls.
package standin.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.LabelsCFType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.impl.ProjectCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import standin.core.CustomFieldValueReader;
import standin.core.HostStore;
import standin.core.StoredCustomField;
import standin.core.StoredOption;

/**
 * Turns a custom field's stored JSON value into the value its type hands out:
 * <ul>
 * <li>select: the option (stored as its id or its value); multi-select: a list of options;</li>
 * <li>cascading select: a map with the parent option under {@link CascadingSelectCFType#PARENT_KEY} and the
 * child option under {@link CascadingSelectCFType#CHILD_KEY} (stored as an object with "parent" and "child",
 * or as a list of the two);</li>
 * <li>labels: a set of labels; groups: a list of groups (by name); users: the user or a list of users (by key or
 * name); versions: a list of versions (by id, or by name in the issue's project); project: the project (by id or
 * key);</li>
 * <li>number: a Double; date and date-time: a Timestamp (stored as epoch milliseconds or as ISO text, read in the
 * host's time zone when it has no offset);</li>
 * <li>every text type: the text.</li>
 * </ul>
 * A value that names nothing known, and an empty list, read as no value (null).
 */
public class HostCustomFieldValueReader implements CustomFieldValueReader
{
    private static final String CASCADING_PARENT = "parent";

    private static final String CASCADING_CHILD = "child";

    private final HostStore store;

    public HostCustomFieldValueReader(HostStore store)
    {
        this.store = store;
    }

    @Override
    public Object read(CustomField customField, Issue issue, Object storedValue)
    {
        if (storedValue == null)
        {
            return null;
        }
        CustomFieldType<?, ?> type = customField.getCustomFieldType();
        StoredCustomField definition = store.getCustomField(customField.getId());
        List<StoredOption> options = definition == null ? Collections.emptyList() : definition.getOptions();
        if (type instanceof NumberCFType)
        {
            return toNumber(single(storedValue));
        }
        if (type instanceof DateCFType || type instanceof DateTimeCFType)
        {
            return toTimestamp(single(storedValue));
        }
        if (type instanceof SelectCFType)
        {
            return findOption(options, single(storedValue));
        }
        if (type instanceof MultiSelectCFType)
        {
            return listOrNull(storedValue, reference -> findOption(options, reference));
        }
        if (type instanceof CascadingSelectCFType)
        {
            return toCascadingValue(options, storedValue);
        }
        if (type instanceof LabelsCFType)
        {
            return toLabels(issue, storedValue);
        }
        if (type instanceof MultiGroupCFType)
        {
            return listOrNull(storedValue, name -> store.getGroup(name.toString()));
        }
        if (type instanceof UserCFType)
        {
            return findUser(single(storedValue));
        }
        if (type instanceof MultiUserCFType)
        {
            return listOrNull(storedValue, this::findUser);
        }
        if (type instanceof VersionCFType)
        {
            return listOrNull(storedValue, reference -> findVersion(issue, reference));
        }
        if (type instanceof ProjectCFType)
        {
            return findProject(single(storedValue));
        }
        Object text = single(storedValue);
        return text == null ? null : text.toString();
    }

    /** A single stored value: a list gives its first element. */
    private static Object single(Object storedValue)
    {
        if (storedValue instanceof Collection)
        {
            Collection<?> values = (Collection<?>) storedValue;
            return values.isEmpty() ? null : values.iterator().next();
        }
        if (storedValue instanceof Object[])
        {
            Object[] values = (Object[]) storedValue;
            return values.length == 0 ? null : values[0];
        }
        return storedValue;
    }

    /** The stored values as a list: a single value gives a list of one. */
    private static List<Object> many(Object storedValue)
    {
        if (storedValue instanceof Collection)
        {
            return new ArrayList<>((Collection<?>) storedValue);
        }
        if (storedValue instanceof Object[])
        {
            return List.of((Object[]) storedValue);
        }
        return List.of(storedValue);
    }

    private static <T> List<T> listOrNull(Object storedValue, Function<Object, T> finder)
    {
        List<T> values = new ArrayList<>();
        for (Object reference : many(storedValue))
        {
            T value = reference == null ? null : finder.apply(reference);
            if (value != null)
            {
                values.add(value);
            }
        }
        return values.isEmpty() ? null : values;
    }

    private static Double toNumber(Object value)
    {
        if (value instanceof Number)
        {
            return ((Number) value).doubleValue();
        }
        if (value == null)
        {
            return null;
        }
        try
        {
            return Double.valueOf(value.toString().trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    private static Timestamp toTimestamp(Object value)
    {
        if (value instanceof Number)
        {
            return new Timestamp(((Number) value).longValue());
        }
        if (value == null)
        {
            return null;
        }
        String text = value.toString().trim();
        ZoneId zone = ZoneId.systemDefault();
        try
        {
            return Timestamp.from(OffsetDateTime.parse(text).toInstant());
        }
        catch (DateTimeParseException withoutOffset)
        {
            try
            {
                return Timestamp.from(LocalDateTime.parse(text).atZone(zone).toInstant());
            }
            catch (DateTimeParseException withoutTime)
            {
                try
                {
                    return Timestamp.from(LocalDate.parse(text).atStartOfDay(zone).toInstant());
                }
                catch (DateTimeParseException notADate)
                {
                    return null;
                }
            }
        }
    }

    /** The option with the id (a number, or a text of digits that is no option's value) or with the value. */
    private static Option findOption(List<StoredOption> options, Object reference)
    {
        if (reference == null)
        {
            return null;
        }
        StoredOption found = null;
        if (reference instanceof Number)
        {
            found = findOptionById(options, ((Number) reference).longValue());
        }
        else
        {
            String text = reference.toString();
            found = options.stream().filter(option -> text.equals(option.getValue())).findFirst().orElse(null);
            if (found == null && text.trim().matches("\\d+"))
            {
                found = findOptionById(options, Long.parseLong(text.trim()));
            }
        }
        return found == null ? null : new HostOption(found.getId(), found.getValue());
    }

    private static StoredOption findOptionById(List<StoredOption> options, long id)
    {
        return options.stream().filter(option -> Objects.equals(option.getId(), id)).findFirst().orElse(null);
    }

    private static Map<String, Option> toCascadingValue(List<StoredOption> options, Object storedValue)
    {
        Object parentReference;
        Object childReference;
        if (storedValue instanceof Map)
        {
            parentReference = ((Map<?, ?>) storedValue).get(CASCADING_PARENT);
            childReference = ((Map<?, ?>) storedValue).get(CASCADING_CHILD);
        }
        else
        {
            List<Object> levels = many(storedValue);
            parentReference = levels.isEmpty() ? null : levels.get(0);
            childReference = levels.size() < 2 ? null : levels.get(1);
        }
        Option parent = findOption(options, parentReference);
        if (parent == null)
        {
            return null;
        }
        Map<String, Option> value = new HashMap<>();
        value.put(CascadingSelectCFType.PARENT_KEY, parent);
        StoredOption storedParent = findOptionById(options, parent.getOptionId());
        Option child = findOption(storedParent.getChildren(), childReference);
        if (child != null)
        {
            value.put(CascadingSelectCFType.CHILD_KEY, child);
        }
        return value;
    }

    /** Labels have no spaces: a stored text with spaces gives one label per word. */
    private static Set<Label> toLabels(Issue issue, Object storedValue)
    {
        Set<Label> labels = new LinkedHashSet<>();
        for (Object text : many(storedValue))
        {
            if (text == null)
            {
                continue;
            }
            for (String word : text.toString().trim().split("\\s+"))
            {
                if (!word.isEmpty())
                {
                    labels.add(new Label(null, issue.getId(), word));
                }
            }
        }
        return labels.isEmpty() ? null : labels;
    }

    private ApplicationUser findUser(Object reference)
    {
        if (reference == null)
        {
            return null;
        }
        ApplicationUser user = store.getUserByKey(reference.toString());
        return user != null ? user : store.getUserByName(reference.toString());
    }

    private Version findVersion(Issue issue, Object reference)
    {
        if (reference instanceof Number)
        {
            return store.getVersion(((Number) reference).longValue());
        }
        String text = reference.toString().trim();
        Project project = issue.getProjectObject();
        if (project != null)
        {
            for (Version version : project.getVersions())
            {
                if (text.equals(version.getName()))
                {
                    return version;
                }
            }
        }
        return text.matches("\\d+") ? store.getVersion(Long.parseLong(text)) : null;
    }

    private Project findProject(Object reference)
    {
        if (reference == null)
        {
            return null;
        }
        if (reference instanceof Number)
        {
            return store.getProject(((Number) reference).longValue());
        }
        String text = reference.toString().trim();
        Project project = store.getProjectByKey(text);
        if (project == null && text.matches("\\d+"))
        {
            project = store.getProject(Long.parseLong(text));
        }
        return project;
    }
}
