package com.landetra.testmanagement.util;

import com.atlassian.jira.project.Project;

import java.util.Comparator;

/**
 * Orders projects by name, in the order of T4JStringComparator.
 */
public class T4JProjectNameComparator implements Comparator<Project> {
    private final T4JStringComparator nameComparator = new T4JStringComparator();

    @Override
    public int compare(Project o1, Project o2) {
        return nameComparator.compare(o1.getName(), o2.getName());
    }
}
