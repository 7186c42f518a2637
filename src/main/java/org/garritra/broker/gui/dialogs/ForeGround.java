/*
 * Base for animated foreground layers that resize to a drawing area and paint onto given Graphics.
 */
package org.garritra.broker.gui.dialogs;

import java.awt.Graphics;

public abstract class ForeGround 
{
	int width, height;
	public abstract void setSize(int awidth, int aheight);
	public abstract void paint(Graphics g);

  public int getWidth()
  {
  return width;
  }

  public int getHeight()
  {
  return height;
  }

}
