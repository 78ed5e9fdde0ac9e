/*
 * Root trees element holding a list of tree exports, each as a repeated tree element, plus the
 * project key.
 */
package com.landetra.testmanagement.model.objects.export;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents export data found in a tree.
 */
@XmlRootElement(name = "trees")
@XmlAccessorType(XmlAccessType.FIELD)
public class TreesExportData {

    @XmlElement
    public ArrayList<TreeExportData> tree;

    @XmlElement
    public String prjKey;
}
