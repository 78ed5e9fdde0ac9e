/*
 * Drives TestStepService, the step and attachment servlets and the attachment service against one
 * host started once for the class. It checks how the steps of a test are stored, ordered, named,
 * looked up and tied to attachments. Most tests create their own test issue in the DEMO project
 * through DefinitionTestFixture and read steps back as name:position strings. Servlet checks go
 * through ServletHandlers.post, which names the servlet's request-parsing method and its handler
 * method. A refused request comes back without a JSON body, so a refusal shows up as a
 * JSONException.
 */
package com.landetra.testmanagement.model.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.TestStep;
import com.landetra.testmanagement.model.enums.AttachmentType;
import com.landetra.testmanagement.model.objects.TestStepData;
import com.landetra.testmanagement.servlets.AttachmentServlet;
import com.landetra.testmanagement.servlets.ServletHandlers;
import com.landetra.testmanagement.servlets.TestStepServlet;
import com.landetra.testmanagement.util.AttachmentUtil;
import com.landetra.testmanagement.util.ConverterHelper;
import com.landetra.testmanagement.util.EnumConstants.Result;

import standin.StandInHost;
import standin.host.PluginContainer;

/**
 * The test steps of a test as the step servlet and the step resources change them: create, edit,
 * reorder and delete, the name rules, the lookup the import matches with, and the step's
 * attachments.
 */
class TestStepServiceImplTest
{
    private static PluginContainer container;

    private static ApplicationUser admin;

    private static Project project;

    private static TestStepService steps;

    /**
     * Runs once for the class, so the container, the signed-in admin, the DEMO project and the
     * step service are shared by every test; tests keep apart by working on fresh issues rather
     * than by resetting the store.
     */
    @BeforeAll
    static void startHost()
    {
        container = StandInHost.forTests();
        admin = container.signIn("admin", "admin");
        project = container.getComponent(ProjectManager.class).getProjectObjByKey("DEMO");
        steps = container.getComponent(TestStepService.class);
    }

    @Test
    void stepsAreCreatedEditedReorderedAndDeleted()
    {
        MutableIssue test = createTest("Steps job");
        // Four steps go in at positions 1 to 4 in creation order: Open, Log in, Search, Log out.
        steps.createTestStep(test, "Open", "Open the page", "The page shows");
        TestStep login = steps.createTestStep(test, "Log in", "", "");
        TestStep search = steps.createTestStep(test, "Search", "", "");
        steps.createTestStep(test, "Log out", "", "");

        steps.modifyTestStep(login.getID(), "Sign in", "Enter the password", "Signed in");
        // Moving the renamed step to position 4, the last slot, gives Open, Search, Log out, Sign
        // in.
        assertTrue(steps.moveTestStep(test, login.getID(), 4));
        // Deleting Search at position 2 closes the gap, moving each later step down by one.
        steps.deleteTestStep(project, test, search.getID());

        // Hence Open:1, Log out:2, Sign in:3, and the step count of 3 agrees with the list length.
        assertEquals(List.of("Open:1", "Log out:2", "Sign in:3"), namesAndPositions(steps.getTestSteps(test)));
        assertEquals("Enter the password", steps.getTestStep(login.getID()).getDescription());
        assertEquals(3, steps.getTestStepAmount(test));
        // TestOperationService turns the stored steps into TestStepData in the same order, so
        // index 2 is the renamed step with its edited expected result.
        List<TestStepData> data = container.getComponent(TestOperationService.class).getTestSteps(steps.getTestSteps(test));
        assertEquals("The page shows", data.get(0).expectedResult);
        assertEquals("Signed in", data.get(2).expectedResult);
        // A deleted id no longer resolves, and the lookup answers null rather than throwing.
        assertNull(steps.getTestStep(search.getID()));
    }

    @Test
    void stepServletAnswersAnEditWithTheStepAsStored() throws Exception
    {
        TestStep step = steps.getTestSteps(new PlanJobs().test("Edited step", "Old name")).get(0);
        // The body carries the project id, the step id and the three new texts; the reply's fields
        // are compared, not the request's, to show what the handler kept.
        JSONObject reply = ServletHandlers.post(container.createModule(TestStepServlet.class), "getRequestEditStepData", "handleEditStep", admin,
                new JSONObject().put("projectId", project.getId()).put("testStepId", step.getID()).put("testStepName", "New name")
                        .put("testStepDescription", "New action").put("testStepExpectedResult", "New result"));
        assertEquals(List.of("New name", "New action", "New result"),
                List.of(reply.getString("testStepName"), reply.getString("testStepDescription"), reply.getString("testStepExpectedResult")));
    }

