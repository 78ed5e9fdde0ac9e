package com.landetra.testmanagement.importer.junit.importutil;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.landetra.testmanagement.importer.junit.ApplicationSettings;
import com.landetra.testmanagement.importer.junit.objects.CommandLineOutput;
import com.landetra.testmanagement.importer.junit.objects.Testcase;
import com.landetra.testmanagement.importer.junit.objects.jsonresponses.Test;
import com.landetra.testmanagement.importer.junit.objects.jsonresponses.TestResult;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Talks to the plug-in's REST API (version 1.0) with HTTP Basic authentication: finds the plans by
 * name, creates one execution per plan and sets each testcase's result in it.
 */
@Service
public class ImportService
{
	private static final String REST_PATH = "/rest/com.landetra.jira.plugins.testmanagement/1.0/";

	private final ApplicationSettings applicationSettings;

	private final FileUtil fileUtil;

	private final XMLReader reader;

	private final ObjectMapper objectMapper = new ObjectMapper();

	private final HttpClient httpClient = HttpClient.newHttpClient();

	private final Logger log = LoggerFactory.getLogger(getClass());

	@Autowired
	public ImportService(ApplicationSettings applicationSettings, FileUtil fileUtil, XMLReader reader)
	{
		this.applicationSettings = applicationSettings;
		this.fileUtil = fileUtil;
		this.reader = reader;
	}

	/**
	 * Checks the url, the credentials, the project and the plan without creating an execution.
	 * Without the plan argument, the plan names are read from the result files.
	 */
	public void testConnection()
	{
		Map<String, Long> planIdsByName = getPlanIdsByName();

		if (planIdsByName == null)
		{
			return;
		}

		Set<String> planNames = getPlanNamesToTest();

		if (planNames.isEmpty())
		{
			return;
		}

		boolean allPlansFound = true;

		for (String planName: planNames)
		{
			if (!planIdsByName.containsKey(planName))
			{
				reportFailure(format(CommandLineOutput.IMPORT_GET_PLAN_FAIL, planName), null,
						CommandLineOutput.IMPORT_ERROR_ACTION_SETTINGS);
				allPlansFound = false;
			}
		}

		if (allPlansFound)
		{
			log.info(CommandLineOutput.TEST_SUCCESS, applicationSettings.getProject(), String.join(", ", planNames));
		}
	}

	/**
	 * Creates one execution, named by the execution argument, for each plan that the testcases
	 * name, and sets the result of each of its testcases that was not skipped.
	 */
	public void importTestCasesToTestForJIRA(List<Testcase> testcases)
	{
		Map<String, Long> planIdsByName = getPlanIdsByName();

		if (planIdsByName == null)
		{
			return;
		}

		Map<String, List<Testcase>> testcasesByPlanName = new LinkedHashMap<>();

		for (Testcase testcase: testcases)
		{
			testcasesByPlanName.computeIfAbsent(testcase.getPlanName(), planName -> new ArrayList<>()).add(testcase);
		}

		List<String> failedIssueKeys = new ArrayList<>();

		for (Map.Entry<String, List<Testcase>> planEntry: testcasesByPlanName.entrySet())
		{
			Long planId = planIdsByName.get(planEntry.getKey());

			if (planId == null)
			{
				reportFailure(format(CommandLineOutput.IMPORT_GET_PLAN_FAIL, planEntry.getKey()), null,
						CommandLineOutput.IMPORT_ERROR_ACTION_SETTINGS);
				addIssueKeys(failedIssueKeys, planEntry.getValue());
				continue;
			}

			if (!importTestcasesOfPlan(planId, planEntry.getValue(), failedIssueKeys))
			{
				return;
			}
		}

		if (failedIssueKeys.size() > 1)
		{
			log.error(CommandLineOutput.IMPORT_MULTI_TESTCASE_FAIL, failedIssueKeys.size(), failedIssueKeys);
		}
	}

