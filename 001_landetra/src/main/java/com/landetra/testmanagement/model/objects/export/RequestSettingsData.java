/*
 * Plain bean of request settings with a getter and setter per field and no JAXB binding; unset
 * fields stay zero or false.
 */
package com.landetra.testmanagement.model.objects.export;

public class RequestSettingsData
{
    private long projectId;

    /**
     * The three flags default to false until their setters are called.
     */
    private boolean autoNumbering;

    private boolean showTooltips;

    private boolean lastPosition;

    /**
     * Plain int count of executions; no range is checked, so any value, including a negative one,
     * is stored as given.
     */
    private int executions;

    public long getProjectId()
    {
        return projectId;
    }

    public void setProjectId(long projectId)
    {
        this.projectId = projectId;
    }

    public boolean isAutoNumbering()
    {
        return autoNumbering;
    }

    public void setAutoNumbering(boolean autoNumbering)
    {
        this.autoNumbering = autoNumbering;
    }

    public boolean isShowTooltips()
    {
        return showTooltips;
    }

    public void setShowTooltips(boolean showTooltips)
    {
        this.showTooltips = showTooltips;
    }

    public boolean isLastPosition()
    {
        return lastPosition;
    }

    public void setLastPosition(boolean lastPosition)
    {
        this.lastPosition = lastPosition;
    }

    public int getExecutions()
    {
        return executions;
    }

    public void setExecutions(int executions)
    {
        this.executions = executions;
    }
}
