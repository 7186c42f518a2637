package org.garritra.broker.gui.dialogs;

import static org.junit.Assert.*;

import java.awt.Frame;

import org.garritra.broker.gui.Server;
import org.garritra.broker.gui.ServerList;

/** The main window's budget and graph dialogs; ApplicationWindowTest runs these on its display. */
public class DialogCases
{
    public static void run( Frame owner)
    {
        BudgetDialog bd = new BudgetDialog( owner);
        bd.setMinimisation( false);
        assertFalse( bd.costMinCheckbox.isEnabled());
        bd.setMinimisation( true);
        assertTrue( bd.costMinCheckbox.isEnabled());
        bd.dispose();

        // No servers at first, then one: the graph keeps the newest 100 samples in order.
        GraphDialog gd = new GraphDialog( owner);
        ServerList list = new ServerList();
        gd.setServers( list);
        Server s1 = new Server();
        s1.serverName = "s1";
        list.addServer( s1);
        for ( int i = 1; i <= 101; i++)
        {
            list.servers[1].jobCounter[0] = i;
            gd.setServers( list);
        }
        GraphDialog.GraphPanel p = gd.graphPanel;
        for ( int i = 0; i < p.nSamples; i++)
            assertEquals( i + 2, p.samples[(p.startingIndex + i) % p.sampleCapacity][1].numJobs[0]);
        gd.dispose();
    }
}
