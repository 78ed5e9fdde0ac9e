/*
 * Checks the testDefinitionFolder and testDefinitionPath query functions by parsing and running
 * real searches through the host's search service. A folder path begins with the project's name
 * and goes down through folder names. testDefinitionFolder matches only items filed directly in
 * the last folder, while testDefinitionPath also matches items in the folders below it. The second
 * case parses bad arguments and a null user, and compares the error messages with the localized
 * texts the functions use. Fixtures are built with the static helpers and the shared tree from
 * DefinitionTrees.
 */
package com.landetra.testmanagement.jql;

import static com.landetra.testmanagement.model.service.DefinitionTrees.CONTAINER;
import static com.landetra.testmanagement.model.service.DefinitionTrees.TREE;
import static com.landetra.testmanagement.model.service.DefinitionTrees.definition;
import static com.landetra.testmanagement.model.service.DefinitionTrees.newFolder;
import static com.landetra.testmanagement.model.service.DefinitionTrees.newTest;
import static com.landetra.testmanagement.model.service.DefinitionTrees.project;
import static com.landetra.testmanagement.model.service.DefinitionTrees.signIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.PagerFilter;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;

/** The query functions testDefinitionFolder and testDefinitionPath, as a user types them into the host's search. */
class DefinitionQueryFunctionsTest
{
    /**
     * Static because it comes from the static container that the DefinitionTrees helpers also
     * share.
     */
    private static final SearchService SEARCH = CONTAINER.getComponent(SearchService.class);

    private final Project demo = project("DEMO");

    private final ApplicationUser admin = signIn("admin");

    @Test
    void folderFunctionFindsTheFolderItemsAndPathFunctionTheWholeSubtree() throws Exception
    {
        ProjectTreeFolder top = newFolder(demo, "Query", null);
        ProjectTreeFolder login = newFolder(demo, "Login", top);
        Issue direct = newTest(demo, admin, "Direct");
        Issue nested = newTest(demo, admin, "Nested");
        Issue atRoot = newTest(demo, admin, "At the root");
        TREE.addItem(demo, top, direct.getId(), admin, definition());
        TREE.addItem(demo, login, nested.getId(), admin, definition());
        TREE.addItem(demo, null, atRoot.getId(), admin, definition());
        // Paths start at the project's display name; the queries below expect the DEMO project to
        // be named Demo Project.
        String path = "Demo Project/" + top.getName();

        assertEquals(Set.of(direct.getKey()), keys("issue in testDefinitionFolder(\"" + path + "\")"));
        assertEquals(Set.of(direct.getKey(), nested.getKey()), keys("issue in testDefinitionPath(\"" + path + "\")"));
        // In the JQL, "\\\\" becomes an escaped single backslash, so this path has a leading
        // slash, a lower-case project name, an upper-case folder name, backslash separators and a
        // padded last segment, and still finds the Login folder.
        assertEquals(Set.of(nested.getKey()), keys("issue in testDefinitionFolder(\"/demo project\\\\" + top.getName().toUpperCase() + "\\\\ login \")"));
        assertEquals(Set.of(nested.getKey()), keys("issue in testDefinitionPath(\"" + path + "\") AND summary ~ Nested"));
        // A path of just the project names the tree root: atRoot was filed there, while direct
        // sits inside the Query folder and so does not match.
        Set<String> rootItems = keys("issue in testDefinitionFolder(\"Demo Project\")");
        assertTrue(rootItems.contains(atRoot.getKey()));
        assertFalse(rootItems.contains(direct.getKey()));
        // containsAll rather than equality, because the tree and project are reached through
        // static fields that other cases fill too.
        assertTrue(keys("issue in testDefinitionPath(\"Demo Project\")").containsAll(List.of(direct.getKey(), nested.getKey(), atRoot.getKey())));
    }

    @Test
    void aPathWithoutSuchAProjectOrFolderOrAnAnonymousSearcherIsASearchError()
    {
        I18nHelper i18n = CONTAINER.getComponent(I18nHelper.class);

        assertEquals(Set.of(i18n.getText("com.landetra.testmanagement.jql.invalid.folder")),
                errors(admin, "issue in testDefinitionFolder(\"Demo Project/No such folder\")"));
        assertEquals(Set.of(i18n.getText("com.landetra.testmanagement.jql.invalid.projectname")),
                errors(admin, "issue in testDefinitionPath(\"No such project/Login\")"));
        // testDefinitionPath takes the whole path as one string, so a second argument is refused.
        assertEquals(Set.of(i18n.getText("com.landetra.testmanagement.jql.invalid.path")),
                errors(admin, "issue in testDefinitionPath(\"Demo Project\", \"Login\")"));
        // A null user stands for an anonymous searcher and gets the access permission message.
        assertEquals(Set.of(i18n.getText("com.landetra.testmanagement.jql.invalid.acccesspermission")),
                errors(null, "issue in testDefinitionPath(\"Demo Project\")"));
    }

    /**
     * Asserts that the query parses with no errors for admin, runs it with no paging limit, and
     * collects the keys in a sorted set so result order does not matter.
     */
    private Set<String> keys(String jql) throws Exception
    {
        SearchService.ParseResult parsed = SEARCH.parseQuery(admin, jql);
        assertEquals(Set.of(), errors(admin, jql));
        return SEARCH.search(admin, parsed.getQuery(), PagerFilter.getUnlimitedFilter()).getResults().stream().map(Issue::getKey)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Only parses the query and never runs it, so the function's validation during parsing is what
     * produces these messages.
     */
    private static Set<String> errors(ApplicationUser user, String jql)
    {
        return new TreeSet<>(SEARCH.parseQuery(user, jql).getErrors().getErrorMessages());
    }
}
