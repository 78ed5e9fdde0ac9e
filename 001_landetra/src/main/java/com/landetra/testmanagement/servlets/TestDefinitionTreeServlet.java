/*
 * Runs the shared authentication and license checks for GET and POST, then answers only with bad
 * requests. GET sends one when the op parameter is missing and otherwise writes nothing. POST
 * sends one for every authenticated request, whatever op holds.
 */
package com.landetra.testmanagement.servlets;

import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.landetra.testmanagement.util.LicenseUtil;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.UrlHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestDefinitionTreeServlet extends HttpServlet {
    private static final long serialVersionUID = 3L;

    /**
     * The template renderer is used here only by the license check.
     */
    private final TemplateRenderer           _engine;
    private final UserManager                _jiraUserManager;
    private final com.atlassian.sal.api.user.UserManager      _userManager;
    private final LoginUriProvider    _loginUriProvider;
    private final LoggerHelper        loggerHelper;
    private final UrlHelper           _urlHelper;

    public TestDefinitionTreeServlet(TemplateRenderer engine, UserManager jiraUserManager,
            com.atlassian.sal.api.user.UserManager userManager,
            LoginUriProvider loginUriProvider, UrlHelper urlHelper) {
        _engine = engine;
        _jiraUserManager = jiraUserManager;
        _userManager = userManager;
        _loginUriProvider = loginUriProvider;
        _urlHelper = urlHelper;

        loggerHelper = new LoggerHelper(TestDefinitionTreeServlet.class);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        loggerHelper.start("doGet");
        loggerHelper.param(req, resp);

        // The license check runs before the authentication result is used, so an unlicensed
        // instance returns here even for callers who would be redirected.
        ServletHelper.CheckResult check = ServletHelper.checkAuthenticatedAccess(req, _loginUriProvider, _urlHelper,
                _jiraUserManager, _userManager);
        if (!LicenseUtil.checkLicense(_engine, resp)) {
            return;
        }
        // An unauthenticated GET is redirected to the URL the check returned.
        if (check.redirect != null) {
            resp.sendRedirect(check.redirect);
            return;
        }

        String op = req.getParameter("op");
        // When op is present, this method writes no response itself.
        if (op == null) {
            ServletHelper.sendBadRequest(resp);
        }

        loggerHelper.end("doGet");
    }
    
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        loggerHelper.start("doPost");
        loggerHelper.param(req, resp);

        ServletHelper.CheckResult check = ServletHelper.checkAuthenticatedAccess(req, _loginUriProvider, _urlHelper,
                _jiraUserManager, _userManager);
        if (!LicenseUtil.checkLicense(_engine, resp)) {
            return;
        }
        // An unauthenticated POST gets not-authorized instead of a redirect.
        if (check.redirect != null) {
            ServletHelper.sendNotAuth(resp);
            return;
        }

        String op = req.getParameter("op");

        // Any op value, including none, ends in a bad request.
        if (op != null) {
            ServletHelper.sendBadRequest(resp);
        } else {
            ServletHelper.sendBadRequest(resp);
        }

        loggerHelper.end("doPost");
    }

}
