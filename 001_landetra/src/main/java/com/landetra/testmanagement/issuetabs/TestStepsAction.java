/*
 * Renders the test steps of one issue into the issue tab's Velocity template.
 * populateVelocityParams reads the issue's steps from TestStepService and copies each into a
 * TestStepData holding both the raw text and the wiki-rendered HTML of the description and
 * expected result. It then adds those steps to the template parameters, together with the project,
 * the issue key, a web-resource URL and the plugin URLs. The tab panel creates the action per
 * request, and it holds only the injected issue and helpers.
 */
package com.landetra.testmanagement.issuetabs;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.landetra.testmanagement.model.ao.TestStep;
import com.landetra.testmanagement.model.objects.TestStepData;
import com.landetra.testmanagement.model.service.TestStepService;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.UrlHelper;
import com.landetra.testmanagement.util.WikiRendererHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TestStepsAction extends AbstractIssueAction {

    /**
     * Shared by all instances; errors raised while building the parameters are logged here.
     */
    private static final LoggerHelper loggerHelper = new LoggerHelper(TestStepsAction.class);

    private final Issue _issue;
    private final TestStepService _testStepService;
    private final UrlHelper _urlHelper;
    private final WikiRendererHelper _wikiRendererHelper;

    public TestStepsAction(IssueTabPanelModuleDescriptor issueTabPanelModuleDescriptor, Issue issue, TestStepService testStepService, UrlHelper urlHelper, WikiRendererHelper wikiRendererHelper) {
        super(issueTabPanelModuleDescriptor);
        _issue = issue;
        _testStepService = testStepService;
        _urlHelper = urlHelper;
        _wikiRendererHelper = wikiRendererHelper;
    }

    @Override
    public Date getTimePerformed() {
        // No timestamp is given; the tab panel creates only this one action per request.
        return null;
    }

    @Override
    protected void populateVelocityParams(Map params) {

        // Any exception is logged. Every key is put after the step loop, so a failure while
        // reading or rendering steps leaves the template with none of them.
        try {
            List<TestStep> testSteps = _testStepService.getTestSteps(_issue);
            List<TestStepData> testStepDatas = new ArrayList<TestStepData>();
            // Steps reach the template in the order TestStepService returns them. The raw text is
            // kept next to the rendered HTML, so the template can use either.
            for (TestStep testStep : testSteps) {
                TestStepData testStepData = new TestStepData();
                testStepData.name = testStep.getName();
                testStepData.description = testStep.getDescription();
                testStepData.descriptionHtml = _wikiRendererHelper.getHtmlForText(testStep.getDescription());
                testStepData.expectedResult = testStep.getExpectedResult();
                testStepData.expectedResultHtml = _wikiRendererHelper.getHtmlForText(testStep.getExpectedResult());
                testStepData.id = testStep.getID();
                testStepDatas.add(testStepData);
            }

            // Looks up the URL of the plugin's test-step web-resource module, with an empty
            // resource name, so the template can reference it.
            String rsrc = ComponentAccessor.getWebResourceUrlProvider().getResourceUrl("com.landetra.jira.plugins.testmanagement:issuepanel.teststep.resources", "");
            params.put("rsrc_url", rsrc);


            params.put("teststeps", testStepDatas);
            // The project is exposed under the key "data", and the template must read it by that
            // name.
            params.put("data", _issue.getProjectObject());
            params.put("issueKey", _issue.getKey());
            params.put("url", _urlHelper.getPluginServletUrl());
            params.put("baseUrl", _urlHelper.getBaseUrl());

        } catch (Exception e) {
            loggerHelper.error(e);
        }
    }
}