	/**
	 * Returns false when the connection failed, after which nothing more is sent.
	 */
	private boolean importTestcasesOfPlan(long planId, List<Testcase> testcases, List<String> failedIssueKeys)
	{
		String executionName = applicationSettings.getExecution();
		HttpResponse<String> response = send("POST", "execution/" + encode(applicationSettings.getProject()) + "/" + planId
				+ "?name=" + encode(executionName), null);

		if (response == null)
		{
			return false;
		}

		JsonNode execution = readAnswer(response);

		if (execution == null || !execution.hasNonNull("id"))
		{
			reportFailure(format(CommandLineOutput.IMPORT_EXEC_FAIL, executionName), describeAnswer(response),
					CommandLineOutput.IMPORT_ERROR_ACTION_SETTINGS);
			addIssueKeys(failedIssueKeys, testcases);
			return true;
		}

		long executionId = execution.get("id").asLong();
		Map<String, Long> testIdsByIssueKey = new HashMap<>();

		for (JsonNode testNode: execution.path("tests"))
		{
			Test test = objectMapper.convertValue(testNode, Test.class);
			testIdsByIssueKey.putIfAbsent(test.getIssueKey(), test.getId());
		}

		for (Testcase testcase: testcases)
		{
			if (testcase.isSkipped())
			{
				continue;
			}

			Long testId = testIdsByIssueKey.get(testcase.getIssueKey());

			if (testId == null)
			{
				log.error(CommandLineOutput.IMPORT_GET_ISSUE_FAIL, testcase.getIssueKey());
				failedIssueKeys.add(testcase.getIssueKey());
				continue;
			}

			Boolean imported = importTestResult(planId, executionId, testId, testcase);

			if (imported == null)
			{
				return false;
			}

			if (!imported)
			{
				failedIssueKeys.add(testcase.getIssueKey());
			}
		}

		return true;
	}

	/**
	 * Returns null when the connection failed.
	 */
	private Boolean importTestResult(long planId, long executionId, long testId, Testcase testcase)
	{
		TestResult testResult = new TestResult();
		testResult.setPassed(testcase.isSuccessfullyExecuted());
		testResult.setFailed(false);
		testResult.setFailedContinue(!testcase.isSuccessfullyExecuted());
		testResult.setMessage(testcase.getMessage());
		String body;

		try
		{
			body = objectMapper.writeValueAsString(testResult);
		}
		catch (JsonProcessingException exception)
		{
			reportFailure(format(CommandLineOutput.IMPORT_IMPORT_TESTCASE_FAIL, testcase.getIssueKey()), exception.toString(),
					CommandLineOutput.IMPORT_ERROR_ACTION_SETTINGS);
			return false;
		}

		HttpResponse<String> response = send("POST", "executed/" + encode(applicationSettings.getProject()) + "/" + planId + "/"
				+ executionId + "/test/" + testId, body);

		if (response == null)
		{
			return null;
		}

		if (response.statusCode() != 200)
		{
			reportFailure(format(CommandLineOutput.IMPORT_IMPORT_TESTCASE_FAIL, testcase.getIssueKey()), describeAnswer(response),
					CommandLineOutput.IMPORT_ERROR_ACTION_SETTINGS);
			return false;
		}

		return true;
	}

	/**
	 * Reads the project's plans, which also proves the url, the credentials and the project key.
	 * Returns null when that fails; the reason is reported here.
	 */
	private Map<String, Long> getPlanIdsByName()
	{
		HttpResponse<String> response = send("GET", "plans/" + encode(applicationSettings.getProject()), null);

		if (response == null)
		{
			return null;
		}

		if (response.statusCode() == 401)
		{
			reportFailure(CommandLineOutput.IMPORT_CONNECTION_FAIL,
					CommandLineOutput.IMPORT_ERROR_REASON_AUTH + " " + describeAnswer(response),
					CommandLineOutput.IMPORT_ERROR_ACTION_CREDS);
			return null;
		}

		if (response.statusCode() == 404)
		{
			reportFailure(CommandLineOutput.IMPORT_CONNECTION_FAIL, describeAnswer(response),
					CommandLineOutput.IMPORT_ERROR_ACTION_URL + CommandLineOutput.IMPORT_ERROR_ACTION_PRJ_KEY);
			return null;
		}

		JsonNode plans = readAnswer(response);

		if (plans == null || !plans.isArray())
		{
			reportFailure(CommandLineOutput.IMPORT_CONNECTION_FAIL, describeAnswer(response),
					response.statusCode() == 200 ? CommandLineOutput.IMPORT_ERROR_ACTION_URL : CommandLineOutput.IMPORT_ERROR_ACTION_SETTINGS);
			return null;
		}

		Map<String, Long> planIdsByName = new HashMap<>();

		for (JsonNode plan: plans)
		{
			if (plan.hasNonNull("name") && plan.hasNonNull("id"))
			{
				planIdsByName.putIfAbsent(plan.get("name").asText(), plan.get("id").asLong());
			}
		}

		return planIdsByName;
	}

