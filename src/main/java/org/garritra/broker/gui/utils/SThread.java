package org.garritra.broker.gui.utils;

/**
 * A thread that can be stopped and started again on the same object. Subclasses override run()
 * and loop while isAlive(); on leaving the loop they clear threadStopped and isRunning and call
 * notifyAll(), which lets stop() return.
 */
public class SThread implements Runnable
{
    protected boolean threadStopped = false;
    protected boolean isRunning = false;

    protected Thread thread = null;

    public SThread()
    {
    }

    public synchronized boolean isAlive()
    {
        return isRunning && !threadStopped;
    }

    public synchronized void start()
    {
        threadStopped = false;
        isRunning = true;
        thread = new Thread( this, getClass().getName());
        thread.setDaemon( true);
        thread.start();
    }

    /**
     * Asks the loop to end and, unless called from the thread itself, waits up to two seconds for
     * it to do so.
     */
    public synchronized void stop()
    {
        threadStopped = true;
        notifyAll();

        long end = System.currentTimeMillis() + 2000;
        while ( isRunning && Thread.currentThread() != thread && System.currentTimeMillis() < end )
        {
            try
            {
                wait( 100);
            }
            catch (InterruptedException e)
            {
                break;
            }
        }
    }

    public void run()
    {
    }
}
// of class
