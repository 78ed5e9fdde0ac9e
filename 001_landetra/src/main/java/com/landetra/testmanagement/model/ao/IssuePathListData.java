/*
 * Jackson wrapper with the int fields startAt, maxResult and total, plus a data list of
 * IssuePathData entries.
 */
package com.landetra.testmanagement.model.ao;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class IssuePathListData {

    @JsonProperty("startAt")
    public int startAt;
    @JsonProperty("maxResult")
    public int maxResult;
    @JsonProperty("total")
    public int total;
    @JsonProperty("data")
    public List<IssuePathData> data;

}
