// Stand-in for the host's Active Objects upgrade task, written from this project's calls.
package com.atlassian.activeobjects.external;

/**
 * Brings stored data to the task's model version; tasks run in model version order.
 */
public interface ActiveObjectsUpgradeTask
{
    ModelVersion getModelVersion();

    void upgrade(ModelVersion currentVersion, ActiveObjects ao);
}
