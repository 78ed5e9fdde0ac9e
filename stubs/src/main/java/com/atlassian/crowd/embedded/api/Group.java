// Stand-in for the host's directory group, written from this project's calls.
package com.atlassian.crowd.embedded.api;

public interface Group
{
    String getName();
}
