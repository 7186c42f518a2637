/*
 * Main AWT window of the monitor. Every menu item reports to actionPerformed, which either opens a
 * dialog or sends a command through the current Director. connect swaps in a new Director and
 * StatusRefresher as a pair. The refresher then pushes job lists to jobPanel, server lists to the
 * graph dialog and experiment settings to the top label. jobPanel sends mouse-over text back
 * through setStatus, and broker-bound commands raise a message dialog until a connect has
 * succeeded.
 */
package org.garritra.broker.gui;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import org.garritra.broker.gui.dialogs.AboutDialog;
import org.garritra.broker.gui.dialogs.AddJobDialog;
import org.garritra.broker.gui.dialogs.BudgetDialog;
import org.garritra.broker.gui.dialogs.ConnectDialog;
import org.garritra.broker.gui.dialogs.GraphDialog;
import org.garritra.broker.gui.dialogs.MessageDialog;
import org.garritra.broker.gui.dialogs.OptionsDialog;
import org.garritra.broker.gui.net.SocketProducer;
import org.garritra.broker.gui.utils.Utils;

/**
 * The monitor's main window: the experiment's settings at the top, the jobs as squares in the
 * middle and a status line at the bottom, with menus to connect to the broker's monitor engine
 * and to steer the experiment.
 */
