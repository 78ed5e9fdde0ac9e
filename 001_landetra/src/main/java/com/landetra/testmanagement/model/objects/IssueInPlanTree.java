/*
 * Holds a test plan and a list of folder paths for it, each path a list of strings; the path list
 * starts empty.
 */
package com.landetra.testmanagement.model.objects;

import com.landetra.testmanagement.model.ao.TestPlan;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueInPlanTree {
    public TestPlan plan;
    public List<List<String>> folders;

    public IssueInPlanTree(TestPlan plan) {
        this.plan = plan;
        folders = new ArrayList<List<String>>();
    }
}
