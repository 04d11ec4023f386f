/*
 * Extends the base component with a caption label that is created only when a non-empty caption
 * first arrives through setProperty, setDefaultProperty or setAnimatedProperty. createLabel copies
 * the button's current and default properties to the new label, apart from image and hotkey. From
 * then on, changes to properties, geometry, parent, visibility and initialization are passed to
 * the label as well. Getters fall back to the label when the button's own lookup finds nothing.
 * Sizes take the larger value of the two, and drawing paints the button first, then the label over
 * it.
 */
package com.lantator.bluray.gui;

import com.lantator.bluray.AssetManager;
import com.lantator.bluray.gui.fonts.GUIFont;
import com.lantator.bluray.gui.fonts.GraphicFont;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

public class Button extends SComponent{

  /**
   * Label that renders the caption of this button; created on demand.
   */
  protected Label label;
  
  
  /**
   * Constant for the name used for the deselected animation.
   */
  public static final String ANIMATION_DESELECTED = "ani_deselected";
  /**
   * Constant for the name used for the selected animation.
   */
  public static final String ANIMATION_SELECTED = "ani_selected";
  /**
   * Constant for the name used for the activated animation.
   */
  public static final String ANIMATION_ACTIVATED = "ani_activated";
  /**
   * Constant for the name used for the disabled animation.
   */
  public static final String ANIMATION_DISABLED = "ani_disabled";

  /** Constant for the name used for the deselected state. */
  public static final String STATE_DESELECTED = "Deselected";

  /** Constant for the name used for the selected state. */
  public static final String STATE_SELECTED = "Selected";

  /** Constant for the name used for the activated state. */
  public static final String STATE_ACTIVATED = "Activated";

  /** Constant for the name used for the disabled state. */
  public static final String STATE_DISABLED = "Disabled";

  /**
   * "Initial" first, then the four state animation names.
   */
  public static final String[] DEFAULT_ANIS = {"Initial", ANIMATION_DESELECTED,
      ANIMATION_SELECTED, ANIMATION_ACTIVATED, ANIMATION_DISABLED};
  
  public Button() {}

  public SComponent deepCopy(boolean copyActions, boolean copyAnimations) throws InstantiationException, IllegalAccessException{
    Button button = (Button) super.deepCopy(copyActions, copyAnimations);
    if(label!=null){
      // The label is copied on its own and attached to the copy's parent, not to the copy itself,
      // which matches what setParent does.
      button.label = (Label) label.deepCopy(copyActions, copyAnimations);
      button.label.parent = button.parent;
    }
    return button;
  }
  
  public void invalidate(){
    super.invalidate();
    
    if(label!=null){
      label.invalidate();
    }
  }
  
  public Label getLabel() {
    return label;
  }

  public void setProperty(String propName, String propValue) {
    // The button stores the value first. Image and hotkey stop here and never reach the label. For
    // example, setProperty("caption", "Play") on a button without a label creates the label, which
    // then receives the caption too.
    super.setProperty(propName, propValue);

    if("image".equals(propName)){
      return;
    } else  if("hotkey".equals(propName)){
      return;
    } else if("caption".equals(propName) && propValue!=null && propValue.length()>0 && label==null){
      createLabel();
    }
    
    if(label!=null){
      label.setProperty(propName, propValue);
    }
  }

