/*
 * Turns stored test steps into TestStepData objects.
 */
package com.landetra.testmanagement.model.service;

import com.landetra.testmanagement.model.ao.TestStep;
import com.landetra.testmanagement.model.objects.TestStepData;

import java.util.List;

public interface TestOperationService {
	TestStepData getTestStep(TestStep testStep);
	List<TestStepData> getTestSteps(List<TestStep> testSteps);
}
