/*
 * A modal dialog with a content panel in the centre and a right-aligned button row holding OK.
 * Subclasses fill contentPanel and can add buttons to southPanel. The dialog listens to its own OK
 * button and window, and both of them only hide it, so it can be shown again.
 */
package org.garritra.broker.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * A modal dialog with a content panel above a row of buttons holding OK. OK, or closing the
 * window, hides it.
 */
public class OkDialog extends Dialog implements ActionListener, WindowListener
{
    protected Container contentPanel = new Panel();
    protected Container southPanel = new Panel( new FlowLayout( FlowLayout.RIGHT));
    protected Button okButton = new Button( "OK");

    public OkDialog( Frame parent, String title)
    {
        // The true flag makes the dialog modal, so setVisible(true) blocks the caller until the
        // dialog is hidden.
        super( parent, title, true);
        add( "Center", contentPanel);
        add( "South", southPanel);
        southPanel.add( okButton);
        okButton.addActionListener( this);
        addWindowListener( this);
    }

    public Button getOkButton()
    {
        return okButton;
    }

    public void actionPerformed( ActionEvent e)
    {
        // Events from any other source are ignored here.
        if ( e.getSource() == okButton )
            setVisible( false);
    }

    public void windowClosing( WindowEvent e)
    {
        setVisible( false);
    }

    public void windowOpened( WindowEvent e) { }
    public void windowClosed( WindowEvent e) { }
    public void windowIconified( WindowEvent e) { }
    public void windowDeiconified( WindowEvent e) { }
    public void windowActivated( WindowEvent e) { }
    public void windowDeactivated( WindowEvent e) { }
}
// of class
