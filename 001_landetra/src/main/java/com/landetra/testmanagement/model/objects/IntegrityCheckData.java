/*
 * Selects which integrity checks to run, with one flag for issue references and one for folder
 * parent references; both default to false, so a new instance asks for neither check.
 */
package com.landetra.testmanagement.model.objects;

public class IntegrityCheckData {
    private boolean checkIssueReferences;
    private boolean checkFolderParentReferences;

    public boolean isCheckIssueReferences() {
        return checkIssueReferences;
    }
    public void setCheckIssueReferences(boolean checkIssueReferences) {
        this.checkIssueReferences = checkIssueReferences;
    }
    public boolean isCheckFolderParentReferences() {
        return checkFolderParentReferences;
    }
    public void setCheckFolderParentReferences(boolean checkFolderParentReferences) {
        this.checkFolderParentReferences = checkFolderParentReferences;
    }
}