  /**
   * Creates the caption label and copies the button's properties, except image and hotkey, to it.
   */
  private void createLabel() {
    // The Label class is resolved once and cached in the static field.
    Class widgetClass = labelClass == null ? (labelClass=loadClass("com.lantator.bluray.gui.Label")) : labelClass;
    // The instance is obtained by class name from the default asset manager, and it is initialized
    // before its bounds are set.
    label = (Label) AssetManager.getDefault().getWidgetInstanceClass(widgetClass.getName());
    label.initialize(AssetManager.getDefault());
    Rectangle bound = getBounds();
    label.setBounds(bound.x, bound.y, bound.width, bound.height);
    label.setParent(parent);
    // The label's id is derived from the button's, with a "_caption" suffix.
    label.setId(getId()+"_caption");
    // The button's explicit properties become the label's explicit properties.
    Enumeration keys = this.properties.keys();
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      if("image".equals(key))continue;
      if("hotkey".equals(key))continue;      
      label.setProperty(key, (String) this.properties.get(key));
    }
    // Defaults are copied as defaults, so they stay separate from explicit values on the label.
    Map defaultProperties = getDefaultProperties();
    Map.Entry entry = null;
    for(Iterator entryIt=defaultProperties.entrySet().iterator();entryIt.hasNext();){
      entry = (Map.Entry) entryIt.next();
      if("image".equals(entry.getKey()))continue;
      if("hotkey".equals(entry.getKey()))continue;
      label.setDefaultProperty((String) entry.getKey(), (String) entry.getValue());
    }
  }

  public void setDefaultProperty(String propName, String propValue){
    super.setDefaultProperty(propName, propValue);
    
    if("image".equals(propName)){
      return;
    } else  if("hotkey".equals(propName)){
      return;
    } else if("caption".equals(propName) && propValue!=null && propValue.length()>0 && label==null){
      createLabel();
    }    
    
    if(label!=null){
      label.setDefaultProperty(propName, propValue);
    }
  }

  public void setAnimatedProperty(String animationName, int time, String propName, String propValue) {
    // The label is created before the super call, but this method does not pass the animated value
    // itself to the label.
    if("caption".equals(propName) && propValue!=null && propValue.length()>0 && label==null){
      createLabel();      
    } 
    super.setAnimatedProperty(animationName, time, propName, propValue);
  }

  public String getProperty(String name, String defaultValue) {
    // The label is asked only when the button's own lookup returns null.
    String val = super.getProperty(name, defaultValue);
    if (val == null) {
      if (label != null) {
        val = label.getProperty(name, defaultValue);
      }
    }
    return val;
  }

  public String getDefaultProperty(String propName) {
    String val = super.getDefaultProperty(propName);
    if (val == null) {
      if (label != null) {
        val = label.getDefaultProperty(propName);
      }
    }
    return val;
  }

  public int getDefaultPropertyInt(String propName) {
    int val = super.getDefaultPropertyInt(propName);
    // Integer.MIN_VALUE stands for "not found", so only then is the label asked.
    if (val == Integer.MIN_VALUE) {
      if (label != null) {
        val = label.getDefaultPropertyInt(propName);
      }
    }
    return val;
  }

  public void setPosition(int x, int y) {
    super.setPosition(x, y);
    if (label != null) {
      label.setPosition(x, y);
    }
  }
  
  public void setBounds(int x, int y, int w, int h) {
    super.setBounds(x, y, w, h);
    if (label != null) {
      label.setBounds(x, y, w, h);
    }
  }

  public boolean setPropertyInt(String name, int value) {
    // The label is updated first, but the result comes from the button alone.
    if (label != null)
      label.setPropertyInt(name, value);
    return super.setPropertyInt(name, value);
  }

  public void setParent(SContainer parent) {
    super.setParent(parent);
    if (label != null) 
      label.setParent(parent);
  }

  public boolean isAnimatableProperty(String propName) {
    boolean animatable = false;
    // True if either the label or the button can animate the property; the label is checked first.
    if (label != null)
      animatable = label.isAnimatableProperty(propName);
    if (!animatable)
      animatable = super.isAnimatableProperty(propName);
    return animatable;
  }

  public void initialize(AssetManager assetManager) {
    // The label is initialized and given the button's current bounds before the button initializes
    // itself.
    if (label != null) {
      label.initialize(assetManager);
      Rectangle bound = getBounds();
      label.setBounds(bound.x,bound.y,bound.width,bound.height);
    }
    super.initialize(assetManager);
  }

  public Dimension getPreferredSize() {
    Dimension d = super.getPreferredSize();
    Dimension labelDim = null;
    if (label != null)
      labelDim = label.getPreferredSize();
    else
      labelDim = d;
    // Each dimension takes the larger of the two values; a 100x40 button with a 120x30 label
    // reports 120x40.
    d.width = Math.max(d.width, labelDim.width);
    d.height = Math.max(d.height, labelDim.height);
    return d;
  }
  
  public Dimension getMinimumSize() {
    Dimension d = super.getMinimumSize();
    Dimension labelDim = null;
    if (label != null)
      labelDim = label.getMinimumSize();
    else
      labelDim = d;
    d.width = Math.max(d.width, labelDim.width);
    d.height = Math.max(d.height, labelDim.height);
    return d;
  }
  
  public void draw(Graphics2D g, IRenderManager renderManager) {
    // When the button is editor-hidden, or invisible while the render manager skips invisible
    // components, neither the button nor its label is drawn.
    if (this._isEditorHidden) {
      return;
    }
    
    if (!this.isVisible && !renderManager.drawInvisibleComponents()) {
      return;
    }
    
    super.draw(g, renderManager);

    if(label!=null){
      // Drawn after the button, so the caption sits on top of it.
      label.draw(g, renderManager);
    }
  }
  
  public void setVisible(boolean isVisible) {
    super.setVisible(isVisible);
    if(label != null){
      label.setVisible(isVisible);
    }
  }

  /**
   * Prepares the button's own image strip, and the label's graphic font strip.
   */
  public void prepareFrame() {
    super.prepareFrame();
    if (label != null) {
      GUIFont font = label.getFont();
      // Only a graphic font has an image strip to prepare.
      if (font != null && font instanceof GraphicFont) {
        ((GraphicFont) font).getImageStrip().prepareFrame();
      }
    }
  }

  private static Class labelClass;
  
  /**
   * Turns the checked ClassNotFoundException into an unchecked error, so callers such as
   * createLabel need no catch block.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

}
