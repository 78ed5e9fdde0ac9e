// Stand-in for the host's custom field option, written from this project's calls.
package standin.fields;

import com.atlassian.jira.issue.customfields.option.Option;

import java.util.Objects;

/**
 * An option of a select field of the data file; its text form is its value.
 */
public class HostOption implements Option
{
    private final Long optionId;

    private final String value;

    public HostOption(Long optionId, String value)
    {
        this.optionId = optionId;
        this.value = value;
    }

    @Override
    public Long getOptionId()
    {
        return optionId;
    }

    @Override
    public String getValue()
    {
        return value;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof HostOption && Objects.equals(optionId, ((HostOption) other).optionId);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(optionId);
    }

    @Override
    public String toString()
    {
        return value;
    }
}
