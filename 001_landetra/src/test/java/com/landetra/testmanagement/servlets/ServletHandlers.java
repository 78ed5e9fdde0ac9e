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
 * Runs a servlet's operation as its doPost does once the licence check is behind it: the servlet
 * reads the request data from the JSON body with its own reader, and its handler writes the JSON
 * reply.
 */
public final class ServletHandlers
{
    private ServletHandlers()
    {
    }

    public static JSONObject post(HttpServlet servlet, String reader, String handler, ApplicationUser user, JSONObject body) throws Exception
    {
        HttpServletRequest request = proxy(HttpServletRequest.class, "getReader", new BufferedReader(new StringReader(body.toString())));
        StringWriter reply = new StringWriter();
        PrintWriter writer = new PrintWriter(reply);
        ServletHelper.CheckResult check = new ServletHelper().new CheckResult();
        check.appUser = user;
        check.user = user.getDirectoryUser();
        Object data = method(servlet, reader, 1).invoke(servlet, request);
        method(servlet, handler, 3).invoke(servlet, check, proxy(HttpServletResponse.class, "getWriter", writer), data);
        writer.flush();
        return new JSONObject(reply.toString());
    }

    private static Method method(HttpServlet servlet, String name, int parameterCount)
    {
        for (Method method : servlet.getClass().getDeclaredMethods())
        {
            if (method.getName().equals(name) && method.getParameterCount() == parameterCount)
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
