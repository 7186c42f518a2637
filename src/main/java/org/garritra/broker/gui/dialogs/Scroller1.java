package org.garritra.broker.gui.dialogs;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

import org.garritra.broker.gui.Application;

/**
 * A foreground that scrolls the credits text upwards.
 */
public class Scroller1 extends ForeGround {

	String[] titles = { Application.getAppTitle(), "   ", " Developed for ",
			"   The Grid Computing Labs", "   University of Melbourne", "   ",
			"   by:", "   Alex Reed,", "       student no: 10001",
			"       email: alex.reed@mail.example", "   Jordan Blake,",
			"       student no: 10002", "       email: jordan.blake@mail.example",
			"   Casey Morgan", "       student no: 10003",
			"       email: casey.morgan@mail.example", "   ", "   Copyright 2003",
			"   ", "   Many thanks go to our esteemed ",
			"   Grid and Cluster Computing lecturer, ",
			"   Dr Taylor Quinn and to ", "   Robin Hale for providing us",
			"   with valuble assistance during this", "   project.", "   ", "   ",
			"   No animals were harmed in the making ",
			"   of this program.  A chicken sandwich ",
			"   and a foot-long cold turkey sub was ",
			"   consumed by one of our team members ", "   and that is all." };

	/**
	 * Index of the longest line, used to centre the whole block as one column.
	 */
	int maxStringIndex = 0;

	int x = 0;

	int y;

	/**
	 * Creates a new scroller of the given size.
	 *
	 * @param width
	 *          the width of the scrolling area
	 * @param height
	 *          the height of the scrolling area
	 */
	public Scroller1(int width, int height) {
		setSize(width, height);
		for (int i = 0; i < titles.length; i++) {
			if (titles[i].length() > titles[maxStringIndex].length())
				maxStringIndex = i;
		}
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		// Starts the text 15 px below the bottom edge so it scrolls in from out of view.
		this.y = height + 15;
	}

	/**
	 * Paints the panel.
	 *
	 * @param g
	 *          the Graphics context to paint in.
	 */
	public void paint(Graphics g) {
		Color oldColor = g.getColor();
		int ypos = y;
		FontMetrics fm = g.getFontMetrics();
		// Recomputed on every paint because the width depends on this context's font.
		x = (width - fm.stringWidth(titles[maxStringIndex])) / 2;
		int ascent = fm.getAscent();
		g.setColor(Color.white);
		for (int i = 0; i < titles.length; i++) {
			g.drawString(titles[i], x + 5, ypos);
			ypos += ascent;
		}
		// Each paint moves the block up one pixel, so scroll speed follows the repaint rate.
		y--;
		// Restarts once the last line's baseline reaches the top edge. With ascent 12 and 32
		// lines, that happens at y = -372.
		if (y <= -1 * (((titles.length - 1) * ascent)))
			y = (height) + ascent;
		g.setColor(oldColor);
	}
}
