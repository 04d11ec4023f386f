package com.lantator.bluray.gui;

import com.lantator.bluray.AssetManager;

import java.awt.Graphics2D;

/**
 * Pluggable behaviour attached to an SComponent. initialize receives the served component, preDraw
 * and postDraw bracket its drawing, and update receives the time elapsed since the previous tick.
 */
public interface ComponentLogic {
  
  /**
   * Initializes the additional handlers for a graphic component.
   * 
   * @param parent the component which this ComponentLogic serves.
   * @param am the assetmanager used to search for the needed resources.
   */
  public void initialize(SComponent parent, AssetManager am);
  
  /**
   * Called before the component is drawn.
   * 
   * @param g the graphics to change certain flags of.
   * @param rm the rendering manager used for drawing.
   */
  public void preDraw(Graphics2D g, IRenderManager rm);
  
  /**
   * Called after the component was drawn.
   * 
   * @param g the graphics to change certain flags of.
   * @param rm the rendering manager used for drawing.
   */
  public void postDraw(Graphics2D g, IRenderManager rm);
  
  /**
   * Updates the additional handler for the graphic component.
   * @param passedTime time passed since last update.
   */
  public void update(int passedTime);
  
  /**
   * Handler callback for the graphic component.
   * @param ge the GUIEvent to be passed to some input handler.
   */
  public void handleEvent(GUIEvent ge);
  
  /**
   * Sets a custom property for this ComponentLogic.
   * @param name the property name.
   * @param value the property value.
   */
  public void setProperty(String name, String value);
  
  /**
   * Sets the visibility of the served component.
   * 
   * @param visible whether the component is visible.
   */
  public void setVisible(boolean visible);
}
