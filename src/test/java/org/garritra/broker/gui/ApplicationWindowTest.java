/*
 * Drives the main Swing window against a FakeMonitor, in this JVM when a display exists, or
 * otherwise in a child JVM on display :99 whose exit code carries the result. showJobs() connects,
 * refreshes quickly until the fake's five jobs and its feasibility arrive, paints the job panel
 * into an image to check colours pixel by pixel, simulates hover and click, and ends with the
 * dialog cases.
 */
package org.garritra.broker.gui;

import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.garritra.broker.gui.dialogs.DialogCases;
import org.garritra.broker.gui.net.DirectSocketProducer;
import org.junit.Assume;
import org.junit.Test;

/**
 * The main window connected to a monitor: squares, totals, hover line and properties. Needs an X
 * display; without DISPLAY it runs in a child JVM on Xvfb :99 (stubs/services), or is skipped.
 */
public class ApplicationWindowTest
{
    @Test
    public void windowShowsTheJobs() throws Exception
    {
        if ( !GraphicsEnvironment.isHeadless() )
        {
            showJobs();
            return;
        }
        // Without a display the test is skipped unless DISPLAY is unset and the socket of X
        // display :99 exists.
        Assume.assumeTrue( "no X display :99", System.getenv( "DISPLAY") == null && new File( "/tmp/.X11-unix/X99").exists());
        // The child runs this class's main() with the same Java and class path, so the same code
        // is tested on display :99.
        ProcessBuilder pb = new ProcessBuilder( System.getProperty( "java.home") + "/bin/java", "-cp",
                                                System.getProperty( "java.class.path"), getClass().getName());
        pb.environment().put( "DISPLAY", ":99");
        Process p = pb.inheritIO().start();
        // The child has 60 seconds; a timeout fails here before exitValue() is read.
        assertTrue( p.waitFor( 60, TimeUnit.SECONDS));
        assertEquals( 0, p.exitValue());
    }

    public static void main( String[] args)
    {
        try
        {
            showJobs();
            // System.exit is needed because the AWT threads a shown window starts would otherwise
            // keep the child JVM alive; exit code 1 after a stack trace reports any failure.
            System.exit( 0);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            System.exit( 1);
        }
    }

    static void showJobs() throws Exception
    {
        FakeMonitor fake = new FakeMonitor();
        Application app = new Application();
        try
        {
            app.setVisible( true);
            try
            {
                // A blank host must be refused with an IOException before the real connection is
                // made.
                app.connect( " ", fake.port(), DirectSocketProducer.defaultSocketProducer);
                fail( "an empty host is refused");
            }
            catch (IOException expected) { }

            app.connect( "127.0.0.1", fake.port(), DirectSocketProducer.defaultSocketProducer);
            StatusRefresher r = app.refresher;
            r.expRefreshInterval = r.jobRefreshInterval = r.serverRefreshInterval = 50;
            r.start();
            // Polls up to 100 times at 50 ms until the experiment label says Feasible: Yes and all
            // five jobs are in.
            for ( int i = 0; i < 100 && !(app.experimentLabel.getText().contains( "Feasible: Yes") && r.jobList.nJobs == 5); i++)
                Thread.sleep( 50);
            r.stop();
            assertTrue( app.experimentLabel.getText(), app.experimentLabel.getText().startsWith( "Minimise: 'cost'   Budget: 100.0"));

            BufferedImage img = new BufferedImage( 400, 300, BufferedImage.TYPE_INT_RGB);
            app.jobPanel.updateBuffer( img.getGraphics(), new Dimension( 400, 300), false);
            // Expected square colours in job order: j1 exec and j2 wait both show the exec colour,
            // then j3 failed, j4 done and j5 ready.
            int[] colour = { Job.JOB_EXEC_COLOR.getRGB(), Job.JOB_EXEC_COLOR.getRGB(), Job.JOB_FAILED_COLOR.getRGB(),
                             Job.JOB_DONE_COLOR.getRGB(), Job.JOB_READY_COLOR.getRGB() };
            for ( int i = 0; i < 5; i++)
                assertEquals( "job " + (i + 1), colour[i], img.getRGB( 5 + i * 17, 5));

            // x = 40 falls in the third square, next to the pixel checked for j3 above, so the
            // hover line names j3 and its server s2.
            app.jobPanel.mouseMoved( new MouseEvent( app.jobPanel, MouseEvent.MOUSE_MOVED, 0, 0, 40, 5, 0, false));
            assertTrue( app.statusLabel.getText(), app.statusLabel.getText().startsWith( "j3:    [Failed] Server = s2"));
            // A click on the same spot opens the job dialog on j3 with the failed status.
            app.jobPanel.mousePressed( new MouseEvent( app.jobPanel, MouseEvent.MOUSE_PRESSED, 0, 0, 40, 5, 1, false));
            assertEquals( "j3", app.jobPanel.jpDialog.getCurrentJob().jobName);
            assertEquals( Job.JOB_FAILED, app.jobPanel.jpDialog.getJobStatus());

            // Two jobs to a row: right of a row is no job, layout keeps the rows, a narrower panel still paints.
            app.jobPanel.updateBuffer( img.getGraphics(), new Dimension( 54, 300), false);
            app.jobPanel.mouseMoved( new MouseEvent( app.jobPanel, MouseEvent.MOUSE_MOVED, 0, 0, 41, 5, 0, false));
            assertEquals( "", app.statusLabel.getText());
            app.jobPanel.getPreferredSize();
            app.jobPanel.mouseMoved( new MouseEvent( app.jobPanel, MouseEvent.MOUSE_MOVED, 0, 0, 5, 24, 0, false));
            assertTrue( app.statusLabel.getText(), app.statusLabel.getText().startsWith( "j3:"));
            app.jobPanel.updateBuffer( img.getGraphics(), new Dimension( 30, 300), false);

            DialogCases.run( app);
        }
        finally
        {
            // The window is disposed even when an assertion fails.
            app.dispose();
        }
    }
}
