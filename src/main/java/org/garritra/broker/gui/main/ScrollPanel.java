package org.garritra.broker.gui.main;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * A double-buffered panel whose contents are drawn shifted by xOffset and yOffset; dragging the
 * mouse scrolls them within prefSize. Subclasses register the listeners and keep prefSize.
 */
public class ScrollPanel extends DoubleBufferedPanel implements MouseListener, MouseMotionListener
{
    protected int xOffset = 0;
    protected int yOffset = 0;
    protected Dimension prefSize = new Dimension();

    private int lastDragY = -1;

    public void mouseDragged( MouseEvent e)
    {
        if ( lastDragY >= 0 )
        {
            int min = Math.min( 0, getSize().height - prefSize.height);
            yOffset = Math.max( min, Math.min( 0, yOffset + e.getY() - lastDragY));
            repaint();
        }
        lastDragY = e.getY();
    }

    public void mouseReleased( MouseEvent e)
    {
        lastDragY = -1;
    }

    public void mouseMoved( MouseEvent e) { }
    public void mousePressed( MouseEvent e) { }
    public void mouseClicked( MouseEvent e) { }
    public void mouseEntered( MouseEvent e) { }
    public void mouseExited( MouseEvent e) { }
}
// of class
