// Stand-in for the host's registry of JQL functions that plug-ins provide, written from this project's calls.
package standin.search;

import com.atlassian.jira.jql.function.JqlFunction;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The JQL functions of the plug-ins' query-function modules, by function name (whatever its case).
 * The start registers each module's function under the module's function name; the search answers
 * a function operand with that name by calling the function.
 */
public final class JqlFunctions
{
    private static final Map<String, JqlFunction> FUNCTIONS = new ConcurrentHashMap<>();

    private JqlFunctions()
    {
    }

    public static void register(String functionName, JqlFunction function)
    {
        FUNCTIONS.put(functionName.toLowerCase(Locale.ROOT), function);
    }

    /**
     * The function registered under the name, or null.
     */
    public static JqlFunction find(String functionName)
    {
        return functionName == null ? null : FUNCTIONS.get(functionName.toLowerCase(Locale.ROOT));
    }
}
