/*
 * Progress of a reuse run, held as step and end counters, error and finished flags and an error
 * message. All start at zero, false or empty, so a new instance reads as not started and free of
 * errors.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectTreeReuseProgress {

    public ProjectTreeReuseProgress() {

        end = 0;
        step = 0;
        withError = false;
        finished = false;
        errorMessage = "";
    }

    public long step;
    public long end;

    public boolean withError;
    public boolean finished;

    public String errorMessage;
}
