/*
 * Tracks a folder copy as a step count against an end count, plus error and finished flags.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CopyFolderToTreeProgress {
    public long step;
    public long end;
    public boolean withError;
    public boolean finished;
    public String errorMessage;

    /**
     * Begins at step 0 of 0 with no error and an empty, non-null error message.
     */
    public CopyFolderToTreeProgress() {
        errorMessage = "";
        end = 0;
        step = 0;
        withError = false;
        finished = false;
    }
}
