/*
 * Exercises TestConfigurationService on the sample and secured projects: configurations, their
 * attributes, each attribute's values, name checks and deletion. Configuration names get a
 * nanoTime suffix and values a nanoTime prefix, so the assertions can filter project-wide lists
 * down to this test's own entries even though other rows sit in the shared store. The last
 * assertion in the first test maps a configuration through TestConfigurationOperationService to
 * check the data object the editor receives.
 */
package com.landetra.testmanagement.model.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.InvalidParameterException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.atlassian.jira.project.Project;
import com.landetra.testmanagement.model.ao.Configuration;
import com.landetra.testmanagement.model.ao.ConfigurationAttribute;
import com.landetra.testmanagement.model.objects.ConfigurationData;

import standin.StandInHost;
import standin.host.PluginContainer;

/**
 * Test configurations of a project with their attributes and the attributes' values, as the
 * configuration editor keeps them.
 */
class TestConfigurationServiceTest
{
    private final PluginContainer container = StandInHost.forTests();

    private final TestConfigurationService service = container.getComponent(TestConfigurationService.class);

    private final Project demo = container.getStore().getProjectByKey("DEMO");

    private final Project secured = container.getStore().getProjectByKey("SEC");

    @Test
    void projectValuesJoinTheValuesOfItsConfigurationsAttributes()
    {
        // This prefix is what getValues(demo) is filtered on below, so other tests' values are
        // ignored.
        String value = "Browser " + System.nanoTime();
        Configuration configuration = service.addConfiguration(demo, unique("Web"), "Browsers and systems");
        ConfigurationAttribute browser = service.addAttribute(configuration, "Browser");
        ConfigurationAttribute system = service.addAttribute(service.addConfiguration(demo, unique("Desktop"), ""), "System");
        ConfigurationAttribute elsewhere = service.addAttribute(service.addConfiguration(secured, unique("Secured"), ""), "Browser");
        // Adding a value that is already present still returns true, yet the lists below hold it
        // only once.
        assertTrue(service.addValue(browser, value) && service.addValue(browser, value + " 2") && service.addValue(browser, value));
        service.addValue(system, value);
        service.addValue(system, value + " 3");
        // A value under the secured project must not appear among the sample project's values.
        service.addValue(elsewhere, value + " 4");

        List<String> values = service.getValues(demo).stream().filter(entry -> entry.startsWith(value)).collect(Collectors.toList());
        // The project list joins both sample configurations' attributes; value is in both but
        // appears once, in the order the values were first added.
        assertEquals(List.of(value, value + " 2", value + " 3"), values);
        assertEquals(List.of(value, value + " 2"), service.getValues(browser));
        assertEquals(List.of(value, value + " 2"), service.getAttributeValues(service.getAttribute(browser.getID())));

        // The data object carries the project's ID and its key alongside the configuration's own
        // fields.
        ConfigurationData data = container.getComponent(TestConfigurationOperationService.class).getTestConfiguration(configuration, demo);
        assertEquals(List.of(configuration.getID(), configuration.getName(), "Browsers and systems", demo.getId(), "DEMO"),
                List.of(data.id, data.name, data.description, data.project, data.prjKey));
    }

    @Test
    void lastValueRemovedLeavesTheAttributeOutOfTheProjectValues()
    {
        String value = "Only " + System.nanoTime();
        ConfigurationAttribute attribute = service.addAttribute(service.addConfiguration(demo, unique("Single"), ""), "Single");
        service.addValue(attribute, value);

        // Deleting a value the attribute does not have is still expected to return true.
        assertTrue(service.deleteValue(attribute, value + " missing"));
        assertTrue(service.deleteValue(attribute, value));
        // Once the last value is gone, the attribute's value field reads null rather than empty,
        // and the value leaves the project list.
        assertNull(service.getAttribute(attribute.getID()).getAttributeValues());
        assertFalse(service.getValues(demo).contains(value));
        // A blank value is rejected with an exception instead of being stored.
        assertThrows(InvalidParameterException.class, () -> service.addValue(attribute, " "));
    }

    @Test
    void namesAreUniqueWithoutCaseAndSpaces()
    {
        String name = unique("Mobile");
        Configuration configuration = service.addConfiguration(demo, name, "");
        Configuration other = service.addConfiguration(demo, unique("Tablet"), "");
        ConfigurationAttribute attribute = service.addAttribute(configuration, "Device");

        // A true result means the name is taken; padding and upper case still match, while the
        // same name in another project is free.
        assertTrue(service.checkConfigurationName(demo, " " + name.toUpperCase() + " "));
        assertFalse(service.checkConfigurationName(secured, name));
        // Passing a configuration leaves it out of the check, so renaming it to its own name in
        // another case passes, while leaving out a different configuration still finds the clash.
        assertFalse(service.checkConfigurationName(demo, name.toLowerCase(), configuration));
        assertTrue(service.checkConfigurationName(demo, name, other));
        assertEquals(configuration.getID(), service.getProjectConfigurationByName(demo, name.toUpperCase()).getID());
        assertNull(service.getProjectConfiguration(secured, configuration.getID()));
        // Attribute names follow the same rule, but within one configuration.
        assertTrue(service.checkAttributeName(configuration, "DEVICE") && !service.checkAttributeName(configuration, "device", attribute));
        assertEquals(name + "!", service.editConfiguration(configuration, name + "!", "new").getName());
        assertTrue(service.checkConfigurationName(demo, name + "!"));
    }

    @Test
    void deletingAConfigurationDeletesItsAttributes()
    {
        Configuration configuration = service.addConfiguration(demo, unique("Gone"), "");
        ConfigurationAttribute attribute = service.addAttribute(configuration, "Gone");

        // Deleting the configuration is expected to remove its attributes too, so both lookups
        // give null afterwards.
        service.deleteConfiguration(configuration);

        assertNull(service.getConfiguration(configuration.getID()));
        assertNull(service.getAttribute(attribute.getID()));
        assertFalse(service.getConfigurations(demo).stream().anyMatch(entry -> entry.getID() == configuration.getID()));
    }

    private static String unique(String name)
    {
        // Each call in this class passes a different prefix, so names stay distinct even if two
        // calls read the same nanoTime.
        return name + " " + System.nanoTime();
    }
}
