/*
 * Calls Jira methods by name through reflection, so one code path can reach methods whose names or
 * user parameter types differ between Jira API levels. _invoke scans the public methods of the
 * target's runtime class for a matching name and argument count. Where a parameter expects a
 * directory User, it converts ApplicationUser arguments to that type, and it returns the result of
 * the first call that is accepted. invoke and invokeForAppUserResult wrap _invoke, the latter
 * turning a User result into an ApplicationUser. invokeSetComponent chooses between two setter
 * names.
 */
package com.landetra.testmanagement.util;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;

public final class VersionedInvoker
{
    public static ApplicationUser invokeForAppUserResult(Object classObject, String methodName,Object... arguments)
            throws Exception
    {
        Object result = invoke(classObject, methodName, arguments);

        // Some API levels return a directory User, which is wrapped. Any other result is cast, and
        // null passes through as null.
        if(result instanceof User)
        {
            return ApplicationUsers.from((User)result);
        }
        else
        {
            return (ApplicationUser)result;
        }
    }

    /**
     * Calls setComponent on the issue, falling back to setComponentObjects
     * @param components components to set
     * @param mutableIssue issue to add components to
     * @throws Exception exception from the invoke
     */
    public static void invokeSetComponent(Collection<ProjectComponent> components, MutableIssue mutableIssue) throws Exception
    {
        try
        {
            // Probes for setComponent(Collection) first. If it is absent, NoSuchMethodException
            // sends the call to setComponentObjects instead.
            mutableIssue.getClass().getMethod("setComponent", Collection.class);
            _invoke(mutableIssue, "setComponent", components);
        }
        catch (NoSuchMethodException e)
        {
            _invoke(mutableIssue, "setComponentObjects", components);
        }
    }

    public static <T> T invoke(Object classObject, String methodName,Object... arguments)
        throws Exception
    {
        // The cast is unchecked, so a wrong result type surfaces as ClassCastException where the
        // caller assigns the result.
        return (T)_invoke(classObject,methodName,arguments);
    }

    private static Object _invoke(Object classObject, String methodName, Object... arguments) throws Exception
    {
        Method[] methods = classObject.getClass().getMethods();
        for (Method m : methods)
        {
            if (m.getName().equals(methodName))
            {
                Class<?>[] parameters = m.getParameterTypes();
                if (parameters.length == arguments.length)
                {
                    // Works on a copy, so converting users for one overload does not change the
                    // arguments tried against the next overload.
                    Object[] args = Arrays.copyOf(arguments,arguments.length);
                    for (int j = 0; j < args.length; j++)
                    {
                        if(parameters[j].equals(User.class) && args[j] instanceof ApplicationUser) {
                            //convert appuser to directory user
                            ApplicationUser appUser = (ApplicationUser)args[j];
                            args[j] = appUser.getDirectoryUser();
                        }
                    }
                    try
                    {
                        // An IllegalArgumentException or IllegalAccessException skips this
                        // overload and the scan continues. An exception thrown inside the called
                        // method is rethrown wrapped in Exception.
                        return m.invoke(classObject,args);
                    }
                    catch (IllegalArgumentException | IllegalAccessException e)
                    {
                        //ignore
                    }
                    catch (InvocationTargetException ex) { //wrap exceptions thrown in atlassian code
                        throw new Exception(ex.getTargetException());
                    }

                }
            }
        }
        // Reached when no method matches the name and arity, or every candidate rejected the
        // arguments.
        throw new NoSuchMethodException("Cannot find method.");
    }

}
