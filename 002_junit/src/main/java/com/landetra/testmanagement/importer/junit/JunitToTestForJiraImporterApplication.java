/*
 * Starts the junit-to-Test-for-Jira import. main either prints usage or version text without
 * starting Spring, or launches Spring Boot, which binds and validates ApplicationSettings and then
 * calls run. run first requires a plan or plan attribute name. It then either tests the
 * connection, or collects matching result files through FileUtil, parses them with XMLReader and
 * hands the test cases to ImportService. Missing plan settings, files or test cases are logged
 * rather than thrown.
 */
package com.landetra.testmanagement.importer.junit;

import com.landetra.testmanagement.importer.junit.importutil.FileUtil;
import com.landetra.testmanagement.importer.junit.importutil.Helper;
import com.landetra.testmanagement.importer.junit.importutil.ImportService;
import com.landetra.testmanagement.importer.junit.importutil.XMLReader;
import com.landetra.testmanagement.importer.junit.objects.CommandLineOutput;
import com.landetra.testmanagement.importer.junit.objects.Testcase;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.diagnostics.FailureAnalysis;
import org.springframework.boot.diagnostics.LoggingFailureAnalysisReporter;

@SpringBootApplication
@EnableConfigurationProperties
public class JunitToTestForJiraImporterApplication implements CommandLineRunner
{
	private final FileUtil fileUtil;

	private final XMLReader reader;

	private final ImportService importService;

	private final ApplicationSettings applicationSettings;

	private final Logger log = LoggerFactory.getLogger(getClass());

	@Autowired
	public JunitToTestForJiraImporterApplication(FileUtil fileUtil, XMLReader reader, ImportService importService,
	                                             ApplicationSettings applicationSettings)
	{
		this.fileUtil = fileUtil;
		this.reader = reader;
		this.importService = importService;
		this.applicationSettings = applicationSettings;
	}

	public static void main(String[] args)
	{
		// With no arguments only usage is printed, so no settings are bound or validated. A single
		// argument matching the case-insensitive pattern, such as -version or --VERSION, prints
		// the version. The whole argument must match, so --versions falls through to Spring.
		if (args.length == 0)
		{
			printCopyright();
			printSoftwareInformation();
		}
		else if (args.length == 1 && args[0].matches("(?i)-{1,2}version"))
		{
			printCopyright();
			System.out.println("Current version: " + CommandLineOutput.VERSION);
		}
		else
		{
			SpringApplication.run(JunitToTestForJiraImporterApplication.class, args);
		}
	}

	@Override
	public void run(String... strings) throws Exception
	{
		// The plan check comes first, so even test mode needs plan or xmlPlanNameAttrName.
		if (planArgsValid())
		{
			if (appInTestMode())
			{
				log.info("\n\n---Application is running in Test Mode.---\n");
				importService.testConnection();
			}
			else
			{
				readAndImportTestcases();
			}
		}
		else
		{
			printPlanArgsError();
		}
	}

	private void readAndImportTestcases()
	{
		// Each stage stops on an empty result: with no files the reader never runs, and with no
		// test cases nothing is sent to the import service.
		List<String> filePaths = fileUtil.getXMLFilePaths();

		if (filePaths != null && filePaths.size() > 0)
		{
			List<Testcase> testcases = reader.readXML(filePaths);

			if (testcases != null && testcases.size() > 0)
			{
				importService.importTestCasesToTestForJIRA(testcases);
			}
			else
			{
				log.error("\n\nNo testcases found to be imported.\n");
			}
		}
		else
		{
			log.error("\n\nNo result xml file(s) found to be imported.\n");
		}
	}

	private boolean appInTestMode()
	{
		// Only a non-blank value counts, so --testMode= or a space-only value leaves the normal
		// import on.
		String testMode = applicationSettings.getTestMode();

		if (!Helper.nullOrEmpty(testMode))
		{
			return true;
		}

		return false;
	}

	private boolean planArgsValid()
	{
		String planName = applicationSettings.getPlan();
		String planAttrName = applicationSettings.getXmlPlanNameAttrName();
		// Stores both flags on the shared settings bean before returning, so they hold current
		// values whenever run proceeds past this check.
		applicationSettings.setPlanSet(!Helper.nullOrEmpty(planName));
		applicationSettings.setXmlPlanAttrSet(!Helper.nullOrEmpty(planAttrName));

		return applicationSettings.isPlanSet() || applicationSettings.isXmlPlanAttrSet();
	}

	private void printPlanArgsError()
	{
		// The report is formatted like Spring Boot's own binding failure and passed to its logging
		// reporter, so it looks like other startup configuration failures; the method returns
		// normally.
		String description = String.format("Binding to target %s failed:\n\nReason: Missing plan or xmlPlanNameAttrName argument.",
				applicationSettings.toString());
		FailureAnalysis failureAnalysis = new FailureAnalysis(description, "Update your application's configuration", null);
		LoggingFailureAnalysisReporter reporter = new LoggingFailureAnalysisReporter();
		reporter.report(failureAnalysis);
	}

	private static void printCopyright()
	{
		System.out.println("junit to T4J import.");
		System.out.println("Copyright (c) Example Corp 2017");
	}

	private static void printSoftwareInformation()
	{
		System.out.printf("\n%s\n\n", "usage: java -jar junit-to-test-for-jira-importer-0.8.jar [options]");
		System.out.println("Options:");

		for (CommandLineOutput.Option option: CommandLineOutput.Option.values())
		{
			// %-24s left-aligns option names in a 24-character column so the descriptions line up.
			System.out.printf("%-24s %s\n", option.getOptionName(), option.getDescription());
		}

		System.out.println("\n\nNote that all options except for --testMode and --version are required.");
	}

}
