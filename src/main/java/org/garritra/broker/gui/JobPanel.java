/*
 * Draws the current job list as a grid of coloured squares with a status bar chart and counts
 * beneath, and maps mouse positions back to jobs. jobListRefreshed stores each new JobList and
 * repaints at once. updateBuffer draws the grid and sets numJobsPerRow, which getJobIndexAt then
 * uses for hit-testing, so hover and click follow the last drawn layout. Hovering sends a job
 * summary to the StatusListener, a plain click opens one shared properties dialog, and
 * restartFailedJobs asks the Director to set each failed job waiting.
 */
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
import java.io.IOException;
import java.util.StringTokenizer;

import org.garritra.broker.gui.dialogs.JobPropertiesDialog;
import org.garritra.broker.gui.main.ScrollPanel;
import org.garritra.broker.gui.utils.Utils;

public class JobPanel extends ScrollPanel
        implements ActionListener,
                   JobListener
{
    protected Label [] jobCountLabels;

    protected Integer  jobTableMutex;

        // 1. Jobs are displayed as small colored rectangles;
        //    job details are shown in the status line on mouse-over.
        // 2. Horizontal bar graph at the bottom shows job status counts.
    int currJobIndex;

    /**
     * Created on the first showJobProperties call and reused after that.
     */
    JobPropertiesDialog jpDialog;

    PopupMenu popupMenu;
    Menu      jobMenu;
    public MenuItem addJobMI, removeJobMI, jobPropertiesMI;

    protected StatusListener statusListener;

    protected boolean refreshingJobList;

    //-- Protected variables
    protected Director director;
    protected StringTokenizer [] jobTokens;

    /**
     * Drawing steps across a row by jobWidth + vertGap, while getJobIndexAt divides by jobWidth +
     * horizGap. The two gaps must therefore stay equal for hover and click to land on the square
     * that was drawn.
     */
    protected static final int   insetX = 2;
    protected static final int   insetY = 2;
    protected static final int   insetBottom = 40; // spaces used by status bar
    protected static final int   horizGap = 2;
    protected static final int   vertGap = 2;

    /**
     * Side of each square in pixels. With a gap of 2 it gives a cell pitch of 17.
     */
    protected int jobWidth;
    /**
     * Written by updateBuffer and read by getJobIndexAt. Its starting value of 1 only matters
     * before the first draw.
     */
    protected int numJobsPerRow;
    protected int currJob;

    /**
     * Null until the first refresh. Each reader below tests for null first, except getJobIndexAt,
     * whose callers do the test.
     */
    protected JobList jobList;

    public JobPanel()
    {
        super();

        jobCountLabels = new Label[4];
        for (int i = 0; i < 4; i++)
            jobCountLabels[i] = new Label();
        jobTableMutex = new Integer(1);

        currJobIndex = -1;

        jpDialog = null;

        popupMenu = new PopupMenu("Job Menu");
        jobMenu = new Menu("Job");
        addJobMI = new MenuItem("Add Job");
        removeJobMI = new MenuItem("Remove Job");
        jobPropertiesMI = new MenuItem("Properties...");

        statusListener = null;
        refreshingJobList = false;

        jobTokens = new StringTokenizer[4];
        jobWidth = 15;
        numJobsPerRow = 1;
        currJob = 0;
        jobList = null;

        // register mouseListener and mouseMotionListener
        addMouseListener(this);
        addMouseMotionListener(this);
        createPopupMenu();
    }

    public void setStatusListener(StatusListener sl)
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
     * A negative index opens the dialog with a null job. Any other index must lie below
     * jobList.nJobs.
     */
    public void showJobProperties(int index)
    {
        if (jpDialog == null) {
            jpDialog = new JobPropertiesDialog(
                            Utils.getParentFrame(this) );
            // Wired once, when the dialog is first built, so confirming it runs actionPerformed
            // and repaints the grid.
            jpDialog.getOkButton().addActionListener(this);

            Utils.placeWindow(jpDialog, 1, 1, true);
        }

        jpDialog.show(director,
                      ((index < 0) ? null : jobList.jobs[index]) );
    }

    /**
     * Sends one setjobwait per job whose status is exactly FAILED. An IOException partway through
     * stops the loop, and jobs already sent stay changed on the broker. It needs a non-null
     * director whenever jobList is set.
     */
    public void restartFailedJobs() throws IOException
    {
        if (jobList == null)
            return;

        int i;

        for (i = 0; i < jobList.nJobs; i++)
            if (jobList.jobs[i].jobStatus == Job.JOB_FAILED)
                director.setJobWait(jobList.jobs[i].jobName);
    }

    /**
     * Height is (2 + nJobs / perRow) rows, but never fewer than 8, times jobWidth plus
     * insetBottom. For example, width 300 gives 20 per row, and 45 jobs give 4 rows, raised to 8,
     * so the height is 8 * 15 + 40 = 160. The result is the shared prefSize object, updated in
     * place.
     */
    public Dimension getPreferredSize()
    {
        int nJobs, numRows, numJobsPerRow; // not the field, which hit-testing reads
        Dimension d;

        nJobs = (jobList == null) ? 0 : jobList.nJobs;
        numRows = 1;

        d = getSize();
        // A panel not yet laid out (width under 1), or narrower than one square, falls back to 5
        // per row so the division cannot be by zero.
        numJobsPerRow = ( (d == null || d.width < 1) ? 5 :
                                                       (d.width / jobWidth) );
        if (numJobsPerRow <= 0)
            numJobsPerRow = 5;
        numRows = 2 + (nJobs / numJobsPerRow);

        prefSize.width  = d.width;
        prefSize.height = Math.max(8, numRows) * jobWidth + insetBottom;

        return prefSize;
    }

    /**
     * Every source registered here lands in this method and only triggers a repaint: the three
     * popup items and the properties dialog's OK button.
     */
    public void actionPerformed(ActionEvent ae)
    {
        //-- Repaint
        Graphics g = getGraphics();
        paint(g);
        if (g != null)
            g.dispose();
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

    /**
     * Clears the area, then draws the full rows, the partial last row, the bar chart and the
     * counts, in that order. A null Graphics returns at once, and an empty or absent job list
     * leaves only the cleared background.
     */
    protected void updateBuffer(Graphics gObj, Dimension gSize,
                                boolean paint)
    {
        int i, j, nJobs, numRows, x, y,
            bottomYLimit, stringY;
        Job [] jobs;
        String str;
        int [] statusCounters;
        FontMetrics fm;

        //-- Initialize the background ...
        if (gObj == null)
            return;

        gObj.setColor(getBackground());
        gObj.fillRect(0, 0, gSize.width, gSize.height);
        gObj.setColor(getForeground());

        //-- Display job status information ...
        if (jobList != null && jobList.nJobs > 0) {
            nJobs = jobList.nJobs;
            jobs = jobList.jobs;
            statusCounters = jobList.statusCounters;

            fm = gObj.getFontMetrics();
            x  = xOffset + insetX;
            y  = yOffset + insetY;

            //-- Compute number of jobs per row
            numJobsPerRow = (gSize.width  - 20) / (jobWidth + horizGap);
            // For example, a width of 400 gives 380 / 17 = 22 per row. Any width under 37 gives 0,
            // which is raised to 1 so the row and index arithmetic stays valid.
            if (numJobsPerRow <= 0)
                numJobsPerRow = 1;
            // Counts only full rows. With 50 jobs at 22 per row that is 2 rows, and jobs 44 to 49
            // go on the partial row after the loop.
            numRows       = nJobs / numJobsPerRow;

            //-- Compute bottom limit (so that it does not overwrite
            //   the bar graph ...
            bottomYLimit  = gSize.height - insetBottom;
            // Rows above y = 2 or at and below the bar are not drawn, but y still advances, so
            // scrolled-off rows keep their positions.
            for (i = 0; i < numRows; i++) {
                x = xOffset + insetX;
                if (y >= 2 && y < bottomYLimit) {
                    for (j = 0; j < numJobsPerRow; j++) {
                        gObj.setColor(Job.jobStatusColors
                                          [jobs[i * numJobsPerRow + j].jobStatus]);
                        gObj.fillRect(x, y, jobWidth, jobWidth);
                        x += jobWidth + vertGap;
                    }
                }

                y += jobWidth + vertGap;
            }

            // The partial row is drawn only when a whole cell still fits above the bar chart.
            if (y < bottomYLimit - (jobWidth + vertGap)) {
                x = xOffset + insetX;
                for (j = numRows * numJobsPerRow; j < nJobs; j++) {
                    gObj.setColor(Job.jobStatusColors[jobs[j].jobStatus]);
                    gObj.fillRect(x, y, jobWidth, jobWidth);
                    x += jobWidth + vertGap;
                }
            }

            //-- Draw status bar chart
            int w = gSize.width - 2 * insetX - 16; // leave space at the end
            int barHeight = 15;
            // Failed, executing and done widths are truncated, and ready takes the remainder, so
            // the segments always fill w exactly. For example, w = 382 with 50 jobs of which 5
            // failed, 10 done and 20 executing gives 38, 76 and 152, leaving 116 for ready. On
            // screen the order is failed, executing, done, ready.
            int failWidth = (int)(w * ((double) statusCounters[Job.JOB_FAILED] / nJobs));
            int doneWidth = (int)(w * ((double) statusCounters[Job.JOB_DONE] / nJobs));
            int execWidth = (int)(w * ((double) statusCounters[Job.JOB_EXECUTING] / nJobs));
            int readyWidth = w - (failWidth + doneWidth + execWidth);

            gObj.setColor(Job.JOB_FAILED_COLOR);
            gObj.fillRect(insetX, bottomYLimit, failWidth, barHeight);
            gObj.setColor(Job.JOB_EXEC_COLOR);
            gObj.fillRect(insetX + failWidth, bottomYLimit, execWidth, barHeight);
            gObj.setColor(Job.JOB_DONE_COLOR);
            gObj.fillRect(insetX + failWidth + execWidth, bottomYLimit, doneWidth, barHeight);
            gObj.setColor(Job.JOB_READY_COLOR);
            gObj.fillRect(insetX + failWidth + execWidth + doneWidth, bottomYLimit, readyWidth, barHeight);

            // Each legend piece starts where the previous one's text ended, measured with the
            // current font.
            str = "Total: " + nJobs + " jobs :- ";
            x  = insetX;
            stringY = bottomYLimit + barHeight + fm.getMaxAscent();

            gObj.setColor(Color.black);
            gObj.drawString(str, x, stringY);

            // The legend follows the status codes 0 to 3, so it reads Failed, Executing, Done,
            // Ready.
            for (i = 0; i < Job.jobStatusStrings.length; i++) {
                x += fm.stringWidth(str);
                str = statusCounters[i] + "  " + Job.jobStatusStrings[i] + ",  ";
                gObj.setColor(Job.jobStatusColors[i]);
                gObj.drawString(str, x, stringY);
            }

            if (paint)
                paint(getGraphics());
        }
    }

    /**
     * Removes the scroll offset and inset, then divides by the cell pitch. For example, with no
     * scroll, point (40, 20) becomes (38, 18), which is column 2 and row 1 with remainders 4 and
     * 1, giving index perRow + 2. Positions left of or above the grid, past the last column or
     * past the last job return -1.
     */
    protected int getJobIndexAt(int mx, int my)
    {
        int cellX, cellY, ind;

        mx -= xOffset + insetX;
        my -= yOffset + insetY;
        if (mx < 0 || my < 0)
            return(-1);

        cellX  = mx / (jobWidth + horizGap);
        cellY  = my / (jobWidth + vertGap);
        if (cellX >= numJobsPerRow)
            return(-1);
        if ((mx % (jobWidth + horizGap)) > jobWidth)
            return(-1);
        if ((my % (jobWidth + vertGap)) > jobWidth)
            return(-1);

        ind = cellY * numJobsPerRow + cellX;

        return( (ind < jobList.nJobs) ? ind : -1);
    }

    /**
     * Repaints at once on the caller's thread. The Graphics obtained here is disposed afterwards.
     */
    public void jobListRefreshed(JobList jobList)
    {
        this.jobList = jobList;
        Graphics g = getGraphics();
        paint(g);
        if (g != null)
            g.dispose();
    }

    /**
     * currJobIndex tracks every move, including -1 over empty space. In that case the status line
     * is cleared rather than left showing the previous job.
     */
    public void mouseMoved(MouseEvent me)
    {
        String statusString;
        int jobIndex;
        Job [] jobs;
        Job job;

        if (jobList == null || jobList.nJobs <= 0)
            return;

        jobIndex = getJobIndexAt(me.getX(), me.getY());
        jobs = jobList.jobs;
        currJobIndex = jobIndex;

        if (statusListener != null) {
            if (jobIndex >= 0) {
                job = jobs[jobIndex];
                statusString = job.jobName + ":    [" +
                               Job.jobStatusStrings[job.jobStatus] + "]";
                // The priority is shown only when it differs from DEFAULT_PRIORITY, and server and
                // time only once they have been set.
                if (job.jobPriority != Job.DEFAULT_PRIORITY)
                    statusString += " Priority = " + job.jobPriority;
                if (job.serverID != null)
                    statusString += " Server = " + job.serverID;
                if (job.jobTime != null)
                    statusString += " Time = " + job.jobTime;
                if (job.jobStatus == Job.JOB_FAILED)
                    statusString += " Failure Reason: " + job.jobHost;
                statusListener.setStatus(statusString);
            } else {
                statusListener.setStatus("");
            }
        }
    }

    /**
     * Only events on this panel itself are handled. A meta-down press (the right button in AWT) is
     * ignored here, and a plain press on a square opens that job's properties.
     */
    public void mousePressed(MouseEvent e)
    {
        int mx, my, jobIndex;

        if (e.getSource() != this)
            return;

        mx = e.getX();
        my = e.getY();
        if (!e.isMetaDown()) {
            if (jobList == null || jobList.nJobs <= 0)
                return;

            jobIndex = getJobIndexAt(mx, my);
            currJobIndex = jobIndex;
            if (jobIndex < 0)
                return;

            showJobProperties(jobIndex);
        }
    }

    private void updateJobInfo(Job currJob)
    {
    }

    private void removeJob(Job currJob)
    {
    }
}
