package com.landetra.testmanagement.model.service;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.objects.ResultDataSummary;
import com.landetra.testmanagement.util.HtmlContent;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Defines the behavior of the ResultSummaryReportService.
 */
public interface ResultSummaryReportService {
	/**
	 * Defines the export format option for the result summary report.
	 */
	enum ExportOption {
		/**
		 * Each constant carries a short lowercase string, for example EXCEL gives "xls" rather
		 * than "excel", so callers should read getValue() instead of using name().
		 */
		XML("xml"),EXCEL("xls"),JSON("json");

		/**
		 * Enum constructors are implicitly private, so the three constants are the only instances.
		 */
		ExportOption(String value) {
			this.value = value;
		}

		/**
		 * Returns the string given to the constructor, such as "json" for JSON.
		 */
		public String getValue() {
			return value;
		}

		/**
		 * Package-private and not final, so code in the same package can reassign a constant's
		 * string.
		 */
		String value;
	}

	/**
	 * Creates a new result data summary object from a give result summary object.
	 *
	 * @param user The logged in JIRA user performing the operation.
	 * @param prj The project the given result summary object belongs to.
	 * @param plan The test plan the given result summary object belongs to.
	 * @param summary The result summary object to translate to a result data summary object.
	 * @return The result data summary object mapped from the given result summary object.
	 */
	ResultDataSummary createReport(ApplicationUser user, User CurrentUser, Project prj, TestPlan plan, ResultSummary summary);

	/**
	 * Creates an XML document from a given result data summary object. 
	 * @param report The result data summary object to create the XML document from.
	 * @return The XML document created from the given result data summary object.
	 */
	Document createXML(ResultDataSummary report);

    /**
	 * Creates an HTML View for the result data of the given summary.
	 *
	 * @param user The logged in JIRA user performing the operation.
	 * @param prj The project the given result summary object belongs to.
	 * @param plan The test plan the given result summary object belongs to.
	 * @param summary The result summary object to translate to a result data summary object.
	 * @return The result data summary object HTML View.
	 */
    HtmlContent getReportHtml(ApplicationUser user, User currentUser, Project prj, TestPlan plan, ResultSummary summary) throws TransformerException;

}
