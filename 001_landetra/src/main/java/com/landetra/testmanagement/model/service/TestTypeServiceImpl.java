/*
 * Implements the test type operations directly on Active Objects, looking entities up by ID and
 * passing each result through sanitize. Update and delete go through getTestType, so with an
 * unknown id they skip the change and pass null to sanitize.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.landetra.testmanagement.model.ao.TestType;
import com.landetra.testmanagement.util.QueryHelper;
import com.google.common.collect.Lists;

import java.util.List;

import static com.landetra.testmanagement.util.AoSanitizer.sanitize;

@SuppressWarnings("unchecked")
public class TestTypeServiceImpl implements TestTypeService {
	
	private ActiveObjects ao;
    
    public TestTypeServiceImpl(ActiveObjects ao)
    {
        this.ao = ao;
    }

	@Override
	public TestType createTestType(String name, String value) {
		TestType testType = null;
		testType = ao.create(TestType.class);
		testType.setName(name);
		testType.setValue(value);
		testType.save();
		return sanitize(testType);
	}

	@Override
	public TestType getTestType(long testTypeId) {
		// Returns null when no row has the id.
		List<TestType> list = Lists.newArrayList(ao.find(TestType.class, QueryHelper.select(TestType.class).where("ID = ?", testTypeId)));
		
		if(list.isEmpty() == false)
		{
			return sanitize(list.get(0));
		}
		
		return null;
	}
	
	@Override
	public List<TestType> getAllTestTypes() {
		// A select with no condition loads every test type, and no ordering is set.
		List<TestType> list = Lists.newArrayList(ao.find(TestType.class, QueryHelper.select(TestType.class)));
		
		return sanitize(list);
	}

	@Override
	public TestType updateTestType(long testTypeId, String name, String value) {
		TestType testType = getTestType(testTypeId);
		
		if(testType != null) {
			testType.setName(name);
			testType.setValue(value);
			testType.save();
		}
		
		return sanitize(testType);
	}
	
	@Override
	public TestType deleteTestType(long testTypeId) {
		TestType testType = getTestType(testTypeId);
		
		if(testType != null) {
			// The entity is deleted first and then still returned, sanitized, to the caller.
			ao.delete(testType);
		}
		
		return sanitize(testType);
	}
}
