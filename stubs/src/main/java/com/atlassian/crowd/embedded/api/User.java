// Stand-in for the host's directory user, written from this project's calls.
package com.atlassian.crowd.embedded.api;

public interface User
{
    String getName();

    String getDisplayName();

    String getEmailAddress();

    boolean isActive();
}
