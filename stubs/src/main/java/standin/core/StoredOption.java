// Stand-in for the host's stored option of a choice custom field, written from this project's calls.
package standin.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An option of a select, multi-select or cascading-select field: id, value, whether it is disabled
 * and its child options (cascading select).
 */
public class StoredOption
{
    private Long id;

    private String value;

    private boolean disabled;

    private List<StoredOption> children = new ArrayList<>();

    public Long getId()
    {
        return id;
    }

    public String getValue()
    {
        return value;
    }

    public boolean isDisabled()
    {
        return disabled;
    }

    public List<StoredOption> getChildren()
    {
        return children == null ? Collections.emptyList() : Collections.unmodifiableList(children);
    }
}
