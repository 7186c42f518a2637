package org.garritra.broker.gui.dialogs;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Random;

/**
 * A star field drifting from right to left: nearer (brighter) stars move faster, and a star that
 * leaves on the left comes back on the right at a new height.
 */
public class HorizontalMovingStars extends BackGround
{
    protected int[] x, y, speed;
    protected Random random = new Random();

    public HorizontalMovingStars( int nStars, int width, int height)
    {
        x = new int[nStars];
        y = new int[nStars];
        speed = new int[nStars];
        setSize( width, height);
    }

    public void setSize( int awidth, int aheight)
    {
        width = awidth;
        height = aheight;
        for ( int i = 0; i < x.length; i++)
        {
            x[i] = random.nextInt( Math.max( 1, width));
            y[i] = random.nextInt( Math.max( 1, height));
            speed[i] = 1 + random.nextInt( 3);
        }
    }

    public void paint( Graphics g)
    {
        g.setColor( Color.black);
        g.fillRect( 0, 0, width, height);
        for ( int i = 0; i < x.length; i++)
        {
            int c = 75 + 60 * speed[i];
            g.setColor( new Color( c, c, c));
            g.fillRect( x[i], y[i], speed[i] > 2 ? 2 : 1, speed[i] > 2 ? 2 : 1);
            x[i] -= speed[i];
            if ( x[i] < 0 )
            {
                x[i] = width - 1;
                y[i] = random.nextInt( Math.max( 1, height));
            }
        }
    }
}
// of class
