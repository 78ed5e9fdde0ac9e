/*
 * Writes a JUnit-style XML report with five testcases into a temporary folder, then runs
 * XMLReader.readXML on it with settings that name the issue-key attribute and a plan. The test
 * expects one Testcase per linked testcase, in document order, each with its issue key and
 * outcome. The testcase that lacks the issue-key attribute must be left out of the list and
 * reported on standard output.
 */
package com.landetra.testmanagement.importer.junit.importutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.landetra.testmanagement.importer.junit.ApplicationSettings;
import com.landetra.testmanagement.importer.junit.objects.CommandLineOutput;
import com.landetra.testmanagement.importer.junit.objects.Testcase;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * The extension injects the CapturedOutput parameter, which holds what the test printed, so the
 * last assertion can look for the reader's message.
 */
@ExtendWith(OutputCaptureExtension.class)
class XMLReaderTest
{
	/**
	 * Holds one testcase of each kind: passing, failure, error, skipped, and one with no issueKey
	 * attribute. That last one is why five testcases give four results.
	 */
	private static final String RESULT_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<testsuite name=\"ExampleTest\" tests=\"5\" failures=\"1\" errors=\"1\" skipped=\"1\">\n"
			+ "  <testcase name=\"passes\" issueKey=\"PRJ-1\"/>\n"
			+ "  <testcase name=\"fails\" issueKey=\"PRJ-2\">\n"
			+ "    <failure message=\"expected 1 but was 2\" type=\"AssertionError\">stack trace</failure>\n"
			+ "  </testcase>\n"
			+ "  <testcase name=\"breaks\" issueKey=\"PRJ-3\">\n"
			+ "    <error message=\"boom\" type=\"IllegalStateException\"/>\n"
			+ "  </testcase>\n"
			+ "  <testcase name=\"waits\" issueKey=\"PRJ-4\">\n"
			+ "    <skipped/>\n"
			+ "  </testcase>\n"
			+ "  <testcase name=\"unlinked\"/>\n"
			+ "</testsuite>\n";

	@Test
	void readsEachTestcaseWithItsResultAndReportsTheOneWithoutIssueKey(@TempDir Path folder, CapturedOutput output) throws Exception
	{
		Path resultFile = folder.resolve("TEST-ExampleTest.xml");
		Files.write(resultFile, RESULT_XML.getBytes(StandardCharsets.UTF_8));
		ApplicationSettings applicationSettings = new ApplicationSettings();
		// Must match the attribute name used in RESULT_XML, since the asserted issue keys are read
		// from that attribute.
		applicationSettings.setXmlIssueKeyAttrName("issueKey");
		applicationSettings.setPlan("Regression");
		applicationSettings.setPlanSet(true);

		List<Testcase> testcases = new XMLReader(applicationSettings, new FileUtil(applicationSettings))
				.readXML(List.of(resultFile.toString()));

		assertEquals(4, testcases.size());
		Testcase passed = testcases.get(0);
		assertEquals("PRJ-1", passed.getIssueKey());
		assertEquals("Regression", passed.getPlanName());
		assertTrue(passed.isSuccessfullyExecuted());
		assertFalse(passed.isSkipped());
		assertNull(passed.getMessage());
		Testcase failed = testcases.get(1);
		assertEquals("PRJ-2", failed.getIssueKey());
		assertFalse(failed.isSuccessfullyExecuted());
		// The message comes from the failure element's message attribute, not from its text "stack
		// trace".
		assertEquals("expected 1 but was 2", failed.getMessage());
		Testcase error = testcases.get(2);
		assertEquals("PRJ-3", error.getIssueKey());
		assertFalse(error.isSuccessfullyExecuted());
		assertEquals("boom", error.getMessage());
		Testcase skipped = testcases.get(3);
		assertEquals("PRJ-4", skipped.getIssueKey());
		assertTrue(skipped.isSkipped());
		assertFalse(skipped.isSuccessfullyExecuted());
		// The constant is trimmed so that any leading or trailing whitespace in it does not stop
		// the match against the captured text.
		assertTrue(output.getOut().contains(CommandLineOutput.READER_READ_ISSUE_ATTR_FAIL.trim()));
	}
}
