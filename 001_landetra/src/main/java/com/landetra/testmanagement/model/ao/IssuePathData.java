/*
 * Jackson payload that pairs a Jira issue reference with its IssuePath entries, under the keys
 * issue and paths.
 */
package com.landetra.testmanagement.model.ao;

import com.atlassian.jira.issue.fields.rest.json.beans.IssueRefJsonBean;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class IssuePathData {

    @JsonProperty("issue")
    public IssueRefJsonBean issue;
    @JsonProperty("paths")
    public List<IssuePath> issuePaths;


}
