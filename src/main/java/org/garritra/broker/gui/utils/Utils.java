package org.garritra.broker.gui.utils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

/**
 * Text and window helpers.
 */
public class Utils
{
    /**
     * The token that starts at pos, with the blanks before it: "a  b" at 1 gives "  b". Returns
     * null when only blanks are left.
     */
    public static String getToken( String s, int pos)
    {
        int len = s.length();
        int i = pos;

        while ( i < len && Character.isWhitespace( s.charAt(i)))
            i++;

        if ( i >= len )
            return null;

        while ( i < len && !Character.isWhitespace( s.charAt(i)))
            i++;

        return s.substring( pos, i);
    }

    public static Frame getParentFrame( Component c)
    {
        while ( c != null && !(c instanceof Frame))
            c = c.getParent();

        return (Frame) c;
    }

    /**
     * Places w by column and row, 0 left/top, 1 centre, 2 right/bottom: over its owner when
     * overOwner is set and it has one, else on the screen.
     */
    public static void placeWindow( Window w, int col, int row, boolean overOwner)
    {
        Rectangle r;

        if ( overOwner && w.getOwner() != null)
            r = w.getOwner().getBounds();
        else
        {
            Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
            r = new Rectangle( 0, 0, s.width, s.height);
        }

        Dimension d = w.getSize();
        w.setLocation( r.x + col * (r.width - d.width) / 2, r.y + row * (r.height - d.height) / 2);
    }
}
// of class
