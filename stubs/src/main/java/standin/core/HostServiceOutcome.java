// Stand-in for the host's service outcome, written from this project's calls.
package standin.core;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.util.ErrorCollection;

public class HostServiceOutcome<T> implements ServiceOutcome<T>
{
    private final T returnedValue;

    private final ErrorCollection errorCollection;

    public HostServiceOutcome(T returnedValue, ErrorCollection errorCollection)
    {
        this.returnedValue = returnedValue;
        this.errorCollection = errorCollection;
    }

    public static <T> HostServiceOutcome<T> ok(T value)
    {
        return new HostServiceOutcome<>(value, new HostErrorCollection());
    }

    @Override
    public T getReturnedValue()
    {
        return returnedValue;
    }

    @Override
    public ErrorCollection getErrorCollection()
    {
        return errorCollection;
    }

    @Override
    public boolean isValid()
    {
        return errorCollection == null || !errorCollection.hasAnyErrors();
    }
}
