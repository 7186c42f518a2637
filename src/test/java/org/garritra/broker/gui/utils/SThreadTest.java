/*
 * Checks that an SThread subclass can be started again after stop(), and that it can stop itself
 * from inside run() without blocking.
 */
package org.garritra.broker.gui.utils;

import static org.junit.Assert.*;

import org.junit.Test;

public class SThreadTest
{
    /** Loops like the status refreshers; stops itself when told to. */
    static class Loop extends SThread
    {
        int runs;
        boolean stopSelf;

        public void run()
        {
            synchronized ( this )
            {
                runs++;
                // Waits 10 ms at a time while alive; with stopSelf set, stop() is called from the
                // loop's own thread.
                while ( isAlive() )
                {
                    try { wait( 10); } catch (InterruptedException e) { }
                    if ( stopSelf )
                        stop();
                }
                // Resetting these flags and waking any waiters lets stop() return and lets start()
                // run the loop again.
                threadStopped = false;
                isRunning = false;
                notifyAll();
            }
        }
    }

    @Test
    public void restartsAfterStopAndStopsItself() throws Exception
    {
        Loop t = new Loop();
        t.start();
        assertTrue( t.isAlive());
        t.stop();
        assertFalse( t.isAlive());
        assertFalse( t.isRunning);

        t.start();
        assertTrue( t.isAlive());
        t.stop();
        // Two starts of the same object give two runs.
        assertEquals( 2, t.runs);

        t.stopSelf = true;
        long start = System.currentTimeMillis();
        t.start();
        t.thread.join( 5000);
        assertFalse( t.isAlive());
        // The self-stop must end well within 1.5 seconds.
        assertTrue( "stop() from its own thread must not wait for itself", System.currentTimeMillis() - start < 1500);
    }
}
