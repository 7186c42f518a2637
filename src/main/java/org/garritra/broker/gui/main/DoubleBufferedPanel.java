package org.garritra.broker.gui.main;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;

/**
 * A panel that draws off-screen first: each paint lets the subclass draw into the buffer through
 * updateBuffer, then copies the buffer to the screen.
 */
public class DoubleBufferedPanel extends Panel
{
    protected Image buffer = null;

    public synchronized void paint( Graphics g)
    {
        Dimension d = getSize();

        if ( g == null || d.width < 1 || d.height < 1 )
            return;

        if ( buffer == null || buffer.getWidth( null) != d.width || buffer.getHeight( null) != d.height )
            buffer = createImage( d.width, d.height);

        if ( buffer == null )
            return;

        Graphics bg = buffer.getGraphics();
        bg.setFont( getFont());
        updateBuffer( bg, d, false);
        bg.dispose();
        g.drawImage( buffer, 0, 0, this);
    }

    public void update( Graphics g)
    {
        paint( g);
    }

    /**
     * Draws the panel's contents into g, of the given size; paint asks the subclass to show the
     * result itself.
     */
    protected void updateBuffer( Graphics g, Dimension size, boolean paint)
    {
    }
}
// of class
