package com.landetra.testmanagement.model.objects.export;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

// Root Element
@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.FIELD)
public class TreeExportData {
    // folder entries
    @XmlElement(name = "folders")
    public ArrayList<TreeFolderExport> treeFolders = new ArrayList<TreeFolderExport>();

    // a single issue without folder hierarchy
    @XmlElement(name = "issue")
    public TreeIssueExport treeIssue = null;
}