    @Test
    void stepServletCopiesStepsOnlyToAnIssueOfTheRequestsProject() throws Exception
    {
        TestStep step = steps.getTestSteps(new PlanJobs().test("Copied step", "Copied")).get(0);
        // The copy target lives in SEC while the request names DEMO's project id, so the handler
        // refuses the copy.
        MutableIssue otherProjectsTest = DefinitionTestFixture.createTest(container, container.getComponent(ProjectManager.class).getProjectObjByKey("SEC"), admin,
                "Other project's test");

        // refused with a bad request, which has no JSON body
        assertThrows(JSONException.class, () -> ServletHandlers.post(container.createModule(TestStepServlet.class), "getRequestStepCopyFromData",
                "handleCopyFromSteps", admin, new JSONObject().put("projectId", project.getId()).put("issueKey", otherProjectsTest.getKey())
                        .put("testStepIds", new JSONArray().put(step.getID()))));
        // No step reached the other project's test, so the refusal came before any copy was made.
        assertTrue(steps.getTestSteps(otherProjectsTest).isEmpty());
    }

    @Test
    void moveTakesOneBasedPositionsAndSendsOutOfRangeToTheEnd()
    {
        MutableIssue test = createTest("Step moves");
        TestStep a = steps.createTestStep(test, "A", "", "");
        steps.createTestStep(test, "B", "", "");
        steps.createTestStep(test, "C", "", "");
        TestStep d = steps.createTestStep(test, "D", "", "");

        // Position 0 is rejected: the call returns false and the order stays A, B, C, D.
        assertFalse(steps.moveTestStep(test, a.getID(), 0));
        // Positions are one-based, so D moved to 2 lands right after A, giving A, D, B, C.
        assertTrue(steps.moveTestStep(test, d.getID(), 2));
        assertEquals(List.of("A:1", "D:2", "B:3", "C:4"), namesAndPositions(steps.getTestSteps(test)));
        // 99 is past the last position, so A goes to the end, giving D, B, C, A.
        assertTrue(steps.moveTestStep(test, a.getID(), 99));
        // A negative position is also sent to the end rather than refused, giving B, C, A, D.
        assertTrue(steps.moveTestStep(test, d.getID(), -1));
        assertEquals(List.of("B:1", "C:2", "A:3", "D:4"), namesAndPositions(steps.getTestSteps(test)));
    }

    @Test
    void pagesHoldFiveStepsAndNoPageGivesAll()
    {
        MutableIssue test = createTest("Step pages");
        // Seven steps make one full page of five and a second page of two.
        for (int i = 1; i <= 7; i++)
        {
            steps.createTestStep(test, "Step " + i, "", "");
        }
        // Page 2 starts at the sixth step, so pages count from 1 and the steps keep their stored
        // positions.
        assertEquals(List.of("Step 6:6", "Step 7:7"), namesAndPositions(steps.getTestSteps(test, 2)));
        // Page 0 turns paging off and returns every step.
        assertEquals(7, steps.getTestSteps(test, 0).size());
    }

    @Test
    void nameRulesRejectEmptyTooLongAndDuplicateNamesButNotTheStepsOwn()
    {
        MutableIssue test = createTest("Step names");
        TestStep step = steps.createTestStep(test, "Check Total", "", "");
        long issueId = test.getId();

        // A name of only spaces counts as empty, so names are trimmed before the check; the
        // trailing null means no existing step is being edited.
        assertEquals(Result.ERROR_EMPTY, steps.checkContentDataForErrors("  ", "", "", issueId, null));
        // 250 characters is the longest name allowed, and 251 is rejected.
        assertEquals(Result.ERROR_NAME_LENGTH, steps.checkContentDataForErrors("x".repeat(251), "", "", issueId, null));
        assertEquals(Result.SUCCESS, steps.checkContentDataForErrors("x".repeat(250), "", "", issueId, null));
        // Duplicates are found after trimming and without regard to case, so the padded lower-case
        // name clashes with Check Total.
        assertEquals(Result.ERROR_NAME_EXISTS, steps.checkContentDataForErrors(" check total ", "", "", issueId, null));
        // Passing the step's own id leaves that step out of the duplicate check, so a step may be
        // renamed to a case variant of its own name.
        assertEquals(Result.SUCCESS, steps.checkContentDataForErrors("CHECK TOTAL", "", "", issueId, step.getID()));
        // Names need only be unique within one test, so the same name on another test passes.
        assertEquals(Result.SUCCESS, steps.checkContentDataForErrors("Check Total", "", "", createTest("Other").getId(), null));
        // checkTestStepName returns the clashing step itself, again matched without regard to
        // case.
        assertEquals(step, steps.checkTestStepName("check total", issueId));
    }

    @Test
    void lookupByTextsTreatsNullAndEmptyAlike()
    {
        MutableIssue test = createTest("Step lookup");
        TestStep bare = steps.createTestStep(test, "Bare", "", "");
        TestStep full = steps.createTestStep(test, "Full", "Do it", "Done");
        TestStep resultOnly = steps.createTestStep(test, "Result only", "", "Done");

        // A null description and a null expected result match a step stored with empty texts.
        assertEquals(bare, steps.getTestStep(test, "Bare", null, null));
        assertEquals(full, steps.getTestStep(test, "Full", "Do it", "Done"));
        assertEquals(resultOnly, steps.getTestStep(test, "Result only", "", "Done"));
        // All three texts must match, so an empty expected result does not match Done.
        assertNull(steps.getTestStep(test, "Full", "Do it", ""));
        // An extra expected result fails the match just as a missing one does.
        assertNull(steps.getTestStep(test, "Bare", "", "Done"));
    }

