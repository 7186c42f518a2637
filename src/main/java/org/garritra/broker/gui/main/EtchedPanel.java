/*
 * Draws a titled etched frame around its children; the top inset of 20 keeps them below the title.
 */
package org.garritra.broker.gui.main;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Panel;

/**
 * A panel framed by an etched line with its title set into the top edge.
 */
public class EtchedPanel extends Panel
{
    protected String title;

    public EtchedPanel( String title, LayoutManager layout)
    {
        super( layout);
        this.title = title;
    }

    public Insets getInsets()
    {
        return new Insets( 20, 10, 10, 10);
    }

    public void paint( Graphics g)
    {
        FontMetrics fm = g.getFontMetrics();
        // y places the frame's top line near the middle of the title text; an ascent of 12 gives a
        // y of 8.
        int w = getSize().width, h = getSize().height, y = fm.getAscent() / 2 + 2;

        g.setColor( Color.gray);
        g.drawRect( 4, y, w - 10, h - y - 6);
        g.setColor( Color.white);
        // The white rectangle, one pixel right of and below the gray one, gives the etched look.
        g.drawRect( 5, y + 1, w - 10, h - y - 6);
        g.setColor( getBackground());
        // Painting background over the frame behind the title breaks the line where the text sits.
        g.fillRect( 10, 0, fm.stringWidth( title) + 6, fm.getHeight());
        g.setColor( getForeground());
        g.drawString( title, 13, fm.getAscent());
        super.paint( g);
    }
}
// of class
