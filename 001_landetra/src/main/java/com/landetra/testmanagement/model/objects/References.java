/*
 * Two serializable flags about issue references and folder parent references, both false by
 * default.
 */
package com.landetra.testmanagement.model.objects;

import java.io.Serializable;

public class References implements Serializable {

    public boolean checkIssueReferences;
    public boolean checkFolderParentReferences;
}
