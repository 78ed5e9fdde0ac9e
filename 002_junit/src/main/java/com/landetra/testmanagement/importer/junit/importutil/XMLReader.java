/*
 * Turns JUnit XML result files into Testcase objects for the import. readXML builds one
 * namespace-aware DocumentBuilder and, when FileUtil gives a result XSLT, compiles it once; each
 * path is then parsed, transformed if needed, and searched for testcase elements. A testcase needs
 * a non-empty issue key attribute and a plan name, taken from the plan argument or from an
 * attribute, with the attribute names coming from ApplicationSettings. The outcome comes from its
 * failure, error or skipped child. A failure while setting up ends the read with an empty list,
 * while a bad file only drops that file.
 */
package com.landetra.testmanagement.importer.junit.importutil;

import com.landetra.testmanagement.importer.junit.ApplicationSettings;
import com.landetra.testmanagement.importer.junit.objects.CommandLineOutput;
import com.landetra.testmanagement.importer.junit.objects.Testcase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads JUnit result files into testcases, one for each testcase element.
 */
@Service
public class XMLReader
{
	/**
	 * These names are compared with the qualified node name, so a prefixed element such as
	 * x:failure would not match.
	 */
	private static final String TESTCASE_ELEMENT = "testcase";

	private static final String FAILURE_ELEMENT = "failure";

	private static final String ERROR_ELEMENT = "error";

	private static final String SKIPPED_ELEMENT = "skipped";

	private static final String MESSAGE_ATTRIBUTE = "message";

	private static final String TYPE_ATTRIBUTE = "type";

	private final ApplicationSettings applicationSettings;

	private final FileUtil fileUtil;

	private final Logger log = LoggerFactory.getLogger(getClass());

	@Autowired
	public XMLReader(ApplicationSettings applicationSettings, FileUtil fileUtil)
	{
		this.applicationSettings = applicationSettings;
		this.fileUtil = fileUtil;
	}

	/**
	 * Each file is first transformed through the result XSLT when one is set. A file that can't be
	 * read or transformed is reported and left out, and so is a testcase without its issue key or
	 * plan name. Returns an empty list, never null.
	 */
	public List<Testcase> readXML(List<String> filePaths)
	{
		// Returned as it stands on every path, so a setup failure yields an empty list.
		List<Testcase> testcases = new ArrayList<>();
		DocumentBuilder documentBuilder;

		try
		{
			documentBuilder = createDocumentBuilder();
		}
		catch (ParserConfigurationException exception)
		{
			log.error(CommandLineOutput.READER_READ_XML_FILES_FAIL, exception);
			return testcases;
		}

		// Stays null when no XSLT is set, and readDocument then uses the parsed file unchanged.
		Templates resultXslt = null;
		File resultXsltFile = fileUtil.getResultXslt();

		if (resultXsltFile != null)
		{
			try
			{
				// Compiled once here; readDocument asks it for a new Transformer for each file.
				resultXslt = TransformerFactory.newInstance().newTemplates(new StreamSource(resultXsltFile));
			}
			catch (TransformerConfigurationException exception)
			{
				log.error(CommandLineOutput.READER_TRANSFORM_XSLT_FAIL, exception);
				// An XSLT that does not compile ends the whole read, because every file would need
				// it.
				return testcases;
			}
		}

		for (String filePath: filePaths)
		{
			// A null document was already logged and is skipped, so the remaining files are still
			// read.
			Document document = readDocument(documentBuilder, resultXslt, filePath);

			if (document != null)
			{
				testcases.addAll(readTestcases(document));
			}
		}

		return testcases;
	}

	/**
	 * Returns null when the file can't be read or transformed; the reason is logged here.
	 */
	private Document readDocument(DocumentBuilder documentBuilder, Templates resultXslt, String filePath)
	{
		Document document;

		try
		{
			document = documentBuilder.parse(new File(filePath));
		}
		catch (SAXException | IOException exception)
		{
			log.error(CommandLineOutput.READER_READ_XML_FILE_FAIL, filePath, exception);
			return null;
		}

		if (resultXslt == null)
		{
			return document;
		}

		try
		{
			DOMResult result = new DOMResult();
			resultXslt.newTransformer().transform(new DOMSource(document), result);
			// The DOMResult holds the document built by the transformation, and the testcase
			// search runs on that instead of the parsed file.
			return (Document) result.getNode();
		}
		catch (TransformerException exception)
		{
			log.error(CommandLineOutput.READER_TRANSFORM_XSLT_FAIL, exception);
			return null;
		}
	}

