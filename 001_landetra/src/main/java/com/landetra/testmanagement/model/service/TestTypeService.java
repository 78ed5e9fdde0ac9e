/*
 * Declares create, lookup, list, update and delete operations on test types by id, each run inside
 * an Active Objects transaction through the Transactional annotation.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.landetra.testmanagement.model.ao.TestType;

import java.util.List;

@Transactional
public interface TestTypeService {

    TestType createTestType(String name, String value);

    TestType getTestType(long id);
    
    List<TestType> getAllTestTypes();
    
    TestType updateTestType(long id, String name, String value);
    
    TestType deleteTestType(long id);
}
