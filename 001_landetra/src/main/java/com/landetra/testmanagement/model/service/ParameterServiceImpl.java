/*
 * Stores test parameters as key/value Parameter rows and links them to test issues through
 * separate ParamSet rows, each holding one parameter ID and one test issue ID. Issue-level reads
 * first find the ParamSet links for the issue, then load each Parameter by its ID. Deleting a
 * parameter first clears its plan values through the injected ParameterPlanValueService, then
 * every link to it, then the row itself. Text substitution swaps each parameter's placeholder for
 * its value.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.landetra.testmanagement.model.ao.ParamSet;
import com.landetra.testmanagement.model.ao.Parameter;
import com.landetra.testmanagement.util.ParameterIdentifierUtil;
import com.landetra.testmanagement.util.ServiceConstants;
import com.google.common.collect.Lists;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import static com.landetra.testmanagement.util.AoSanitizer.sanitize;
import static com.landetra.testmanagement.util.QueryHelper.select;

public class ParameterServiceImpl implements ParameterService {

    /**
     * Active Objects handle used for every create, find, count and delete on Parameter and
     * ParamSet.
     */
    private ActiveObjects ao;
    /**
     * Used only by deleteParameter, to clear plan values before the parameter row is removed.
     */
    private ParameterPlanValueService _parameterPlanValueService;

    public ParameterServiceImpl(ActiveObjects ao, ParameterPlanValueService parameterPlanValueService) {
        this.ao = ao;
        this._parameterPlanValueService = parameterPlanValueService;
    }

    @Override
    public Parameter createParameter(final String key, final String value) {
        final Parameter parameter = ao.create(Parameter.class);
        parameter.setKey(key);
        parameter.setValue(value);
        parameter.save();
        return sanitize(parameter);
    }

    @Override
    public List<Parameter> getParameters(long testIssueId) {
        final List<Parameter> parameterList = new ArrayList<Parameter>();
        // Results keep the link order from the query, and each link costs one extra lookup by
        // parameter ID.
        final List<ParamSet> list = Lists.newArrayList(ao.find(ParamSet.class, select(ParamSet.class).where("TEST_ISSUE_ID = ?", new Object[]{testIssueId})));
        for (ParamSet paramSet : list) {
            parameterList.add(getParameter(paramSet.getParamID()));
        }
        return sanitize(parameterList);
    }

    @Override
    public List<Parameter> getParameters(Issue issue, Integer page) {
        if (issue == null) {
            throw new InvalidParameterException("issue");
        }
        // A null, zero or negative page means no paging, so every parameter of the issue is
        // returned.
        if (page == null || page < 1) {
            return sanitize(getParameters(issue.getId()));
        }
        final List<Parameter> parameterList = new ArrayList<Parameter>();
        // The offset skips the earlier pages: with a page size of 10, page 3 gives offset 20 and
        // rows 21 to 30.
        final List<ParamSet> list = Lists.newArrayList(ao.find(ParamSet.class, select(ParamSet.class).where("TEST_ISSUE_ID = ?", new Object[]{issue.getId()}).limit(ServiceConstants.PAGE_SIZE_PARAMETER).offset((page - 1) * ServiceConstants.PAGE_SIZE_PARAMETER)));
        for (ParamSet paramSet : list) {
            parameterList.add(getParameter(paramSet.getParamID()));
        }
        return sanitize(parameterList);
    }

    @Override
    public int getParameterAmount(Issue issue) {
        if (issue == null) {
            throw new InvalidParameterException("issue");
        }
        return ao.count(ParamSet.class, select(ParamSet.class).where("TEST_ISSUE_ID = ?", new Object[]{issue.getId()}));
    }

    @Override
    public Parameter updateParameter(long paramId, String key, String value) {
        // An unknown ID saves nothing and passes null to sanitize.
        Parameter parameter = getParameter(paramId);
        if (parameter != null) {
            parameter.setValue(value);
            parameter.setKey(key);
            parameter.save();
        }
        return sanitize(parameter);
    }

    @Override
    public Parameter getParameter(long paramId) {
        Parameter[] list = ao.find(Parameter.class, select(Parameter.class).where("ID = ?", new Object[]{paramId}));
        return list.length > 0 ? sanitize(list[0]) : null;
    }

    @Override
    public Parameter getParameterByKey(Issue issue, String key) {
        if (issue == null) {
            throw new InvalidParameterException("issue");
        }
        ParamSet[] issueParameters = ao.find(ParamSet.class, select(ParamSet.class).where("TEST_ISSUE_ID = ?", new Object[]{issue.getId()}));
        for (ParamSet paramSet : issueParameters) {
            Parameter param = getParameter(paramSet.getParamID());
            // The first link whose key matches ignoring case wins. Unlike checkKey, no trimming is
            // done, and a null key never matches.
            if (param != null && param.getKey().equalsIgnoreCase(key)) {
                return param;
            }
        }
        return null;
    }

    @Override
    public void addParameter(long paramId, long testIssueId) {
        // There is no duplicate check, so adding the same pair twice creates two links;
        // removeParameter deletes all of them at once.
        final ParamSet paramSet = ao.create(ParamSet.class);
        paramSet.setParamID(paramId);
        paramSet.setTestIssueID(testIssueId);
        paramSet.save();
    }

    @Override
    public void removeParameter(long paramId, long testIssueId) {
        List<ParamSet> list = Lists.newArrayList(ao.find(ParamSet.class, select(ParamSet.class).where("TEST_ISSUE_ID = ? AND PARAM_ID = ?", new Object[]{testIssueId, paramId})));
        for (ParamSet paramSet : list) {
            ao.delete(paramSet);
        }
    }

    @Override
    public ParamSet getParamSet(long paramId) {
        // Matches on the parameter ID alone, so with links to several issues it returns only the
        // first one found.
        ParamSet[] list = ao.find(ParamSet.class, select(ParamSet.class).where("PARAM_ID = ?", new Object[]{paramId}));
        return list.length > 0 ? sanitize(list[0]) : null;
    }

    @Override
    public ParamSet getParamSet(long paramId, long testIssueId) {
        List<ParamSet> list = Lists.newArrayList(ao.find(ParamSet.class, select(ParamSet.class).where("TEST_ISSUE_ID = ? AND PARAM_ID = ?", new Object[]{testIssueId, paramId})));
        return list.isEmpty() ? null : sanitize(list.get(0));
    }

    @Override
    public Parameter deleteParameter(long paramId) {
        Parameter parameter = getParameter(paramId);
        if (parameter != null) {
            // Plan values and links go first, so nothing is left pointing at the parameter ID once
            // its row is deleted.
            _parameterPlanValueService.removeParameterValues(parameter);
            removeParameter(parameter.getID());
            ao.delete(parameter);
        }
        return sanitize(parameter);
    }

    @Override
    public void deleteParameters(long testIssueId) {
        List<ParamSet> list = Lists.newArrayList(ao.find(ParamSet.class, select(ParamSet.class).where("TEST_ISSUE_ID = ?", new Object[]{testIssueId})));
        for (ParamSet paramSet : list) {
            // Each parameter is deleted outright, including its plan values and its links to other
            // issues, not just unlinked from this one.
            deleteParameter(paramSet.getParamID());
        }
    }

    @Override
    public String replaceParameters(String text, List<Parameter> parameters) {
        // Replacements run in list order and each replaces every occurrence, so an earlier value
        // that contains a later placeholder gets replaced too. A null value makes String.replace
        // throw.
        for (Parameter parameter : parameters) {
            text = text.replace(ParameterIdentifierUtil.create(parameter.getKey()), parameter.getValue());
        }
        return text;
    }

    /**
     * Deletes the links of one parameter across all issues, unlike the public overload, which is
     * limited to one issue.
     */
    private void removeParameter(long paramId) {
        List<ParamSet> list = Lists.newArrayList(ao.find(ParamSet.class, select(ParamSet.class).where("PARAM_ID = ?", new Object[]{paramId})));
        for (ParamSet paramSet : list) {
            ao.delete(paramSet);
        }
    }

    // True if another parameter of the issue already uses the key (case-insensitive, trimmed).
    @Override
    public boolean checkKey(String key, Issue issue, Long paramIdExisting) {
        if (key == null) {
            throw new InvalidParameterException("key");
        }
        if (issue == null) {
            throw new InvalidParameterException("issue");
        }
        List<Parameter> parameters = getParameters(issue.getId());
        for (Parameter parameter : parameters) {
            if (parameter.getKey().trim().toLowerCase().equals(key.trim().toLowerCase())) {
                // Passing the edited parameter's own ID skips it: if parameter 7 has key "Host",
                // checking " host " with 7 gives false, but with null gives true.
                if (paramIdExisting != null) {
                    if (parameter.getID() == paramIdExisting) {
                        continue;
                    }
                }
                return true;
            }
        }
        return false;
    }
}
