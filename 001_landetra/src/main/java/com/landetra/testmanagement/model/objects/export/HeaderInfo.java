package com.landetra.testmanagement.model.objects.export;

import java.util.ArrayList;

// HeaderInfo for either a normal header or the execution part
public class HeaderInfo {
    // the label of the header
    public String label = "";
    // a list of issue types for normal headers
    public final ArrayList<String> issueTypes = new ArrayList<>();
    // a list of links for normal headers
    public final ArrayList<String> linkTypes = new ArrayList<>();
    // flag indicating that the execution header is following this header
    public boolean executionHeaderFollowing;
    // the execution header info will store the header info about the execution part
    public ExecutionHeaderInfo executionHeaderInfo;
}
