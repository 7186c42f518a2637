/*
 * Keeps jobs in a hashtable keyed by name and in a growable array in which a job's jobID is its
 * slot index. addJob merges a repeated name into the stored job and keeps its id, or else appends
 * the job as new. removeJob shifts later jobs down a slot and renumbers them.
 */
package org.garritra.broker.gui;

import java.util.Hashtable;

public class JobList
{
    public Hashtable jobTable = new Hashtable();

    public int[] statusCounters = new int[4];
    public int nJobs = 0;
    public Job[] jobs = new Job[50];

    protected Object jobTableMutex = new Integer(0);

    protected synchronized void addJob( Job job)
    {
        Job currJob = (Job) jobTable.get(job.jobName);

        // The stored object stays and takes the new data, so references held elsewhere remain
        // valid.
        if ( currJob != null )
        {
            job.jobID = currJob.jobID;
            currJob.copyFrom(job);
        }
        else
        {
            job.jobID = nJobs;
            currJob = job;
            jobTable.put( currJob.jobName, currJob);

            synchronized(jobTableMutex)
            {
                // The array grows by 50 when full, for example from length 50 to 100.
                if ( nJobs >= jobs.length )
                {
                    Job[] oldJobs = jobs;
                    jobs = new Job[nJobs + 50];
                    System.arraycopy( oldJobs, 0, jobs, 0, nJobs);
                }
                jobs[nJobs++] = currJob;
            }
        }
    }

    public void removeJob( Job currJob)
    {
        synchronized(jobTableMutex)
        {
            jobTable.remove( currJob.jobName);
            jobs[currJob.jobID] = null;

            int i = currJob.jobID;

            // Removing id 2 of 5 jobs moves jobs 3 and 4 into slots 2 and 3 and leaves nJobs at 4.
            while ( i < nJobs - 1)
            {
                jobs[i] = jobs[i+1];
                jobs[i].jobID = i;
                i++;
            }

            nJobs--;
        }
    }

    public Job findJob( String jobName)
    {
        return (Job) jobTable.get( jobName);
    }
}
// of class
