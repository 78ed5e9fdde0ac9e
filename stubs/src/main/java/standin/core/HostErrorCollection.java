// Stand-in for the host's error collection as the core stand-ins fill it, written from this project's calls.
package standin.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.atlassian.jira.util.ErrorCollection;

public class HostErrorCollection implements ErrorCollection
{
    private final Map<String, String> errors = new LinkedHashMap<>();

    private final List<String> errorMessages = new ArrayList<>();

    private final Set<Reason> reasons = EnumSet.noneOf(Reason.class);

    @Override
    public void addError(String field, String message)
    {
        errors.put(field, message);
    }

    @Override
    public void addErrorMessage(String message)
    {
        errorMessages.add(message);
    }

    @Override
    public void addReason(Reason reason)
    {
        reasons.add(reason);
    }

    @Override
    public boolean hasAnyErrors()
    {
        return !errors.isEmpty() || !errorMessages.isEmpty();
    }

    @Override
    public Map<String, String> getErrors()
    {
        return Collections.unmodifiableMap(errors);
    }

    @Override
    public Collection<String> getErrorMessages()
    {
        return Collections.unmodifiableList(errorMessages);
    }

    @Override
    public Set<Reason> getReasons()
    {
        return Collections.unmodifiableSet(reasons);
    }

    @Override
    public String toString()
    {
        return "errors " + errors + ", messages " + errorMessages + ", reasons " + reasons;
    }
}