    @Test
    void attachmentsUploadedBeforeTheStepExistsMoveToItAndGoWithIt() throws Exception
    {
        AttachmentService attachments = container.getComponent(AttachmentService.class);
        // nanoTime keeps the temporary id, and so its folder, new on every run against the shared
        // host.
        String temporaryId = "tmp" + System.nanoTime();
        File temporaryFolder = new File(AttachmentUtil.getFilePath(project.getKey(), temporaryId, AttachmentType.TEST_STEP));
        // mkdirs returns false if the folder already exists, so this also proves the folder is
        // fresh.
        assertTrue(temporaryFolder.mkdirs());
        Files.writeString(new File(temporaryFolder, "f1.png").toPath(), "image");
        // Records the upload under the temporary id: shown name Screen.png, stored file f1.png,
        // and size 5, matching the five bytes written.
        attachments.add(project.getKey(), temporaryId, AttachmentType.TEST_STEP, "Screen.png", "f1.png", 5, "image/png", admin);
        MutableIssue test = createTest("Step attachments");
        // Wiki image markup that points at the temporary folder; it is placed in both the
        // description and the expected result so that both fields get rewritten.
        String reference = "!" + project.getKey() + "/test_step/" + temporaryId + "/Screen.png!";
        TestStep step = steps.createTestStep(test, "Look", "See " + reference, reference);

        // as the step servlet does after creating a step
        assertTrue(attachments.updateTemporaryAttachments(project.getKey(), temporaryId, step.getID(), AttachmentType.TEST_STEP));
        assertTrue(AttachmentUtil.renameTempDirectory(project.getKey(), temporaryId, step.getID(), AttachmentType.TEST_STEP));
        steps.updateTempTestStepWikiFields(project, temporaryId, step.getID());

        String stepReference = "!" + project.getKey() + "/test_step/" + step.getID() + "/Screen.png!";
        // The reference now names the step id in place of the temporary id.
        assertEquals("See " + stepReference, steps.getTestStep(step.getID()).getDescription());
        assertEquals(stepReference, steps.getTestStep(step.getID()).getExpectedResult());
        File stepFolder = new File(AttachmentUtil.getFilePath(project.getKey(), String.valueOf(step.getID()), AttachmentType.TEST_STEP));
        // The stored file keeps its name f1.png inside the renamed folder.
        assertTrue(new File(stepFolder, "f1.png").isFile());
        TestStepData data = container.getComponent(ConverterHelper.class).convertTestStepAoToJson(project, step, admin);
        // The converter lists the attachment by its shown name, not by its stored file name.
        assertEquals("Screen.png", data.attachments.get(0).getFilename());

        steps.deleteTestStep(project, test, step.getID());
        // Deleting the step removes its attachment folder from disk as well.
        assertFalse(stepFolder.exists());
    }

    @Test
    void attachmentServletDeletesNothingInAProjectTheUserCannotBrowse() throws Exception
    {
        Project secured = container.getComponent(ProjectManager.class).getProjectObjByKey("SEC");
        // Adds SEC to the permission service's projects before the developer asks for the delete.
        container.getComponent(PermissionAccessService.class).addProject(secured.getId());
        AttachmentService attachments = container.getComponent(AttachmentService.class);
        // The attachment id is a made-up string, so no step is needed for the delete to find
        // something.
        String stepId = "secured" + System.nanoTime();
        attachments.add(secured.getKey(), stepId, AttachmentType.TEST_STEP, "Secret.png", "secret.png", 5, "image/png", admin);

        // refused with a bad request, which has no JSON body
        assertThrows(JSONException.class, () -> ServletHandlers.post(container.createModule(AttachmentServlet.class), "getRequestDataDeleteAttachment",
                "handleDeleteAttachment", container.signIn("developer", "developer"), new JSONObject().put("prjKey", secured.getKey())
                        .put("attachmentId", stepId).put("attachmentTypeInt", 1).put("uuids", new JSONArray().put("secret.png"))));
        // The one attachment is still listed, so the refusal came before anything was removed.
        assertEquals(1, attachments.get(secured.getKey(), stepId, AttachmentType.TEST_STEP).size());
    }

    private static MutableIssue createTest(String summary)
    {
        return DefinitionTestFixture.createTest(container, project, admin, summary);
    }

    private static List<String> namesAndPositions(List<TestStep> list)
    {
        // Renders each step as name:position so that both order and numbering are checked in one
        // comparison.
        return list.stream().map(step -> step.getName() + ":" + step.getStepPosition()).collect(Collectors.toList());
    }
}
