/*
 * Stores, validates and lists Jira project test plans kept as ActiveObjects TestPlan rows, and
 * turns their validation failures into REST error responses. A plan is created with a project tree
 * root. Deleting a plan only sets its DELETED flag, so the "InclDeleted" lists, getTestPlan and
 * isPlanDeleted still see deleted rows. Each project also has one plan with an empty name, made on
 * first use under a cluster lock. Its result test rows give a list of issues, and the named-plan
 * listings skip it. Most returned plans pass through AoSanitizer, and the Response validators
 * return null when every check passes.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.landetra.testmanagement.model.ao.Configuration;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.model.ao.ResultSummaryFilter;
import com.landetra.testmanagement.model.ao.ResultSummaryTest;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.ao.TestPlanFilter;
import com.landetra.testmanagement.model.objects.ErrorMessage;
import com.landetra.testmanagement.model.objects.FolderCreateData;
import com.landetra.testmanagement.model.objects.FolderPositionData;
import com.landetra.testmanagement.util.AoSanitizer;
import com.landetra.testmanagement.util.EnumConstants;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.NumberAwareIssueComparator;
import com.landetra.testmanagement.util.QueryHelper;
import com.landetra.testmanagement.util.ServiceConstants;
import com.landetra.testmanagement.util.T4JStringComparator;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class TestPlanServiceImpl implements TestPlanService {

    private final ProjectTreeService _projectTreeService;
    private final IssueManager _issueManager;
    private final ActiveObjects _ao;
    private final LoggerHelper loggerHelper;
    /**
     * One lock name for the whole cluster and for every project, so getDummyTestPlan calls for
     * different projects also wait on each other.
     */
    private static final String LOCK_NAME = TestPlanServiceImpl.class.getName() + ".myLockedTask";
    private final ClusterLockService _clusterLockService;
    private final I18nHelper i18nHelper;
    private final ResultService resultService;

    @Autowired
    public TestPlanServiceImpl(
            ActiveObjects ao,
            ProjectTreeService projectTreeService,
            IssueManager issueManager,
            ClusterLockService clusterLockService,
            I18nHelper i18nHelper,
            ResultService resultService
    ) {
        this._ao = ao;
        this._projectTreeService = projectTreeService;
        this._issueManager = issueManager;
        this._clusterLockService = clusterLockService;
        this.i18nHelper = i18nHelper;
        this.resultService = resultService;

        this.loggerHelper = new LoggerHelper(TestPlanServiceImpl.class);
    }

    @Override
    public EnumConstants.TESTPLANCHECK checkTestPlanDataForErrorsEnum(Project prj, Configuration configuration,
                                                                      String name, String description, TestPlan testPlanOptional,
                                                                      Object configurationNameIdOptional, boolean isUpdate) {
        loggerHelper.start("checkTestPlanDataForErrorsEnum");
        loggerHelper.param(prj, configuration, name, description, testPlanOptional, configurationNameIdOptional);

        // A null name on update means the name is kept, so the name checks are skipped. On create,
        // null becomes "" and is reported as NAMEEMPTY.
        if (!isUpdate || name != null) {
            name = StringUtils.defaultString(name).trim();

            if (name.isEmpty()) {
                return EnumConstants.TESTPLANCHECK.NAMEEMPTY;
            }

            // The limit applies to the trimmed name, so 451 visible characters plus surrounding
            // spaces still fail while 450 pass.
            if (name.length() > 450) {
                return EnumConstants.TESTPLANCHECK.NAMELENGTH;
            }

            // Passing the plan being edited leaves its own ID out of the duplicate search. Saving
            // a plan under its current name, even in different case, therefore does not return
            // EXISTS.
            if (testPlanOptional != null) {
                if (checkName(name, prj, testPlanOptional.getID())) {
                    return EnumConstants.TESTPLANCHECK.EXISTS;
                }
            } else {
                if (checkName(name, prj)) {
                    return EnumConstants.TESTPLANCHECK.EXISTS;
                }
            }
        }

        // A null description passes, while on create createTestPlan still rejects null.
        if (description != null && description.length() > ServiceConstants.DESCRIPTION_LENGTH) {
            return EnumConstants.TESTPLANCHECK.DESCRIPTIONLENGTH;
        }

        // A configuration counts as requested when given as a non-empty String or a positive
        // Number. For example, 5L with a null configuration returns CONFIG, while 0L, "" or null
        // skip this check.
        if (configurationNameIdOptional != null &&
                (configurationNameIdOptional instanceof String && !StringUtils.isEmpty((String)configurationNameIdOptional)
                || (configurationNameIdOptional instanceof Number && ((Number)configurationNameIdOptional).longValue() > 0L)
        ) && configuration == null) {
            return EnumConstants.TESTPLANCHECK.CONFIG;
        }

        loggerHelper.end("checkTestPlanDataForErrorsEnum");
        return EnumConstants.TESTPLANCHECK.SUCCESS;
    }

    @Override
    public EnumConstants.TESTPLANCHECK checkTestPlanDataForErrorsEnum(
            Project prj,
            Configuration configuration,
            String name,
            String description,
            TestPlan testPlanOptional,
            Object configurationNameOptional) {
        // Calls the full check with isUpdate false, so the name is always checked.
        return checkTestPlanDataForErrorsEnum(prj, configuration, name, description, testPlanOptional, configurationNameOptional, false);
    }

    @Override
    public TestPlan createTestPlan(Project prj, String name, String description, boolean allowSkip,
                                   Configuration configurationOptional) {
        // Copying is off here. The called overload may return null when the tree root cannot be
        // added.
        TestPlan plan = createTestPlan(prj, name, description, allowSkip, configurationOptional, EnumConstants.COPY.NO);

        return AoSanitizer.sanitize(plan);
    }

    @Override
    public TestPlan createTestPlan(Project prj, String name, String description, boolean allowSkip,
                                   Configuration configurationOptional, EnumConstants.COPY copy) {
        loggerHelper.start("createTestPlan");
        loggerHelper.param(prj, name, description, configurationOptional, copy);

        // Uniqueness and name length are not checked here; checkTestPlanDataForErrorsEnum covers
        // them.
        if (prj == null) {
            throw new InvalidParameterException("prj");
        }

        if (name == null || name == "" || name.length() == 0) {
            throw new InvalidParameterException("name");
        }

        if (description == null) {
            throw new InvalidParameterException("description");
        }

        TestPlan plan = _ao.create(TestPlan.class);
        plan.setProject(prj.getId());
        plan.setName(name);
        // NAME_LC holds the trimmed lower-case name that getTestPlanByName and checkName match
        // against, while NAME keeps the text as given.
        plan.setNameLC(name.trim().toLowerCase());
        plan.setDescription(description);
        // Configuration ID 0 stands for "no configuration", the same value modifyPlan stores for
        // -1.
        plan.setConfiguration(configurationOptional == null ? 0 : configurationOptional.getID());

        plan.setCopying(copy == EnumConstants.COPY.YES);
        plan.setCopyingFailed(false);
        plan.setAllowSkip(allowSkip);
        plan.setHasExecution(true);
        // The plan is saved first so it has an ID before the tree root is added for it.
        plan.save();

        try {
            _projectTreeService.addRootForTestPlan(prj, plan);
        } catch (Exception ex) {
            // If the tree root cannot be added, the new row is deleted again. No plan is left
            // without a root, and the caller gets null.
            _ao.delete(plan);
            return null;
        }

        loggerHelper.end("createTestPlan");
        return AoSanitizer.sanitize(plan);
    }

    @Override
    public TestPlan getTestPlan(Project prj, long planId) {
        if (prj == null) {
            throw new InvalidParameterException("prj");
        }

        if (planId < 0) {
            throw new InvalidParameterException("planId");
        }

        // Deleted rows are not filtered out, so callers such as validateTestPlanAndFolder check
        // getDeleted themselves. ID 0 is accepted and only negative IDs are rejected.
        TestPlan[] plans = _ao.find(TestPlan.class,
                QueryHelper.select(TestPlan.class)
                        .where("PROJECT = ? AND ID = ?", prj.getId(), planId));
        return plans.length == 0 ? null : AoSanitizer.sanitize(plans[0]);
    }

    @Override
    public TestPlan getTestPlanByName(Project prj, String name) {
        if (prj == null) {
            throw new InvalidParameterException("prj");
        }

        if (name == null) {
            throw new InvalidParameterException("planId");
        }

        // Matching uses the trimmed lower-case input, so "  Smoke " finds a plan named "smoke". A
        // null DELETED column counts as not deleted.
        TestPlan[] plans = _ao.find(TestPlan.class,
                QueryHelper.select(TestPlan.class)
                        .where("PROJECT = ? AND NAME_LC = ? AND (DELETED IS NULL OR DELETED = ?)", prj.getId(), name.trim().toLowerCase(), false));
        return plans.length == 0 ? null : AoSanitizer.sanitize(plans[0]);
    }

    @Override
    public List<TestPlan> getTestPlans(Project prj) {
        if (prj == null) {
            throw new InvalidParameterException("prj");
        }

        final List<TestPlan> list = new ArrayList<>();
        _ao.stream(TestPlan.class, QueryHelper.select(TestPlan.class)
                        .where("PROJECT = ? AND (DELETED IS NULL OR DELETED = ?)", prj.getId(), Boolean.FALSE)
                        .order("NAME"),
                new EntityStreamCallback<TestPlan, Integer>() {
                    @Override
                    public void onRowRead(TestPlan testPlan) {
                        // Rows with a null or empty name are skipped, which keeps the per-project
                        // dummy plan out of the list.
                        if (testPlan.getName() != null && testPlan.getName().length() > 0) {
                            list.add(testPlan);
                        }
                    }
                }
        );

        return AoSanitizer.sanitize(list);
    }

    @Override
    public List<TestPlan> getTestPlansInclDeleted(Project prj) {
        if (prj == null) {
            throw new InvalidParameterException("prj");
        }

        final List<TestPlan> list = new ArrayList<>();
        _ao.stream(TestPlan.class,
                QueryHelper.select(TestPlan.class)
                        .where("PROJECT = ?", prj.getId())
                        .order("NAME"),
                new EntityStreamCallback<TestPlan, Integer>() {
                    @Override
                    public void onRowRead(TestPlan testPlan) {
                        // Same name filter as getTestPlans, but deleted plans stay in.
                        if (testPlan.getName() != null && testPlan.getName().length() > 0) {
                            list.add(testPlan);
                        }
                    }
                });

        return AoSanitizer.sanitize(list);
    }

    @Override
    public List<TestPlan> getPaginatedTestPlansInclDeleted(Project prj, int offset, int size) {
        String methodName = "getPaginatedTestPlansInclDeleted";
        loggerHelper.start(methodName);
        loggerHelper.param(prj, offset, size);
        if (prj == null) {
            throw new InvalidParameterException("prj");
        }

        final List<TestPlan> list = new ArrayList<>();
        // LIMIT and OFFSET run in the database over NAME order. The page fetched is then re-sorted
        // in memory with T4JStringComparator, so ordering inside a page can differ from the
        // database order.
        _ao.stream(TestPlan.class,
                QueryHelper.select(TestPlan.class)
                        .where("PROJECT = ? AND HAS_EXECUTION = ? AND ALLOW_SKIP IS NOT NULL", prj.getId(), true)
                        .order("NAME")
                        .limit(size).offset(offset),
                testPlan -> list.add(testPlan));

        list.sort(Comparator.comparing(TestPlan::getName, new T4JStringComparator()));
        loggerHelper.end(methodName);

        return AoSanitizer.sanitize(list);
    }

    @Override
    public int getPaginatedTestPlansCount(long projectId){
        String methodName = "getPaginatedTestPlansCount";
        loggerHelper.start(methodName);
        loggerHelper.param(projectId);

        loggerHelper.end(methodName);
        // This WHERE clause must stay the same as in getPaginatedTestPlansInclDeleted, or the
        // total will not match the pages.
        return _ao.count(TestPlan.class,
                QueryHelper.select(TestPlan.class)
                        .where("PROJECT = ? AND HAS_EXECUTION = ? AND ALLOW_SKIP IS NOT NULL", projectId, true));
    }

    @Override
    public int getPaginatedSinglesCount(long projectId,long planId) {
        String methodName = "getPaginatedSinglesCount";
        loggerHelper.start(methodName);
        loggerHelper.param(projectId);

        List<ResultSummaryTest> testsList = new ArrayList<>();
        // Counts distinct issue keys among result tests whose summary is not deleted. It uses the
        // same query as getPaginatedIssuesForDummyTestPlan without LIMIT, so the total fits those
        // pages. A summary with a null DELETED does not match "= false" in SQL.
        _ao.stream(ResultSummaryTest.class,
                Query.select("ISSUE_KEY")
                        .distinct()
                        .alias(ResultSummaryTest.class, "RST")
                        .alias(ResultSummary.class, "RS")
                        .join(ResultSummary.class, "RST.ROOT_ID = RS.ID")
                        .where("RS.DELETED = ? AND RST.PLAN_ID = ?", false,planId)
                        .order("ISSUE_KEY ASC"),
                resultTest -> testsList.add(resultTest));

        loggerHelper.end(methodName);
        return testsList.size();
    }

    @Override
    public List<Issue> getPaginatedIssuesForDummyTestPlan(Project prj,TestPlan plan, int offset, int size) {
        String methodName = "getPaginatedIssuesForDummyTestPlan";
        loggerHelper.start(methodName);
        loggerHelper.param(prj, plan, offset, size);
        if (prj == null) {
            throw new InvalidParameterException("prj");
        }
        if (plan == null) {
            throw new InvalidParameterException("plan");
        }
        List<ResultSummaryTest> testsList = new ArrayList<>();
        // Paging is done on distinct issue keys in the database, before keys are turned into
        // issues.
        _ao.stream(ResultSummaryTest.class,
                Query.select("ISSUE_KEY")
                        .distinct()
                        .alias(ResultSummaryTest.class, "RST")
                        .alias(ResultSummary.class, "RS")
                        .join(ResultSummary.class, "RST.ROOT_ID = RS.ID")
                        .where("RS.DELETED = ? AND RST.PLAN_ID = ?", false, plan.getID())
                        .order("ISSUE_KEY ASC")
                        .limit(size).offset(offset),
                resultTest -> testsList.add(resultTest)
        );

        // Null keys and keys with no issue are dropped, so a page can hold fewer than size issues.
        // Sorting with NumberAwareIssueComparator only orders within the page.
        List<Issue> issueList = testsList.stream()
                .map(ResultSummaryTest::getIssueKey)
                .filter(Objects::nonNull)
                .map(_issueManager::getIssueObject)
                .filter(Objects::nonNull)
                .sorted(new NumberAwareIssueComparator())
                .collect(Collectors.toList());

        loggerHelper.end(methodName);
        return issueList;
    }

    /*
     * Get TestPlans With Filter
     */
    @Override
    public List<TestPlan> getTestPlans(
            Project prj,
            TestPlanFilter filter
    ) {
        if (prj == null) {
            throw new InvalidParameterException("prj");
        }
        if (filter == null) {
            throw new InvalidParameterException("filter");
        }

        // All non-deleted named plans are loaded, and the name filter is applied in memory.
        List<TestPlan> plans = getTestPlans(prj);

        return AoSanitizer.sanitize(filterPlans(plans, filter));
    }

    /**
     * Marks the given testPlan-Entity as deleted.
     *
     * @param prj
     * @param plan
     */
    @Override
    public void deleteTestPlan(Project prj, TestPlan plan) {
        loggerHelper.start("deleteTestPlan");
        loggerHelper.param(prj, plan);

        if (prj == null) {
            throw new InvalidParameterException("prj");
        }
        if (plan == null) {
            throw new InvalidParameterException("plan");
        }

        // Soft delete: the row stays. hasExecution is worked out before the save, and
        // getPaginatedTestPlansInclDeleted selects on HAS_EXECUTION rather than DELETED. So a
        // deleted plan with executions still shows in those pages.
        plan.setDeleted(true);
        plan.setHasExecution(resultService.hasExecution(plan));
        plan.save();

        loggerHelper.debug("Deleted Plan [ID: " + plan.getID() + ", Name: "
                + plan.getName() + "]");

        loggerHelper.end("deleteTestPlan");
    }

    /**
     * Modifies the given testPlan-Entity with the given name, description,
     * allowSkip and configuration
     *
     * @param plan
     * @param name
     * @param description
     * @param allowSkip
     * @param configurationIdOptional
     */
    @Override
    public TestPlan modifyPlan(TestPlan plan, String name, String description, boolean allowSkip,
                               int configurationIdOptional) {
        if (plan == null) {
            throw new InvalidParameterException("plan");
        }

        // Null or empty leaves the name unchanged. A new name is not checked for duplicates here.
        if (!StringUtils.isEmpty(name)) {
            plan.setName(name);
            plan.setNameLC(name.trim().toLowerCase());
        }

		/* description may be "" */
        if (description != null) {
            plan.setDescription(description);
        }

        // allowSkip is always overwritten, unlike name, description and configuration.
        plan.setAllowSkip(allowSkip);

		/* -1 clears the configuration, 0 keeps the current one */
        if (-1 == configurationIdOptional || configurationIdOptional > 0) {
            plan.setConfiguration(-1 == configurationIdOptional ? 0
                    : configurationIdOptional);
        }

        plan.save();
        return plan;
    }

    /*
     * Get or create the DummyTestPlan
     */
    @Override
    public TestPlan getDummyTestPlan(Project prj) {
        Lock lock = _clusterLockService.getLockForName(LOCK_NAME);
        // lock() is called before try, so the finally block only unlocks a lock this thread holds.
        // Load and create run as one step across nodes, so two callers cannot both create the
        // dummy plan.
        lock.lock();
        try {
            TestPlan plan = loadDummyTestPlan(prj);
            if (plan == null) {
                plan = createDummyTestPlan(prj);
            }
            return AoSanitizer.sanitize(plan);
        } finally {
            lock.unlock();
        }
    }

    /*
     * Get Issues for DummyTestPlan
     */
    @Override
    public List<Issue> getIssuesforDummyTestPlan(Project prj, TestPlan plan) {
        if (prj == null) {
            throw new InvalidParameterException("prj");
        }

        if (plan == null) {
            throw new InvalidParameterException("plan");
        }

        // Filters only by project and plan and does not join ResultSummary, so unlike the
        // paginated variant, tests of deleted summaries are counted too.
        ResultSummaryTest[] tests = _ao.find(ResultSummaryTest.class,
                QueryHelper.select(ResultSummaryTest.class).where("PROJECT_ID = ? AND PLAN_ID = ?", prj.getId(),
                        plan.getID()));

        // Keyed by issue ID, so an issue with many result rows appears once. IDs with no issue are
        // not stored and are looked up again for each row.
        Map<Long, Issue> issues = new HashMap<Long, Issue>();
        for (ResultSummaryTest test : tests) {
            if (!issues.containsKey(test.getIssueId())) {
                Issue issue = _issueManager.getIssueObject(test.getIssueId());
                if (issue != null) {
                    issues.put(test.getIssueId(), issue);
                }
            }
        }

        Comparator<Issue> comp = new NumberAwareIssueComparator();
        List<Issue> issuesList = new ArrayList<Issue>(issues.values());
        Collections.sort(issuesList, comp);
        return issuesList;
    }

    /**
     * An empty name is what loadDummyTestPlan searches for. This plan gets no project tree root.
     * It is only called from getDummyTestPlan while the cluster lock is held.
     */
    private TestPlan createDummyTestPlan(Project prj) {
        if (prj == null) {
            throw new InvalidParameterException("prj");
        }

        TestPlan plan = _ao.create(TestPlan.class);
        plan.setProject(prj.getId());
        plan.setName("");
        plan.setNameLC("");
        plan.setDescription("");
        plan.setConfiguration(0);
        plan.save();

        return AoSanitizer.sanitize(plan);
    }

    private TestPlan loadDummyTestPlan(Project prj) {
        if (prj == null) {
            throw new InvalidParameterException("prj");
        }

        // Only the first match is returned if more than one empty-named plan exists. The DELETED
        // flag is not checked.
        TestPlan[] plans = _ao.find(
                TestPlan.class,
                QueryHelper.select(TestPlan.class).where("PROJECT = ? AND (NAME IS NULL OR NAME = '')", prj.getId())
                        .limit(1));
        return plans.length == 0 ? null : AoSanitizer.sanitize(plans[0]);
    }

    @Override
    public boolean checkName(String name, Project prj) {
        loggerHelper.start("checkName with no ID");
        loggerHelper.param(name, prj);
        // A null name is reported as taken.
        if (name == null) return true;
        List<TestPlan> list = new ArrayList<>();
        String nameToCheck = name.trim().toLowerCase();
        // The empty-name conditions keep the dummy plan from ever matching. Rows are collected
        // only so the method can test whether any exist.
        _ao.stream(TestPlan.class, QueryHelper.select(TestPlan.class).where("(NAME IS NOT NULL AND NAME != '') AND (NAME_LC IS NOT NULL AND NAME_LC != '') AND NAME_LC = ? AND PROJECT = ? AND (DELETED = ? OR DELETED IS NULL)", nameToCheck, prj.getId(), false), new EntityStreamCallback<TestPlan, Integer>() {
            @Override
            public void onRowRead(TestPlan testPlan) {
                list.add(testPlan);
            }
        });
        loggerHelper.end("checkName with no ID");
        return !list.isEmpty();
    }

    @Override
    public boolean checkName(String name, Project prj, long id) {
        loggerHelper.start("checkName with ID");
        loggerHelper.param(name, prj, id);
        List<TestPlan> list = new ArrayList<>();
        // name must not be null here, since it is trimmed without a check.
        String nameToCheck = name.trim().toLowerCase();
        // The plan with the given id is left out, so a plan never clashes with itself.
        _ao.stream(TestPlan.class, QueryHelper.select(TestPlan.class).where("(NAME IS NOT NULL AND NAME != '') AND (NAME_LC IS NOT NULL AND NAME_LC != '') AND NAME_LC = ? AND PROJECT = ? AND ID != ? AND (DELETED = ? OR DELETED IS NULL)", nameToCheck, prj.getId(), id, false), new EntityStreamCallback<TestPlan, Integer>() {
            @Override
            public void onRowRead(TestPlan testPlan) {
                list.add(testPlan);
            }
        });
        loggerHelper.end("checkName with ID");
        return !list.isEmpty();
    }

    /**
     * Can be used to check, if a testplan exists and is marked as deleted
     *
     * @param prj
     * @param planId
     * @return
     */
    @Override
    public boolean isPlanDeleted(Project prj, long planId) {
        if (prj == null) {
            throw new InvalidParameterException("prj");
        }

        // An unknown ID returns false, the same as a plan that exists and is not deleted.
        return _ao.count(TestPlan.class,
                QueryHelper.select(TestPlan.class).where("PROJECT = ? AND ID = ? AND DELETED = ?", prj.getId(),
                        planId, true)) > 0;
    }

    private List<TestPlan> filterPlans(List<TestPlan> plans, TestPlanFilter filter) {
        if (plans == null || plans.isEmpty()) {
            return AoSanitizer.sanitize(new ArrayList<>());
        }

        // filter.getFilter() must not be null, since isEmpty is called on it.
        if (filter == null || filter.getFilter().isEmpty()) {
            return AoSanitizer.sanitize(plans);
        }

        List<TestPlan> filteredPlans = new ArrayList<>();
        for (TestPlan plan : plans) {
            // NAME_LC is already lower case, so only the filter is lowered. Filter "Reg" therefore
            // matches a plan named "Regression Suite".
            if (plan.getNameLC().contains(filter.getFilter().toLowerCase())) {
                filteredPlans.add(plan);
            }
        }

        return AoSanitizer.sanitize(filteredPlans);
    }

    @Override
    public List<TestPlan> filterPlans(List<TestPlan> plans, ResultSummaryFilter filter) {
        // With hidePlans set, the result is empty whatever the plan name filter says.
        if (plans == null || plans.isEmpty() || (filter != null && filter.getHidePlans())) {
            return AoSanitizer.sanitize(new ArrayList<>());
        }

        if (filter == null || filter.getPlanName() == null || filter.getPlanName().isEmpty()) {
            return AoSanitizer.sanitize(plans);
        }

        List<TestPlan> filteredPlans = new ArrayList<>();
        for (TestPlan plan : plans) {
            // Case-insensitive substring match, the same as the private filterPlans but using the
            // plan name field of ResultSummaryFilter.
            if (plan.getNameLC().contains(filter.getPlanName().toLowerCase())) {
                filteredPlans.add(plan);
            }
        }

        return AoSanitizer.sanitize(filteredPlans);
    }

    @Override
    public List<Issue> filterSingles(List<Issue> issues, ResultSummaryFilter filter) {
        // hideSingles empties the result the same way hidePlans does in filterPlans.
        if (issues == null || issues.isEmpty() || (filter != null && filter.getHideSingles())) {
            return new ArrayList<>();
        }

        if (filter == null || filter.getIssueSummary() == null || filter.getIssueSummary().isEmpty()) {
            // With no summary filter, the given list itself is returned, not a copy.
            return issues;
        }

        List<Issue> filteredIssues = new ArrayList<>();
        for (Issue issue : issues) {
            // Both sides are lowered, so "login" matches the summary "Login fails".
            if (issue.getSummary().toLowerCase().contains(filter.getIssueSummary().toLowerCase())) {
                filteredIssues.add(issue);
            }
        }

        return filteredIssues;
    }

    @Override
    public List<TestPlan> limitPlans(List<TestPlan> plans, Integer page) {
        // A null page or a page below 1 means no paging, and the whole list is returned.
        if (page == null || page < 1) {
            return AoSanitizer.sanitize(plans);
        }

        // pages hold 5 plans each
        int fromIndex = (page - 1) * 5;
        // Page 2 gives indices 5 to 10, cut down to the list size.
        int toIndex = fromIndex + 5;

        if (toIndex > plans.size()) {
            toIndex = plans.size();
        }

        // A page past the end makes fromIndex larger than toIndex. With 7 plans, page 3 gives 10
        // and 7; subList throws, and an empty list is returned.
        try {
            return AoSanitizer.sanitize(plans.subList(fromIndex, toIndex));
        } catch (Exception e) {
            return AoSanitizer.sanitize(new ArrayList<>());
        }
    }

    @Override
    public Response validateTestPlanAndFolder(Project project, long testPlanId, ProjectTreeFolder sourceFolder, FolderCreateData folderCreateData,long folderId) {
        // Checks run in order and the first failure is returned. The dummy plan fails the first
        // check because its name is empty.
        TestPlan testPlan = getTestPlan(project, testPlanId);
        if(null == testPlan || testPlan.getDeleted() || StringUtils.isEmpty(testPlan.getName())){
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_not_found",testPlanId))).build();
        }
        // Rejects a folder name holding any of \ / : * ? " < > |. find() matches one such
        // character anywhere in the name.
        Pattern folderInvalidCharsPattern = Pattern.compile("[\\\\/:*?\"<>|]");
        if(folderInvalidCharsPattern.matcher(folderCreateData.name).find()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_folder_name"))).build();
        }
        if(sourceFolder.getType() != ProjectTreeService.TYPE.PLAN.getValue()){
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_for_test_plan",folderId))).build();
        }
        // The source folder's parent must exist and also be a plan folder.
        ProjectTreeFolder parentFolder = _projectTreeService.getFolder(project, sourceFolder.getParent());
        if (null == parentFolder) {
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_not_exist"))).build();
        }
        if(parentFolder.getType() != ProjectTreeService.TYPE.PLAN.getValue()){
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_for_test_plan",sourceFolder.getParent()))).build();
        }
        return null;
    }

    @Override
    public Response validateFolderPosition(FolderPositionData folderPositionData, Project project) {
        if(null == folderPositionData.folder){
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(i18nHelper.getText("com.landetra.testmanagement.rest.error.no_folder_for_folder"))).build();
        }
        if(null == folderPositionData.folder.id){
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(i18nHelper.getText("com.landetra.testmanagement.rest.error.null_folder_id"))).build();
        }
        // A positive ID of an existing folder must point to a plan folder. Any other ID is only
        // accepted when it equals the no-parent ID, meaning the top level.
        if(folderPositionData.folder.id > 0 && null != _projectTreeService.getFolder(project, folderPositionData.folder.id)){
            ProjectTreeFolder targetFolder = _projectTreeService.getFolder(project,folderPositionData.folder.id);
            if(targetFolder.getType() != ProjectTreeService.TYPE.PLAN.getValue()){
                return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_for_test_plan",folderPositionData.folder.id))).build();
            }
        } else if(folderPositionData.folder.id != _projectTreeService.getNoParentId()){
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_target_folder"))).build();
        }
        return null;
    }

    @Override
    public Response validateTargetFolder(Project project, ProjectTreeFolder targetFolder, ProjectTreeFolder sourceFolder) {
        if(null == targetFolder){
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(i18nHelper.getText("com.landetra.testmanagement.rest.error.invalid_target_folder"))).build();
        } else if(_projectTreeService.folderAncestryValidation(project, sourceFolder, targetFolder.getID(), ProjectTreeService.TYPE.PLAN)){
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(i18nHelper.getText("com.landetra.testmanagement.rest.error.parent_folder_invalid"))).build();
        }
        return null;
    }

    @Override
    public Response validateTestPlanAndSourceFolder(TestPlan testPlan, ProjectTreeFolder sourceFolder, long folderId, long testPlanId) {
        // Same plan check as validateTestPlanAndFolder, but for a plan the caller has already
        // loaded.
        if(null == testPlan || testPlan.getDeleted() || StringUtils.isEmpty(testPlan.getName())){
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(i18nHelper.getText("com.landetra.testmanagement.rest.error.plan_not_found",testPlanId))).build();
        }
        if(sourceFolder.getType() != ProjectTreeService.TYPE.PLAN.getValue()){
            return Response.status(Response.Status.BAD_REQUEST).entity(new ErrorMessage(i18nHelper.getText("com.landetra.testmanagement.rest.error.folder_id_for_test_plan",folderId))).build();
        }
        return null;
    }

    @Override
    public long validateAndUpdateFolderPosition(FolderPositionData folderPositionData, ProjectTreeFolder targetFolder, Project project) {
        // Returns the position to use. A missing or out-of-range position is replaced by the
        // number of plan child folders, which puts the folder last. With 3 children, position 7 or
        // 0 becomes 3, while 2 stays 2.
        List<ProjectTreeFolder> childrenFolders = _projectTreeService.getChildrenFolders(project, targetFolder, ProjectTreeService.TYPE.PLAN);
        if (shouldUpdatePosition(folderPositionData, childrenFolders)) {
            return childrenFolders.size();
        }
        return folderPositionData.position;
    }

    private boolean shouldUpdatePosition(FolderPositionData folderPositionData, List<ProjectTreeFolder> childrenFolders) {
        // The null test comes first so that || short-circuits before position is unboxed. The
        // valid range is 1 up to the child count.
        return null == folderPositionData.position || 1L > folderPositionData.position || folderPositionData.position > childrenFolders.size();
    }
}
