/*
 * Holds one job's state as read from a text reply: its name, task, host, time, status code, server
 * and a list of name/value parameters. Static tables map each status code to a display string and
 * two colors. extractInfo walks the reply token by token and sends each known field name to a
 * setter or field. copyFrom overwrites this job's fields from another job so that one stored
 * object can be updated in place.
 */
package org.garritra.broker.gui;

import java.awt.Color;

import org.garritra.broker.gui.utils.Utils;

public class Job
{
    /**
     * Status codes double as indexes into the three status arrays filled in the static block, so
     * they must stay within 0 to 3.
     */
    public static final byte JOB_FAILED = 0;
    public static final byte JOB_EXECUTING = 1;
    public static final byte JOB_DONE   = 2;
    public static final byte JOB_READY  = 3;

    public static final String[] jobStatusStrings = new String[4];

    /**
     * After the static block both color tables hold the same color for each status.
     */
    public static Color[] jobStatusColors = new Color[4];
    public static Color[] jobStatusFGColors = new Color[4];
    public static Color JOB_READY_COLOR = Color.blue;
    public static Color JOB_EXEC_COLOR = Color.black;
    public static Color JOB_DONE_COLOR = Color.green.darker();
    public static Color JOB_FAILED_COLOR = Color.red;

    static
    {
        jobStatusFGColors[ JOB_READY] = JOB_READY_COLOR;
        jobStatusFGColors[ JOB_EXECUTING] = JOB_EXEC_COLOR;
        jobStatusFGColors[ JOB_DONE] = JOB_DONE_COLOR;
        jobStatusFGColors[ JOB_FAILED] = JOB_FAILED_COLOR;

        jobStatusColors[ JOB_READY] = JOB_READY_COLOR;
        jobStatusColors[ JOB_EXECUTING] = JOB_EXEC_COLOR;
        jobStatusColors[ JOB_DONE] = JOB_DONE_COLOR;
        jobStatusColors[ JOB_FAILED] = JOB_FAILED_COLOR;

        jobStatusStrings[ JOB_READY] = "Ready";
        jobStatusStrings[ JOB_EXECUTING] = "Executing";
        jobStatusStrings[ JOB_DONE] = "Done";
        jobStatusStrings[ JOB_FAILED] = "Failed";
    }

    public int jobID;
    public String jobName;
    public String jobTask;
    public String jobTime;
    /**
     * Stays -1 until setStatus matches one of its words, and only 0 to 3 may index the status
     * arrays.
     */
    public byte jobStatus = -1;

    public static final int DEFAULT_PRIORITY = 100;

    public int jobPriority = DEFAULT_PRIORITY;
    public int nParameters = 0;
    public String paramNames[] = null;
    public String paramVals[] = null;

    public String serverID = null;
    public String serverGroup = null;
    public String jobHost = null;

    public Job( String jobName)
    {
        this.jobName = jobName;
    }

    public void setTask( String task)
    {
        jobTask = task;
    }

    public void setHost( String host)
    {
        jobHost = host;
    }

    /**
     * Matching is exact and case-sensitive, and any other word, such as "running", leaves
     * jobStatus unchanged; "wait" counts as executing.
     */
    public void setStatus(String status)
    {
        if ( status.equals("done"))
            jobStatus = JOB_DONE;
        else if (status.equals("ready"))
            jobStatus = JOB_READY;
        else if (status.equals("failed") || status.equals("fail"))
            jobStatus = JOB_FAILED;
        else if (status.equals("exec") || status.equals("wait"))
            jobStatus = JOB_EXECUTING;
    }

    /**
     * New arrays are made only when the current ones are too short, and they start empty;
     * otherwise the old arrays and any stale tail are kept, so nParameters alone marks how many
     * entries are in use (size 5, then 3, keeps length-5 arrays with nParameters 3).
     */
    public void setParameterSize(int n)
    {
        if (
            paramVals == null
            ||
            paramVals.length < n
            )
        {
            paramVals = new String[n];
            paramNames = new String[n];
        }

        nParameters = n;
    }

    /**
     * Neither array is checked against nParameters, so setParameterSize must first give them at
     * least index+1 slots.
     */
    public void setParameter( int index, String paramName, String paramVal)
    {
        paramNames[index] = paramName;
        paramVals[index] = paramVal;
    }

    public void extractInfo(String reply)
    {
        int pos = 0;

        // The first token is read only to step past it, and its content is never used.
        String tok = Utils.getToken( reply, pos);

        // pos moves by the untrimmed token length so that the next getToken call starts just after
        // this token.
        pos += tok.length();

        tok = Utils.getToken( reply, pos);

        pos += tok.length();

        jobName = tok.trim();

        // The loop ends when no token is left, or when a name has no value after it.
        while ( (tok = Utils.getToken( reply, pos)) != null )
        {
            pos += tok.length();

            String paramName = tok;
            String paramVal;

            if ( (paramVal = Utils.getToken( reply, pos)) == null )
                break;

            pos += paramVal.length();

            paramName = paramName.trim();
            paramVal = paramVal.trim();

            // Any other field name is read and dropped.
            if ( paramName.equals("status"))
                setStatus(paramVal);

            else if ( paramName.equals("host"))
                setHost( paramVal);

            else if ( paramName.equals("task"))
                setTask( paramVal);

            else if ( paramName.equals("server"))
                serverID = paramVal;

            else if ( paramName.equals("time"))
                jobTime = paramVal;

            else if ( paramName.equals("parameters"))
            {
                // A count that is not a number makes parseInt throw NumberFormatException out of
                // extractInfo.
                int nParams = Integer.parseInt( paramVal);
                int i = 0;
                setParameterSize(nParams);
                while ( i < nParams )
                {
                    // The names and values read here are stored without trimming, unlike the
                    // top-level fields.
                    paramName = Utils.getToken( reply, pos);
                    pos += paramName.length();
                    paramVal = Utils.getToken( reply, pos);
                    pos += paramVal.length();
                    setParameter( i, paramName, paramVal);
                    i++;
                }
            }
        }
    }

    /**
     * Task and host are not copied, and each parameter string is shared by reference rather than
     * duplicated.
     */
    public void copyFrom( Job another)
    {
        jobID = another.jobID;
        jobName = another.jobName;
        jobTime = another.jobTime;
        jobStatus = another.jobStatus;
        jobPriority = another.jobPriority;

        // The resize has to come first so that setParameter has room for all of another's
        // nParameters entries.
        setParameterSize( another.nParameters);
        int i = 0;
        while ( i < nParameters )
        {
            setParameter( i, another.paramNames[i], another.paramVals[i]);
            i++;
        }

        serverID = another.serverID;
        serverGroup = another.serverGroup;
    }
}
// of class
