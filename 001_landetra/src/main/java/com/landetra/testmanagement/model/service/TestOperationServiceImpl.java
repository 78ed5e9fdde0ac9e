/*
 * Copies the name, description and expected result of stored test steps into TestStepData objects,
 * one at a time or for a whole list.
 */
package com.landetra.testmanagement.model.service;

import com.landetra.testmanagement.model.ao.TestStep;
import com.landetra.testmanagement.model.objects.TestStepData;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class TestOperationServiceImpl implements TestOperationService {

	@Override
	public TestStepData getTestStep(TestStep testStep) {
		// A null step is refused; in getTestSteps a null element in the list therefore throws part
		// way through.
		if (testStep == null)
			throw new InvalidParameterException("testStep");
		TestStepData result = new TestStepData();
		result.name = testStep.getName();
		result.description = testStep.getDescription();
		result.expectedResult = testStep.getExpectedResult();

		return result;
	}

	@Override
	public List<TestStepData> getTestSteps(List<TestStep> testSteps) {
		if (testSteps == null)
			throw new InvalidParameterException("testSteps");

		List<TestStepData> result = new ArrayList<TestStepData>();

		// The output keeps the input order, one TestStepData per step.
		for (TestStep testStep : testSteps) {
			result.add(getTestStep(testStep));
		}

		return result;
	}

}
