// Stand-in for the host's options manager, written from this project's calls.
package standin.fields;

import com.atlassian.jira.issue.customfields.manager.OptionsManager;

/**
 * The project takes the options manager in and calls nothing on it; the options of the select
 * fields come with the custom fields of the data file.
 */
public class HostOptionsManager implements OptionsManager
{
    public HostOptionsManager()
    {
    }
}