	/**
	 * The plan argument, or else the plan names of the testcases in the result files. Returns an
	 * empty set when no plan name was found; the reason is reported here.
	 */
	private Set<String> getPlanNamesToTest()
	{
		Set<String> planNames = new LinkedHashSet<>();

		if (applicationSettings.isPlanSet())
		{
			planNames.add(applicationSettings.getPlan());
			return planNames;
		}

		List<String> filePaths = fileUtil.getXMLFilePaths();

		if (filePaths.isEmpty())
		{
			log.error(CommandLineOutput.MAIN_NO_XML_FILES);
			return planNames;
		}

		List<Testcase> testcases = reader.readXML(filePaths);

		if (testcases.isEmpty())
		{
			log.error(CommandLineOutput.MAIN_NO_TESTCASES);
			return planNames;
		}

		for (Testcase testcase: testcases)
		{
			planNames.add(testcase.getPlanName());
		}

		return planNames;
	}

	/**
	 * Sends the request with the credentials to the resource path under the REST API, with the
	 * JSON body when one is given. Returns null when the API can't be reached or the url is not a
	 * valid address; the reason is reported here.
	 */
	private HttpResponse<String> send(String method, String resourcePath, String jsonBody)
	{
		String url = applicationSettings.getUrl().trim().replaceAll("/+$", "");
		String credentials = applicationSettings.getUser() + ":" + applicationSettings.getPw();

		try
		{
			HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(URI.create(url + REST_PATH + resourcePath))
					.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
					.header("Accept", "application/json");

			if (jsonBody == null)
			{
				requestBuilder.method(method, HttpRequest.BodyPublishers.noBody());
			}
			else
			{
				requestBuilder.header("Content-Type", "application/json")
						.method(method, HttpRequest.BodyPublishers.ofString(jsonBody, StandardCharsets.UTF_8));
			}

			return httpClient.send(requestBuilder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		}
		catch (IOException | IllegalArgumentException exception)
		{
			reportFailure(CommandLineOutput.IMPORT_CONNECTION_FAIL, exception.toString(), CommandLineOutput.IMPORT_ERROR_ACTION_URL);
			return null;
		}
		catch (InterruptedException exception)
		{
			Thread.currentThread().interrupt();
			reportFailure(CommandLineOutput.IMPORT_CONNECTION_FAIL, exception.toString(), CommandLineOutput.IMPORT_ERROR_ACTION_URL);
			return null;
		}
	}

	/**
	 * Returns null for an answer that is not a successful JSON answer.
	 */
	private JsonNode readAnswer(HttpResponse<String> response)
	{
		if (response.statusCode() != 200)
		{
			return null;
		}

		try
		{
			return objectMapper.readTree(response.body());
		}
		catch (JsonProcessingException exception)
		{
			return null;
		}
	}

	private String describeAnswer(HttpResponse<String> response)
	{
		String body = response.body() == null ? "" : response.body().trim();
		return "HTTP " + response.statusCode() + " " + body;
	}

	private void reportFailure(String description, String reason, String action)
	{
		StringBuilder report = new StringBuilder(description);

		if (reason != null)
		{
			report.append("\nReason: ").append(reason).append('\n');
		}

		report.append('\n').append(action);
		log.error(report.toString());
	}

	private static void addIssueKeys(List<String> issueKeys, List<Testcase> testcases)
	{
		for (Testcase testcase: testcases)
		{
			issueKeys.add(testcase.getIssueKey());
		}
	}

	/**
	 * Fills the {} markers of a message text, as the log does.
	 */
	private static String format(String message, Object... arguments)
	{
		return MessageFormatter.arrayFormat(message, arguments).getMessage();
	}

	/**
	 * Spaces become %20 rather than +, so that path segments and query values read back the same.
	 */
	private static String encode(String value)
	{
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