	private List<Testcase> readTestcases(Document document)
	{
		List<Testcase> testcases = new ArrayList<>();
		// Finds testcase elements at any depth in document order, so testcases of nested suites
		// are included.
		NodeList testcaseElements = document.getElementsByTagName(TESTCASE_ELEMENT);

		for (int index = 0; index < testcaseElements.getLength(); index++)
		{
			Element testcaseElement = (Element) testcaseElements.item(index);
			// DOM returns an empty string for a missing attribute, so a testcase without the key
			// attribute is reported below.
			String issueKey = testcaseElement.getAttribute(applicationSettings.getXmlIssueKeyAttrName());

			if (Helper.nullOrEmpty(issueKey))
			{
				log.error(CommandLineOutput.READER_READ_ISSUE_ATTR_FAIL);
				// Only this testcase is dropped; the rest of the file is still read.
				continue;
			}

			String planName = readPlanName(testcaseElement);

			if (Helper.nullOrEmpty(planName))
			{
				log.error(CommandLineOutput.READER_READ_PLAN_ATTR_FAIL);
				continue;
			}

			// Key and plan name are trimmed because ImportService compares them with the issue
			// keys and plan names from the server.
			testcases.add(createTestcase(testcaseElement, issueKey.trim(), planName.trim()));
		}

		return testcases;
	}

	/**
	 * The plan argument wins over the plan name attribute of the testcase.
	 */
	private String readPlanName(Element testcaseElement)
	{
		// With the plan argument set, every testcase gets the same plan whatever its attribute
		// says.
		if (applicationSettings.isPlanSet())
		{
			return applicationSettings.getPlan();
		}

		return testcaseElement.getAttribute(applicationSettings.getXmlPlanNameAttrName());
	}

	/**
	 * A failure and an error both count as not successfully executed; a testcase with none of
	 * failure, error and skipped has passed.
	 */
	private Testcase createTestcase(Element testcaseElement, String issueKey, String planName)
	{
		// The failure child is looked for first, so a testcase with both a failure and an error
		// takes the failure's message.
		Element failureElement = findChildElement(testcaseElement, FAILURE_ELEMENT);

		if (failureElement == null)
		{
			failureElement = findChildElement(testcaseElement, ERROR_ELEMENT);
		}

		if (failureElement != null)
		{
			return new Testcase(issueKey, planName, false, false, readMessage(failureElement));
		}

		Element skippedElement = findChildElement(testcaseElement, SKIPPED_ELEMENT);

		if (skippedElement != null)
		{
			return new Testcase(issueKey, planName, false, true, readMessage(skippedElement));
		}

		// A passed testcase carries no message.
		return new Testcase(issueKey, planName, true, false, null);
	}

	private Element findChildElement(Element parentElement, String elementName)
	{
		// Only direct children are searched, so a failure element nested deeper is not seen.
		NodeList childNodes = parentElement.getChildNodes();

		for (int index = 0; index < childNodes.getLength(); index++)
		{
			Node childNode = childNodes.item(index);

			// The first matching child wins when there are several.
			if (childNode.getNodeType() == Node.ELEMENT_NODE && elementName.equals(childNode.getNodeName()))
			{
				return (Element) childNode;
			}
		}

		return null;
	}

	/**
	 * The message attribute, else the element's text, else its type attribute, else the element's
	 * name, so that a failure always has a message.
	 */
	private String readMessage(Element resultElement)
	{
		// For example, <failure message="">expected 1</failure> falls through to its text
		// "expected 1", <error type="Boom"/> gives "Boom", and an empty <skipped/> gives
		// "skipped".
		String message = resultElement.getAttribute(MESSAGE_ATTRIBUTE);

		if (Helper.nullOrEmpty(message))
		{
			message = resultElement.getTextContent();
		}

		if (Helper.nullOrEmpty(message))
		{
			message = resultElement.getAttribute(TYPE_ATTRIBUTE);
		}

		if (Helper.nullOrEmpty(message))
		{
			message = resultElement.getNodeName();
		}

		// Trimming drops the whitespace that text content often has around it.
		return message.trim();
	}

	private DocumentBuilder createDocumentBuilder() throws ParserConfigurationException
	{
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setNamespaceAware(true);
		return documentBuilderFactory.newDocumentBuilder();
	}
}
