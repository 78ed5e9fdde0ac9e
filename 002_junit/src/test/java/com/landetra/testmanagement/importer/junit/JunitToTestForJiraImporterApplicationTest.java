package com.landetra.testmanagement.importer.junit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.landetra.testmanagement.importer.junit.objects.CommandLineOutput;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class JunitToTestForJiraImporterApplicationTest
{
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

		for (CommandLineOutput.Option option: CommandLineOutput.Option.values())
		{
			assertTrue(output.getOut().contains(option.getOptionName()));
		}
	}

	@Test
	void runWithoutPlanReportsTheFailure(CapturedOutput output)
	{
		JunitToTestForJiraImporterApplication.main(new String[] {"--url=http://127.0.0.1:1", "--user=tester", "--pw=secret",
				"--project=PRJ", "--execution=Nightly", "--xmlFilePath=results/TEST-*.xml", "--xmlIssueKeyAttrName=issueKey"});

		assertTrue(output.getOut().contains("Reason: Missing plan or xmlPlanNameAttrName argument."));
		assertTrue(output.getOut().contains(CommandLineOutput.MAIN_NO_PLAN_ARG_ACTION));
		assertFalse(output.getOut().contains("secret"));
	}
}
