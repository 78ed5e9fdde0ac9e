/*
 * Checks create, read, update and delete by id in the test type service on a fresh host container.
 */
package com.landetra.testmanagement.model.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.landetra.testmanagement.model.ao.TestType;

import standin.StandInHost;

/**
 * The test types that the plug-in keeps: created, changed and deleted by id.
 */
class TestTypeServiceTest
{
    /**
     * JUnit builds a new instance for each test method, so each test gets its own container.
     */
    private final TestTypeService service = StandInHost.forTests().getComponent(TestTypeService.class);

    @Test
    void testTypesAreKeptById()
    {
        long id = service.createTestType("Manual", "manual").getID();

        assertTrue(service.getAllTestTypes().stream().anyMatch(testType -> testType.getID() == id));
        TestType changed = service.updateTestType(id, "Automated", "automated");
        assertEquals(List.of("Automated", "automated"), List.of(changed.getName(), service.getTestType(id).getValue()));
        assertEquals("Automated", service.deleteTestType(id).getName());
        assertNull(service.getTestType(id));
        // Once the type is deleted, updating or deleting its id answers null instead of failing.
        assertNull(service.updateTestType(id, "Again", "again"));
        assertNull(service.deleteTestType(id));
    }
}
