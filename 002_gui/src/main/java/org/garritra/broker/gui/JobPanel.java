package org.garritra.broker.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;

import org.garritra.broker.gui.dialogs.JobPropertiesDialog;
import org.garritra.broker.gui.main.ScrollPanel;
import org.garritra.broker.gui.utils.Utils;

/**
 * Draws one coloured square per job in rows, then a summary bar and per-status totals along the
 * bottom.
 */
public class JobPanel extends ScrollPanel implements ActionListener, JobListener
{
    protected Label[] jobCountLabels = { new Label(), new Label(), new Label(), new Label() };
    protected Integer jobTableMutex = new Integer(1);
    int currJobIndex = -1;

    JobPropertiesDialog jpDialog = null;

    PopupMenu popupMenu = new PopupMenu("Job Menu");
    Menu jobMenu = new Menu("Job");

    public MenuItem addJobMI = new MenuItem( "Add Job");
    public MenuItem removeJobMI = new MenuItem( "Remove Job");
    public MenuItem jobPropertiesMI = new MenuItem( "Properties...");

    protected StatusListener statusListener = null;

    protected boolean refreshingJobList = false;

    protected Director director;

    protected StringTokenizer[] jobTokens = new StringTokenizer[4];

    protected static final int insetX = 2;
    protected static final int insetY = 2;
    protected static final int insetBottom = 40;

    protected static final int horizGap = 2;
    protected static final int vertGap = 2;

    protected int jobWidth = 15;
    protected int numJobsPerRow = 1;

    protected int currJob = 0;

    protected JobList jobList = null;

    public JobPanel()
    {
        addMouseListener( this);
        addMouseMotionListener( this);
        createPopupMenu();
    }

    public void setStatusListener( StatusListener sl)
    {
        statusListener = sl;
    }

    public void setDirector(Director dir)
    {
        director = dir;
    }

    public void showJobProperties()
    {
        showJobProperties(-1);
    }

    /**
     * A negative index opens the dialog with no job. The dialog is made once and reused.
     */
    public void showJobProperties(int index)
    {
        if (jpDialog == null)
        {
            jpDialog = new JobPropertiesDialog( Utils.getParentFrame(this));
            jpDialog.getOkButton().addActionListener(this);
            Utils.placeWindow(jpDialog, 1, 1, true);
        }

        jpDialog.show( director, index < 0 ? null : jobList.jobs[index] );
    }

    /**
     * Asks the director to put every failed job back to waiting. Does nothing before any list has
     * arrived.
     */
    public void restartFailedJobs()
    {
        if ( jobList == null)
            return;

        int i = 0;

        while ( i < jobList.nJobs)
        {
            if ( jobList.jobs[i].jobStatus == Job.JOB_FAILED)
                director.setJobWait( jobList.jobs[i].jobName);

            i++;
        }
    }

    public Dimension getPreferredSize()
    {
        int numRows = 1;
        int nJobs = (jobList == null) ? 0 : jobList.nJobs;

        Dimension d = getSize();

        // Falls back to 5 jobs per row when the panel is unsized or narrower than one cell. A
        // width of 300 gives 20 per row.
        numJobsPerRow = (d == null || d.width < 1) ? 5 : (d.width / jobWidth);
        if ( numJobsPerRow <= 0)
            numJobsPerRow = 5;

        // 45 jobs at 20 per row give 4 rows. The height is then max(8, 4) * 15 + 40 = 160.
        numRows = 2 + nJobs / numJobsPerRow;

        prefSize.width = d.width;
        prefSize.height = Math.max( 8, numRows) * jobWidth + insetBottom;

        return prefSize;
    }

    /**
     * Every menu item and the dialog OK button only trigger a repaint.
     */
    public void actionPerformed( ActionEvent ae)
    {
        paint( getGraphics());
    }

    protected void createPopupMenu()
    {
        popupMenu.add(addJobMI);
        popupMenu.add(removeJobMI);
        popupMenu.add(jobPropertiesMI);

        addJobMI.addActionListener(this);
        removeJobMI.addActionListener(this);
        jobPropertiesMI.addActionListener(this);

        add(popupMenu);
    }