public class Application extends Frame
        implements ActionListener, StatusListener, ExperimentListener, ServerListener
{
    protected JobPanel jobPanel = new JobPanel();
    /**
     * Keeps its "Not connected" text until the first experiment refresh arrives after a connect.
     */
    protected Label experimentLabel = new Label( "Not connected");
    protected Label statusLabel = new Label( "");
    protected GraphDialog graphDialog;

    /**
     * Both stay null until the first successful connect, which is why actionPerformed tests
     * director before any broker command.
     */
    protected Director director = null;
    protected StatusRefresher refresher = null;

    /**
     * Kept as fields because actionPerformed tells the items apart by identity, not by label.
     */
    protected MenuItem connectMI, exitMI, budgetMI, startMI, stopMI, restartMI, addJobMI,
                       graphMI, optionsMI, aboutMI;

    public static String getAppTitle()
    {
        return "Garritra Broker Director V0.01";
    }

    public Application()
    {
        super( getAppTitle());

        MenuBar menuBar = new MenuBar();
        Menu file = new Menu( "File"), exp = new Menu( "Experiment"), view = new Menu( "View"),
             help = new Menu( "Help");
        // Each item is created with this window as its action listener, so every click ends in
        // actionPerformed.
        connectMI = item( file, "Connect...");
        exitMI = item( file, "Exit");
        budgetMI = item( exp, "Set Budget...");
        startMI = item( exp, "Start Scheduling");
        stopMI = item( exp, "Stop Scheduling");
        restartMI = item( exp, "Restart Failed Jobs");
        addJobMI = item( exp, "Add Job...");
        graphMI = item( view, "Graph...");
        optionsMI = item( view, "Options...");
        aboutMI = item( help, "About...");
        menuBar.add( file);
        menuBar.add( exp);
        menuBar.add( view);
        menuBar.add( help);
        setMenuBar( menuBar);

        add( "North", experimentLabel);
        add( "Center", jobPanel);
        add( "South", statusLabel);
        jobPanel.setStatusListener( this);
        graphDialog = new GraphDialog( this);

        // Closing the window ends the whole JVM, open broker connection included.
        addWindowListener( new WindowAdapter()
        {
            public void windowClosing( WindowEvent e)
            {
                System.exit( 0);
            }
        });
        setSize( 640, 480);
    }

    /**
     * Creates the item, registers this window for its actions and appends it to the menu,
     * returning it for the identity checks.
     */
    protected MenuItem item( Menu menu, String label)
    {
        MenuItem mi = new MenuItem( label);
        mi.addActionListener( this);
        menu.add( mi);
        return mi;
    }

    /**
     * Connects to the monitor engine and starts refreshing the window from it; the old connection
     * is kept if this one fails.
     */
    public void connect( String host, int port, SocketProducer producer) throws IOException
    {
        if ( host.trim().length() == 0 )
            throw new IOException( "No dispatcher host given");

        // The new Director is built before anything old is touched. If its constructor throws (no
        // socket or no OK handshake), the old Director and refresher go on running untouched.
        Director newDirector = new Director( host.trim(), port, producer);

        // The old refresher is stopped before its Director is closed. The new one gets all three
        // listeners before start, so its first refresh reaches the job panel, graph and label.
        if ( refresher != null )
            refresher.stop();
        if ( director != null )
            director.close();

        director = newDirector;
        jobPanel.setDirector( director);
        refresher = new StatusRefresher( director);
        refresher.addJobListener( jobPanel);
        refresher.addServerListener( this);
        refresher.addExperimentListener( this);
        refresher.start();
        setStatus( "Connected to " + host.trim() + ":" + port);
    }

    /**
     * Connect, exit, about, graph, options and add-job are tested before the director null check,
     * so they work while disconnected. Every later branch needs a broker. Any exception thrown in
     * a branch ends up in the catch below.
     */
    public void actionPerformed( ActionEvent e)
    {
        Object src = e.getSource();

        try
        {
            if ( src == connectMI )
            {
                ConnectDialog cd = new ConnectDialog( this);
                showDialog( cd);
                if ( !cd.wasCancelled())
                    connect( cd.getDispatcherHost(), cd.getDispatcherPort(), cd.getSocketProducer());
            }
            else if ( src == exitMI )
                System.exit( 0);
            else if ( src == aboutMI )
                new AboutDialog( this).setVisible( true);
            else if ( src == graphMI )
                showDialog( graphDialog);
            else if ( src == optionsMI )
                showDialog( new OptionsDialog( this));
            else if ( src == addJobMI )
                showDialog( new AddJobDialog( this));
            else if ( director == null )
                throw new IOException( "Not connected to a broker");
            else if ( src == budgetMI )
            {
                // The dialog is shown before it is read, and a cancel skips all three setkey
                // commands.
                BudgetDialog bd = new BudgetDialog( this);
                showDialog( bd);
                if ( !bd.wasCancelled())
                {
                    // The dialog gives the deadline in ms, the broker takes seconds.
                    if ( bd.getDeadline() >= 0 )
                        check( director.setKey( "deadline", "" + bd.getDeadline() / 1000));
                    // Budget and schedule are sent whenever the dialog is confirmed. Because check
                    // throws on an ERROR reply, a refused deadline stops them from being sent. The
                    // division truncates, so a 1500 ms deadline becomes 1 second.
                    check( director.setKey( "budget", bd.getBudget()));
                    check( director.setKey( "schedule", bd.getMinimisation()));
                }
            }
            else if ( src == startMI )
                check( director.sendCommand( "start"));
            else if ( src == stopMI )
                check( director.sendCommand( "stop"));
            else if ( src == restartMI )
                jobPanel.restartFailedJobs();
        }
        catch (Exception ex)
        {
            // Failed connects, broker ERROR replies and the not-connected case all land here. When
            // the exception has no message, its toString is shown instead.
            MessageDialog md = new MessageDialog( this);
            Utils.placeWindow( md, 1, 1, true);
            md.show( ex.getMessage() == null ? ex.toString() : ex.getMessage());
        }
    }

    protected void showDialog( Dialog d)
    {
        // Placement happens before setVisible so the dialog appears already positioned.
        Utils.placeWindow( d, 1, 1, true);
        d.setVisible( true);
    }

    /**
     * Shows a broker's reply in the status line, or throws it when it is an error.
     */
    protected void check( String reply) throws IOException
    {
        // The prefix test is case-sensitive. A reply such as "ERROR unknown key" becomes the
        // exception text shown by actionPerformed, and any other reply goes to the status line.
        // Director never returns null here, since it throws when the connection closes.
        if ( reply.startsWith( "ERROR"))
            throw new IOException( reply);
        setStatus( reply);
    }

    public void setStatus( String status)
    {
        // Also called by jobPanel, as this window's StatusListener, with each mouse-over job
        // summary.
        statusLabel.setText( status);
    }

    public void experimentDataRefreshed( ExperimentData d)
    {
        // Each field reads "None" until the broker has sent that value.
        experimentLabel.setText( "Minimise: " + d.minField + "   Budget: " + d.budget
                                 + "   Deadline: " + d.deadline + "   Feasible: " + d.feasibility);
    }

    public void serverListRefreshed( ServerList serverList)
    {
        // The graph dialog is created once in the constructor, so it keeps receiving server lists
        // even while hidden.
        graphDialog.setServers( serverList);
    }

    public static void main( String[] args)
    {
        // The window builds its own menus and layout; connecting is left to the File menu.
        new Application().setVisible( true);
    }
}
// of class
