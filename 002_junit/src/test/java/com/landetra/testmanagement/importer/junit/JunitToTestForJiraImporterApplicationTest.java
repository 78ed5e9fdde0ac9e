/*
 * Runs the importer's main method end to end and checks what it prints and what it sends. The
 * import test writes two JUnit files into a temporary folder and starts a JDK HttpServer on
 * loopback that answers like the plug-in's REST v1: the plan list, a new execution, and result
 * posts recorded by test id. When main returns, the test checks that a single execution was
 * created for both files and that each of the three results carries the expected flags and
 * message. The other tests check only the printed text.
 */
package com.landetra.testmanagement.importer.junit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.landetra.testmanagement.importer.junit.objects.CommandLineOutput;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * Gives each test a CapturedOutput holding what was printed during it.
 */
@ExtendWith(OutputCaptureExtension.class)
class JunitToTestForJiraImporterApplicationTest
{
	/**
	 * Must match the importer's REST path, since the server's context and the substring in the
	 * handler both rely on it.
	 */
	private static final String REST_PATH = "/rest/com.landetra.jira.plugins.testmanagement/1.0/";

	/**
	 * The plan list and the new run as the plug-in's REST v1 writes them after its licence check.
	 */
	private static final String PLANS = "[{\"id\":1,\"name\":\"Regression\",\"description\":\"\",\"prjKey\":\"PRJ\",\"project\":10000,"
			+ "\"copying\":false,\"copyFailed\":false,\"testCount\":3,\"stepCount\":0,\"deleted\":false}]";

	/**
	 * Execution id 5 and the test ids 11, 12 and 13 for PRJ-1 to PRJ-3 make the result paths
	 * "executed/PRJ/1/5/test/<id>" that the handler accepts.
	 */
	private static final String EXECUTION = "{\"name\":\"Nightly Run\",\"description\":\"\",\"deleted\":false,\"failed\":false,"
			+ "\"passed\":false,\"notrun\":true,\"running\":false,\"aborted\":false,\"tests\":["
			+ "{\"name\":\"Fails\",\"notrun\":true,\"id\":11,\"issueKey\":\"PRJ-1\",\"hasAttachments\":false},"
			+ "{\"name\":\"Passes\",\"notrun\":true,\"id\":12,\"issueKey\":\"PRJ-2\",\"hasAttachments\":false},"
			+ "{\"name\":\"Breaks\",\"notrun\":true,\"id\":13,\"issueKey\":\"PRJ-3\",\"hasAttachments\":false}],"
			+ "\"assignee\":\"\",\"id\":5,\"resultId\":\"PRJ-R5\"}";

	@Test
	void versionPrintsTheVersion(CapturedOutput output)
	{
		JunitToTestForJiraImporterApplication.main(new String[] {"--version"});

		assertTrue(output.getOut().contains("Current version: " + CommandLineOutput.VERSION));
	}

	@Test
	void noArgumentsPrintsTheUsage(CapturedOutput output)
	{
		JunitToTestForJiraImporterApplication.main(new String[0]);

		assertTrue(output.getOut().contains("usage: java -jar"));

		// The usage text has to name every option.
		for (CommandLineOutput.Option option: CommandLineOutput.Option.values())
		{
			assertTrue(output.getOut().contains(option.getOptionName()));
		}
	}

	@Test
	void runWithoutPlanReportsTheFailure(CapturedOutput output)
	{
		// Neither plan nor xmlPlanNameAttrName is given, and the expected output is that argument
		// error rather than a connection failure on port 1.
		JunitToTestForJiraImporterApplication.main(new String[] {"--url=http://127.0.0.1:1", "--user=tester", "--pw=secret",
				"--project=PRJ", "--execution=Nightly", "--xmlFilePath=results/TEST-*.xml", "--xmlIssueKeyAttrName=issueKey"});

		assertTrue(output.getOut().contains("Reason: Missing plan or xmlPlanNameAttrName argument."));
		assertTrue(output.getOut().contains(CommandLineOutput.MAIN_NO_PLAN_ARG_ACTION));
		// The password must never appear in the printed output.
		assertFalse(output.getOut().contains("secret"));
	}

