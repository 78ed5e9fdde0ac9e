package com.landetra.testmanagement.servlets;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.util.ServletHelper;

/**
 * Runs a servlet's operation as its doPost or doDelete does once the licence check is behind it:
 * the servlet reads the request data from the JSON body with its own reader, and its handler
 * writes the JSON reply. The pickers' handlers are read the same way.
 */
public final class ServletHandlers
{
    private ServletHandlers()
    {
    }

    /** A handler call that answers on the response it is given. */
    public interface Handler
    {
        void handle(HttpServletResponse response) throws Exception;
    }

    public static JSONObject post(HttpServlet servlet, String reader, String handler, ApplicationUser user, JSONObject body) throws Exception
    {
        HttpServletRequest request = proxy(HttpServletRequest.class, "getReader", new BufferedReader(new StringReader(body.toString())));
        Object data = method(servlet, reader).invoke(servlet, request);
        Method call = method(servlet, handler);
        return json(response -> call.invoke(servlet, call.getParameterCount() == 4 ? new Object[] { check(user), response, request, data }
                : new Object[] { check(user), response, data }));
    }

    /** The JSON that the handler writes to the response. */
    public static JSONObject json(Handler handler) throws Exception
    {
        StringWriter reply = new StringWriter();
        PrintWriter writer = new PrintWriter(reply);
        handler.handle(proxy(HttpServletResponse.class, "getWriter", writer));
        writer.flush();
        return new JSONObject(reply.toString());
    }

    /** The signed-in user as the servlets' authentication check hands it on. */
    public static ServletHelper.CheckResult check(ApplicationUser user)
    {
        ServletHelper.CheckResult check = new ServletHelper().new CheckResult();
        check.appUser = user;
        check.user = user.getDirectoryUser();
        return check;
    }

    private static Method method(HttpServlet servlet, String name)
    {
        for (Method method : servlet.getClass().getDeclaredMethods())
        {
            if (method.getName().equals(name))
            {
                method.setAccessible(true);
                return method;
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static <T> T proxy(Class<T> type, String getter, Object value)
    {
        return type.cast(Proxy.newProxyInstance(ServletHandlers.class.getClassLoader(), new Class<?>[] { type },
                (proxy, method, arguments) -> method.getName().equals(getter) ? value : null));
    }
}
