/*
 * Progress counter with step and end values and two flags, all public and starting at zero or
 * false.
 */
package com.landetra.testmanagement.model.objects;

public class ProjectActivateTriggerProgress {

    public ProjectActivateTriggerProgress() {

        end = 0;
        step = 0;
        withError = false;
        finished = false;
    }

    public long end = 0;
    public long step;

    public boolean withError;
    public boolean finished;
}
