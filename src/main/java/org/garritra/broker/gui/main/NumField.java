package org.garritra.broker.gui.main;

import java.awt.TextField;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * A text field that takes only a number: digits, a decimal point when decimals is above 0, and a
 * minus sign when min is below 0.
 */
public class NumField extends TextField
{
    protected int decimals;
    protected int min;

    public NumField( String text, int decimals, int min, int columns)
    {
        super( text, columns);
        this.decimals = decimals;
        this.min = min;

        addKeyListener( new KeyAdapter()
        {
            public void keyTyped( KeyEvent e)
            {
                char c = e.getKeyChar();
                if ( !Character.isDigit( c) && !Character.isISOControl( c)
                     && !(c == '.' && NumField.this.decimals > 0)
                     && !(c == '-' && NumField.this.min < 0) )
                    e.consume();
            }
        });
    }
}
// of class
