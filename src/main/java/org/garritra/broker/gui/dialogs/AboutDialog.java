/*
 * Shows a modal About box whose area above the OK button holds an animated background and
 * foreground, both drawn into an off-screen image. Showing the dialog picks one background and one
 * foreground and starts a thread that requests a repaint every ourInterval milliseconds. Hiding
 * the dialog interrupts that thread. Each repaint goes through update, which sizes both layers and
 * the buffer to the free area and paints the layers into the buffer; paint then copies the buffer
 * to the screen.
 */
package org.garritra.broker.gui.dialogs;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Modal "About" dialog with an animated background and foreground.
 */
public class AboutDialog extends Dialog implements ActionListener, Runnable {
	
	Button okButton; // Button to close the dialog
	Dimension prefSize;

	/**
 	 * Constructor to initialize GUI components of the dialog box and set
     * the dialog modal.
	 */
	public AboutDialog(Frame parent) {
	    super(parent, "About Garritra Broker Director V0.01",true);
		this.okButton = new Button("Ok");
		this.prefSize = new Dimension(380,300);
		this.setResizable(true);

		this.add("South",okButton);
		this.setFont(new Font("Serif",Font.BOLD, 15));
	
		this.setBackground(this.bgColor);
		this.setForeground(this.fgColor);
		initBGandFGs();
		
		this.okButton.addActionListener(this);
		this.okButton.setBackground(Color.lightGray);
		this.okButton.setForeground(Color.black);	
		this.pack();

		// This calls the overridden setVisible, so stopThread runs too; it does nothing because no
		// thread exists yet.
		this.setVisible(false);
		this.setResizable(false);
	}

	/**
	 * pack at construction sizes the dialog from this fixed 380 by 300.
	 */
	public Dimension getPreferredSize() {
		return prefSize;
	}


	/**
	 * ActionListener method.
	 */
	public void actionPerformed(ActionEvent ae) {

		if (ae.getSource() == okButton) {
			this.setVisible(false);
		}
	}


	public void setVisible(boolean show)
	{
		if (show)
		{
			// Math.random is below 1, so with numBGs and numFGs both 1 the index is always 0; for
			// example 0.73 * 1 truncates to 0.
			whichBG = (int)(Math.random()  * this.numBGs);
			whichFG = (int)(Math.random()  * this.numFGs);
			// The thread starts before super.setVisible(true) because a modal dialog blocks inside
			// that call until it is hidden.
			this.startThread();
			super.setVisible(true);
		}
		else
		{
			this.stopThread();
			super.setVisible(false);
		}
	}

	private Image buffer = null;
	private Graphics bufferGraphics = null;
	private Dimension buffSize = null;
	
	private long ourInterval = 20;
	
	private static Color bgColor = Color.black;
  private static Color fgColor = Color.white;
  private static Color starColor = Color.white;

  boolean inited = false;

  int awidth;
	int aheight;

  int numBGs = 1;
  int numFGs = 1;

  int whichBG = 0;
  int whichFG = 0;

  /**
   * Field initializers run in textual order, so numBGs and numFGs must stay declared above these
   * arrays; below them they would still be 0 here and the arrays would be empty.
   */
  BackGround[]backGrounds = new BackGround[this.numBGs];
	ForeGround[]foreGrounds = new ForeGround[this.numFGs];

	
	public void paint(Graphics g)
	{
				Insets insets = getInsets();
			// On the first paint no buffer exists yet, so update builds and fills it before it is
			// drawn.
			if(buffer == null)
			{
				update(g);
			}
			
			g.drawImage(buffer, insets.left, insets.top, this);
	}

	public void update(Graphics g)
	{
					
			Dimension d = getSize();
			Insets insets = getInsets();
			Dimension okd = this.okButton.getSize();
			awidth = (d.width - insets.left - insets.right);
			// The OK button's height is removed so the animation stops above the South button;
			// with 4-pixel insets and a 24-pixel button, 380 by 300 gives 372 by 268.
			aheight = (d.height - insets.top - insets.bottom) - okd.height;

			BackGround currBG = this.backGrounds[this.whichBG];
			ForeGround currFG = this.foreGrounds[this.whichFG];

			if(currBG.getWidth() != awidth || currBG.getHeight() != aheight)
				currBG.setSize(awidth, aheight);
			if(currFG.getWidth() != awidth || currFG.getHeight() != aheight)
				currFG.setSize(awidth, aheight);


			// The buffer is rebuilt only when it is missing or the free area changed size, and the
			// old Graphics is disposed before being replaced.
			if ((buffer == null) || ((buffSize.width != awidth) || (buffSize.height != aheight)))
			{
			
				if (bufferGraphics != null)
					bufferGraphics.dispose();
				
				buffSize = new Dimension(awidth, aheight);
			
			
				buffer = createImage(awidth, aheight);
				if (buffer == null)
				{
					// createImage returns null while the dialog is not displayable; nothing is
					// drawn on this pass.
					return;
				}
			
				bufferGraphics = buffer.getGraphics();
			}

			if(currBG != null)
				currBG.paint(this.bufferGraphics);
			if(currFG != null)
				currFG.paint(this.bufferGraphics);
			
			paint(g);
	}
	
	/**
	 * Requests a repaint every ourInterval milliseconds (20 ms, about 50 frames a second). The
	 * loop only ends when stopThread interrupts the thread.
	 */
	public void run()
	{
		while(true)
		{
			try 
			{
				// An interrupt that arrives during repaint stays flagged, so the next sleep throws
				// at once and the loop still ends.
				Thread.sleep(ourInterval);
				repaint();
			} catch (InterruptedException ie) { return; }
		}
	}

	Thread ourThread = null;

	public void startThread()
	{
		if(ourThread == null)
		{
			ourThread = new Thread(this);
			ourThread.start();
		}
	}

	public void stopThread()
	{
		if(ourThread != null)
		{
			ourThread.interrupt();
			// The reference is cleared because a finished Thread cannot be restarted; the next
			// startThread makes a new one.
			ourThread = null;
		}
	}

	private void initBGandFGs()
	{
		for(int i=0; i<this.numBGs; i++)
			this.backGrounds[i] = null;
		for(int i=0; i<this.numFGs; i++)
			this.foreGrounds[i] = null;

		// Only slot 0 is filled, matching counts of 1; update indexes these arrays directly, so
		// more layers need higher counts and a filled slot for each.
		this.backGrounds[0] = new HorizontalMovingStars(100,20,20);
		this.foreGrounds[0] = new Scroller1(20,20);
	}
}
