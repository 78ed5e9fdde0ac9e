// Stand-in for the host's home folder, written from this project's calls.
package com.atlassian.jira.config.util;

import java.io.File;

public interface JiraHome
{
    File getHome();
}