    protected void updateBuffer( Graphics gObj, Dimension gSize, boolean paint)
    {
        if ( gObj == null)
            return;

        gObj.setColor( getBackground());
        gObj.fillRect( 0, 0, gSize.width, gSize.height);
        gObj.setColor( getForeground());

        if ( jobList == null || jobList.nJobs <= 0)
            return;

        int x;
        int y;
        int nJobs = jobList.nJobs;
        Job[] jobs = jobList.jobs;
        int[] statusCounters = jobList.statusCounters;
        int i;
        int j;

        FontMetrics fm = gObj.getFontMetrics();

        x = xOffset + horizGap;
        y = yOffset + vertGap;

        // A width of 300 gives 280 / 17 = 16 jobs per row. The width must be at least 37 so that
        // one cell fits.
        numJobsPerRow = (gSize.width - 20) / (jobWidth + horizGap);
        int numRows = nJobs / numJobsPerRow;
        int nLeft = nJobs % numJobsPerRow;
        int ndone = 0;
        int bottomYLimit = (gSize.height - insetBottom);

        for ( i = 0; i < numRows; i++)
        {
            x = xOffset + horizGap;

            // Rows outside the band above the summary bar are not drawn, but y still advances.
            if ( y >= vertGap && y < bottomYLimit )
            {
                for ( j = 0; j < numJobsPerRow; j++)
                {
                    gObj.setColor( Job.jobStatusColors[jobs[ i*numJobsPerRow + j].jobStatus]);

                    gObj.fillRect( x, y, jobWidth, jobWidth);

                    x += (jobWidth + horizGap);
                }
            }

            y += (jobWidth + vertGap);
        }

        // The partial last row is drawn only if a whole cell fits above the bar.
        if ( y < bottomYLimit - (jobWidth + vertGap) )
        {
            x = xOffset + horizGap;

            for ( j = numRows*numJobsPerRow; j < nJobs; j++)
            {
                gObj.setColor( Job.jobStatusColors[jobs[j].jobStatus]);

                gObj.fillRect( x, y, jobWidth, jobWidth);

                x += (jobWidth + horizGap);
            }
        }

        // Summary bar showing the share of jobs in each state
        int totalJobs = nJobs;
        int w = gSize.width - 20;
        int barHeight = 15;
        // Widths are truncated. With w 280 and 3 of 7 jobs failed, failWidth is 120.
        int failWidth = (int) (w* ( statusCounters[ Job.JOB_FAILED] / (double) nJobs));
        int doneWidth = (int) (w* ( statusCounters[ Job.JOB_DONE] / (double) nJobs));
        int execWidth = (int) (w* ( statusCounters[ Job.JOB_EXECUTING] / (double) nJobs));
        // Ready takes the remainder, so the four segments always add up to exactly w.
        int readyWidth = w - ( failWidth + doneWidth + execWidth);

        gObj.setColor( Job.JOB_FAILED_COLOR);
        gObj.fillRect( horizGap, bottomYLimit, failWidth, barHeight);

        gObj.setColor( Job.JOB_EXEC_COLOR);
        gObj.fillRect( horizGap + failWidth, bottomYLimit, execWidth, barHeight);

        gObj.setColor( Job.JOB_DONE_COLOR);
        gObj.fillRect( horizGap + failWidth + execWidth, bottomYLimit, doneWidth, barHeight);

        gObj.setColor( Job.JOB_READY_COLOR);
        gObj.fillRect( horizGap + failWidth + execWidth + doneWidth, bottomYLimit, readyWidth, barHeight);

        gObj.setColor( Color.black);

        String str  = "Total: " + nJobs + " jobs :- ";
        int stringY = bottomYLimit + barHeight + fm.getMaxAscent();
        x = horizGap;

        gObj.drawString( str, x, stringY);

        i = 0;

        // Each legend entry starts where the previous string ended, coloured by its status.
        while ( i < Job.jobStatusStrings.length)
        {
            x += fm.stringWidth(str);
            str = "" + statusCounters[i] + "  " + Job.jobStatusStrings[i] + ",  ";

            gObj.setColor( Job.jobStatusColors[i]);

            gObj.drawString( str, x, stringY );

            i++;
        }

        if ( paint )
            paint(getGraphics());
    }

    /**
     * Uses the same geometry as the grid, including the last computed numJobsPerRow. Points in the
     * gaps between cells return -1.
     */
    protected int getJobIndexAt( int mx, int my)
    {
        mx = mx - xOffset - horizGap;
        my = my - yOffset - vertGap;

        if ( mx < 0 || my < 0)
            return -1;

        int cellX = mx / (jobWidth + horizGap);
        int cellY = my / (jobWidth + vertGap);

        if ( (mx % (jobWidth + horizGap) ) > jobWidth )
            return -1;
        if ( (my % (jobWidth + vertGap) ) > jobWidth )
            return -1;

        int ind = cellY*numJobsPerRow + cellX;
        return ind < jobList.nJobs ? ind : -1;
    }

    public void jobListRefreshed( JobList jobList)
    {
        this.jobList = jobList;
        paint( getGraphics());
    }

    public void mouseMoved(MouseEvent me)
    {
        if ( jobList == null || jobList.nJobs <= 0)
            return;

        int jobIndex = getJobIndexAt(me.getX(), me.getY());

        Job[] jobs = jobList.jobs;

        currJobIndex = jobIndex;

        if ( statusListener != null)
        {
            if ( jobIndex < 0)
            {
                statusListener.setStatus("");
            }
            else
            {
                Job job = jobs[jobIndex];
                String statusString = job.jobName + ":    [" +
                                      Job.jobStatusStrings[job.jobStatus] + "]";

                // Priority is shown only when it differs from the default.
                if ( job.jobPriority != job.DEFAULT_PRIORITY)
                    statusString += (" Priority = " + job.jobPriority);

                if ( job.serverID != null)
                    statusString += (" Server = " + job.serverID);

                if ( job.jobTime != null)
                    statusString += (" Time = " + job.jobTime);

                // For failed jobs, jobHost is shown as the failure reason.
                if ( job.jobStatus == Job.JOB_FAILED)
                    statusString += (" Failure Reason: " + job.jobHost);

                statusListener.setStatus(statusString);
            }
        }
    }

    public void mousePressed(MouseEvent e)
    {
        if (e.getSource() != this)
            return;

        int mx = e.getX();
        int my = e.getY();

        // isMetaDown is true for the right button, so a left click opens properties.
        if (!e.isMetaDown())
        {
            // Regular (not right) button pressed

            if ( jobList == null || jobList.nJobs <= 0)
                return;

            int jobIndex = getJobIndexAt( mx, my);

            currJobIndex = jobIndex;

            if ( jobIndex < 0)
                return;

            Job job = jobList.jobs[ jobIndex];

            showJobProperties(jobIndex);
        }
    }

    private void updateJobInfo( Job currJob)
    {

    }

    private void removeJob( Job currJob)
    {
    }
}
// of class
