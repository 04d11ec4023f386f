package com.lantator.bluray.gui;

import com.lantator.bluray.gui.fonts.GraphicFont;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * Drawing operations for components. Every method takes the Graphics2D to draw into; most also
 * take the component that draws, whose type is left to the implementation.
 */
public interface IRenderManager
{
  public void addDirtyRegion(Rectangle dirty);
  public void drawImage(Object component, Graphics2D g2d, Image img, int x , int y, int alpha);
  public void drawImage(Object component, Graphics2D g2d, Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, int alpha);
  public void drawAWTText(Object component, Graphics2D g2d, Font font, String text, int x, int y, int w, int h);
  public void fillRect(Object component, Graphics2D g2d, int color, int x, int y, int w, int h, int alpha);
  public void drawText(GraphicFont font, Graphics2D g2d, String text, int x, int y, int alpha, TextProvider textProvider);
  public void drawLine(Object component, Graphics2D g2d, int color, int start_x, int start_y, int end_x, int end_y, int alpha);
  /**
   * Lets the renderer decide whether hidden or clipped components are still painted.
   */
  public boolean drawInvisibleComponents();
  public boolean drawClippedComponents();

}
