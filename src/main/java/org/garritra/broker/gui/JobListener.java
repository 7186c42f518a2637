package org.garritra.broker.gui;

/**
 * Told when a job list has been refreshed, with that list.
 */
public interface JobListener
{
    public void jobListRefreshed( JobList jobList);
}
// of interface JobListener
