/*
 * Stores and queries Active Objects test steps that belong to a Jira issue. Each step keeps a
 * one-based position within its issue and a trimmed, lowercased copy of its name for
 * case-insensitive checks. Create, delete and move all read the steps through getTestSteps, which
 * orders them by STEP_POSITION. Creating appends after the highest position, deleting shifts later
 * steps down by one, and moving rotates the ordered list and renumbers it. Name checks and the
 * content validation compare NAME_LC with the trimmed, lowercased input, and entities pass through
 * sanitize before they are returned.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.landetra.testmanagement.model.ao.TestStep;
import com.landetra.testmanagement.model.enums.AttachmentType;
import com.landetra.testmanagement.util.AttachmentUtil;
import com.landetra.testmanagement.util.EnumConstants;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.QueryHelper;
import com.landetra.testmanagement.util.ServiceConstants;
import com.google.common.collect.Lists;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.java.ao.EntityStreamCallback;

import org.apache.commons.lang3.StringUtils;

import static com.landetra.testmanagement.util.AoSanitizer.sanitize;

@SuppressWarnings("unchecked")
public class TestStepServiceImpl implements TestStepService {
    /**
     * Active Objects handle used for every create, find, count, stream and delete in this class.
     */
    private final ActiveObjects ao;
    private final LoggerHelper _loggerHelper;
    
	public TestStepServiceImpl(ActiveObjects ao) {
		this.ao = ao;
        _loggerHelper = new LoggerHelper(TestStepServiceImpl.class);
	}
	
	@Override
	public TestStep createTestStep(Issue issueParent, String name, String description, String expectedResult) {
		if(issueParent == null) {
			throw new InvalidParameterException("issue");
		}
		
		if(name == null) {
			throw new InvalidParameterException("name");
		}
		
		if(description == null) {
			throw new InvalidParameterException("description");
		}
				
		final TestStep testStep = ao.create(TestStep.class);
        testStep.setName(name);
        // The trimmed lowercase name is what checkName and checkTestStepName compare against, so
        // it has to be set together with the name.
        testStep.setNameLC(name.trim().toLowerCase());
        testStep.setIssueId(issueParent.getId());
        testStep.setDescription(description);
        testStep.setExpectedResult(expectedResult);
        // The new step goes after the highest existing position, so steps at 1, 2 and 3 give the
        // new step 4, and an issue with no steps gives 1. The expected result may be null here,
        // unlike the name and description.
        testStep.setStepPosition(getMaxPosition(issueParent) + 1);
        
        testStep.save();
		
		return sanitize(testStep);
	}

	@Override
	public List<TestStep> getTestSteps(Issue issue) {
		// A null issue yields an empty list rather than an exception, unlike the paged overload.
		if(issue == null) {
			return new ArrayList<>();
		}
		
		return sanitize(Lists.newArrayList(ao.find(TestStep.class, 
				QueryHelper.select(TestStep.class)
				.where("ISSUE_ID = ?", issue.getId())
                .order("STEP_POSITION") 
				))
				);
	}
	
	// pagination, five steps per page
	@Override
	public List<TestStep> getTestSteps(Issue issue, Integer page) {
	  if(issue == null) {
	  	throw new InvalidParameterException("issue");
    }
    
    // A null page or a page below 1 falls back to the full, unpaged list.
    if(page == null || page < 1) {
      return sanitize(getTestSteps(issue));
    }
	  	  
	  // The offset skips whole pages: page 3 skips (3 - 1) * PAGE_SIZE_TESTSTEP rows, and a page
	  // past the last step yields an empty list.
	  return sanitize(Lists.newArrayList(ao.find(TestStep.class, 
				QueryHelper.select(TestStep.class)
				.where("ISSUE_ID = ?", issue.getId())
        .order("STEP_POSITION")
        .limit(ServiceConstants.PAGE_SIZE_TESTSTEP)
        .offset((page - 1) * ServiceConstants.PAGE_SIZE_TESTSTEP)
				))
				);
  }
	
	@Override
	public TestStep getTestStep(Issue issue, String name, String description, String expectedResult) {
		_loggerHelper.start("getTestStep");
		_loggerHelper.param(issue, name, description, expectedResult);
		if (issue == null) {
			return null;
		}
		
		List<TestStep> testSteps = new ArrayList<>();
		try {
			// One of four queries is chosen by which optional fields are filled, with null and
			// empty treated alike. A blank field must match a stored null or empty column, and a
			// filled field must match exactly. For example, name "Login", description "" and
			// expected result "OK" take the third branch and match only steps with an empty
			// description and expected result "OK".
			if((null == description || description.isEmpty()) && (null == expectedResult || expectedResult.isEmpty())) {
				_loggerHelper.debug("Condition 1");
				testSteps = Lists.newArrayList(ao.find(TestStep.class, 
						QueryHelper.select(TestStep.class)
						.where("(NAME IS NOT NULL AND NAME <> '') AND ISSUE_ID = ? AND NAME = ? AND (DESCRIPTION IS NULL OR DESCRIPTION = '') AND (EXPECTED_RESULT IS NULL OR EXPECTED_RESULT = '')", 
								issue.getId(), name)
						.order("STEP_POSITION")
						));
			}
			else if((null != description && !description.isEmpty()) && (null == expectedResult || expectedResult.isEmpty())) {
				_loggerHelper.debug("Condition 2");
				testSteps = Lists.newArrayList(ao.find(TestStep.class, 
						QueryHelper.select(TestStep.class)
						.where("(NAME IS NOT NULL AND NAME <> '') AND (DESCRIPTION IS NOT NULL AND DESCRIPTION <> '') AND ISSUE_ID = ? AND NAME = ? AND DESCRIPTION = ? AND (EXPECTED_RESULT IS NULL OR EXPECTED_RESULT = '')", 
								issue.getId(), name, description)
						.order("STEP_POSITION")
						));
			}
			else if((null == description || description.isEmpty()) && (null != expectedResult)){
				_loggerHelper.debug("Condition 3");
				testSteps = Lists.newArrayList(ao.find(TestStep.class, 
						QueryHelper.select(TestStep.class)
						.where("(NAME IS NOT NULL AND NAME <> '') AND (EXPECTED_RESULT IS NOT NULL AND EXPECTED_RESULT <> '') AND ISSUE_ID = ? AND NAME = ? AND (DESCRIPTION IS NULL OR DESCRIPTION = '') AND EXPECTED_RESULT = ?", 
								issue.getId(), name, expectedResult)
						.order("STEP_POSITION")
						));
			}
			else {
				_loggerHelper.debug("Condition 4");
				testSteps = Lists.newArrayList(ao.find(TestStep.class, 
						QueryHelper.select(TestStep.class)
						.where("(NAME IS NOT NULL AND NAME <> '') AND (DESCRIPTION IS NOT NULL AND DESCRIPTION <> '') AND (EXPECTED_RESULT IS NOT NULL AND EXPECTED_RESULT <> '') AND ISSUE_ID = ? AND NAME = ? AND DESCRIPTION = ? AND EXPECTED_RESULT = ?", 
								issue.getId(), name ,description ,expectedResult)
						.order("STEP_POSITION")
						));
			}
		_loggerHelper.debug("testSteps size: " + testSteps.size());
		} catch(Exception ex) {
			_loggerHelper.error(ex);
			throw ex;
		}
		
		// Several steps can match; the one with the lowest STEP_POSITION is returned.
		if(!testSteps.isEmpty()) {
			return sanitize(testSteps.get(0));
		}
		
		_loggerHelper.end("getTestStep");
		return null;
	}
  
  @Override
  public int getTestStepAmount(Issue issue) {
    if(issue == null) {
      throw new InvalidParameterException("issue");
    }
		// Counts all steps of the issue; a null issue throws rather than giving zero.
		return ao.count(TestStep.class, 
				QueryHelper.select(TestStep.class)
				.where("ISSUE_ID = ?", issue.getId())
       );
	}

	@Override
	public TestStep updateTempTestStepWikiFields(final Project prj, final String tempTestStepId, final long newStepId){
		// Rewrites links to a temporary step id in the description and expected result so they use
		// the step's stored id. With project key "PRJ" and step 42, "PRJ/test_step/tmp1" becomes
		// "PRJ/test_step/42". Every occurrence is replaced, and null or empty fields are left as
		// they are.
		_loggerHelper.start("updateTempTestStepWikiFields");
		_loggerHelper.param(prj, tempTestStepId, newStepId);
		if ( null == prj ){
			throw new InvalidParameterException("prj");
		}
		
		// The id is narrowed to int for the Active Objects lookup, and an unknown id raises
		// InvalidParameterException.
		final TestStep testStep = ao.get(TestStep.class, (int)newStepId);
		if ( null == testStep ){
			throw new InvalidParameterException("testStep");
		}
		
		final String testStepDesc = testStep.getDescription();
		if ( StringUtils.isEmpty(testStepDesc) == false ){
			testStep.setDescription(testStepDesc.replace(prj.getKey() + "/test_step/" + tempTestStepId, 
                                                   prj.getKey() + "/test_step/" + testStep.getID()));
		}
		
		final String testStepExpectedRes = testStep.getExpectedResult();
		if ( StringUtils.isEmpty(testStepExpectedRes) == false ){
			testStep.setExpectedResult(testStepExpectedRes.replace(prj.getKey() + "/test_step/" + tempTestStepId, 
                                                        prj.getKey() + "/test_step/" + testStep.getID()));
		}
		
		testStep.save();
		
		_loggerHelper.end("updateTempTestStepWikiFields");
		return sanitize(testStep);
	}
	
	@Override
	public void deleteTestStep(Project project, Issue parentIssue, long testStepId) {
		// Walks the steps in position order, and each step after the deleted one moves up one
		// place. Deleting position 2 of 4 turns positions 3 and 4 into 2 and 3. The step's
		// attachment directory under the project key is removed before its row, and if no step has
		// the id, nothing changes.
		List<TestStep> testSteps = getTestSteps(parentIssue);
		boolean moveSteps = false;
		
		for(TestStep step : testSteps) {
			if(step.getID() == testStepId) {
				moveSteps = true;
				AttachmentUtil.deleteDirectory(project.getKey(), String.valueOf(step.getID()), AttachmentType.TEST_STEP);
				ao.delete(step);
			}
			else if(moveSteps){
				step.setStepPosition(step.getStepPosition() - 1);
				step.save();
			}
		}
	}

	@Override
	public void modifyTestStep(long testStepId, String name, String description, String expectedResult) {
		// The step is looked up by id. The name must be non-null because its trimmed lowercase
		// form is stored as well.
		TestStep testStep = getTestStep(testStepId);
		
		testStep.setName(name);
		testStep.setNameLC(name.trim().toLowerCase());
		testStep.setDescription(description);
		testStep.setExpectedResult(expectedResult);
		
		testStep.save();
	}

	@Override
	public Boolean moveTestStep(Issue parentIssue, long testStepId, int newPosition) {
		// newPosition is one-based. Values above the step count or below zero are clamped to the
		// last position, while zero is not clamped and leads to returning false.
		List<TestStep> testSteps = getTestSteps(parentIssue);
		TestStep testStep = getTestStep(testStepId);
		
		if((newPosition > testSteps.size()) || (newPosition < 0)) {
			newPosition = testSteps.size();
		}
		
		if((newPosition > 0) && (newPosition <= testSteps.size())) { 
			//Rotate part of list, that is going to be moved
			if(testStep.getStepPosition() < newPosition) {
				testSteps.subList((int)(testStep.getStepPosition() - 1), newPosition);
				Collections.rotate(testSteps.subList((int)(testStep.getStepPosition() - 1), newPosition), -1);
			}
			
			// Moving a step up rotates the sublist from newPosition - 1 through its current index
			// right by one. Moving position 4 to 2 in A,B,C,D gives A,D,B,C.
			if(testStep.getStepPosition() > newPosition) {
				testSteps.subList(newPosition - 1, (int)testStep.getStepPosition());
				Collections.rotate(testSteps.subList(newPosition - 1, (int)testStep.getStepPosition()), 1);
			}
			
			// Every step is renumbered from its index in the rotated list, so positions end up as
			// 1 to n with no gaps.
			for(TestStep step: testSteps) {
				step.setStepPosition(testSteps.indexOf(step) + 1);
				step.save();
			}
			
			return true;
		}
		else
			return false;
	}
	
	@Override
	public TestStep getTestStep(long testStepId) {
		// Returns null when no step has the id.
		ArrayList<TestStep> testSteps = Lists.newArrayList(ao.find(TestStep.class,
				QueryHelper.select(TestStep.class)
				.where("ID = ?", testStepId)));
		if(!testSteps.isEmpty()) {
			return sanitize(testSteps.get(0));
		}
		
		return null;
	}
	
    @Override
    public TestStep checkTestStepName (String name, long issueId) {
        // Returns the first step of the issue whose stored lowercase name equals the trimmed,
        // lowercased input, or null if there is none. Rows are collected through a streaming
        // callback.
        final List<TestStep> list = new ArrayList<>();

        final String nameToCheck = name.trim().toLowerCase();
        ao.stream(TestStep.class, QueryHelper.select(TestStep.class).where("NAME_LC = ? AND ISSUE_ID = ?", nameToCheck, issueId),
        	new EntityStreamCallback<TestStep, Integer>() {
        		@Override
                public void onRowRead(TestStep testStep) {
        			list.add(testStep);
                }
            }
        );
        if (!list.isEmpty()) {
            return sanitize(list.get(0));
        }
        else {
            return null;
        }
    }
    
    @Override
    public Boolean checkName(String name, long issueId) {
        // Uses the same match as checkTestStepName but only reports whether any step matches.
        final List<TestStep> list = new ArrayList<>();

        final String nameToCheck = name.trim().toLowerCase();
        ao.stream(TestStep.class, QueryHelper.select(TestStep.class).where("NAME_LC = ? AND ISSUE_ID = ?", nameToCheck, issueId),
        	new EntityStreamCallback<TestStep, Integer>() {
        		@Override
                public void onRowRead(TestStep testStep) {
        			list.add(testStep);
                }
            }
        );
        if (!list.isEmpty()) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public Boolean checkName(String name, long issueId, long excludedStepId) {
        // Leaves out one step id, so a step being edited does not count as a duplicate of itself.
        final List<TestStep> list = new ArrayList<>();

        final String nameToCheck = name.trim().toLowerCase();
        ao.stream(TestStep.class, QueryHelper.select(TestStep.class).where("NAME_LC = ? AND ISSUE_ID = ? AND ID != ?", nameToCheck, issueId, excludedStepId),
        	new EntityStreamCallback<TestStep, Integer>() {
        		@Override
                public void onRowRead(TestStep testStep) {
        			list.add(testStep);
                }
            }
        );
        
        if (!list.isEmpty()) {
            return true;
        }
        else {
            return false;
        }
    }
    
    @Override
	public EnumConstants.Result checkContentDataForErrors(String testStepName, String testStepDescription, String expectedResult, long issueId, Integer stepId) {
		// Checks run in order and the first failure wins: a blank name, then a name longer than
		// NAME_LENGTH_MAX, then a duplicate name in the issue. A null stepId means a new step, so
		// any match counts; otherwise that step itself is excluded.
		if (testStepName == null || testStepName.trim().isEmpty()) {
			return EnumConstants.Result.ERROR_EMPTY;
		}

        // The length is measured on the untrimmed name, so leading and trailing spaces count
        // toward the limit.
        if (testStepName.length() > ServiceConstants.NAME_LENGTH_MAX) {
            return EnumConstants.Result.ERROR_NAME_LENGTH;
        }
        //check name exists, if yes => name duplicated error
        if (stepId == null && checkName(testStepName, issueId)) {
          return EnumConstants.Result.ERROR_NAME_EXISTS;
        }
        else if (stepId != null && checkName(testStepName, issueId, stepId)) {
          return EnumConstants.Result.ERROR_NAME_EXISTS;
        }
        
		return EnumConstants.Result.SUCCESS;
	}

   /**
    * Scans every step of the issue for the largest position, returning 0 when there are none;
    * createTestStep adds one to this.
    */
   private long getMaxPosition(Issue issue) {
       List<TestStep> testSteps = getTestSteps(issue);
       long pos = 0;
       for (TestStep step : testSteps) {
           if(step.getStepPosition() > pos) {
               pos = step.getStepPosition();
           }
       }       
       return pos;
   }
}