	@Test
	void importSetsEveryResultOfTheFilesInOneRun(@TempDir Path folder, CapturedOutput output) throws Exception
	{
		Files.writeString(folder.resolve("TEST-First.xml"), "<testsuite name=\"First\">"
				+ "<testcase name=\"fails\" issueKey=\"PRJ-1\"><failure message=\"expected 1 but was 2\"/></testcase>"
				+ "<testcase name=\"passes\" issueKey=\"PRJ-2\"/></testsuite>");
		Files.writeString(folder.resolve("TEST-Second.xml"), "<testsuite name=\"Second\">"
				+ "<testcase name=\"breaks\" issueKey=\"PRJ-3\"><error message=\"boom\"/></testcase></testsuite>");
		ObjectMapper objectMapper = new ObjectMapper();
		List<String> runNames = new CopyOnWriteArrayList<>();
		Map<String, JsonNode> resultsByTestId = new ConcurrentHashMap<>();
		// A one-element array lets the handler lambda change the flag, since it can only capture
		// effectively final variables.
		boolean[] runFinished = {false};
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(REST_PATH, exchange -> {
			// Gives keys such as "GET plans/PRJ" or "POST executed/PRJ/1/5/test/11".
			String resourcePath = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(REST_PATH.length());
			String answer = "";
			int status = 200;

			if (resourcePath.equals("GET plans/PRJ"))
			{
				answer = PLANS;
			}
			else if (resourcePath.equals("POST execution/PRJ/1"))
			{
				// getQuery returns the decoded query, so the encoded execution name is compared as
				// "name=Nightly Run".
				runNames.add(exchange.getRequestURI().getQuery());
				answer = EXECUTION;
			}
			else if (resourcePath.startsWith("POST executed/PRJ/1/5/test/") && !runFinished[0])
			{
				JsonNode body = objectMapper.readTree(exchange.getRequestBody().readAllBytes());
				resultsByTestId.put(resourcePath.substring(resourcePath.lastIndexOf('/') + 1), body);
				// A plain failure finishes the run in the plug-in, which then refuses every later result.
				runFinished[0] = body.path("failed").asBoolean();
			}
			else
			{
				// Every other request, including a result sent after the run has finished, gets
				// 400 with this text.
				status = 400;
				answer = "The test result could not be set.";
			}

			byte[] answerBytes = answer.getBytes(StandardCharsets.UTF_8);
			// -1 tells the server that there is no body; otherwise the exact byte length is sent.
			exchange.sendResponseHeaders(status, answerBytes.length == 0 ? -1 : answerBytes.length);
			exchange.getResponseBody().write(answerBytes);
			exchange.close();
		});
		server.start();

		try
		{
			// The trailing slash and the space in the execution name exercise the importer's URL
			// trimming and encoding.
			JunitToTestForJiraImporterApplication.main(new String[] {"--url=http://127.0.0.1:" + server.getAddress().getPort() + "/",
					"--user=tester", "--pw=secret", "--project=PRJ", "--plan=Regression", "--execution=Nightly Run",
					"--xmlFilePath=" + folder.resolve("TEST-*.xml"), "--xmlIssueKeyAttrName=issueKey"});
		}
		finally
		{
			// Stopping in finally frees the port even when main throws.
			server.stop(0);
		}

		// Both files lead to exactly one execution.
		assertEquals(List.of("name=Nightly Run"), runNames);
		// All three results arrived, so none was refused because the run had finished.
		assertEquals(3, resultsByTestId.size());
		JsonNode failure = resultsByTestId.get("11");
		// A failure is sent as failedContinue rather than failed, which keeps the run open for the
		// results after it.
		assertFalse(failure.path("failed").asBoolean());
		assertTrue(failure.path("failedContinue").asBoolean());
		assertEquals("expected 1 but was 2", failure.path("message").asText());
		JsonNode passed = resultsByTestId.get("12");
		assertTrue(passed.path("passed").asBoolean());
		assertFalse(passed.path("failed").asBoolean() || passed.path("failedContinue").asBoolean());
		JsonNode error = resultsByTestId.get("13");
		assertTrue(error.path("failedContinue").asBoolean());
		assertEquals("boom", error.path("message").asText());
		// No import failure was reported.
		assertFalse(output.getOut().contains("Could not import"));
	}
}
