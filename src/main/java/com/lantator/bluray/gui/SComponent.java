package com.lantator.bluray.gui;

import com.lantator.bluray.AssetManager;
import com.lantator.bluray.IActionProvider;
import com.lantator.bluray.Log;
import com.lantator.bluray.actions.Action;
import com.lantator.bluray.actions.Command;
import com.lantator.bluray.actions.CommandHandler;
import com.lantator.util.StringUtil;
import com.lantator.util.xml.DocHandler;
import com.lantator.util.xml.ParserException;
import com.lantator.util.xml.SimpleParser;
import com.lantator.util.xml.XMLParser;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.dvb.ui.DVBColor;

/**
 * Widget superclass.
 */
public class SComponent implements IActionProvider, GUIEventListener, Serializable {
   public static final int INITIAL = 0;
   public static final int DESELECTED = 1;
   public static final int SELECTED = 2;
   public static final int ACTIVATED = 3;
   public static final int DISABLED = 4;
   /** Animation should start playing forward */
   public static final int ANIMATE_FORWARD = 0;
   /** Animation should start playing backward */
   public static final int ANIMATE_BACKWARD = 1;
   /** Animation should be paused */
   public static final int ANIMATE_PAUSE = 2;
   /** Flag for a freshly started animation; its first update applies the current time */
   public static final int ANIMATE_STARTUP = 0x8000;

   public static final int INTERPOLATION_HARD = 0;
   public static final int INTERPOLATION_LINEAR = 1;
   public static final int INTERPOLATION_QUADRATIC = 2;
   public static final int INTERPOLATION_BEZIER = 3;
   public static final String PROPERTYTYPE_HARD = "hard";
   public static final String PROPERTYTYPE_LINEAR = "linear";
   public static final String PROPERTYTYPE_QUADRATIC = "quadratic";
   public static final String PROPERTYTYPE_BEZIER = "bezier";
   public static final String PROPERTY_CLASS = "class";
   public static final String PROPERTY_SRC = "src";
   public static final String PROPERTY_ID = "id";
   public static final String PROPERTY_SRCID = "srcid";
   public static final String PROPERTY_ORIGIN = "origin";
   public static final String PROPERTY_HOTKEY = "hotkey";
   public static final String PROPERTY_BG_COLOR = "bgcolor";
   public static final String PROPERTY_ENABLED = "enabled";
   public static final String PROPERTY_VISIBLE = "visible";
   public static final String PROPERTY_CLIP = "clip";
   public static final String PROPERTY_X = "x";
   public static final String PROPERTY_Y = "y";
   public static final String PROPERTY_Z = "z";
   public static final String PROPERTY_WIDTH = "width";
   public static final String PROPERTY_HEIGHT = "height";
   public static final String PROPERTY_CAPTION = "caption";
   public static final String PROPERTY_IMAGE = "image";
   public static final String PROPERTY_IMAGE_MODE = "image.mode";
   public static final String PROPERTY_IMAGE_FRAME = "image.frame";
   public static final String PROPERTY_IMAGE_X = "image.x";
   public static final String PROPERTY_IMAGE_Y = "image.y";
   public static final String PROPERTY_IMAGE_HSCALE = "image.hscale";
   public static final String PROPERTY_IMAGE_VSCALE = "image.vscale";
   public static final String PROPERTY_IMAGE_HFLIP = "image.hflip";
   public static final String PROPERTY_IMAGE_VFLIP = "image.vflip";
   public static final String PROPERTY_ALPHA = "alpha";
   public static final String PROPERTY_ALPHA_BLENDING = "alphablending";
   public static final String PROPERTY_SLICE_TOP = "slices.top";
   public static final String PROPERTY_SLICE_LEFT = "slices.left";
   public static final String PROPERTY_SLICE_RIGHT = "slices.right";
   public static final String PROPERTY_SLICE_BOTTOM = "slices.bottom";
   public static final String PROPERTY_NAVI_TOP = "nexttop";
   public static final String PROPERTY_NAVI_LEFT = "nextleft";
   public static final String PROPERTY_NAVI_RIGHT = "nextright";
   public static final String PROPERTY_NAVI_BOTTOM = "nextbottom";
   public static final String PROPERTY_FOCUS = "focus";
   public static final String PROPERTY_BUTTON_TYPE = "type";
   public static final String PROPERTY_ACTIVATE_ON_FOCUS = "activateOnFocus";
   public static final String PROPERTY_DEACTIVATE_ON_FOCUS = "deactivateOnFocus";
   public static final String PROPERTY_ANIMATION_MARKER = "marker";
   public static final String PROPERTY_FIRE_EVENT = "fireEvent";

   // Maps the property names handled by setProperty/setPropertyInt
   // to their ids, which are dispatched via a switch statement.
   protected static final Hashtable PROPERTY_MAP = new Hashtable();
   static {
      PROPERTY_MAP.put(PROPERTY_X, new Integer(0));
      PROPERTY_MAP.put(PROPERTY_Y, new Integer(1));
      PROPERTY_MAP.put(PROPERTY_Z, new Integer(2));
      PROPERTY_MAP.put(PROPERTY_WIDTH, new Integer(3));
      PROPERTY_MAP.put(PROPERTY_HEIGHT, new Integer(4));
      PROPERTY_MAP.put(PROPERTY_ALPHA, new Integer(5));
      PROPERTY_MAP.put(PROPERTY_IMAGE_X, new Integer(6));
      PROPERTY_MAP.put(PROPERTY_IMAGE_Y, new Integer(7));
      PROPERTY_MAP.put(PROPERTY_IMAGE_HSCALE, new Integer(8));
      PROPERTY_MAP.put(PROPERTY_IMAGE_VSCALE, new Integer(9));
      PROPERTY_MAP.put(PROPERTY_SLICE_TOP, new Integer(10));
      PROPERTY_MAP.put(PROPERTY_SLICE_LEFT, new Integer(11));
      PROPERTY_MAP.put(PROPERTY_SLICE_RIGHT, new Integer(12));
      PROPERTY_MAP.put(PROPERTY_SLICE_BOTTOM, new Integer(13));
      PROPERTY_MAP.put(PROPERTY_NAVI_TOP, new Integer(14));
      PROPERTY_MAP.put(PROPERTY_NAVI_LEFT, new Integer(15));
      PROPERTY_MAP.put(PROPERTY_NAVI_RIGHT, new Integer(16));
      PROPERTY_MAP.put(PROPERTY_NAVI_BOTTOM, new Integer(17));
      PROPERTY_MAP.put(PROPERTY_IMAGE_MODE, new Integer(18));
      PROPERTY_MAP.put(PROPERTY_ORIGIN, new Integer(19));
      PROPERTY_MAP.put(PROPERTY_IMAGE, new Integer(20));
      PROPERTY_MAP.put(PROPERTY_IMAGE_FRAME, new Integer(21));
      PROPERTY_MAP.put(PROPERTY_IMAGE_HFLIP, new Integer(22));
      PROPERTY_MAP.put(PROPERTY_IMAGE_VFLIP, new Integer(23));
      PROPERTY_MAP.put(PROPERTY_VISIBLE, new Integer(26));      
      PROPERTY_MAP.put(PROPERTY_ENABLED, new Integer(27));
      PROPERTY_MAP.put(PROPERTY_CLIP, new Integer(28));
      PROPERTY_MAP.put(PROPERTY_SRC, new Integer(29));
      PROPERTY_MAP.put(PROPERTY_SRCID, new Integer(30));
      PROPERTY_MAP.put(PROPERTY_CAPTION, new Integer(31));
      PROPERTY_MAP.put(PROPERTY_ALPHA_BLENDING, new Integer(32));
      PROPERTY_MAP.put(PROPERTY_BG_COLOR, new Integer(33));
   }

   /**
    * A list with all properties whose key frame values are parsed as integers.
    */
   protected static final List INT_PROPERTY_LIST = new ArrayList();
   static {
      INT_PROPERTY_LIST.add(PROPERTY_X);
      INT_PROPERTY_LIST.add(PROPERTY_Y);
      INT_PROPERTY_LIST.add(PROPERTY_Z);
      INT_PROPERTY_LIST.add(PROPERTY_WIDTH);
      INT_PROPERTY_LIST.add(PROPERTY_HEIGHT);
      INT_PROPERTY_LIST.add(PROPERTY_ALPHA);
      INT_PROPERTY_LIST.add(PROPERTY_IMAGE_X);
      INT_PROPERTY_LIST.add(PROPERTY_IMAGE_Y);
      INT_PROPERTY_LIST.add(PROPERTY_IMAGE_HSCALE);
      INT_PROPERTY_LIST.add(PROPERTY_IMAGE_VSCALE);
      INT_PROPERTY_LIST.add(PROPERTY_SLICE_TOP);
      INT_PROPERTY_LIST.add(PROPERTY_SLICE_LEFT);
      INT_PROPERTY_LIST.add(PROPERTY_SLICE_RIGHT);
      INT_PROPERTY_LIST.add(PROPERTY_SLICE_BOTTOM);
   }
   
   public static final String[] PROPERTIES_AS_PERCENT = new String[] {
      PROPERTY_ALPHA,
   };

   public static final String TAG_SCREEN = "screen";
   public static final String TAG_WIDGET = "widget";
   public static final String TAG_PROPERTY = "property";
   public static final String TAG_IMAGE = "image";
   public static final String TAG_SLICES = "slices";
   public static final String TAG_ANIMATION = "animation";
   public static final String TAG_EVENT = "event";
   public static final String TAG_ACTION = "action";
   
   // Tag ids, defined in order to dispatch
   // according to the tag via a switch statement
   public static final int I_TAG_SCREEN = 0;
   public static final int I_TAG_WIDGET = 1;
   public static final int I_TAG_PROPERTY = 2;
   public static final int I_TAG_IMAGE = 3;
   public static final int I_TAG_SLICES = 4;
   public static final int I_TAG_ANIMATION = 5;
   public static final int I_TAG_EVENT = 6;
   public static final int I_TAG_ACTION = 7;

   // Map tag names to their id numbers
   protected static final Hashtable TAG_MAP = new Hashtable();
   static {
      TAG_MAP.put(TAG_SCREEN, new Integer(I_TAG_SCREEN));
      TAG_MAP.put(TAG_WIDGET, new Integer(I_TAG_WIDGET));
      TAG_MAP.put(TAG_PROPERTY, new Integer(I_TAG_PROPERTY));
      TAG_MAP.put(TAG_IMAGE, new Integer(I_TAG_IMAGE));
      TAG_MAP.put(TAG_SLICES, new Integer(I_TAG_SLICES));
      TAG_MAP.put(TAG_ANIMATION, new Integer(I_TAG_ANIMATION));
      TAG_MAP.put(TAG_EVENT, new Integer(I_TAG_EVENT));
      TAG_MAP.put(TAG_ACTION, new Integer(I_TAG_ACTION));
   }

   // Attributes used by the XML loading/saving stuff.
   public static final String ATTRIBUTE_SRC = "src";
   public static final String ATTRIBUTE_SRCID = "srcid";
   public static final String ATTRIBUTE_REMOVED = "removed";
   public static final String ATTRIBUTE_TIME = "timecode";
   public static final String ATTRIBUTE_INTERPOLATEIN = "in";
   public static final String ATTRIBUTE_INTERPOLATEOUT = "out";
   public static final String ATTRIBUTE_VALUE = "value";
   public static final String ATTRIBUTE_NAME = "name";
   public static final String ATTRIBUTE_LOOPED = "looped";
   public static final String ATTRIBUTE_DRAWALLKEYFRAMES = "drawAllKeyframes";
   public static final String ATTRIBUTE_TIMEBASE = "timebase";
   public static final String ATTRIBUTE_TYPE = "type";
   public static final String ATTRIBUTE_PARAM = "param";
   public static final String ATTRIBUTE_ACTION = "action";
   public static final String ATTRIBUTE_ACTIONPARAM = "actionParam";
   public static final String ATTRIBUTE_BEZIER_V_OUT = "vOut";
   public static final String ATTRIBUTE_BEZIER_V_IN = "vIn";
   public static final String ATTRIBUTE_IMG_MODE_FREE = "free";
   public static final String ATTRIBUTE_IMG_MODE_SLICES = "slices";
   public static final String ATTRIBUTE_ID = "id";
   public static final String ATTRIBUTE_CLASS = "class";
   public static final String ATTRIBUTE_PROHIBIT = "prohibit";
   public static final String ATTRIBUTE_PROHIBITED = "prohibited";
   public static final String ATTRIBUTE_RADIOBUTTON = "radiobutton";
  
   // Special values
   public static final String NO_IMAGE = "@@NO_IMAGE@@";
   
   // Predefined directions for the origin property
   public static final String[] PROPERTY_DIRECTIONS = {
      "northwest",
      "north",
      "northeast",
      "west",
      "center",
      "east",
      "southwest",
      "south",
      "southeast",
   };
   
   // The directions cited above
   public static final int DIRECTION_NORTHWEST = 0;
   public static final int DIRECTION_NORTH = 1;
   public static final int DIRECTION_NORTHEAST = 2;
   public static final int DIRECTION_WEST = 3;
   public static final int DIRECTION_CENTER = 4;
   public static final int DIRECTION_EAST = 5;
   public static final int DIRECTION_SOUTHWEST = 6;
   public static final int DIRECTION_SOUTH = 7;
   public static final int DIRECTION_SOUTHEAST = 8;
   
   // Shortcuts for some of the directions above
   public static final int TOP = 1;
   public static final int LEFT = 3;
   public static final int CENTER = 4;
   public static final int RIGHT = 5;
   public static final int BOTTOM = 7;
   
   // some bits for possible prohibitions
   public static final int PROHIBIT_MODIFY = 1;
   public static final int PROHIBIT_DELETE = 2;
   public static final int PROHIBIT_REPLACE = 4;
   public static final int PROHIBIT_SELECT = 8;
   public static final int PROHIBIT_ALL = PROHIBIT_MODIFY
                                        | PROHIBIT_DELETE
                                        | PROHIBIT_REPLACE
                                        | PROHIBIT_SELECT;
   public static final String STATE_INI = "Initial";

   // Animation related

   /** compares keyframes by property and then time */
   public static final Comparator keyFrameComparator = new KeyFrameComparator();
   /** compares keyframes by time and then property */
   public static final Comparator keyFrameTimeComparator = new KeyFrameTimeComparator();
   
   /** Shared buffer the key frames of one property are collected in. */
   private static KeyFrame[] keyFrameBuffer = new KeyFrame[256];

   /** The widget id */
   private String id;

   /** The widget source (e.g. XML file) */
   private String src;

   /** The source's id */
   protected String srcId;

   /** The widget's parent container. */
   protected SContainer parent = null;

   /** The widget's bounds. */
   protected Rectangle bounds = new Rectangle();

   /** Set whether this widget should be clipped to its bounds */
   protected boolean clipToBounds;

   /** Z-order */
   protected int positionZ;

   /** Visibility */
   protected boolean isVisible = true;

   /** Enable state */
   protected boolean isEnabled = true;
   
   /** Has this component been initialized yet? */
   private boolean initialized = false;
   
   /** alpha value, 256 means completely opaque */
   protected int alpha = 256;
   
   /** Current origin */
   protected int origin = DIRECTION_NORTHWEST;

   /** The widget's properties. */
   protected Hashtable properties = new Hashtable();

   /**
    * The prohibitions of single properties as defined by the template.
    */
   protected Hashtable propertyProhibitions = new Hashtable();

   /**
    * The resolved prohibitions of single properties. The template's
    * propertyProhibitions are merged into this table by applyLoadFromTemplate().
    */
   protected Hashtable propertyProhibited = new Hashtable();
   
   
   /** The resolved prohibitions for this widget. */ 
   protected int compProhibited = 0;

   /** The prohibitions of this widget as defined by the template. */
   protected int compProhibitions = 0;
   
   /**
    * Marker that the prohibitions should be applied when the widget's
    * element is closed.
    */
   protected boolean needApplyProhibitions = false;
   
   /** The animation holding the default property values. */
   protected Animation defaultAnimation = new Animation("default");

   /** A collection of Animation objects. */
   protected Hashtable animations = new Hashtable();

   protected String currentAnimation;
   
   /** Either a marker to wait for, or null. */
   private String requestedMarker;
   
   /** Stores pending animations in the order calls to setCurrentAnimation() arrive. */
   private List pendingAnimations = new ArrayList();
   
   /** The current animation direction and state. Uses the ANIMATE_*
    * constants.
    */
   private int playDirection;

   /** The last key frame reached per property. Used to determine which values to apply */
   private Hashtable lastKeyFrames = new Hashtable();

   /** Current animation position in ms. */
   protected int animationTime;

   /** The animation position in the last update step in ms. */
   protected int lastAnimationTime;
   
   protected SComponent currentAnimationRoot;
   
   protected KeyFrame fireEventKeyFrame;
   
   private List queuedEvents = new ArrayList();
   
   /** The imagestrip used for this component's background.
    * If null, no background is used. */
   protected ImageStrip imageStrip;

   /** The current image strip frame. */
   protected String imageStripFrame;

   /** The x image offset within the widget's bounds */
   protected int imageX;

   /** The y image offset within the widget's bounds */
   protected int imageY;

   /** If true, imageX is a percentage of the image frame's width. */
   protected boolean imageXPercent;

   /** If true, imageY is a percentage of the image frame's height. */
   protected boolean imageYPercent;

   /** The horizontal scale factor, relative to 1024. */
   protected int imageHScale = 1024;

   /** The vertical scale factor, relative to 1024. */
   protected int imageVScale = 1024;

   /** The horizontal flip state */
   protected boolean imageHFlip;

   /** The vertical flip state */
   protected boolean imageVFlip;

  /** If true, use the slice rectangle. */
   protected boolean useSlices = true;

   /** The rectangle defining how the imagestrip is sliced. */
   protected Rectangle slices;

   /** A list of registered GUIEvent listeners */
   protected List eventListeners = new ArrayList();

   /** A dictionary of named actions. */
   protected Hashtable actions = new Hashtable();

   /** The widget that gets the focus when navigating left. */
   public SComponent nextLeft;

   /** The widget that gets the focus when navigating up. */
   public SComponent nextTop;

   /** The widget that gets the focus when navigating right. */
   public SComponent nextRight;

   /** The widget that gets the focus when navigating down. */
   public SComponent nextBottom;

   /** The current widget state */
   private int state = INITIAL;
   
   /** Value of the activateOnFocus property. */
   private boolean activateOnFocus;

   /** Value of the deactivateOnFocus property. */
   private boolean deactivateOnFocus;

   /** If a widget is hidden in the editor, it isn't drawn. */
   public boolean _isEditorHidden = false;
   
   /** If a widget is locked in the editor, it shouldn't be changed. */
   public boolean _isEditorLocked = false;
   
   /** 
    * A KeyFrame is a single frame inside an animation. It contains the name
    * and value of the property and the interpolation code which should be
    * used to interpolate two KeyFrames of the same property.
    */ 
   public static class KeyFrame implements Comparable {
      /** The property name */
      public String property;

      /** The cached integer property value, or Integer.MIN_VALUE if empty. */
      private int intValue = Integer.MIN_VALUE;

      /** The property value as a string. */
      private String stringValue;
      
      /** The time offset in ms within the animation */
      public int time;

      /**
       * The interpolation mode,
       * see SComponent.INTERPOLATION_* constants
       */
      public int interpolateOut = SComponent.INTERPOLATION_LINEAR;

      /** Value offset of the bezier control point before the key frame */
      public int bezierIn;

      /** Value offset of the bezier control point after the key frame */
      public int bezierOut;

      /** Marker for events in order to not fire them twice 
       * should not be saved */
      public boolean hasFiredEvent = false;

      public KeyFrame() {
      }

      public KeyFrame(String property, String value, int time) {
         this.property = property;
         this.time = time;
         setValue(value);
      }

      /** Creates a deep copy of a KeyFrame object. */
      public KeyFrame(KeyFrame keyFrame) {
         this.property = keyFrame.property;
         this.intValue = keyFrame.intValue;
         this.stringValue = keyFrame.stringValue;
         this.time = keyFrame.time;
         this.interpolateOut = keyFrame.interpolateOut;
         this.bezierIn = keyFrame.bezierIn;
         this.bezierOut = keyFrame.bezierOut;
      }
      
      /**
       * Set the value. For integer properties the value is also parsed;
       * if that fails, interpolation is disabled for this key frame.
       *
       * @param value The new value
       */
      public void setValue(String value) {
         stringValue = value;
         // Only properties in INT_PROPERTY_LIST are parsed. A value that does not parse gets
         // MIN_VALUE and HARD interpolation, so it jumps instead of being interpolated.
         if (INT_PROPERTY_LIST.contains(property)) {
            try {
               intValue = Integer.parseInt(value);    
            } 
            catch (Exception e) {
               // init value with Integer.MIN_VALUE and disable interpolation
               this.intValue = Integer.MIN_VALUE;
               this.interpolateOut = INTERPOLATION_HARD;
            }
         }
      }

      public void setValue(int value) {
         stringValue = Integer.toString(intValue = value);
      }
      
      public int getValueInt() {
         return intValue;
      }
      
      public String getValueString() {
         return stringValue;
      }

      /** Override hashcode in order to be able to put it to a hashtable */
      public int hashCode() {
         final int prime = 31;
         int result = 1;
         result = prime * result + (bezierIn);
         result = prime * result + bezierOut;
         result = prime * result + (hasFiredEvent ? 1231 : 1237);
         result = prime * result + interpolateOut;
         result = prime * result + ((property == null) ? 0 : property.hashCode());
         result = prime * result + time;
         result = prime * result + intValue;
         result = prime * result + ((stringValue == null) ? 0 : stringValue.hashCode());
         return result;
      }

      public boolean equals(Object obj) {
         if (obj == null)
            return false;
         if (obj instanceof SComponent.KeyFrame == false)
            return false;
         KeyFrame keyFrame = (KeyFrame)obj;
         
         if (property.equals(keyFrame.property) == false)
            return false;
         if (nullEquals(stringValue, keyFrame.stringValue) == false)
            return false;
         if (time != keyFrame.time)
            return false;
         if (interpolateOut != keyFrame.interpolateOut)
            return false;
         return true;
      }

      public boolean superEquals(Object obj) {
         return super.equals(obj);
      }

      public int compareTo(Object obj) {
         return keyFrameComparator.compare(this, obj);
      }
      
      public String toString() {
         StringBuffer buf = new StringBuffer("KeyFrame [");
         buf.append("Property: ")
            .append(property)
            .append(", Value: ")
            .append(stringValue)
            .append(", Time: ")
            .append(time)
            .append(", Interpolation: ")
            .append(interpolateOut)
            .append("]")
            ;
         return buf.toString();
      }

      static String stringValueOf(KeyFrame keyFrame) {
         return keyFrame.stringValue;
      }

      static int intValueOf(KeyFrame keyFrame) {
         return keyFrame.intValue;
      }

      static int setIntValueOf(KeyFrame keyFrame, int value) {
         keyFrame.intValue = value;
         return value;
      }
   }
         
   /**
    * Compare by property first, then by time.
    */
   public static class KeyFrameComparator implements Comparator {
      public int compare(Object o1, Object o2) {
         KeyFrame keyFrame1 = (KeyFrame)o1;
         KeyFrame keyFrame2 = (KeyFrame)o2;

         int result = keyFrame1.property.compareTo(keyFrame2.property);
         if (result != 0) {
            return result;
         }
         if (keyFrame1.time < keyFrame2.time) {
            return -1;
         } else if (keyFrame1.time > keyFrame2.time) {
            return 1;
         }
         return 0;
      }
   }

   /**
    * Compare by time first, then by property.
    */
   public static class KeyFrameTimeComparator implements Comparator {
      public int compare(Object o1, Object o2) {
         KeyFrame keyFrame1 = (KeyFrame)o1;
         KeyFrame keyFrame2 = (KeyFrame)o2;

         if (keyFrame1.time < keyFrame2.time) {
            return -1;
         } else if (keyFrame1.time > keyFrame2.time) {
            return 1;
         }
         return keyFrame1.property.compareTo(keyFrame2.property);
      }      
   }

   /**
    * An animation is a single set of frames which define the state an object
    * should be in for each frame. The objects's (animatable) properties
    * correspond to the keys in the Animation's keyFrameMap Hashtable. The values
    * are an ArrayList with KeyFrames, which are sorted by time.
    * 
    * <pre>
    * Structure:
    *   Animation
    *    +- timebase
    *    +- looped
    *    +- drawAllKeyframes
    *    +- length
    *    +- animProhibitions
    *    +- animProhibited
    *    +- keyFrameMap
    *        +- Property1 -> ArrayList
    *        |                 +-> orderedKeyFrames
    *        |
    *        +-Property2 -> ArrayList
    *       ...                +-> orderedKeyFrames
    *    
    * </pre>
    */
   public static class Animation {
      /** The animation's name */
      private String name;
      
      /** The looped flag */
      private boolean loop;
      
      /** If true, always draw all keyframes */
      private boolean drawAllKeyframes = false;

      /** The if not null the timebase for this animation */
      private String timebase;
      
      /** The Hashtable containing all properties and each its own ordered list of Keyframes. */
      private Hashtable keyFrameMap = new Hashtable();

      /** Length in ms */
      private int length;

      /** Represents the dynamic prohibitions in this animation */
      protected int animProhibited = 0;

      /** Represents the static template prohibitions defined in the animation section */
      protected int animProhibitions = 0;
      
      public Animation(String name) {
         this.name = name;
      }
      
      public Animation() {
      }

      /** Creates a deep copy of an Animation object. */
      public Animation(Animation anim) {
         this.name = anim.name;
         this.loop = anim.loop;
         this.drawAllKeyframes = anim.drawAllKeyframes;
         this.timebase = anim.timebase;
         this.length = anim.length;
         this.animProhibited = anim.animProhibited;
         this.animProhibitions = anim.animProhibitions;
         
         Enumeration keys = anim.keyFrameMap.keys();
         while (keys.hasMoreElements()) {
            Object property = keys.nextElement();
            ArrayList keyFrames = (ArrayList) anim.keyFrameMap.get(property);
            ArrayList copies = new ArrayList(keyFrames.size());
            for (int i = 0; i < keyFrames.size(); i++) {
               KeyFrame keyFrame = (KeyFrame) keyFrames.get(i);
               copies.add(new KeyFrame(keyFrame));
            }
            this.keyFrameMap.put(property, copies);
         }
            
      }
      
      /** Override hashcode in order to be able to put it to a hashtable */
      public int hashCode() {
         final int prime = 31;
         int result = 1;
         result = prime * result + ((name == null) ? 0 : name.hashCode());
         return result;
      }

      public boolean equals(Object obj) {
         if (this == obj)
            return true;
         if (obj == null)
            return false;
         if (getClass() != obj.getClass())
            return false;
         Animation other = (Animation)obj;
         if (name == null) {
            if (other.name != null)
               return false;
         } else if (!name.equals(other.name))
            return false;
         return true;
      }
      
      public int superHashCode() {
         return super.hashCode();
      }

      public boolean superEquals(Object o) {
         return super.equals(o);
      }

      public String getName() {
         return name;
      }
      
      public void setName(String name) {
         this.name = name;
      }

      public boolean isLoop() {
         return loop;
      }
      
      public boolean isDrawAllKeyframes() {
         return drawAllKeyframes;
      }
      
      public void setLoop(boolean loop) {
         // check to see if it is prohibited
         if (isAnimationProhibitedSet(PROHIBIT_MODIFY))
            return;
            
      	this.loop = loop;
      }

      public void setDrawAllKeyframes(boolean drawAllKeyframes) {
         if (isAnimationProhibitedSet(PROHIBIT_MODIFY))
            return;
            
      	this.drawAllKeyframes = drawAllKeyframes;
      }

      public void setTimebase(String timebase) {
         if (isAnimationProhibitedSet(PROHIBIT_MODIFY))
            return;
            
      	this.timebase = timebase;
      }
      
      public String getTimebase() {
         return timebase;
      }

      /** See {@link #add(KeyFrame, boolean)}. */
      public void add(KeyFrame keyFrame) {
         if (isAnimationProhibitedSet(PROHIBIT_MODIFY))
            return;

         add(keyFrame, false);
      }

      /**
       * Add a keyframe. This is only possible if modification is not prohibited.
       *
       * @param keyFrame New keyframe
       * @param replace If true, erase old keyFrames list
       */
      public void add(KeyFrame keyFrame, boolean replace) {
         if (isAnimationProhibitedSet(PROHIBIT_MODIFY))
            return;

         // replace drops the earlier list before the key frame is inserted.
         ArrayList keyFrames = (ArrayList) keyFrameMap.get(keyFrame.property);
         if (keyFrames == null || replace) {
            keyFrames = new ArrayList();
            keyFrameMap.put(keyFrame.property, keyFrames);
         }
         // check if keyframe with the same time already exists 
         for (int i = 0; i < keyFrames.size(); i++) {
            KeyFrame k = (KeyFrame)keyFrames.get(i);
            if (k.time == keyFrame.time) {
               // -> update keyFrame values
               k.setValue(KeyFrame.stringValueOf(keyFrame));
               return;
            }
         }
         // insert keyframe at the correct list position
         int pos = keyFrames.size() - 1;
         // Inserted after the last frame whose time is lower, so the list stays sorted by time.
         while (pos >= 0 && keyFrame.time <= ((KeyFrame)keyFrames.get(pos)).time) {
            pos--;
         }
         keyFrames.add(pos + 1, keyFrame);
         
         if (keyFrame.time > length) {
            length = keyFrame.time;
         }
      }

      /**
       * Remove all keyframes for a property.
       *
       * @param property The property for which all keyframes should be removed.
       */
      public void removeProperty(String property) {
         keyFrameMap.remove(property);
      }

      /**
       * Remove an existing keyframe. This is only possible if modification
       * is not prohibited.
       *
       * @param keyFrame Keyframe to delete
       */
      public void remove(KeyFrame keyFrame) {
         if (isAnimationProhibitedSet(PROHIBIT_MODIFY))
            return;

         ArrayList keyFrames = (ArrayList) keyFrameMap.get(keyFrame.property);
         if (keyFrames == null) 
            return;         
         keyFrames.remove(keyFrame);
         if (keyFrames.isEmpty()) {
             keyFrameMap.remove(keyFrame.property);
         }
         // The length is recalculated from the remaining frames of every property.
         if (keyFrame.time == length) {
            // -> recalc keyframe length
            recalcAnimationLength();
         }
      }

      public int getLength() {
         return length;
      }
      
      public void recalcAnimationLength() {
         int length = 0;
         Enumeration e = keyFrameMap.keys();
         while (e.hasMoreElements()) {
            String property = (String)e.nextElement();
            ArrayList list = (ArrayList)keyFrameMap.get(property);
            for (int i = 0; i < list.size(); i++) {
               length = Math.max(((KeyFrame)list.get(i)).time, length);
            }
         }
         this.length = length;
      }
      
      public Set getAnimatedPropertiesSet() {
         return keyFrameMap.keySet();
      }

      public Enumeration getAnimatedProperties() {
         return keyFrameMap.keys();
      }
      
      public int getNumAnimatedProperties() {
         return keyFrameMap.size();
      }

      /**
       * Return a list of all keyframes of a property.
       * @param property the property name
       * @return A list of KeyFrame objects
       */
      public List getKeyframes(String property) {
         return (List)keyFrameMap.get(property);
      }

      /**
       * Return an array of all key frames in the animation.
       *
       * @return An array of KeyFrame objects
       */
      public KeyFrame[] getAllKeyframesArray() {
         List keyframes = getAllKeyframes();
         KeyFrame[] keyframesArray = new KeyFrame[keyframes.size()];
         keyframes.toArray(keyframesArray);
         return keyframesArray;
      }

      /**
       * Return a list of all key frames in the animation.
       *
       * @return A list of KeyFrame objects
       */
      public List getAllKeyframes() {
         List list = new ArrayList();
         Enumeration e = keyFrameMap.elements();
         while (e.hasMoreElements()) {
            list.addAll((List)e.nextElement());
         }
         return list;
      }

      public KeyFrame[] getAllKeyframes(int time) {
         ArrayList result = new ArrayList();
         Enumeration e = keyFrameMap.elements();
         while (e.hasMoreElements()) {
            ArrayList list = (ArrayList)e.nextElement();
            for (int i = 0; i < list.size(); i++) {
               KeyFrame k = (KeyFrame)list.get(i);
               if (k.time == time) {
                  result.add(k);
               }
            }
         }
         KeyFrame[] array = new KeyFrame[result.size()];
         result.toArray(array);
         return array;
      }
      
      /**
       * Find a keyframe with the given property/time combination.
       *
       * @param property The property name to search
       * @param time The keyframe's time
       * @return The matching keyframe, or <code>null</code> if none exists.
       */
      public KeyFrame getKeyFrame(String property, int time) {
         ArrayList keyFrames = (ArrayList) keyFrameMap.get(property);
         if (keyFrames == null) {
            return null;
         }
         for (int i = 0; i < keyFrames.size(); i++) {
            KeyFrame k = (KeyFrame) keyFrames.get(i);
            if (k.time == time) {
               return k;
            }
         }
         return null;
      }
      
      public void resetKeyFrameEventFlags() {
         Enumeration e = keyFrameMap.elements();
         while (e.hasMoreElements()) {
            List list = (List)e.nextElement();
            for (int i = 0; i < list.size(); i++) {
               KeyFrame k = (KeyFrame)list.get(i);
               k.hasFiredEvent = false;
            }
         }
      }
      
      public void setAllProperties(SComponent component) {
         Enumeration e = keyFrameMap.elements();
         while (e.hasMoreElements()) {
            List list = (List)e.nextElement();
            for (int i = 0; i < list.size(); i++) {
               KeyFrame k = (KeyFrame)list.get(i);
               component.setProperty(k.property, KeyFrame.stringValueOf(k));
            }
         }
      }
      
      /**
       * Check if there are keyframes for a certain property.
       *
       * @param property Property to search
       * @return true if there are some, false otherwise
       */
      public boolean hasKeyFramesFor(String property) {
         List list = (List)keyFrameMap.get(property);
         if (list != null && !list.isEmpty()) {
            return true;
         }
         return false;
      }

      public void clearKeyFrames() {
         keyFrameMap.clear();
      }
      
      public int getAnimationProhibitions() {
         return this.animProhibitions;
      }
      
      public boolean isAnimationProhibitionSet(int prohibition) {
         if ((animProhibitions & prohibition) != 0)
            return true;
          return false;
       }
       
      /** Sets the default static prohibitions (set by the template). */
      public void setAnimationProhibitions(int newProhibitions) {
         this.animProhibitions = newProhibitions;
      }
      
      public void setAnimationProhibition(int prohibition, boolean set) {
         if (set)
            this.animProhibitions |= prohibition;
         else
            this.animProhibitions &= ~prohibition;
      }
      
      public int getAnimationProhibited() {
         return this.animProhibited;
      }
      
      public boolean isAnimationProhibitedSet(int prohibition) {
         if ((animProhibited & prohibition) != 0)
            return true;
          return false;
      }
      
      /** Sets the dynamic prohibitions (resolved). */
      public void setAnimationProhibited(int newProhibitions) {
          this.animProhibited = newProhibitions;
      }

      static boolean setLooped(Animation animation, boolean loop) {
         animation.loop = loop;
         return loop;
      }

      static boolean isLooped(Animation animation) {
         return animation.loop;
      }

      /**
       * Copy the key frames of a property into the given buffer and
       * return their number.
       */
      static int fillKeyFrames(Animation animation, String property, KeyFrame[] buffer) {
         // The buffer holds at most 256 entries; a property with more key frames than that throws
         // here. It is a shared static buffer, so its contents are valid only until the next
         // collect call.
         Arrays.fill(buffer, null);
         ArrayList keyFrames = (ArrayList) animation.keyFrameMap.get(property);
         if (keyFrames == null) {
            return 0;
         }
         int size = keyFrames.size();
         for (int i = 0; i < size; i++) {
            buffer[i] = (KeyFrame) keyFrames.get(i);
         }
         return size;
      }

      static Hashtable getKeyFrameMap(Animation animation) {
         return animation.keyFrameMap;
      }

      static String setAnimationName(Animation animation, String name) {
         animation.name = name;
         return name;
      }

      static boolean isDrawAllKeyframesOf(Animation animation) {
         return animation.drawAllKeyframes;
      }

      static boolean setDrawAllKeyframesOf(Animation animation, boolean drawAllKeyframes) {
         animation.drawAllKeyframes = drawAllKeyframes;
         return drawAllKeyframes;
      }

      static String setTimebaseOf(Animation animation, String timebase) {
         animation.timebase = timebase;
         return timebase;
      }

      static String getTimebaseOf(Animation animation) {
         return animation.timebase;
      }
   }
   

   /** 
    * Timer, used for timeout events. Used internally. 
    */
   public static class Timer {
      public String id;
      public int value;
      public Timer(String id, int value) {
         this.id = id;
         this.value = value;
      }

   }
   
   /**
    * A fixed array of 16 slots; see startTimer.
    */
   private Timer[] timers = new Timer[16];   
   private boolean alphaBlending = true;
   /** Set when an animation start requested a reset of all properties to their defaults. */
   private boolean needsPropertyReset;
   private int backgroundColor;

   public String toString() {
      String clazzName = getClass().toString();
      int idx = clazzName.lastIndexOf('.');
      if (idx != -1) {
         clazzName = clazzName.substring(idx + 1);
      }
      StringBuffer strBuf = new StringBuffer();
      strBuf.append(clazzName)
            .append("[ ")
            .append(this.id)
            .append("]");
      return strBuf.toString();
   }

   /**
    * Clones this object, making a 1:1 copy of all values. The new object
    * is returned.
    */
   protected Object clone() throws CloneNotSupportedException {
      return super.clone();
   }

   /**
    * Performs a deep copy of this object.
    */
   public SComponent deepCopy() throws InstantiationException, IllegalAccessException {
     return deepCopy(true, true);
   }
   
   public SComponent deepCopy(boolean copyActions, boolean copyAnimations) throws InstantiationException, IllegalAccessException {
     SComponent copy = (SComponent)getClass().newInstance();
     copy.activateOnFocus = activateOnFocus;
     copy.alpha = alpha;
     copy.alphaBlending = alphaBlending;
     copy.animationTime = animationTime;
     copy.backgroundColor = backgroundColor;
     copy.bounds = new Rectangle(bounds);
     copy.clipToBounds = clipToBounds;
     copy.compProhibited = compProhibited;
     copy.compProhibitions = compProhibitions;
     copy.currentAnimation = currentAnimation;
     copy.deactivateOnFocus = deactivateOnFocus;
     copy.id = id;
     copy.imageHFlip = imageHFlip;
     copy.imageHScale = imageHScale;
     copy.imageStrip = imageStrip;
     copy.imageStripFrame = imageStripFrame;
     copy.imageVFlip = imageVFlip;
     copy.imageVScale = imageVScale;
     copy.imageX = imageX;
     copy.imageY = imageY;
     copy.imageXPercent = imageXPercent;
     copy.imageYPercent = imageYPercent;
     copy.isEnabled = isEnabled;
     copy.isVisible = isVisible;
     copy.nextBottom = nextBottom;
     copy.nextLeft = nextLeft;
     copy.nextRight = nextRight;
     copy.nextTop = nextTop;
     copy.origin = origin;
     copy.parent = parent;
     copy.positionZ = positionZ;

     // Copied so that later slice changes do not affect the source widget.
     copy.slices = slices == null ? null : new Rectangle(slices);
     copy.src = src;
     copy.srcId = srcId;
     copy.state = state;
     copy.useSlices = useSlices;

     for (Enumeration en = propertyProhibitions.keys(); en.hasMoreElements();) {
        Object key = en.nextElement();
        Object value = propertyProhibitions.get(key);
        copy.propertyProhibitions.put(key, value);
     }
     for (Enumeration en = propertyProhibited.keys(); en.hasMoreElements();) {
        Object key = en.nextElement();
        Object value = propertyProhibited.get(key);
        copy.propertyProhibited.put(key, value);
     }
     for (Enumeration en = properties.keys(); en.hasMoreElements();) {
        Object key = en.nextElement();
        Object value = properties.get(key);
        copy.properties.put(key, value);
     }

     // The copy listens to its own events so its actions run; listeners of the source are not
     // copied.
     copy.eventListeners.add(copy);

    
     copy.defaultAnimation = new Animation(this.defaultAnimation);

     if (copyAnimations) {
       for (Enumeration ids = animations.keys(); ids.hasMoreElements();) {
         Object id = ids.nextElement();
         Animation animation = new Animation((Animation) animations.get(id));
         copy.animations.put(id, animation);
       }
     }
     if (copyActions) {
       for (Enumeration en = actions.keys(); en.hasMoreElements();) {
         Object key = en.nextElement();
         Action action = new Action((Action) actions.get(key));
         copy.actions.put(key, action);
       }
     }

     return copy;
   }

   public boolean isAnimatableProperty(String propertyName) {
      if (propertyName == null) { return false; }
      if (PROPERTY_ENABLED.equals(propertyName)) { return true; }
      if (PROPERTY_VISIBLE.equals(propertyName)) { return true; }
      if (PROPERTY_X.equals(propertyName)) { return true; }
      if (PROPERTY_Y.equals(propertyName)) { return true; }
      if (PROPERTY_WIDTH.equals(propertyName)) { return true; }
      if (PROPERTY_HEIGHT.equals(propertyName)) { return true; }
      if (PROPERTY_IMAGE.equals(propertyName)) { return true; }
      if (PROPERTY_IMAGE_FRAME.equals(propertyName)) { return true; }
      if (PROPERTY_IMAGE_X.equals(propertyName)) { return true; }
      if (PROPERTY_IMAGE_Y.equals(propertyName)) { return true; }
      if (PROPERTY_IMAGE_HSCALE.equals(propertyName)) { return true; }
      if (PROPERTY_IMAGE_VSCALE.equals(propertyName)) { return true; }
      if (PROPERTY_IMAGE_HFLIP.equals(propertyName)) { return true; }
      if (PROPERTY_IMAGE_VFLIP.equals(propertyName)) { return true; }
      if (PROPERTY_ALPHA.equals(propertyName)) { return true; }
      if (PROPERTY_NAVI_TOP.equals(propertyName)) { return true; }
      if (PROPERTY_NAVI_LEFT.equals(propertyName)) { return true; }
      if (PROPERTY_NAVI_RIGHT.equals(propertyName)) { return true; }
      if (PROPERTY_NAVI_BOTTOM.equals(propertyName)) { return true; }
      if (PROPERTY_ALPHA_BLENDING.equals(propertyName)) { return true; }
      if (PROPERTY_ANIMATION_MARKER.equals(propertyName)) { return true; }
      return false;
   }

   /**
    * Return all animations for this widget
    * @return a String array of Animation names
    */
   public String[] getAnimations() {
      String[] ret = new String[animations.keySet().size()];
      Enumeration e = animations.keys();
      int i = 0;
      while (e.hasMoreElements()) {
         ret[i++] = (String)e.nextElement();
      }
      return ret;
   }

   /**
    * Return all animations from this widget and its children.
    *
    * @return All animation names
    */
   public String[] getAllAnimations() {
      ArrayList result = new ArrayList();
      getAllAnimations(result);
      String[] ret = new String[result.size()];
      result.toArray(ret);
      return ret;
   }

   /**
    * Fill the result parameter with all animation names which occur in this
    * widget or any of its children. Do not add duplicates.
    *
    * @param result The array the names should be added to.
    */
   protected void getAllAnimations(List result) {
      String[] animations = getAnimations();
      for (int i = 0; i < animations.length; i++) {
         if (result.contains(animations[i]) == false) {
            result.add(animations[i]);
         }
      }
   }

   public void renameAnimation(String oldName, String newName) {
      Animation animation = (Animation)animations.get(oldName);
      if (animation == null) {
         return;
      }
      animation.setName(newName);
      animations.remove(oldName);
      animations.put(newName, animation);
      
      if (oldName.equals(currentAnimation)) {
         currentAnimation = newName;
      }
   }
   
   /**
    * 
    * @param oldId The old action id
    * @param newId The new action id
    */
   public void renameAction(String oldId, String newId) {
      Action action = (Action)actions.get(oldId);
      if (action == null) {
         return;
      }
      action.setId(newId);
      actions.remove(oldId);
      actions.put(newId, action);
   }
   
   public void removeAnimation(String name) {
      animations.remove(name);
      if (name.equals(currentAnimation)) {
         currentAnimation = null;
      }
   }

   public void setAnimationLooped(String animName, boolean loop) {
      Animation animation = (Animation)animations.get(animName);
      Animation.setLooped(animation, loop);
   }

   public void setAnimationDrawAllKeyFrames(String animName, boolean draw) {
      Animation animation = (Animation)animations.get(animName);
      if (animation != null) {
         animation.setDrawAllKeyframes(draw);
      }
   }

   public boolean isAnimationLooped(String animName) {
      Animation animation = (Animation)animations.get(animName);
      if (animation == null) return false;
      return Animation.isLooped(animation);
   }

   public boolean isAnimationDrawAllKeyFrames(String animName) {
      Animation animation = (Animation)animations.get(animName);
      if (animation == null) return false;
      return animation.isDrawAllKeyframes();
   }
   
   public String[] getAnimationProperties(String animName) {
      if (animName == null) {
         return new String[] {};
      }
      Animation animation = (Animation)animations.get(animName);
      if (animation == null) {
         return new String[] {};
      }
      String[] ret = new String[animation.getNumAnimatedProperties()];
      Enumeration e = animation.getAnimatedProperties();
      int i = 0;
      while (e.hasMoreElements()) {
         ret[i++] = (String)e.nextElement();
      }
      return ret;
   }
   
   public KeyFrame[] getCombinedKeyFrames(String animName) {
      if (animName == null) {
         return new KeyFrame[] {};
      }
      Animation animation = (Animation)animations.get(animName);
      if (animation == null) {
         return new KeyFrame[] {};
      }
      KeyFrame[] combinedKeyFrames = animation.getAllKeyframesArray();
      Arrays.sort(combinedKeyFrames, keyFrameComparator);
      return combinedKeyFrames;
   }
   
   public KeyFrame[] getCombinedKeyFrames(String animName, int position) {
      if (animName == null) {
         return new KeyFrame[] {};
      }
      Animation animation = (Animation)animations.get(animName);
      if (animation == null) {
         return new KeyFrame[] {};
      }
      KeyFrame[] combinedKeyFrames = animation.getAllKeyframes(position);
      Arrays.sort(combinedKeyFrames, keyFrameComparator);
      return combinedKeyFrames;
   }

   /**
    * Return all key frames for a certain animation and property. 
    *
    * @param animName The animation's name
    * @param property The property's name
    */
   public KeyFrame[] getKeyFrames(String animName, String property) {
      int size = collectKeyFrames(animName, property);
      KeyFrame[] keyFrames = new KeyFrame[size];
      System.arraycopy(keyFrameBuffer, 0, keyFrames, 0, size);
      Arrays.sort(keyFrames, keyFrameComparator);
      return keyFrames;
   }

   /**
    * Collect the keyframes of a property into keyFrameBuffer, returning
    * the number of frames found.
    */
   private int collectKeyFrames(String animName, String property) {
      if (animName == null) {
         return 0;
      }
      Animation animation = (Animation)animations.get(animName);
      if (animation == null) {
         return 0;
      }

      return Animation.fillKeyFrames(animation, property, keyFrameBuffer);
   }

   public KeyFrame getKeyFrame(String animName, String property, int position) {
      if (animName == null) {
         return null;
      }
      Animation animation = (Animation)animations.get(animName);
      if (animation == null) {
         return null;
      }
      return animation.getKeyFrame(property, position);
   }
   
   public boolean isKeyFrame(String animName, String property, int position) {
      if (getKeyFrame(animName, property, position) != null) return true;
      return false;
   }
   
   public Animation getAnimation(String animName) {
      if (animName == null) {
         return null;
      }
      return (Animation)animations.get(animName);
   }
   
   public void setAnimationDirection(int direction) {
      this.playDirection = direction;
   }
   
   public String getCurrentAnimation() {
      return currentAnimation;
   }
   
   /**
    * Schedule an animation to start soon. Uses {@link #setCurrentAnimation(String, boolean)}.
    * @param name A name of an animation within this widget.
    */
   public void setCurrentAnimation(String name) {
      setCurrentAnimation(name, false);
   }
   
   /**
    * Start or schedule an animation, resetting all properties to their
    * default values.
    * 
    * @param name A name of an animation within this widget.
    * @param addEvent If true, start the animation immediately, otherwise
    *     schedule it for the next update.
    */
   public void setCurrentAnimation(String name, boolean addEvent) {
      if (addEvent) {
         setAnimationInternal(name, true);
      } else {
         // The reset flag is stored with the name so the scheduled start in update() behaves like
         // an immediate one.
         pendingAnimations.add(new Object[] {name, new Boolean(true)});
      }
   }

   /**
    * Start or schedule an animation.
    * 
    * @param name A name of an animation within this widget.
    * @param addEvent If true, start the animation immediately, otherwise
    *     schedule it for the next update.
    * @param resetProperties If true, then reset all properties to their initial
    *     values. Otherwise, start current property values.
    */
   public void setCurrentAnimation(String name, boolean addEvent, boolean resetProperties) {
      if (addEvent) {
        setAnimationInternal(name, resetProperties);
    } else {
        pendingAnimations.add(new Object[] {name, new Boolean(resetProperties)});
    }
   }
   
   /**
    * Start an animation. 
    * @param name A name of an animation within this widget.
    * @param resetProperties Whether to reset all properties to the initial value
    *    before running the animation.
    */
   protected void setAnimationInternal(String name, boolean resetProperties) {
      setAnimationInternal(name, this, resetProperties);
   }

   /**
    * Start an animation. The name has the form <code>anim</code>,
    * <code>anim:target</code>, <code>anim:start:target</code>,
    * <code>anim:start:</code> or <code>anim::target</code>, where
    * <code>start</code> is a marker to jump to and <code>target</code>
    * a marker to play to.
    *
    * @param name The animation name to start playing, or null to stop
    */
   protected void setAnimationInternal(String name, 
                                       SComponent root, 
                                       boolean resetProperties) {
      // The root is set before the null check, so stopping also records which component receives
      // the end event.
      currentAnimationRoot = root;
      
      if (name == null) {
         // => STOP
         resetPropertiesToDefault();
         currentAnimation = null;
         resetAnimation();
         return;
      }
      String newAnimation;
      String newAnimationMarker;
      String newAnimationReversedMarker;
      // Splits "anim[:start:target]". One segment after the colon is a target marker. A leading
      // colon means target only, a trailing colon means start only.
      int i = name.indexOf(':');
      if (i != -1) {
         newAnimation = name.substring(0, i);
         String timings = name.substring(i + 1);
         int j = timings.indexOf(':');
         if (j != -1) {
            if (j == 0) {
               // => target marker only
               newAnimationReversedMarker = null;
               newAnimationMarker = timings.substring(1);
            } else if (j == timings.length() - 1) {
               // => start marker only
               newAnimationReversedMarker = timings.substring(0, timings.length() - 1);
               newAnimationMarker = null;
            } else {
               newAnimationReversedMarker = timings.substring(0, j);
               newAnimationMarker = timings.substring(j + 1);
            }
         } else {
            // => target marker only
            newAnimationMarker = timings;
            newAnimationReversedMarker = null;
         }
      } else {
         newAnimation = name;
         newAnimationMarker = null;
         newAnimationReversedMarker = null;
      }
      if (animations.containsKey(newAnimation) == false) {
         return;
      }
      // Asking again for the same animation and target marker, with no start marker, is ignored,
      // so a running approach to that marker is not restarted.
      if (newAnimation.equals(currentAnimation) && newAnimationMarker != null && newAnimationMarker.equals(requestedMarker) && newAnimationReversedMarker == null) {
         // animation marker still the same
         return;
      }
      requestedMarker = newAnimationMarker;
      // Time and last key frames are reset only for a different animation or a request without a
      // target marker. A target marker on the current animation keeps playing from the current
      // time.
      if (newAnimation.equals(currentAnimation) == false || newAnimationMarker == null) {
         if (resetProperties) {
            needsPropertyReset = true;
         }
         animationTime = 0;
         currentAnimation = newAnimation;
         currentAnimationRoot = root;
         lastKeyFrames.clear();
      }

      Animation anim = (Animation)animations.get(currentAnimation);
      anim.resetKeyFrameEventFlags();
      KeyFrame targetRewindKeyFrame = null;
      KeyFrame targetForwardKeyFrame = null;
      // Scans the marker key frames for the start (rewind) and target (forward) markers, and stops
      // once every requested marker has been found.
      if (newAnimationReversedMarker != null || newAnimationMarker != null) {
         // collect marker keyframes
         int size = collectKeyFrames(currentAnimation, PROPERTY_ANIMATION_MARKER);
         for (int j = 0; j < size; j++) {
            if (newAnimationMarker != null && newAnimationMarker.equals(KeyFrame.stringValueOf(keyFrameBuffer[j]))) {
               targetForwardKeyFrame = keyFrameBuffer[j];
               if (newAnimationReversedMarker == null || targetRewindKeyFrame != null) {
                  break;
               }
            }
            if (newAnimationReversedMarker != null && newAnimationReversedMarker.equals(KeyFrame.stringValueOf(keyFrameBuffer[j]))) {
               targetRewindKeyFrame = keyFrameBuffer[j];
               if (newAnimationMarker == null || targetForwardKeyFrame != null) {
                  break;
               }
            }
         } 
      }
      
      // determine animation direction
      int length = anim.getLength();
      int newDirection = this.playDirection;
      if (targetForwardKeyFrame == null) {
         this.playDirection = ANIMATE_FORWARD;
      } else {
         // The start point is the start marker if one was given, otherwise the current time.
         int s = targetRewindKeyFrame != null ? targetRewindKeyFrame.time : animationTime;
         if (Animation.isLooped(anim)) {
            s  = wrapTimeIfLooped(s, length);
         }
         this.playDirection = s > targetForwardKeyFrame.time ? ANIMATE_BACKWARD : ANIMATE_FORWARD;
         if (Animation.isLooped(anim)) {
            // On a looped animation, if the direct distance is more than half the length, the
            // direction is flipped so the shorter way around the loop is taken. Example: length
            // 1000, from 900 to 100 is 800 backward, so it plays forward across the end instead,
            // 200 ms.
            int diff = Math.abs(s - targetForwardKeyFrame.time);
            if (diff > length / 2) {
               // 1 - direction swaps ANIMATE_FORWARD (0) and ANIMATE_BACKWARD (1); this holds only
               // while the startup flag is not yet set.
               this.playDirection = 1 - this.playDirection;
            }
         }
      }
      // On a non-looped animation whose direction changed, the time is clamped back into 0..length
      // so that playback starts inside the animation.
      if (Animation.isLooped(anim) == false && this.playDirection != newDirection) {
         if (this.playDirection == ANIMATE_BACKWARD && animationTime > length) {
            animationTime = length;
         } else if (this.playDirection == ANIMATE_FORWARD && animationTime < 0) {
            animationTime = 0;
         }
      }
      
      // apply new key frame marker
      if (targetRewindKeyFrame != null) {
         animationTime = targetRewindKeyFrame.time;
      }
      
      // determine last keyframe for firing off GUIEvent
      fireEventKeyFrame = null;
      // Only a non-looped animation played without a target marker has an end key frame. It is the
      // last key frame in playing order, over all properties, and reaching it signals the end of
      // the animation.
      if (Animation.isLooped(anim) == false && requestedMarker == null) {
         Animation animation = (Animation)animations.get(newAnimation);
         Enumeration e = Animation.getKeyFrameMap(animation).elements();
         while (e.hasMoreElements()) {
            List keyFrames = (List)e.nextElement();
            for (int j = 0; j < keyFrames.size(); j++) {
               KeyFrame k = (KeyFrame)keyFrames.get(j);
               if (fireEventKeyFrame == null || 
                     (playDirection == ANIMATE_FORWARD && k.time >= fireEventKeyFrame.time)
                  || (playDirection == ANIMATE_BACKWARD && k.time <= fireEventKeyFrame.time)
                  ) {
                  fireEventKeyFrame = k;
               }
            }
         }
      }
      
      // Sets the startup flag on top of the chosen direction; update() clears it again and applies
      // the start time once.
      playDirection |= ANIMATE_STARTUP;
   }

   /**
    * Return the current animationTime in ms.
    * @return Current animationTime
    */
   public int getCurrentTime() {
      return animationTime;
   }

   /**
    * Set the animation time directly and change the animation direction
    * accordingly. This will set all values directly.
    *
    * @param newTime The new animation time.
    */
   public synchronized void setCurrentTime(int newTime) {
      int oldTime = animationTime;
      if (newTime > animationTime) {
         playDirection = ANIMATE_FORWARD;
      } else {
         playDirection = ANIMATE_BACKWARD;
      }
      animationTime = newTime;
      calculateAnimation(oldTime, animationTime);
   }

   public boolean hasAnimation(String animName) {
      if (animName == null) {
         return false;
      }
      if (animations.get(animName) != null)  {
         return true;
      }
      return false;
   }

   public Animation addAnimation(String animName) {
      return addAnimation(animName, false);
   }

   public Animation addAnimation(String animName, boolean overwrite) {
      if (animName == null) return null;
      if (hasAnimation(animName)) {
         if (!overwrite) return null;
      }
      
      Animation animation = new Animation();
      Animation.setAnimationName(animation, animName);
      Animation.setLooped(animation, false);
      animations.put(animName, animation);
      return animation;
   }

   /**
    * End current animation and reset animation time. This method does not
    * change the animation direction!
    */
   public synchronized void resetAnimation() {
      animationTime = 0;
      requestedMarker = null;
      calculateAnimation(0);
      fireEventKeyFrame = null;
   }
   
   /**
    * Set all properties to their default values.
    */
   public void resetPropertiesToDefault() {
      defaultAnimation.setAllProperties(this);
   }

  /**
    * Set default property and apply that property.
    *
    * @param property The property's name
    * @param value The property's new value, or <code>null</code> if the property 
    *   should be removed from the default 0 keyframe list.
    */
   public void setDefaultPropertyAndApply(String property, String value) {
      setDefaultProperty(property, value);
      setProperty(property, value);
   }

   /**
    * Set default property. If there is a key frame at time 0, change its value, otherwise
    * add a new one.
    *
    * @param property The property's name
    * @param value The property's new value, or <code>null</code> if the property 
    *   should be removed from the default 0 keyframe list.
    */
   public void setDefaultProperty(String property, String value) {
      KeyFrame keyFrame = null;
      List keyframes = (List)Animation.getKeyFrameMap(defaultAnimation).get(property);
      // The default animation keeps each property's value in its first key frame, at time 0.
      if (keyframes != null && !keyframes.isEmpty()) {
         keyFrame = (KeyFrame)keyframes.get(0);
      }
      if (value == null) {
         if (keyFrame != null) {
            defaultAnimation.remove(keyFrame);
         }
         return;
      }
      if (keyFrame == null) {
         keyFrame = new KeyFrame();
         keyFrame.interpolateOut = INTERPOLATION_LINEAR;
         keyFrame.property = property;
         keyFrame.time = 0;
         defaultAnimation.add(keyFrame);
      }
      keyFrame.setValue(value);
   }
   
   /**
    * Return a property's default value from the first keyframe of the defaultAnimation.
    *
    * @param property The property's name
    * @return The property's value; if no keyframe was found, a hardcoded
    *    value or <code>null</code>.
    */
   public String getDefaultProperty(String property) {
      KeyFrame keyFrame = null;
      List l = (List)Animation.getKeyFrameMap(defaultAnimation).get(property);
      if (l != null && !l.isEmpty()) {
         keyFrame = (KeyFrame)l.get(0);
      }
      if (keyFrame != null) {
         return KeyFrame.stringValueOf(keyFrame);
      }
      if (PROPERTY_ALPHA.equals(property)) {
         return "256";
      }
      if (PROPERTY_ORIGIN.equals(property)) {
         return "0";
      }
      if (PROPERTY_IMAGE_HSCALE.equals(property)) {
         return "1024";
      }
      if (PROPERTY_IMAGE_VSCALE.equals(property)) {
         return "1024";
      }
      if (PROPERTY_IMAGE_X.equals(property)) {
         return "0";
      }
      if (PROPERTY_IMAGE_Y.equals(property)) {
         return "0";
      }
      if (PROPERTY_ENABLED.equals(property)) {
         return "true";
      }
      if (PROPERTY_VISIBLE.equals(property)) {
         return "true";
      }
      if (PROPERTY_IMAGE_HFLIP.equals(property)) {
         return "false";
      }
      if (PROPERTY_IMAGE_VFLIP.equals(property)) {
         return "false";
      }
      if (PROPERTY_ALPHA_BLENDING.equals(property)) {
         return "true";
      }
      if (PROPERTY_NAVI_TOP.equals(property)) {
         return "";
      }
      if (PROPERTY_NAVI_LEFT.equals(property)) {
         return "";
      }
      if (PROPERTY_NAVI_RIGHT.equals(property)) {
         return "";
      }
      if (PROPERTY_NAVI_BOTTOM.equals(property)) {
         return "";
      }
      if (PROPERTY_IMAGE.equals(property)) {
         return "";
      }
      if (PROPERTY_IMAGE_FRAME.equals(property)) {
         return "";
      }
      if (PROPERTY_ACTIVATE_ON_FOCUS.equals(property)) {
         return "true";
      }
      if (PROPERTY_X.equals(property)) {
         return "0";
      }
      if (PROPERTY_Y.equals(property)) {
         return "0";
      }
      if (PROPERTY_Z.equals(property)) {
         return "0";
      }
      if (PROPERTY_WIDTH.equals(property)) {
         return "0";
      }
      if (PROPERTY_HEIGHT.equals(property)) {
         return "0";
      }
      return null;
   }
   
   /**
    * Return a property's default value from the first keyframe of the defaultAnimation 
    * as an int.
    *
    * @param property The property's name
    * @return The property's value as an int, or Integer.MIN_VALUE if the
    *     value is not an integer.
    */
   public int getDefaultPropertyInt(String property) {
      KeyFrame keyFrame = null;
      List keyframes = (List)Animation.getKeyFrameMap(defaultAnimation).get(property);
      if (keyframes != null && !keyframes.isEmpty()) {
         keyFrame = (KeyFrame)keyframes.get(0);
      }
      if (keyFrame != null) {
         return keyFrame.getValueInt();
      }
      try {
         return Integer.parseInt(getDefaultProperty(property));
      } catch (Exception e) {
      }
      return Integer.MIN_VALUE;
   }   
   
   /**
    * Set the value of a property in an animation, adding a start frame.
    * See {@link #setAnimatedProperty(String, int, String, String, boolean)}.
    */
   public void setAnimatedProperty(String animName, int pos, String property, String value) {
      setAnimatedProperty(animName, pos, property, value, true);
   }

   /**
    * Set the value of a property in an animation. If there is no animation with the
    * given name, create a new one. If called with a <code>null</code> value, the
    * keyframe at the given time is removed.
    *       
    * This method will also create a start keyframe from the default property
    * value if the <code>withStartFrame</code> parameter is set to <code>true</code>.  
    *       
    * @param animName The animation's name, or null if the property's default value
    *      should be set.
    * @param time The time offset inside the animation for which the property should be changed. Ignored
    *      if <code>animName == null</code>.
    * @param property The property's name
    * @param value The property's new value, or <code>null</code> if the keyframe
    *         at <code>time</code>, if such exists, should be removed).
    * @param withStartFrame  If true, add a start frame to the animation.
    */
   public void setAnimatedProperty(String animName, int time, String property, String value, boolean withStartFrame) {
      if (animName == null) {
         setDefaultProperty(property, value);
         return;
      }

      if (value == null) {
         removeAnimatedProperty(animName, time, property);
         return;
      }
      
      if (isAnimatableProperty(property) == false)
         return;

      // An animated property needs a default key frame so that a reset or a start frame has a
      // value to go back to.
      if (defaultAnimation.hasKeyFramesFor(property) == false) {
         setDefaultProperty(property, getDefaultProperty(property));
      }
      
      Animation animation = (Animation)animations.get(animName);
      if (animation == null) {
         // -> create animation
         // if there is a child with "looped" flag, new animation has also "looped" flag
         boolean looped = false;
         
         // A new animation copies the looped flag from any widget under the same root that already
         // has an animation of that name, so they stay in step.
         SContainer rootContainer = getRootContainer();
         if (rootContainer != null) {
            List list = rootContainer.getAllChildren(false);
            for (int i = 0; i < list.size(); i++) {
               SComponent c = (SComponent)list.get(i);
               if (c.isAnimationLooped(animName)) {
                  looped = true;
                  break;
               }
            }
         }

         addAnimation(animName);
         animation = (Animation)animations.get(animName);
         Animation.setLooped(animation, looped);
      }
      KeyFrame keyFrame = animation.getKeyFrame(property, time);
      if (keyFrame == null) {
         keyFrame = new KeyFrame();
         KeyFrame[] surroundingKeyFrames = getPrevNextKeyFrame(animName, property, time);
         keyFrame.interpolateOut = surroundingKeyFrames[0] == null ? INTERPOLATION_LINEAR : surroundingKeyFrames[0].interpolateOut;
         // If the new key frame becomes the last one, the previous key frame's out tangent is
         // mirrored from its in tangent.
         if (surroundingKeyFrames[0] != null && surroundingKeyFrames[1] == null) {
           surroundingKeyFrames[0].bezierOut = - surroundingKeyFrames[0].bezierIn;
         }
         keyFrame.bezierIn = 20;
         keyFrame.property = property;
         keyFrame.time = time;

         // A key frame added away from time 0 first gets a default key frame at 0, so
         // interpolation has a value to start from.
         if (!animation.hasKeyFramesFor(property) && time != 0  && withStartFrame) {
            // insert default keyframe
            KeyFrame f = new KeyFrame();
            f.interpolateOut = INTERPOLATION_LINEAR;
            f.property = property;
            f.time = 0;
            f.setValue(getDefaultProperty(property));
            animation.add(f);
         }
         animation.add(keyFrame);
      }
      keyFrame.setValue(value);
   }

   /**
    * Return the value of the property at this position in the animation, if there is a 
    * key frame at this very position. If none is found, null is returned.
    * @param animName The animation's name or null if we should return 
    *       the default property value (keyframe at time 0).
    * @param pos The time offset inside the animation for which the property should be returned.
    * @param property The property's name
    * @return the actual property's value
    */
   public String getAnimatedProperty(String animName, int pos, String property) {
      if (animName == null) {
         return getDefaultProperty(property);
      }
      Animation animation = (Animation)animations.get(animName);
      if (animation == null) {
         return null;
      }
      KeyFrame keyFrame = animation.getKeyFrame(property, pos);
      if (keyFrame != null) {
         return KeyFrame.stringValueOf(keyFrame);  
      }
      return null;
   }
   
   /**
    * Return the integer value of the property at this position in the animation, if there is
    * a key frame at this very position. If not, -1 is returned.
    * @param animName The animation's name or null if we should return the default property value (keyframe
    *       at time 0).
    * @param pos The time offset inside the animation for which the property should be returned.
    * @param property The property's name
    * @return the actual property's value
    */
   public int getAnimatedPropertyInt(String animName, int pos, String property) {
      if (animName == null) {
         return getDefaultPropertyInt(property);
      }

      Animation animation = (Animation)animations.get(animName);
      if (animation == null) {
         return -1;
      }
      KeyFrame keyFrame = animation.getKeyFrame(property, pos);
      if (keyFrame != null) {
         return KeyFrame.intValueOf(keyFrame);
      }
      return -1;
   }

   /**
    * Remove a property from an animation. This has no effect if the animation
    * prohibits modification.
    * @param animName The animation's name; nothing is done if it is null.
    * @param pos The time offset inside the animation for which the property should be removed.
    * @param property The property's name
    */
   public void removeAnimatedProperty(String animName, int pos, String property) {
      if (animName == null) {
         return;
      }

      Animation animation = (Animation)animations.get(animName);
      if (animation == null) {
         return;
      }
      KeyFrame keyFrame = animation.getKeyFrame(property, pos);
      if (keyFrame != null) {
         animation.remove(keyFrame);
      }
   }

   /**
    * Cleanup internal resources, e.g. the image resource.
    */
   public void invalidate() {
      if (imageStrip != null) {
         AssetManager.getDefault().invalidateResource(imageStrip);
      }
   }

   /**
    * Shortcut for AssetManager.getDefault().getWidgetInstanceClass().
    */
   public static SComponent getInstanceClass(String srcId) {
      return AssetManager.getDefault().getWidgetInstanceClass(srcId);
   }
   
   /**
    * Generate an SComponent instance based on the widget's source code in the
    * assetManager. If an exception occurs (e.g. source code not found), null
    * is returned.
    *
    * @param srcId Source path
    * @param assetManager Access to the resources
    * @param designTime Whether to preset the prohibitions
    * @param instanceFlags Flags passed to the loader
    * 
    * @return The instance which was created, or <code>null</code> if an
    *    error occurred.
    */
   public static SComponent getInstance(String srcId, AssetManager assetManager, boolean designTime, int instanceFlags) {
      try {
         XMLParser parser = assetManager.getXMLParser(srcId, true);
         if (parser == null) {
         	if (Log.isErrorEnabled())
            Log.error("Could not create instance for " + srcId);
            return null;
         }

         WidgetLoader loader = new WidgetLoader(assetManager, designTime, instanceFlags);
         parser.parse(loader);
         parser.releaseStream();
         return loader.loadedWidget;
      } catch (Exception e) {
      	if (Log.isErrorEnabled())
            Log.error("ERROR: Error while instanciating  " + srcId, e);
         return null;
      }
   }


   /**
    * See {@link #getInstance(String, AssetManager, boolean, int)}. The given
    * loader is used for parsing.
    *
    * @param srcId Source path
    * @param assetManager Access to the resources
    * @param loader The loader to use
    * 
    * @return The instance which was created, or <code>null</code> if an
    *    error occurred.
    */
   public static SComponent getInstance(String srcId, AssetManager assetManager, WidgetLoader loader) {
      try {
         XMLParser parser = assetManager.getXMLParser(srcId, true);
         if (parser == null) {
         	if (Log.isErrorEnabled())
            Log.error("Could not create instance for " + srcId);
            return null;
         }
         parser.parse(loader);

         parser.releaseStream();
         return loader.loadedWidget;
      } catch (Exception e) {
      	if (Log.isErrorEnabled())
         Log.error("Error while instanciating  " + srcId, e);
         return null;
      }
   }

   public static SComponent getInstance(Reader is) {
      try {
         WidgetLoader loader = new WidgetLoader(AssetManager.getDefault(), null, 0);
         SimpleParser parser = new SimpleParser(is);
         parser.parse(loader);
         return loader.loadedWidget;
      } catch (Exception e) {
      	if (Log.isErrorEnabled())
         Log.error("Error while creating instance from input stream", e);
         return null;
      }
   }

   public static int getInterpolationIndex(String interpolation) {
      if (PROPERTYTYPE_LINEAR.equals(interpolation)) {
         return INTERPOLATION_LINEAR;
      } else if (PROPERTYTYPE_QUADRATIC.equals(interpolation)) {
         return INTERPOLATION_QUADRATIC;
      } else if (PROPERTYTYPE_BEZIER.equals(interpolation)) {
         return INTERPOLATION_BEZIER;
      }
      return INTERPOLATION_HARD;
   }

   public static String getInterpolationName(int index) {
      switch (index) {
         case INTERPOLATION_LINEAR:
            return PROPERTYTYPE_LINEAR;
         case INTERPOLATION_QUADRATIC:
            return PROPERTYTYPE_QUADRATIC;
         case INTERPOLATION_BEZIER:
            return PROPERTYTYPE_BEZIER;
      }
      return PROPERTYTYPE_HARD;
   }

   /**
    * Initialize ourself after loading: apply origin, size, focus flags
    * and the image strip.
    */
   public void initialize(AssetManager assetManager) {
      try {
         // get origin
         String originName = getProperty(PROPERTY_ORIGIN);
         if (originName != null) {
            for(int i = 0; i < PROPERTY_DIRECTIONS.length; i++) {
               if (PROPERTY_DIRECTIONS[i].equals(originName)) {
                  this.origin = i;
                  break;
               }
            }
         } else {
            this.origin = DIRECTION_NORTHWEST;
         }

         // Pre-set size if no size is given
         Rectangle bounds = getBounds();
         // A zero width or height is filled from the preferred size, so a widget without a size
         // still takes up space.
         if (bounds.width == 0 || bounds.height == 0) {
            Dimension dim = getPreferredSize();
            setProperty(PROPERTY_WIDTH, Integer.toString(dim.width));
            setProperty(PROPERTY_HEIGHT, Integer.toString(dim.height));
         }
      	
        // Activate:
        activateOnFocus = "true".equals(this.getProperty(PROPERTY_ACTIVATE_ON_FOCUS));
        deactivateOnFocus = "true".equals(this.getProperty(PROPERTY_DEACTIVATE_ON_FOCUS));
      	
        // Load the image strip if one is set:
         String imgStrip = getProperty(PROPERTY_IMAGE);
         if (imgStrip != null && imgStrip.length() > 0 && NO_IMAGE.equals(imgStrip) == false) {
            this.imageStrip = AssetManager.getDefault().getImageStrip(imgStrip);
         }
      } catch (Exception e) {
      	if (Log.isErrorEnabled())
            Log.error("Exception while initializing " + this + "/" + getId(), e);
      }
      // Set even after an exception, because navigation properties are resolved only once this is
      // true.
      initialized = true;
   }

   /**
    * Removes the property from the properties list.
    * @param property The property's name
    */
   public void removeProperty(String property) {
      setProperty(property, (String)null);
   }

   /**
    * Set the property using a @c KeyFrame value instead of a string.
    * Only the string value of the @c KeyFrame is used, not the type.
    */
   public void setProperty(String property, KeyFrame keyFrame) {
      setProperty(property, KeyFrame.stringValueOf(keyFrame));
   }

   /**
    * Set the property.
    * @param property The property's name
    * @param value The property's value or <code>null</code> if it should be removed from the
    * list of properties (so getProperty returns null).
    */
   public void setProperty(String property, String value) {
   	if (_isEditorLocked)
   		return;

      // Key frames for fireEvent properties trigger actions and are never stored as properties.
      if (property.startsWith(PROPERTY_FIRE_EVENT))
         return;

      // Property names are stored in lower case; getProperty lowers its key the same way.
      String nm = property.toLowerCase();
      if (value == null) {
         properties.remove(nm);
      } else {
         properties.put(nm, value);
      }
      Integer mapping = (Integer)PROPERTY_MAP.get(nm);

      // Navigation targets are resolved right away only when a root container exists. The id
      // string is still kept in properties for later.
      if (getRootContainer() != null) {
         if (PROPERTY_NAVI_TOP.equals(nm)) {
            nextTop = (value == null ? null : getChild(value, true));
            return;
         } else if (PROPERTY_NAVI_LEFT.equals(nm)) {
            nextLeft = (value == null ? null : getChild(value, true));
            return;
         } else if (PROPERTY_NAVI_RIGHT.equals(nm)) {
            nextRight = (value == null ? null : getChild(value,true));
            return;
         } else if (PROPERTY_NAVI_BOTTOM.equals(nm)) {
            nextBottom = (value == null ? null : getChild(value,true));
            return;
         }
      }
      
      if (mapping != null) {
         switch (mapping.intValue()) {
            // Percent image offsets: the '%' is removed and remembered in a flag, and the number
            // goes on to setPropertyInt below. getProperty puts the '%' back.
            case 6: // PROPERTY_IMAGE_X (handled by setPropertyInt)
               if (value != null && value.endsWith("%")) {
                  this.imageXPercent = true;
                  value = value.substring(0, value.length() - 1);
               } else {
                  this.imageXPercent = false;
               }
               try {
                  // An offset that does not parse is replaced by the default; a null one fails to
                  // parse here too.
                  Integer.parseInt(value);
               } catch (Exception e) {
                  // Reset the value
                  value = getDefaultProperty(PROPERTY_IMAGE_X);
               }
               break;
            case 7: // PROPERTY_IMAGE_Y (handled by setPropertyInt)
               if (value != null && value.endsWith("%")) {
                  this.imageYPercent = true;
                  value = value.substring(0, value.length() - 1);
               } else {
                  this.imageYPercent = false;
               }
               if (value == null) {
                  value = getDefaultProperty(PROPERTY_IMAGE_Y);
               } else {
                  try {
                     Integer.parseInt(value);
                  } catch (NumberFormatException e) {
                     // Reset the value
                     value = getDefaultProperty(PROPERTY_IMAGE_Y);
                  }
               }
               break;
            case 14: // PROPERTY_NAVI_TOP
               if (initialized && getRootContainer() != null) {
                  nextTop = (value == null ? null : getChild(value,true));
               }
               return;
            case 15: // PROPERTY_NAVI_LEFT
               if (initialized && getRootContainer() != null) {
                  nextLeft = (value == null ? null : getChild(value,true));
               }
               return;
            case 16: // PROPERTY_NAVI_RIGHT
               if (initialized && getRootContainer() != null) {
                  nextRight = (value == null ? null : getChild(value,true));
               }
               return;
            case 17: // PROPERTY_NAVI_BOTTOM
               if (initialized && getRootContainer() != null) {
                  nextBottom = (value == null ? null : getChild(value,true));
               }
               return;
            case 18: // PROPERTY_IMAGE_MODE
               useSlices = (!ATTRIBUTE_IMG_MODE_FREE.equals(value));
               return;
            case 19: // PROPERTY_ORIGIN
               int o = -1;
               for(int i = 0; i < PROPERTY_DIRECTIONS.length; i++) {
                  if (PROPERTY_DIRECTIONS[i].equals(value)) {
                     o = i;
                     break;
                  }
               }
               if (o == -1) {
                  // unknown direction: use the default origin
                  o = getDefaultPropertyInt(PROPERTY_ORIGIN);
               }
               this.origin = o;
               return;
            case 20: // PROPERTY_IMAGE
               try {
                  // An empty value or NO_IMAGE removes the background image. If the current frame
                  // name does not exist in a new strip, its first frame is selected.
                  if (value == null || "".equals(value) || value.equals(NO_IMAGE)) {
                     this.imageStrip = null;
                  } else {
                     this.imageStrip = AssetManager.getDefault().getImageStrip(value);
                     if (this.imageStrip != null) {
                        if (this.imageStrip.hasFrame(imageStripFrame) == false) {
                           setProperty(PROPERTY_IMAGE_FRAME, this.imageStrip.getFrameName(0));
                        }
                     }
                  }
               } catch (Exception e) {
                  // Ignore failures while loading the image strip
               }
               return;
            case 21: // PROPERTY_IMAGE_FRAME
               this.imageStripFrame = value;
               return;
            case 22: // PROPERTY_IMAGE_HFLIP
               this.imageHFlip = ("true".equals(value));
               return;
            case 23: // PROPERTY_IMAGE_VFLIP
               this.imageVFlip = ("true".equals(value));
               return;
            case 26: // PROPERTY_VISIBLE
               setVisible("true".equals(value));
               return;
            case 27: // PROPERTY_ENABLED
               setEnabled("true".equals(value));
               return;
            case 28: // PROPERTY_CLIP
               this.clipToBounds = "true".equals(value);
               return;
            case 29: // PROPERTY_SRC
               this.src = value;
               return;
            case 30: // PROPERTY_SRCID
            	this.srcId = value;
            	return;
            case 31: // PROPERTY_CAPTION
               return;
            case 32: // PROPERTY_ALPHA_BLENDING
               this.alphaBlending = "true".equals(value);
               return;
            case 33: // PROPERTY_BG_COLOR
            	this.backgroundColor = this.parseHexColor(value);
            	if (Log.isDebugEnabled())
            		Log.debug("=====> SComponent: Setting the backgroundColor. " + value);
            	return;
            default:
               break;
         }
      }

      // Finally try to parse the value as int
      try {
         // Any property that parses as an int goes through setPropertyInt, and a null value
         // removes it as MIN_VALUE. A failed parse is ignored on purpose.
         setPropertyInt(nm, value == null ? Integer.MIN_VALUE : Integer.parseInt(value));
      } catch (Exception e) {
      	// Not an int value; it still stays in the properties table
      }
   }

   /**
    * Set a property's value. The value is set as a 32-bit integer.
    *
    * @param property The property's name
    * @param value The property's new integer value. If Integer.MIN_VALUE,
    *              the property is removed and its default value is applied.
    *
    * @return @c true if the property has been applied, @c false if this is
    *    not a mapped property.
    */
   public boolean setPropertyInt(String property, int value) {
   	if (_isEditorLocked)
   		return false;
      
      // MIN_VALUE means remove: the default value is applied to the field instead.
      if (value == Integer.MIN_VALUE) {
         properties.remove(property);
         value = getDefaultPropertyInt(property);
      } else {
         properties.put(property, Integer.toString(value));
      }
      Integer mapping = (Integer)PROPERTY_MAP.get(property);
      if (mapping == null) {
         return false;
      }
      
      switch (mapping.intValue()) {
         case 0: // PROPERTY_X
            // Bounds are stored in top-left form here, without the origin adjustment that
            // setPosition applies.
            bounds.x = value;
            break;
         case 1: // PROPERTY_Y
            bounds.y = value;
            break;
         case 2: // PROPERTY_Z
            positionZ = value;
            break;
         case 3: // PROPERTY_WIDTH
            bounds.width = value;
            break;
         case 4: // PROPERTY_HEIGHT
            bounds.height = value;
            break;
         case 5: // PROPERTY_ALPHA
            this.alpha = value;
            break;
         case 6: // PROPERTY_IMAGE_X
            this.imageX = value;
            break;
         case 7: // PROPERTY_IMAGE_Y
            this.imageY = value;
            break;
         case 8: // PROPERTY_IMAGE_HSCALE
            this.imageHScale = value;
            break;
         case 9: // PROPERTY_IMAGE_VSCALE
            this.imageVScale = value;
            break;
         case 10: // PROPERTY_SLICE_TOP
            if (slices == null) {
               slices = new Rectangle();
            }
            slices.y = value;
            break;
         case 11: // PROPERTY_SLICE_LEFT
            if (slices == null) {
               slices = new Rectangle();
            }
            slices.x = value;
            break;
         case 12: // PROPERTY_SLICE_RIGHT
            if (slices == null) {
               slices = new Rectangle();
            }
            slices.width = value;
            break;
         case 13: // PROPERTY_SLICE_BOTTOM
            if (slices == null) {
               slices = new Rectangle();
            }
            slices.height = value;
            break;
         default:
            // ignore
      }
      return true;
   }
   
   /** Return the default properties, e.g. containing id and position information. */
   public Map getDefaultProperties() {
      return getDefaultProperties(false);
   }
   
   /** Return all default properties, plus the prohibited ones. */
   public Map getDefaultProperties(boolean recursive) {
      Map ret = new HashMap();
      KeyFrame[] keyFrames = defaultAnimation.getAllKeyframesArray();
      for (int i = 0; i < keyFrames.length; i++) {
         if (KeyFrame.stringValueOf(keyFrames[i]) != null) {
            ret.put(keyFrames[i].property, KeyFrame.stringValueOf(keyFrames[i]));
         }
      }
      for (Enumeration en = propertyProhibitions.keys(); en.hasMoreElements();) {
         String propertyName = (String)en.nextElement();
         if (ret.containsKey(propertyName)) {
            continue;
         }
         String value = getDefaultProperty(propertyName);
         if (value == null) {
            value = "";
         }
         ret.put(propertyName, value);
      }
      return ret;
   }

   public Hashtable getAnimationSources() {
      return animations;
   }

   public Animation getDefaultAnimationSource() {
      return defaultAnimation;
   }

   /**
    * Return all properties.
    * @return a hashtable
    */
   public Hashtable getProperties() {
      return properties;
   }

   /**
    * Shortcut to create an inline action for an event and register it.
    */
   public void addEventAndInlineAction(int event, String cmd, String[] params) {
      createInlineAction(event, cmd, params, true);
   }

   /**
    * Return a property value.
    * @param property The property's name
    * @return The property's value or <code>null</code> if not set.
    */
   public String getProperty(String property) {
      return getProperty(property, null);
   }
   
   /**
    * Return the slice rectangle. If none is set, <code>null</code> is returned.
    *
    * @return a Rectangle which indicates the start position of each slice
    */
   public Rectangle getSlices() {
      if (this.slices != null) {
         return this.slices.getBounds();
      }
      return null;
   }

   /**
    * Set the slice rectangle to be used. If <code>null</code> is given, the
    * use of a slice rectangle is turned off. 
    *
    * @param sl The new slice rectangle
    */
   public void setSlices(Rectangle sl) {
      if (sl == null) {
         setDefaultPropertyAndApply(PROPERTY_IMAGE_MODE, ATTRIBUTE_IMG_MODE_FREE);
         setDefaultPropertyAndApply(PROPERTY_SLICE_TOP, null);
         setDefaultPropertyAndApply(PROPERTY_SLICE_LEFT, null);
         setDefaultPropertyAndApply(PROPERTY_SLICE_RIGHT, null);
         setDefaultPropertyAndApply(PROPERTY_SLICE_BOTTOM, null);
      } else {
         setDefaultPropertyAndApply(PROPERTY_IMAGE_MODE, ATTRIBUTE_IMG_MODE_SLICES);
         setDefaultPropertyAndApply(PROPERTY_SLICE_TOP, Integer.toString(sl.y));
         setDefaultPropertyAndApply(PROPERTY_SLICE_LEFT, Integer.toString(sl.x));
         setDefaultPropertyAndApply(PROPERTY_SLICE_RIGHT, Integer.toString(sl.width));
         setDefaultPropertyAndApply(PROPERTY_SLICE_BOTTOM, Integer.toString(sl.height));
      }
   }

   public int getComponentProhibitions() {
      return compProhibitions;
   }
   
   public boolean isComponentProhibitionSet(int prohibition) {
      if ((compProhibitions & prohibition) != 0)
         return true;
       return false;
   }

   public void setComponentProhibitions(int newProhibitions) {
      this.compProhibitions = newProhibitions;
   }
   
   public void setComponentProhibition(int prohibition, boolean set) {
      if (set)
         this.compProhibitions |= prohibition;
      else
         this.compProhibitions &= ~prohibition;
   }


   public int getComponentProhibited() {
      if (parent == null)
         return compProhibited;
      else
         return compProhibited | parent.getComponentProhibited();
   }

   public boolean isComponentProhibitedSet(int prohibition) {
      if (parent == null) {
         if ((compProhibited & prohibition) != 0)
            return true;
          return false;
      } else {
         // Prohibitions are inherited: a flag set on any ancestor counts for this widget.
         if ((compProhibited & prohibition) != 0 || parent.isComponentProhibitedSet(prohibition) != false)
            return true;
          return false;
      }
   }

   public void setComponentProhibited(int newProhibitions) {
      if (parent == null)
         this.compProhibited = newProhibitions;
      else
         this.compProhibited = newProhibitions | parent.getComponentProhibited();
   }
   
   
   public boolean isPropertyLocked(String propertyName) {
      if (propertyName == null)
         return false;

      Integer proh = (Integer)propertyProhibited.get(propertyName);
      if (proh == null)
         return false;
      
      if ((proh.intValue() & PROHIBIT_MODIFY) != 0)
         return true;
    
      return false;
   }


   
   public boolean isPropertyProhibitionSet(String propertyName) {
      if (propertyName == null)
         return false;

      Integer proh = (Integer)propertyProhibitions.get(propertyName);
      if (proh == null)
         return false;
      
      if ((proh.intValue() & PROHIBIT_MODIFY) != 0)
         return true;
    
      return false;
   }

   /**
    * Returns a list of properties which are set to readonly
    * in this widget's template.
    */
   public List getProhibitProperties() {
      List retval = new ArrayList();
      for (Enumeration e = propertyProhibitions.keys(); e.hasMoreElements();) {
         String key = (String)e.nextElement();
         Integer proh = (Integer)propertyProhibitions.get(key);
         
         if ((proh.intValue() & PROHIBIT_MODIFY) != 0) {
            retval.add(key);
         }   
      }
      return retval;
   }

   private static int parseHexColor(String color) {
   	try {
   		// Parsed as a long so that an eight-digit ARGB value with the top bit set does not
   		// overflow; the cast keeps the low 32 bits.
   		return (int)Long.parseLong(color, 16);
   	} catch (NumberFormatException e) {
   		// ignore
   	}
   	return 0x00000000;
   }
 
   public int getBackgroundColor() {
   	return this.backgroundColor;
   }
   
   public void setPropertyProhibition(String propertyName, boolean set) {
      if (propertyName == null)
         return;
         
      if (set) {
           propertyProhibitions.put(propertyName, new Integer(PROHIBIT_MODIFY));
      } else {
         propertyProhibitions.remove(propertyName);
      }
   }

   /**
    * Merge the template prohibitions of properties, animations and actions
    * into their resolved prohibitions.
    */
   protected void applyLoadFromTemplate() {
   
      // applying the propertyprohibitions to propertyprohibiteds
      for (Enumeration e = propertyProhibitions.keys(); e.hasMoreElements();) {
         String key = (String)e.nextElement();
         Integer templateProhibitions = (Integer)propertyProhibitions.get(key);

         int mergedProh = 0;
         Integer proh = (Integer)propertyProhibited.get(key);
         if (proh != null)
            mergedProh = proh.intValue();
         
         // The template flags are added to the resolved ones and never clear them.
         mergedProh |= templateProhibitions.intValue();
         proh = new Integer(mergedProh);           
         
         propertyProhibited.put(key, proh);
      }
      
      // applying the prohibition flags to prohibited for animations
      for (Enumeration e = animations.keys(); e.hasMoreElements();) {
         String animName = (String)e.nextElement();
         Animation anim = (Animation)animations.get(animName);
         anim.animProhibited |= anim.animProhibitions;
      }
      

      // applying the prohibition flags to prohibited for actions
      
      for (Enumeration e = actions.keys(); e.hasMoreElements();) {
         String actionName = (String)e.nextElement();
         Action action = (Action)actions.get(actionName);         
         action.applyProhibitions();
      }
   }

   /**
    * Return a property's value.
    * @param property The property's name
    * @param defaultVal The default value if the property is not set
    * @return The property's value if set, otherwise @c defaultVal
    */
   public String getProperty(String property, String defaultVal) {
   	String prop = (String)properties.get(property.toLowerCase());
      if (prop != null) {
         if (PROPERTY_IMAGE_X.equals(property) && this.imageXPercent) {
            return prop + "%";
         } else if (PROPERTY_IMAGE_Y.equals(property) && this.imageYPercent) {
            return prop + "%";
         }
         return prop;
      }
      return defaultVal;
   }

   public int getIntProperty(String name) {
      try {
         return Integer.parseInt(getProperty(name));
      } catch (Exception e) {
         return 0;
      }      
   }

   public int getIntProperty(String name, int defaultValue) {
      try {
         return Integer.parseInt(getProperty(name));
      } catch (Exception e) {
         return defaultValue;
      }      
   }
   
   /**
    * Get a Property as a @c DVBColor object.
    */
   public DVBColor getColorProperty(String name, String defaultValue) {
      try {
         int i = (int)Long.parseLong(getProperty(name, defaultValue), 16);
         return new DVBColor(i, true);
      } catch (RuntimeException e) {
         return new DVBColor(Color.white);
      }      
   }

   /**
    * Set the position's X and Y coordinates relative to the current origin
    * Use setBounds() to use absolute coordinates and setOrigin() if you
    * want to set the unmodified X and Y coordinate. Note that by default,
    * this coordinates are absolute to the parent's bounds, if you use
    * a non-left origin, this is not always the case...
    * 
    * @param x X coordinate, relative to the current origin
    * @param y Y coordinate, relative to the current origin
    */
   public void setPosition(int x, int y) {
      Rectangle absoluteBounds = new Rectangle(x, y, bounds.width, bounds.height);
      absoluteBounds = adjustLocationToOrigin(absoluteBounds, this.origin);
      bounds.x = absoluteBounds.x;
      bounds.y = absoluteBounds.y;
   }

   /**
    * Return the position's X and Y coordinates relative to the current origin
    * Use setBounds() to use absolute coordinates and  getOrigin() for the
    * unmodified X and Y coordinate. Note that by default, this coordinates
    * are absolute to the parent's bounds, if you use a non-left origin,
    * this is not always the case...
    * 
    * @return  <code>Point</code> containing the relative x and y origin position.
    */
   public Point getPosition() {
      Rectangle absoluteBounds = adjustLocationFromOrigin(bounds, this.origin);
      Point p = PointPool.newPoint(absoluteBounds.x, absoluteBounds.y);
      RectanglePool.releaseRectangle(absoluteBounds);
      return p;
   }

   public void setSize(int width, int height) {
      bounds.width = width;
      bounds.height = height;
   }

   public Point getSize() {
      return new Point(bounds.width, bounds.height);
   }

   /**
    * Set the position's bounds (location and size). The location will be interpreted
    * relative to the current origin. Note that by default, this coordinates are
    * absolute to the parent's bounds, if you use a non-left origin, this is not
    * always the case...
    * 
    * @param x X coordinate, relative to the current origin
    * @param y Y coordinate, relative to the current origin
    */
   public void setBounds(int x, int y, int width, int height) {
      Rectangle absoluteBounds = new Rectangle(x, y, width, height);
      absoluteBounds = adjustLocationToOrigin(absoluteBounds, this.origin);
      this.bounds.setBounds(absoluteBounds.x, absoluteBounds.y, absoluteBounds.width, absoluteBounds.height);
   }
   
   /**
    * Return the position's bounds (location and size). The location will be interpreted
    * relative to the current origin. Note that by default, this coordinates are
    * absolute to the parent's bounds, if you use a non-left origin, this is not
    * always the case...
    * 
    * @return  <code>Rectangle</code> containing the relative bound rectangle.
    */
   public Rectangle getBounds() {
      return adjustLocationFromOrigin(bounds, this.origin);
   }
   
   /**
    * Return the bounds of the drawn image. With slices, these are the
    * widget's bounds, otherwise the frame's size at the image offset.
    * 
    * @return <code>Rectangle</code> containing the image bounds.
    */
   public Rectangle getImageBounds() {
      if (this.useSlices && this.slices != null)
      	return this.getBounds();

      Rectangle retval = null;
      if (this.imageStrip == null)
      	retval = new Rectangle();
      else
      	retval = new Rectangle(this.imageStrip.getFrameRect(this.imageStripFrame));
      
      // ... and offset them
      retval.x = bounds.x; // x
      retval.y = bounds.y; // y;
      retval.x += (this.imageXPercent == true ? ((this.imageX * retval.width) / 100) : this.imageX);
      retval.y += (this.imageYPercent == true ? ((this.imageY * retval.height) / 100) : this.imageY);
      
      return retval;
   }

   /**
    * Return the position by accumulating the position of this and all parents.
    * @return  Absolute x and y origin position.
    */
   public Point getAbsolutePosition() {
      Point p = getPosition();
      if (parent != null) {
         Point p2 = parent.getAbsolutePosition();
         p.x += p2.x;
         p.y += p2.y;
         PointPool.releasePoint(p2);
      }
      return p;
   }
   
   /**
    * Return the position by accumulating the position of this and all parents but until the specified stop parent.
    * @param stop parent component
    * @return  Absolute x and y origin position.
    */
   public Point getRelativePosition(SComponent stop) {
      Point p = getPosition();
      if (parent != null && parent != stop) {
         Point p2 = parent.getRelativePosition(stop);
         p.x += p2.x;
         p.y += p2.y;
      }
      return p;
   }
   
   /**
    * Set the position by subtracting the position of all parents from the x, y coordinates.
    * @param x relative x coordinate
    * @param y relative y coordinate
    */
   public void setAbsolutePosition(int x, int y) {
      SComponent parent = this.parent;
      while (parent != null) {
         Point p = parent.getPosition();
         x -= p.x;
         y -= p.y;
         PointPool.releasePoint(p);
         parent = parent.parent;
      }
      setPosition(x, y);
   }
   
   /**
    * Return the bounds in absolute coordinates by accumulating the position of all parents.
    * @return  Absolute bounds.
    */
   public Rectangle getAbsoluteBounds() {
      if (this.parent == null)
      	return getBounds();
      
      Rectangle b = getBounds();
      SComponent parent = this.parent;
      while (parent != null) {
         Point p = parent.getPosition();
         b.x += p.x;
         b.y += p.y;
         PointPool.releasePoint(p);
         parent = parent.parent;
      }
      return b;
   }
   
   /**
    * Return the image bounds in absolute coordinates.
    */  
   public Rectangle getAbsoluteImageBounds() {
      Rectangle r = getImageBounds();
      
      if (this.parent == null || r == null)
         return r;

      // Accumulate the origins across all current parents
      SComponent parent = this.parent;
      while (parent != null) {
         Point p = parent.getPosition();
         r.x += p.x;
         r.y += p.y;
         PointPool.releasePoint(p);
         parent = parent.parent;
      }
      
      return r;
   }
   
   /**
    * Set the bounds in absolute coordinates by subtracting the position of all parents
    * from the x, y coordinates.
    */  
   public void setAbsoluteBounds(int x, int y, int width, int height) {
      SComponent parent = this.parent;
      while (parent != null) {
         Point p = parent.getPosition();
         x -= p.x;
         y -= p.y;
         PointPool.releasePoint(p);
         parent = parent.parent;
      }
      setBounds(x, y, width, height);
   }
   
   public void setAbsoluteBounds(Rectangle r) {
      setAbsoluteBounds(r.x, r.y, r.width, r.height);
   }

   /**
    * Returns the widget origin independent positioning x and y coordinates.
    * Use getPosition() to get the relative positioning x and y coordinates.
    * 
    * @return <code>Point</code> containing the x and y origin position.
    */
   public Point getOrigin() {
      return PointPool.newPoint(bounds.x, bounds.y);
   }

   /**
    * Set the widget's x and y bound coordinates directly, independent of the
    * origin. Use setPosition() to set the position relative to the origin.
    * 
    * @param x X coordinate of the widget
    * @param y Y coordinate of the widget
    */
   public void setOrigin(int x, int y) {
      bounds.x = x;
      bounds.y = y;
   }
   
   /**
    * Return the position in absolute coordinates by accumulating the position of the parent.
    * @return  Absolute origin position.
    */
   public Point getAbsoluteOrigin() {
      Point p = getOrigin();
      if (parent != null) {
         Point p2 = parent.getAbsolutePosition();
         p.x += p2.x;
         p.y += p2.y;
         PointPool.releasePoint(p2);
      }
      return p;
   }
  
   public void setWidth(int width) {
      bounds.width = width;
   }
   
   public void setHeight(int height) {
      bounds.height = height;
   }
   
   /**
    * Adjusts the bounds of this component, according to its origin.
    * Bounds are absolute.
    */
   public static Rectangle adjustLocationFromOrigin(Rectangle r, int origin) {
      // Offset by a negative amount
      return applyOriginOffset(r, -1, origin);
   }

   /**
    * Adjusts the bounds of this component, according to its origin.
    * Bounds are absolute.
    */
   public Rectangle adjustLocationFromOrigin(Rectangle r) {
      return applyOriginOffset(r, -1, this.origin);
   }

   /**
    * Adjusts the bounds of this component, according to its origin.
    * Bounds are absolute.
    */
   public static Rectangle adjustLocationToOrigin(Rectangle r, int origin) {
      // Offset by a positive amount
      return applyOriginOffset(r, 1, origin);
   }

   /**
    * Adjusts the passed rectangle according to the current origin.
    * 
    * @param r The rectangle to adjust
    * 
    * @return The rectangle adjusted to the origin
    */
   public Rectangle adjustLocationToOrigin(Rectangle r) {
      return adjustLocationToOrigin(r, this.origin);
   }

   /**
    * @param r The rectangle to adjust
    * @param offset The offset multiplier, either -1 for backwards offset or 1
    *   for forward offset
    * @param origin The origin direction
    * @return A pooled rectangle adjusted to the origin
    */
   private static Rectangle applyOriginOffset(Rectangle r, int offset, int origin) {
      // The result comes from RectanglePool. Callers such as getPosition and draw hand it back
      // with releaseRectangle.
      Rectangle retval = RectanglePool.newRectangle();

      retval.width = r.width;
      retval.height = r.height;

      // X coordinate calculation according to the origin
      switch (origin) {
         case DIRECTION_CENTER:
         case DIRECTION_NORTH:
         case DIRECTION_SOUTH:
            // Offset 1 converts coordinates given relative to the origin into stored top-left
            // coordinates, and -1 converts back. Example: center origin, width 100, x 50 is stored
            // as 100.
            retval.x = r.x + offset * r.width / 2;
            break;
         case DIRECTION_EAST:
         case DIRECTION_NORTHEAST:
         case DIRECTION_SOUTHEAST:
            retval.x = r.x + offset * r.width;
            break;
         default:
            retval.x = r.x;
      }
   
      // Y coordinate calculation according to the origin
      switch (origin) {
         case DIRECTION_CENTER:
         case DIRECTION_EAST:
         case DIRECTION_WEST:
            retval.y = r.y + offset * r.height / 2;
            break;
         case DIRECTION_SOUTH:
         case DIRECTION_SOUTHEAST:
         case DIRECTION_SOUTHWEST:
            retval.y = r.y + offset * r.height;
            break;
         default:
            retval.y = r.y;
      }
      return retval;
   }
   
   public SContainer getParent() {
      return parent;
   }

   public void setParent(SContainer parent) {
      this.parent = parent;
   }
   
   /**
    * Return the screen which is this object's parent. If none exists, return
    * null.
    *
    * @return The screen this object is child of.
    */
   public Screen getScreen() {
      if (this instanceof Screen) {
         return (Screen)this;
      }
      
      SComponent parent = this;

      while (parent.parent != null) {
         parent = parent.parent;
         if (parent instanceof Screen) {
            return (Screen)parent;
         }
      }
      if (parent instanceof Screen) {
         return (Screen)parent;
      }
      return null;
   }
   
   /**
    * Return the root container which is this object's parent. If none exists, return
    * null. Usually returns the screen, except if a container is removed from its parent.
    *
    * @return The root container this object is child of.
    */
   public SContainer getRootContainer() {
      SContainer parent = this.parent;
      if (parent == null) {
         return null;
      }
      while (parent.parent != null && parent instanceof Screen == false) {
         parent = parent.parent;
      }
      return parent;
   }
   
   /**
    * Return the widget's minimum size, i.e. the size in which
    * all slices are displayed as tiny as possible.
    */
   public Dimension getMinimumSize() {
      if (this.imageStrip == null || this.useSlices == false || this.slices == null) {
         return new Dimension(20, 20);
      }
      return new Dimension(this.slices.x + this.slices.width,
                           this.slices.y + this.slices.height);
   }
   
   /** 
    * Return the widget's preferred size, based on the slices or the image
    * strip frame, but at least the minimum size.
    */
   public Dimension getPreferredSize() {
      Dimension minSize = getMinimumSize();
      Dimension prefSize = new Dimension();
      if (this.imageStrip != null) {
         if (this.useSlices == true && this.slices != null) {
            prefSize = new Dimension(this.slices.x + this.slices.width + 20,
                                     this.slices.y + this.slices.height + 20);
         } else {
            Rectangle b = this.imageStrip.getFrameRect(this.imageStripFrame);
            prefSize = new Dimension(b.width, b.height);
         }
      }
      return new Dimension(Math.max(minSize.width, prefSize.width),
                           Math.max(minSize.height, prefSize.height));            
   }

   public void draw(Graphics2D g, IRenderManager renderManager) {
      Rectangle ac = getAbsoluteBounds();
      int absoluteAlpha = getAbsoluteAlpha();
      
      // Don't draw widgets which we don't want to see
      if (_isEditorHidden)
         return;
      if (isVisible() == false && renderManager.drawInvisibleComponents() == false) {
         return;
      }
      
      Rectangle clip = g.getClipBounds();
      Composite oldComposite = null;
    
      // Alpha blending settings
      if (alphaBlending == false && absoluteAlpha == 256 && renderManager.drawInvisibleComponents() == false) {
         oldComposite = g.getComposite();
         g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
      }
      else if (absoluteAlpha >= 256 && renderManager.drawInvisibleComponents() == false) {
         g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));                     
      }
      else {
         oldComposite = g.getComposite();
         float a = (float)absoluteAlpha / 256;
         // In editor mode, hidden or nearly transparent widgets are drawn at 20% so they can still
         // be seen.
         if (renderManager.drawInvisibleComponents() && (a <= .1f || isVisible() == false)) {
            a = 0.2f;
         }
         g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, a));
      }
      if (clipToBounds) {
         g.clipRect(ac.x, ac.y, ac.width, ac.height);
      }
      drawInternal(g, renderManager, absoluteAlpha);

      // Draw image components exceeding bounds transparent
      if (renderManager.drawClippedComponents()) {
         Rectangle imageBounds = getAbsoluteImageBounds();
         Rectangle cb = g.getClipBounds();
         if (cb != null && !cb.contains(imageBounds)) {
            if (oldComposite == null) {
               oldComposite = g.getComposite();
            }
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .3f));                     
            g.setClip(imageBounds);
            drawInternal(g, renderManager, absoluteAlpha);
         }
      }
      
      // Replace the old settings
      g.setClip(clip);
      if (oldComposite != null) {
         g.setComposite(oldComposite);
      }
      RectanglePool.releaseRectangle(ac);
   }
   
   /** Draw the widget's apperance. Should be overwritten to create custom
    * drawing behaviour. */
   protected void drawInternal(Graphics2D g, IRenderManager renderManager, int absoluteAlpha) {
      // The background is drawn only if the color's alpha byte is not zero.
      if (backgroundColor >>> 24 != 0) {
        if (renderManager != null) {
          renderManager.fillRect(new Object(), g, getBackgroundColor(), getAbsolutePosition().x, getAbsolutePosition().y, getAbsoluteBounds().width, getAbsoluteBounds().height, absoluteAlpha);
        } else {
          Color oldColor = g.getColor();
          g.setColor(new Color(getBackgroundColor()));
          g.fillRect(getAbsolutePosition().x, getAbsolutePosition().y, getAbsoluteBounds().width, getAbsoluteBounds().height);
          g.setColor(oldColor);
        }
     }
     
     Point absolutePos = getAbsolutePosition();
     if (imageStrip != null && imageStripFrame != null) {
         if (this.useSlices == true && this.slices != null) {
            // Sliced drawing variant
            Rectangle b = this.imageStrip.getFrameRect(this.imageStripFrame);
            
            // Target coordinates of the slice borders
            int l = (absolutePos.x) + this.slices.x;
            int t = (absolutePos.y) + this.slices.y;
            // The slice rectangle holds the border widths: x is left, y is top, width is right,
            // height is bottom. The corners keep their size and the middle is stretched to fill
            // the bounds.
            int r = (absolutePos.x) + bounds.width - this.slices.width;
            int b1 = (absolutePos.y) + bounds.height - this.slices.height;
         
            // Source coordinates of the slice borders within the frame
            int x1 = this.slices.x;
            int y1 = this.slices.y;
            int x2 = b.width - this.slices.width;
            int y2 = b.height - this.slices.height;
         
            // Top-left corner
            if (x1 > 0 && y1 > 0) {
               imageStrip.draw(g, imageStripFrame,
                              absolutePos.x, (absolutePos.y),
                              l, t,
                              0, 0, x1, y1,
                              absoluteAlpha, renderManager, this);
            }
            
            // Top-center
            if (y1 > 0) {
               imageStrip.draw(g, imageStripFrame, l, (absolutePos.y),
                              r, t,
                              x1, 0, x2, y1,
                              absoluteAlpha, renderManager, this);
            }
            
            // Top-right corner
            if (this.slices.width > 0) {
               imageStrip.draw(g, imageStripFrame, r, (absolutePos.y),
                              (absolutePos.x) + bounds.width, t,
                              x2, 0, b.width, y1,
                              absoluteAlpha, renderManager, this);
            }
            
            // left center
            if (x1 > 0) {
               imageStrip.draw(g, imageStripFrame, absolutePos.x, t,
                              l, b1,
                              0, y1, x1, y2,
                              absoluteAlpha, renderManager, this);
            }
            
            // center-center
            imageStrip.draw(g, imageStripFrame, l, t,
                           r, b1,
                           x1, y1, x2, y2,
                           absoluteAlpha, renderManager, this);
            
            // right center
            if (this.slices.width > 0) {
               imageStrip.draw(g, imageStripFrame, r, t,
                              (absolutePos.x) + bounds.width, b1,
                              x2, y1, b.width, y2,
                              absoluteAlpha, renderManager, this);             
            }
            
            // bottom left corner
            if (x1 > 0 && this.slices.height > 0) {
               imageStrip.draw(g, imageStripFrame, absolutePos.x, b1,
                              l, absolutePos.y + bounds.height,
                              0, y2, x1, b.height,
                              absoluteAlpha, renderManager, this);
            }
            
            // bottom center
            if (this.slices.height > 0) {
               imageStrip.draw(g, imageStripFrame, l, b1,
                              r, absolutePos.y + bounds.height,
                              x1, y2, x2, b.height,
                              absoluteAlpha, renderManager, this);
            }
            
            // bottom right corner
            if (this.slices.width > 0 && this.slices.height > 0) {
               imageStrip.draw(g, imageStripFrame, r, b1,
                              (absolutePos.x) + bounds.width, (absolutePos.y) + bounds.height,
                              x2, y2, b.width, b.height,
                              absoluteAlpha, renderManager, this);            
            }
         } else {
              // Simple imagestrip drawing variant
            Point o = getAbsoluteOrigin();
            Rectangle b = this.imageStrip.getFrameRect(this.imageStripFrame);
            // Percent offsets are a share of the frame size; the scales are fixed-point with 1024
            // = 1.0. Example: offset 40 at scale 512 gives 20.
            int ix = (this.imageXPercent == true ? (this.imageX * b.width / 100) : this.imageX);
            if (imageHScale != 1024) {
               ix = ix * imageHScale >> 10;
            }
            int iy = (this.imageYPercent == true ? (this.imageY * b.height / 100) : this.imageY);
            if (imageVScale != 1024) {
               iy = iy * imageVScale >> 10;
            }
            
            this.imageStrip.draw(g, this.imageStripFrame,
            		o.x + ix, o.y + iy, imageHScale, imageVScale, imageHFlip, imageVFlip, absoluteAlpha, renderManager, this);
            PointPool.releasePoint(o);
         }
      }
      PointPool.releasePoint(absolutePos);
   } 
   
   /** Update the component's state. The delta is the time in ms */
   public synchronized void update(int delta) {
      // process queued events
      while (!queuedEvents.isEmpty()) {
         // Events are removed before they are fired, so a handler that queues new events adds them
         // to this same loop and they are handled in this update too.
         GUIEvent e = (GUIEvent)queuedEvents.get(0);
         queuedEvents.remove(0);
         fireEvent(e);
      }
      
     // animate widget
     if (currentAnimation != null) {
        // While ANIMATE_STARTUP is set, the next update only applies the current time without
        // advancing it, so a freshly started animation shows its start frame before any delta is
        // added.
        if ((playDirection & ANIMATE_STARTUP) == 0) {
           lastAnimationTime = animationTime;
           if (playDirection == ANIMATE_FORWARD) {
              animationTime += delta;
           } else if (playDirection == ANIMATE_BACKWARD) {
              animationTime -= delta;
           }
           if (playDirection != ANIMATE_PAUSE) {
              // calculateAnimation may move the time back to an earlier key frame or a marker, so
              // its return value replaces the advanced time.
              animationTime = calculateAnimation(lastAnimationTime, animationTime);
           }
        } else {
           // Clearing the startup flag restores the plain direction value, so the ==/!=
           // comparisons against ANIMATE_FORWARD, ANIMATE_BACKWARD and ANIMATE_PAUSE work again on
           // the following update.
           playDirection &= ~ANIMATE_STARTUP;
           calculateAnimation(animationTime);
        }
     }
     // Pending animations are started after the animation step, so an animation requested during
     // this update begins on the next one. Each one is marked as starting up, and with several
     // pending only the last one stays current.
     while (!pendingAnimations.isEmpty()) {
        Object[] o = (Object[])pendingAnimations.get(0);
        String animation = (String)o[0];
        boolean resetProperties = ((Boolean)o[1]).booleanValue();
        pendingAnimations.remove(0);
        setAnimationInternal(animation, resetProperties);
        playDirection |= ANIMATE_STARTUP;
     }            

     // update timers
     Timer[] timers = this.timers;
     for (int i = 0; i < timers.length; i++) {
        if (timers[i] != null) {
           timers[i].value -= delta ;
           if (timers[i].value <= 0) {
              String tmpTimerID = timers[i].id;
                timers[i] = null;
              // The TIMEOUT event is sent with the timer id as its argument.
              fireEvent(new GUIEvent(SComponent.this, GUIEvent.TIMEOUT, tmpTimerID, false));
           }            
        }
     }
   }
   
   /** Prepare the image strip for the next frame. */
   public void prepareFrame() {
      if (this.imageStrip != null) {
         this.imageStrip.prepareFrame();
      }
   }
   
   /**
    * Apply the animation properties for the given time.
    * @param time time in ms 
    */
   public int calculateAnimation(int time) {
       return calculateAnimation(Integer.MIN_VALUE, time);
   }
   
   /**
    * Apply the animation properties, honouring "draw all keyframes" and
    * the requested marker.
    * @param originalTime the start time in ms, or {@link Integer#MIN_VALUE} if unknown
    * @param time time in ms
    * @return the possibly restricted time
    */
   public int calculateAnimation(int originalTime, int time) {
      if (currentAnimation == null) {
         return time;
      }
      // When the time has not changed there is nothing to apply. This also covers MIN_VALUE passed
      // as both times.
      if (originalTime == time) return time;
      // A reset requested by setAnimationInternal happens here, just before new values are
      // applied, so the defaults are not seen for a frame on their own.
      if (needsPropertyReset) {
         resetPropertiesToDefault();
         needsPropertyReset = false;
      }
      Animation animation = (Animation)animations.get(currentAnimation);
      Enumeration en = animation.getAnimatedProperties();
        
      int animationLength = animation.getLength();
        
      // 1. restrict time so that no key frame is skipped if drawAllKeyframes is set
      if (Animation.isDrawAllKeyframesOf(animation) && originalTime != Integer.MIN_VALUE) {
         while (en.hasMoreElements()) {
            String property = (String)en.nextElement();
            int size = collectKeyFrames(currentAnimation, property);
            if (size > 0) {
               int newTime;
               if (playDirection == ANIMATE_FORWARD) {
                  // The search starts at originalTime + 1 so that a key frame lying exactly at the
                  // current time does not hold the animation in place.
                  int index = findNextIndex(keyFrameBuffer, size, originalTime + 1, 
                              Animation.isLooped(animation), animationLength, -1);
                  if (index != -1) {
                     int distance = distanceToKeyFrame(originalTime, 
                                               keyFrameBuffer[index], 
                                               Animation.isLooped(animation), 
                                               animationLength, 
                                               ANIMATE_FORWARD);
                     if (distance != 0) {
                        newTime = originalTime + distance;
                        if (newTime < time) {
                           time = newTime;
                        }
                     }
                  }
               } else {
                  int index = findPrevIndex(keyFrameBuffer, size, originalTime - 1, 
                                    Animation.isLooped(animation), animationLength, -1);
                  if (index != -1) {
                     int distance = distanceToKeyFrame(originalTime, 
                                               keyFrameBuffer[index],
                                               Animation.isLooped(animation), 
                                               animationLength, 
                                               ANIMATE_BACKWARD);
                     if (distance != 0) {
                        newTime = originalTime - distance;
                        if (newTime > time) {
                           time = newTime;
                        }
                     }
                  }
               } 
            }
         }
      }
      // 2. restrict depending on marker key frames
      boolean markerHit = false;
      // Walks the marker key frames between the old and new time. The first one that matches the
      // requested marker stops the time there and ends the animation.
      if (requestedMarker != null && originalTime != Integer.MIN_VALUE) {
         int size = collectKeyFrames(currentAnimation, PROPERTY_ANIMATION_MARKER);
         if (size > 0) {
            int lastTime = originalTime;
            if (playDirection == ANIMATE_FORWARD) {
               int index = findNextIndex(keyFrameBuffer, size, originalTime, 
                           Animation.isLooped(animation), animationLength, -1);
               while (lastTime < time && index != -1) {
                  lastTime += distanceToKeyFrame(lastTime, 
                                                 keyFrameBuffer[index], 
                                                 Animation.isLooped(animation), 
                                                 animationLength, 
                                                 ANIMATE_FORWARD);
                  if (lastTime < time) {
                     if (KeyFrame.stringValueOf(keyFrameBuffer[index]).equals(requestedMarker)) {
                        time = keyFrameBuffer[index].time;
                        markerHit = true;
                        break;
                     }
                  }
                  // On a looped animation the index wraps round to the first marker; otherwise the
                  // walk ends past the last one.
                  index = index < size - 1 ? index + 1 
                        : (Animation.isLooped(animation) ? (index + 1) % size : -1);
               }
            } else {
               int index = findPrevIndex(keyFrameBuffer, size, originalTime, 
                                   Animation.isLooped(animation), animationLength, -1);
               while (lastTime > time && index != -1) {
                  lastTime -= distanceToKeyFrame(lastTime, 
                                                 keyFrameBuffer[index], 
                                                 Animation.isLooped(animation), 
                                                 animationLength, 
                                                 ANIMATE_BACKWARD);
                  if (lastTime > time) {
                     if (KeyFrame.stringValueOf(keyFrameBuffer[index]).equals(requestedMarker)) {
                        time = keyFrameBuffer[index].time;
                        markerHit = true;
                        break;
                     }
                  }
                  index = index > 0 ? index - 1 
                        : (Animation.isLooped(animation) ? (index + size - 1) % size : -1);
               }
            } 
         }
      }
      // The length is read again because it may have changed during the earlier steps.
      animationLength = animation.getLength();
      KeyFrame[] surroundingKeyFrames = new KeyFrame[2];
      en = animation.getAnimatedProperties();

      // Apply all moved values 
      while (en.hasMoreElements()) {
         String property = (String)en.nextElement();
         int size = collectKeyFrames(currentAnimation, property);
         int time0 = time;
         if (Animation.isLooped(animation)) {
            time0 = wrapTimeIfLooped(time0, animationLength);
         }
         // Marker and fireEvent frames are searched in the playing direction, so an exact hit is
         // counted on the side it is reached from. All other properties always interpolate forward
         // in time.
         if (property.equals(PROPERTY_ANIMATION_MARKER)
               || property.equals(PROPERTY_FIRE_EVENT)) {
            findSurroundingKeyFrames(surroundingKeyFrames, keyFrameBuffer, size, time0, 
               Animation.isLooped(animation), animationLength, playDirection);
         } else {
            findSurroundingKeyFrames(surroundingKeyFrames, keyFrameBuffer, size, time0, 
               Animation.isLooped(animation), animationLength, ANIMATE_FORWARD);
         }
         KeyFrame lastKeyFrame = (KeyFrame)this.lastKeyFrames.get(property);
         // When playing backward the later key frame is the one just reached and the earlier one
         // is next.
         KeyFrame currentKeyFrame = playDirection == ANIMATE_FORWARD ? surroundingKeyFrames[0] : surroundingKeyFrames[1];
         KeyFrame nextKeyFrame = playDirection == ANIMATE_FORWARD ? surroundingKeyFrames[1] : surroundingKeyFrames[0];
         if (currentKeyFrame != null) {
            this.lastKeyFrames.put(property, currentKeyFrame);
         }
         // Runs once when a new key frame is reached on a non-looped animation. lastKeyFrames is
         // compared by identity to find out whether this is a new key frame.
         if (lastKeyFrame != currentKeyFrame && currentKeyFrame != null && !Animation.isLooped(animation)) {
            if (this.currentAnimationRoot != null) {
               // Reaching the end key frame chosen in setAnimationInternal counts as a marker hit,
               // so it pauses the animation and fires the end event.
               if (currentKeyFrame == fireEventKeyFrame) {
                  markerHit = true; // animation ended
               }
            }
            // With no key frame ahead, this key frame's value is final and interpolation is
            // skipped.
            if (nextKeyFrame == null) {
               if (property.startsWith("fireEvent")) {
                  runFrameAction(KeyFrame.stringValueOf(currentKeyFrame));
                  currentKeyFrame.hasFiredEvent = true;
               } else if (property.equals(PROPERTY_ANIMATION_MARKER)) {
                  fireAnimationMarkerReachedEvent(currentAnimation, KeyFrame.stringValueOf(currentKeyFrame));
                  currentKeyFrame.hasFiredEvent = true;
               } else {
                  setProperty(property, KeyFrame.stringValueOf(currentKeyFrame));
               }
               continue;
            } else {
               if (property.startsWith("fireEvent")) {
                  runFrameAction(KeyFrame.stringValueOf(currentKeyFrame));
                  currentKeyFrame.hasFiredEvent = true;
                  continue;
               } else if (property.equals(PROPERTY_ANIMATION_MARKER)) {
                  fireAnimationMarkerReachedEvent(currentAnimation, KeyFrame.stringValueOf(currentKeyFrame));
                  currentKeyFrame.hasFiredEvent = true;
                  continue;
               }
            }
         }
         // Between two different key frames the value is interpolated; marker and fireEvent frames
         // are never interpolated.
         if (currentKeyFrame != nextKeyFrame && nextKeyFrame != null) {
            // apply interpolation between key frames
            if (currentKeyFrame != null && nextKeyFrame != null && !property.startsWith("fireEvent") && !property.equals(PROPERTY_ANIMATION_MARKER)) {
               setInterpolatedProperty(property, surroundingKeyFrames[0], surroundingKeyFrames[1], time0, animationLength);
            } 
         } else {
            // set last key frame
            if (property.startsWith("fireEvent")) {
               // hasFiredEvent keeps a frame action or marker event from running again on every
               // update while the time stays on its key frame.
               if (currentKeyFrame.hasFiredEvent == false) {
                  runFrameAction(KeyFrame.stringValueOf(currentKeyFrame));
                  currentKeyFrame.hasFiredEvent = true;
               }
            } else if (property.equals(PROPERTY_ANIMATION_MARKER)) {
               if (currentKeyFrame.hasFiredEvent == false) {
                  fireAnimationMarkerReachedEvent(currentAnimation, KeyFrame.stringValueOf(currentKeyFrame));
                  currentKeyFrame.hasFiredEvent = true;
               }
            } else {
               setProperty(property, KeyFrame.stringValueOf(currentKeyFrame));
            }
         }
      }
      // A hit pauses playback and queues the end event on the root component; currentAnimationRoot
      // must be set here, or this throws.
      if (markerHit) {
         this.playDirection = ANIMATE_PAUSE;
         this.currentAnimationRoot.fireAnimationEndEvent(currentAnimation, requestedMarker == null ? "" : requestedMarker);
         this.fireEventKeyFrame = null;
      }
      return time;
   }
   
   /**
    * Return the distance between one time and the found keyframe. 
    * @param time0  offset within the animation at which the keyframe should be searched.
    * @param keyFrame the keyframe
    * @param looped looping flag
    * @param animationLength the animation length in ms
    * @param direction {@link SComponent#ANIMATE_FORWARD} or {@link SComponent#ANIMATE_BACKWARD}
    * @return the distance, or 0 if the key frame can't be reached
    */
   private static int distanceToKeyFrame(int time0, KeyFrame keyFrame, boolean looped, int animationLength, int direction) {
      // distanceToKeyFrame returns 0 both for a frame at the current time and for a frame that
      // cannot be reached; callers treat both the same way.
      if (looped) {
         time0 = wrapTime(time0, animationLength);
      }
      if (direction == ANIMATE_FORWARD) {
         if (keyFrame.time >= time0) {
            return keyFrame.time - time0;
         } else if (looped) {
            // Forward across the loop end. Example: length 1000, from 900 to a key frame at 100 is
            // 1000 - 900 + 100 = 200.
            return animationLength - time0 + keyFrame.time;
         }
      } else { // playDirection == ANIMATE_BACKWARD
         if (keyFrame.time <= time0) {
            return time0 - keyFrame.time;
         } else if (looped) {
            // Backward across the loop start. Example: length 1000, from 100 to a key frame at 900
            // is 100 + 100 = 200.
            return time0 + (animationLength - keyFrame.time);
         }
      }
      return 0;
   }

   /**
    * Return the time offset within a looped animation. 
    * @param time offset within the animation in ms, which can be bigger than the animation length.
    * @param animationLength the animation length in ms
    * @return the wrapped time, or zero if the animation length is not positive
    */
   private static int wrapTimeIfLooped(int time, int animationLength) {
       if (animationLength > 0) {
           return 0 + wrapTime(time, animationLength);
       }
       return 0;
   }
   
   /**
    * Return the length of a named animation in ms.
    * @param name The animation's name
    * @return the animation's length in ms
    */
   public int getAnimationLength(String name) {
      return getAnimationLength(name, false);
   }

   /**
    * Return the length of a named animation in ms.
    * @param name The animation's name
    * @param forceRecalc currently ignored
    * @return the animation's length in ms
    */
   public int getAnimationLength(String name, boolean forceRecalc) {
      if (name == null) {
         return 0;
      }
      Animation animation = (Animation)animations.get(name);
      if (animation != null) {
         return animation.getLength();
      }
      return 0;
   }

   public void recalcAnimationLength(String name, boolean recurse) {
      if (name == null) {
         return;
      }
      Animation animation = (Animation)animations.get(name);
      if (animation != null) {
         animation.recalcAnimationLength();
      }
   }

   /**
    * Return the index in the keyFrames array whose time value is
    * right before the given time value.
    * If the time value is exactly the same, that one is returned,
    * unless the mode is {@link #ANIMATE_BACKWARD}.
    * 
    * @param keyFrames Keyframes to search
    * @param size Number of valid keyframes
    * @param time The time to search for in the keyframes
    * @param looped If true, wrap the time into the animation
    * @param animationLength The animation's length, which is only used for looped animations
    * @param mode {@link #ANIMATE_FORWARD}, {@link #ANIMATE_BACKWARD}, or -1 for both
    * @return The matching index
    */
   private static int findPrevIndex(KeyFrame[] keyFrames, int size, int time, 
                 boolean looped, int animationLength, int mode) {
      if (looped) {
         time = wrapTime(time, animationLength); 
      }

      // Starts below every possible time. If no key frame comes before the time, -1 is returned.
      int cachedTime = Integer.MIN_VALUE; 
      int cachedIndex = -1;
      for (int i = 0; i < size; i++) {
         if (mode != ANIMATE_BACKWARD && keyFrames[i].time == time) {
            // Keyframe time found
            return i;
         }
         if (keyFrames[i].time < time && keyFrames[i].time > cachedTime) {
            // Key frame's time is right before time
            cachedTime = keyFrames[i].time;                     
            cachedIndex = i;
         }
      }
      return cachedIndex;
   }

   /**
    * Return the index in the keyFrames array whose time value is
    * right after the given time value.
    * If the time value is exactly the same, that one is returned,
    * unless the mode is {@link #ANIMATE_FORWARD}.
    * 
    * @param keyFrames Keyframes to search
    * @param size Number of valid keyframes
    * @param time The time to search for in the keyframes
    * @param looped If true, wrap the time into the animation
    * @param animationLength The animation's length, which is only used for looped animations
    * @param mode {@link #ANIMATE_FORWARD}, {@link #ANIMATE_BACKWARD}, or -1 for both
    * @return The matching index
    */
   private static int findNextIndex(KeyFrame[] keyFrames, int size, int time, 
                 boolean looped, int animationLength, int mode) {
      if (looped) {
         time = wrapTime(time, animationLength); 
      }
      
      // If no key frame comes after the time, the last index is returned. Callers' checks for -1
      // therefore only matter when size is 0, where -1 is returned.
      int cachedIndex = size - 1;
      int cachedTime = Integer.MAX_VALUE;
      for (int i = size - 1; i >= 0; i--) {              
         if (mode != ANIMATE_FORWARD && keyFrames[i].time == time) {
            // Keyframe time found
            return i;
         }
         if (keyFrames[i].time > time && keyFrames[i].time < cachedTime) {                  
            // Key frame's time is right after time
            cachedTime = keyFrames[i].time;                  
            cachedIndex = i;
         }
      }
      // When the search wrapped past the last key frame of a looped animation, the next key frame
      // is the first one.
      if (cachedIndex != -1 && looped) {
         // Past the last key frame of a looped animation: wrap to the first one
         if (cachedIndex == size - 1
               && keyFrames[cachedIndex].time < time) {
            cachedIndex = 0;
         } 
      }
      return cachedIndex;
   }
   
   /**
    * @param time time offset within the animation, which can be bigger than the animation length.
    * @param animationLength the animation length in ms
    * @return the time wrapped into the animation length, or the time itself
    *    if the length is zero
    */
   private static int wrapTime(int time, int animationLength) {
      // A zero length would divide by zero, so the time is returned unchanged.
      if (animationLength == 0) {
           return time;
      }
      // A negative time wraps from the end. Example: -100 with length 1000 gives 900; an exact
      // multiple such as -1000 gives 0.
      if (time < 0) {
          int modulo = time % animationLength;                   
          if (modulo < 0) {
              return animationLength + modulo;
          }
          return 0;
      }
      return time % animationLength;
   }

      
   /**
    * Return the previous and next keyframe for a property around a certain time.
    *
    * @param animName name of the animation
    * @param property The property to search
    * @param time The time at which the keyframes should be found
    * @return An array of two keyframes, each of which may be null.
    */
   public KeyFrame[] getPrevNextKeyFrame(String animName, String property, int time) {
      Animation anim = (Animation)animations.get(animName);
      int size = collectKeyFrames(animName, property);
      KeyFrame[] surroundingKeyFrames = new KeyFrame[2];
      findSurroundingKeyFrames(surroundingKeyFrames, keyFrameBuffer, size, time, 
         Animation.isLooped(anim), anim.getLength(), ANIMATE_FORWARD);
      return surroundingKeyFrames;
   }

   /**
    * Return the previous and next keyframe for a property around a certain time.
    *
    * @param result An array of two keyframe references.
    * @param keyFrames The keyframes to search in
    * @param s Number of valid keyframes
    * @param time The time at which the keyframes should be found
    * @param looped If true, the animation is looped
    * @param animationLength The animation's overall length
    * @param direction The search mode, see {@link #findPrevIndex}
    */
   private static void findSurroundingKeyFrames(KeyFrame[] result, KeyFrame[] keyFrames, int s, int time, 
                     boolean looped, int animationLength, int direction) {                                    
      int prevIndex = findPrevIndex(keyFrames, s, time, looped, animationLength, direction);
      result[0] = prevIndex != -1 ? keyFrames[prevIndex] : null;
      int nextIndex = findNextIndex(keyFrames, s, time, looped, animationLength, direction);
      result[1] = nextIndex != -1 ? keyFrames[nextIndex] : null;
   }

   /**
    * Return interpolation frame of 2 key frames
    */
   public int getInterpolatedPropertyInt(KeyFrame key1, KeyFrame key2, int time, int animationLength) {
      int interpolateOut = key1.interpolateOut;

      int diff1 = 0;
      int diff2 = 0;
      // If key1 comes after key2 the interval crosses the loop end. Both distances are measured
      // around the loop: example, length 1000, key1 at 900, key2 at 100, time 50 gives diff1 200
      // and diff2 150.
      if (key1.time <= key2.time) {
         diff1 = key2.time - key1.time;
         diff2 = time - key1.time;                     
      } else {
         int diff = animationLength - key1.time;
         diff1 = diff + key2.time;
         if (time > key1.time) {
            diff2 = time - key1.time;
         } else {
            diff2 = diff + time;
         }
      }

      switch (interpolateOut) {
         case INTERPOLATION_HARD:
            return key1.getValueInt();
         case INTERPOLATION_LINEAR:
            // Linear. Example: 0 to 100 over diff1 400, at diff2 100, gives 25. The product is
            // formed before dividing, so large values times large diffs can overflow int.
            return KeyFrame.intValueOf(key1) + ((KeyFrame.intValueOf(key2) - KeyFrame.intValueOf(key1)) * diff2) / diff1;
         case INTERPOLATION_QUADRATIC:
            // Quadratic ease-in. Example: 0 to 100, diff2/diff1 = 1/2, gives 25.
            return KeyFrame.intValueOf(key1) + ((KeyFrame.intValueOf(key2) - KeyFrame.intValueOf(key1)) * (diff2 * diff2)) / (diff1 * diff1);  
         case INTERPOLATION_BEZIER:
            // Cubic Bezier in t from 0 to 1. The control points are the key values shifted by
            // bezierOut of key1 and bezierIn of key2; the polynomial is in power form with A, B
            // and C.
            float t = (float)diff2 / diff1;
            int up0 = KeyFrame.intValueOf(key1);
            int up1 = key1.bezierOut + KeyFrame.intValueOf(key1);
            int up2 = key2.bezierIn + KeyFrame.intValueOf(key2);
            int up3 = KeyFrame.intValueOf(key2);
            float A = 3f * (up1 - up0);
            float B = 3f * (up2 - up1) - A;
            float C = up3 - up0 - B - A;
            return (int) (C * (t * t * t) + B * (t * t) + A * t + up0);
         default:  
            return KeyFrame.intValueOf(key1);
      }       
   } 
   
   /**
    * Return interpolated value of property at this position in the animation.
    * @param animationName  name of the animation
    * @param propertyName property name
    * @param time position in the animation given in ms
    * @return the interpolated integer, or the default value if no key frame was found
    */
   public int getInterpolatedPropertyInt(String animationName, String propertyName, int time) {            
      KeyFrame[] keyFrames = getPrevNextKeyFrame(animationName, propertyName, time);
      if (keyFrames[0] == null && keyFrames[1] == null) {
         return getDefaultPropertyInt(propertyName);
      } else if (keyFrames[0] != null && keyFrames[1] == null) {
         return KeyFrame.intValueOf(keyFrames[0]);
      } else if (keyFrames[0] == null && keyFrames[1] != null) {
         return KeyFrame.intValueOf(keyFrames[1]);
      } else {
         if (keyFrames[0] == keyFrames[1]) {
            return KeyFrame.intValueOf(keyFrames[0]);      
         } else {
            Animation anim = (Animation)animations.get(animationName);
            int animationLength = anim.getLength();
            if (time == animationLength) {
               time = 0;               
            } 
            return getInterpolatedPropertyInt(keyFrames[0], keyFrames[1], time, animationLength);
         }
      }
   } 
   
   protected void setInterpolatedProperty(String property, KeyFrame key1, KeyFrame key2, 
                     int time, int animationLength) {
      // Both frames have the cache value MIN_VALUE when they do not parse as ints. Percent image
      // offsets are interpolated by parsing them without the '%' for a moment; the finally block
      // puts MIN_VALUE back so that the frames keep their cached state.
      if (KeyFrame.intValueOf(key1) == Integer.MIN_VALUE 
            && KeyFrame.intValueOf(key2) == Integer.MIN_VALUE) {
         if (PROPERTY_IMAGE_X.equals(property) || PROPERTY_IMAGE_Y.equals(property)) {
            if (KeyFrame.stringValueOf(key1).endsWith("%") && KeyFrame.stringValueOf(key2).endsWith("%")) {
               try {
                  String sub1 = KeyFrame.stringValueOf(key1).substring(0, KeyFrame.stringValueOf(key1).length() - 1);
                  String sub2 = KeyFrame.stringValueOf(key2).substring(0, KeyFrame.stringValueOf(key2).length() - 1);
                  
                  KeyFrame.setIntValueOf(key1, Integer.parseInt(sub1));
                  KeyFrame.setIntValueOf(key2, Integer.parseInt(sub2));
                  int val = getInterpolatedPropertyInt(key1, key2, time, animationLength);
                  setProperty(property, val + "%");
               } finally {
                  KeyFrame.setIntValueOf(key1, Integer.MIN_VALUE);
                  KeyFrame.setIntValueOf(key2, Integer.MIN_VALUE);
               }
               return;
            }
         }
         // Non-numeric values are not interpolated and jump to key1's value.
         setProperty(property, key1);
      } else {
         int i = getInterpolatedPropertyInt(key1, key2, time, animationLength);
         setPropertyInt(property, i);      
      }
   }  
   
   
   /**
    * This method is used in order to get the alpha value, combined
    * with the alpha values of all parents.
    * 
    * @return the alpha value
    */
   protected int getAbsoluteAlpha() {
       int alpha = Math.max(0, this.alpha);
        
       if(parent != null) {
           // The parent alpha from 0 to 256 scales this one: >> 8 divides by 256. Example: 128
           // under a parent of 128 gives 64.
           alpha = (alpha * parent.getAbsoluteAlpha()) >> 8;
       }
      
       return alpha;
   }
   
   /**
    * Set current widget id.
    * @param id The widget id
    */
   public void setId(String id) {
      this.id = id;
   }

   /**
    * Return the widget's ID (id property)
    * @return The widget ID
    */
   public String getId() {
      return id;
   }
   
   /**
    * Return a child component, based on the ID. See getChild(String, boolean)
    * for more information.
    * @param id The child's id.
    * @return The matching child, or null if none exists.
    */
   public SComponent getChild(String id) {
      return getChild(id, false);
   }
   
   /**
    * Return a child component, based on the ID. The ID can
    * be either the id attribute of the child or a dot-separated
    * child hierarchy structure (like in Flash), e.g. child.subchild1.subchild2.
    * 
    * Reserved: "", "this", "parent", "/".
    * 
    * @param id Id to search for
    * @param searchScreen If true, search the whole screen, otherwise
    *       only search the current widget
    * @return The matching child, or <code>null</code> if none exists.
    */
   public SComponent getChild(String id, boolean searchScreen) {
      if (id == null) {
         return null;
      } else if ("".equals(id)) {
         return null;
      } else if ("this".equals(id)) {
         return this;
      } else if ("parent".equals(id)) {
         return parent;
      } else if (id.equals(this.id)) {
         return this;
      } else if ("/".equals(id)) {
         return getScreen();
      }
      SComponent result = null;
      int i = id.indexOf('.');
      if (i >= 0) {
         // Complex search, either relative or absolute based in current widget
         List levels = StringUtil.tokenize(id, ".");   
         // A leading dot starts from the screen, or from the root container when there is no
         // screen.
         if (i == 0) {
            // search for absolute path
            result = getScreen();
            if (result == null) {
               result = getRootContainer();
            }
            // remove first marker
            levels.remove(0);
         } else {
            // compare first item
            String firstItem = (String)levels.get(0);
            boolean foundThis = false;
      
            if ("this".equals(firstItem)) {
               result = this;
               levels.remove(0);
               foundThis = true;
            }

            // Each leading "parent" goes up one level. Running out of parents gives null.
            if ("parent".equals(firstItem)) {
               SComponent component = null;
               result = this;
               do {
                  component = result.getParent();
                  if (component == null) {
                     return null; // no matching parent
                  }
                  levels.remove(0);
                  result = component;
               } while (levels.isEmpty() == false && "parent".equals(levels.get(0)));
            } else if (getScreen() == null && foundThis == false) {
               // widget without a screen
               result = this;
            } else if (foundThis == false) {
               result = getScreen().findChild((String)levels.get(0));
               levels.remove(0);
            }
         }
         // Every remaining path segment must name a direct child of a container.
         while (levels.isEmpty() == false) {
            String innerId = (String)levels.get(0);
            if (result instanceof SContainer == false) {
               // we ran out of containers for searching further!
               return null;
            }
            result = ((SContainer)result).getDirectChild(innerId);
            if (levels.isEmpty() == false) {
               levels.remove(0);
            }
         }
      } else {
         if (searchScreen && getScreen() != null) {
            result = getScreen().findChild(id);
         } else {
            result = findChild(id);
         }
      }
      return result;
   }

   public SComponent findChild(String id) {
      return null;
   }
   /**
    * Return the fully qualified id, e.g. foo.bar.baz, relative to the
    * root container.
    * 
    * @return The object's FQID
    */
   public String getFQId() {
      StringBuffer id = new StringBuffer();
      SContainer parent = getParent();
      id.append(getId());
      if (parent != null) {
        id.insert(0, '.');
      }
      SContainer last = getRootContainer();
      while (parent != null && parent != last) {
         id.insert(0, parent.getId());
         id.insert(0, '.');
         parent = parent.getParent();
      }
      return id.toString();
   }

   /** Get the id of another component, relative to this component.
    * Use 'parent.', 'this' in order ot get to the parent/this container
    * respectively.
    * <code>.</code> is used to separate different levels.
    * 
    * @param that The component to which this components path is to be calculated.
    * @return The relative path to <code>that</code>, <code>null</code> if
    *    <code>that</code> is null, or an empty string if it could not be found.
    */
   public String getRelativeIDTo(SComponent that) {
      if (that == null) { return null; }
      if (that == this) { return "this"; }
      if (that == parent) { return "parent"; }

      List parents = new ArrayList(); // List of parents and self
      SContainer current = parent;
      StringBuffer result = new StringBuffer();
      boolean needThis = false;
      boolean skipLast = false;
      if (this instanceof SContainer) {
         current = (SContainer)this;
         needThis = true;
      }
      while (current != null) {
         parents.add(current);
         current = current.getParent();
      }
      int parentIndex = -1;
      current = that.getParent();
      if (that instanceof SContainer) {
         current = (SContainer)that;
         skipLast = true;
      }
      while (current != null) {
         int idx = parents.indexOf(current);
         if (idx >= 0) {
            parentIndex = idx; // this is the level to start going upwards with "parent."
            break;
         } else {
            result.insert(0, '.');
            result.insert(0, current.getId());
         }
         current = current.getParent();
      }
      if (!skipLast) {
         // If the last entry was a container, the previous loop
         // already added it. Otherwise, add the component alone.
         result.append(that.getId());
      }
      
      if (parentIndex == -1) {
         return "";
      }
      // Skip first item, or not?
      int startIndex = needThis ? parentIndex - 1 : parentIndex;
      for (int i = 0; i <= startIndex; i++) {
         result.insert(0,"parent.");
         needThis = false;
      }
      if (needThis) {
         result.insert(0, "this.");
      }
      // Removes the trailing dot left behind when the target is a container.
      if (skipLast == true) {
         result.setLength(result.length() - 1);
      }
      return result.toString();
   }
   
   /**
    * Returns this widget's source ID.
    *
    * @return source id.
    */
   public String getSrcId() {
      return srcId;
   }
   
   /**
    * Sets this widget's source id.
    *
    * @param value The new source id
    */
   public void setSrcId(String value) {
      this.srcId = value;
   }
   
   /**
    * Get the widget's source, if the widget is created from an XML 
    * file (or dynamically).
    * @return The XML file or null if not set
    */
   public String getSrc() {
      return src;
   }

   /**
    * Set the widget's source (e.g. XML filename). Setting this will
    * not load the source itself.
    * @param src XML file source, or <code>null</code> to
    *    remove it.
    */
   public void setSrc(String src) {
      this.src = src;
   }

   /**
    * Set the visibility, firing a show or hide event on change.
    */
   public void setVisible(boolean visible) {
      boolean oldValue = this.isVisible;
      this.isVisible = visible;
      if (this.isVisible != oldValue) { 
         if (visible) {
            fireOnShowEvent();
         } else {
            fireOnHideEvent();
         }
      }
   }

   /**
    * Return whether the widget is visible or not.
    * Only returns true if this object itself, and all containing objects,
    * are visible.
    * @return <code>true</code> if the widget is visible.
    */
   public boolean isVisible() {
      boolean v = this.isVisible;
      if (v && this.parent != null) {
         v &= this.parent.isVisible();
      }
      return v;
   }

   public void setEnabled(boolean enabled) {
      this.isEnabled = enabled;
      if (enabled == false) {
         fireDisabledEvent(false);
      } else {
         fireEnabledEvent(false);
      }
   }
   
   public boolean isEnabled() {
      boolean v = this.isEnabled;
      if (v && this.parent != null) {
         v &= this.parent.isEnabled();
      }
      return v;
   }
   
   /**
    * Return the component's own alpha value. Note that
    * this might not return the actual displayed alpha value if the parent's
    * alpha influences the current component.
    * 
    * @return The alpha value from 0 (rendered invisible) to 256 (opaque)
    */
   public int getAlpha() {
      return this.alpha;
   }
   
   /**
    * Set the component's alpha value.
    * 
    * @param a The new alpha value from 0 (invisible) to 256 (opaque).
    */
   public void setAlpha(int a) {
      // Limit value to fit into 0..256
      a = Math.max(0, a);
      a = Math.min(256, a);
      this.alpha = a;
   }

   /**
    * Add the action to the internal action hashtable.
    *
    * @param action The action to register
    */
   public void addAction(Action action) {
      if (action == null) {
         return;
      }
      action.setComponent(this);
      actions.put(action.getId(), action);
   }
   
   /**
    * Remove an registered action and return it.
    *
    * @param id ID of the action
    * @return The action or <code>null</code> if not found.
    */
   public Action removeAction(String id) {
      if (id == null) {
         return null;
      }
      Action action = (Action)actions.get(id);
      actions.remove(id);
      return action;
   }
   
   /**
    * Return the action with the given ID, if found, or <code>null</code>
    * otherwise.
    *
    * @param id ID of the action
    * @return The action or <code>null</code> if not found.
    */
   public Action getAction(String id) {
      if (id == null) {
         return null;
      }
      return (Action)actions.get(id);
   }

   /**
    * Returns all registered actions as a List.
    */
   public List getActions() {
      return new ArrayList(actions.values());
   }
   
   /**
    * Creates an action and optionally adds it to the internal action hashtable.
    * An action is connected to an event and has a command and parameters
    * which are run when the event is fired.
    *
    * @param event Event ID
    * @param command Command name
    * @param params Command parameters represented as a String array
    * @param putInHashTable Add the constructed action to the hashtable.
    */
   public Action createInlineAction(int event, String command, String[] params, boolean putInHashTable) {
      Action action = new Action(GUIEvent.getEventName(event), GUIEvent.getEventParamNames(event));
      Command cmd = new Command(command);
      // Parameters are set in array order as command parameters 0, 1, and so on.
      for (int i = 0; i < params.length; i++) {
         cmd.setParam(i, params[i]);
      }
      action.addCommand(cmd);
      if (putInHashTable == true) {
         action.setComponent(this);
         actions.put(action.getId(), action);
      }
      return action;
   }

   /**
    * Register a GUIEvent listener.
    */
   public void addEventListener(GUIEventListener listener) {
      if (!eventListeners.contains(listener)) {
         eventListeners.add(listener);
      }
   }

   /**
    * Remove an event listener
    */
   public void removeEventListener(GUIEventListener listener) {
      eventListeners.remove(listener);
   }

   /**
    * Fire an event immediately to all event listeners.
    * For delayed events, use queueEvent to postpone the
    * firing of the event until the next update cycle.
    */
   public void fireEvent(GUIEvent event) {
      for (int i = 0; i < eventListeners.size(); i++) {
         GUIEventListener l = (GUIEventListener)eventListeners.get(i);
         l.handleEvent(event);
      }   
   }
   
   /**
    * Postpone an event until the next update cycle.
    */
   public void queueEvent(GUIEvent event) {
      queuedEvents.add(event);
   }
   
   /**
    * Run the action of a fireEvent key frame. The content has the form
    * <code>command[:param][|param]</code> or <code>actionId[|param]</code>.
    */
   private void runFrameAction(String actionContent) {
      String cmd;
      String param;
      // Parsing "cmd[:id][|param]": when the part before '|' is a known command it runs inline,
      // otherwise it is taken as the id of a registered action.
      int i = actionContent.indexOf('|');
      if (i == -1) {
         cmd = actionContent;
         param = null;
      } else {
         cmd = actionContent.substring(0, i);
         param = actionContent.substring(i + 1);
      }
      
      String actionId = null;
      String[] actionParam = null;
      i = cmd.indexOf(':');
      if (i != -1) {
         actionId = cmd.substring(i + 1);
         actionParam = new String[] {actionId, param};            
         cmd = cmd.substring(0, i);
      } else {
         actionParam = new String[] {param};
      }
      Action action = null;
      if (Command.getCommandId(cmd) != -1) {
         action = createInlineAction(101, cmd, actionParam, false);
      } else {
         action = (Action)actions.get(cmd);
      }
      if (action == null) {
         if (Log.isWarningEnabled()) {
            Log.warning("runFrameAction: Action \"" + cmd + "\" not found!");
         }
         return;
      }
      action.run(getScreenCommandHandler(), this, new String[] {param}, false);
   }
   
   public void fireOnShowEvent() {
      fireEvent(new GUIEvent(this, GUIEvent.SCREEN_SHOWN));
   }
   public void fireOnHideEvent() {
      fireEvent(new GUIEvent(this, GUIEvent.SCREEN_HIDDEN));
   }
    public void fireOnLoadEvent() {
        fireEvent(new GUIEvent(this, GUIEvent.SCREEN_LOADED));
    }

   protected void fireAnimationEndEvent(String animName, String marker) {
      queueEvent(new GUIEvent(this, GUIEvent.ANIMATION_ENDED, new String[] {animName, marker}, false));
   }
   
   protected void fireAnimationMarkerReachedEvent(String animName, String marker) {
      queueEvent(new GUIEvent(this, GUIEvent.ANIMATION_MARKER_REACHED, new String[] {animName, marker}, false));
   }

   protected void fireActivatedEvent(boolean userGenerated) {
      fireEvent(new GUIEvent(this, GUIEvent.ACTIVATED, (String)null, userGenerated));
   }

   protected void fireDeactivatedEvent(boolean userGenerated) {
      fireEvent(new GUIEvent(this, GUIEvent.DEACTIVATED, (String)null, userGenerated));
   }
   
   protected void fireDisabledEvent(boolean userGenerated) {
      fireEvent(new GUIEvent(this, GUIEvent.DISABLED, (String)null, userGenerated));
   }

   protected void fireEnabledEvent(boolean userGenerated) {
      fireEvent(new GUIEvent(this, GUIEvent.ENABLED, (String)null, userGenerated));
   }

   protected void fireSelectedEvent(String from, boolean userGenerated) {
      fireEvent(new GUIEvent(this, GUIEvent.SELECTED, from, userGenerated));
   }

   protected void fireDeselectedEvent(String fromId, boolean userGenerated) {
      fireEvent(new GUIEvent(this, GUIEvent.DESELECTED, fromId, userGenerated));
   }

   protected void fireDisabledEvent(String fromId, boolean userGenerated) {
      fireEvent(new GUIEvent(this, GUIEvent.DISABLED, fromId, userGenerated));
   }
 
   /**
    * Handle the event.
    * If there exists an action for this event, run it immediately.
    */
   public void handleEvent(GUIEvent event) {
      CommandHandler cmdHandler = getScreenCommandHandler();
      if (cmdHandler == null) {
         if (Log.isWarningEnabled()) {
            Log.warning(this + ".handleEvent( " + GUIEvent.getEventName(event.getID()) + "): No command handler available!");
         }
         return;
      } 

      String name = null;
      // A custom event is looked up by its own name.
      if (event.getID() == GUIEvent.CUSTOM_EVENT) {
         name = event.getCustomEventName();
      } else {
         name = GUIEvent.getEventName(event.getID());
      }
      
      Action action = (Action)actions.get(name);
      if (action != null) {
         boolean userGenerated = event.isUserGenerated();
         // Only activation and selection events keep the caller's user-generated flag; every other
         // event runs as user-generated.
         switch (event.getID()) {
            // Only activation and selection events keep their user generated flag
            case GUIEvent.ACTIVATED:
            case GUIEvent.DEACTIVATED:
            case GUIEvent.SELECTED:
            case GUIEvent.DESELECTED:
               break;
            default:
               userGenerated = true;
         }
         action.run(cmdHandler, this, event.getArgs(), userGenerated);
      }
   }
   
   private CommandHandler getScreenCommandHandler() {
      SContainer root = getRootContainer();
      if (root instanceof Screen) {
         return ((Screen)root).getCommandHandler();
      }
      return null;
   }
   
   public void setStateDirectly(int newState) {
      this.state = newState;         
   }
   
   /** Change the internal state. Events are also generated */
   public void setState(int newState, SComponent from, boolean userGenerated) {
      int oldState = this.state;
      this.state = newState;
      switch (newState) {
         case DESELECTED:
            fireDeselectedEvent(from != null ? from.getFQId() : null, userGenerated);
            break;
         case SELECTED:
            fireSelectedEvent(from != null ? from.getFQId() : null, userGenerated);
            break;
         case ACTIVATED:
            fireActivatedEvent(userGenerated);
            break;
         case DISABLED:
            fireDisabledEvent(userGenerated);
            break;
      }
   }
   
   /** Returns the current internal state */
   public int getState() {
      return this.state;
   }

   /**
    * Return the imagestrip used for this component's background.
    * If null, no background is used.
    *
    * @return ImageStrip The imagestrip
    */
   public ImageStrip getImageStrip() {
      return this.imageStrip;
   }
   
   /**
    * Collect all imageStrip ids used by this widget and by the widget's children.
    */
   public void getAllImageStripIds(List ids, boolean onlyCurrentChildren) {
      boolean canAddSrc = true;
      String id = getProperty(PROPERTY_IMAGE);
      if (canAddSrc && this.src != null && onlyCurrentChildren == true) {
         canAddSrc = false;
      }
      if (canAddSrc && id != null && ids.contains(id) == false) {
         ids.add(id);
      }
      String[] anims = getAllAnimations();
      for (int i = 0; i < anims.length; i++) {
         id = getAnimatedProperty(anims[i], 0, PROPERTY_IMAGE);
         if (id != null && ids.contains(id) == false) {
            ids.add(id);
         }
      }
      if (this instanceof SContainer) {
         List l = ((SContainer)this).getChildren(); 
         for (int i = 0; i < l.size(); i++) {
            SComponent child = ((SComponent)l.get(i));
            child.getAllImageStripIds(ids, onlyCurrentChildren);
         }
      }
   }

   public static boolean nullEquals(Object x, Object y) {
      if (x == null && y == null) {
         return true;
      }
      if (x != null && y != null && x.equals(y)) {
         return true;
      }
      return false;
   }

  
   /** Starts a timer with a given id and time out value in ms. An event with this id
    *  will be posted after the time out. <br>
    *
    * @param id The id of the timer.
    * @param tOut The time out value in ms.
    */
   public void startTimer(String id, int tOut) {
      // check if timers contains already a timer with this id
      for (int i = 0; i < this.timers.length; i++)
         if (this.timers[i] != null && this.timers[i].id.equals(id)) {
            // change the time out value          
            this.timers[i].value = tOut;  
            return;
         }
      // create a new timer if there is no timer with this id
      for (int i = 0; i < this.timers.length; i++)
            if(this.timers[i] == null) {
           this.timers[i] = new Timer(id, tOut);
           return;
         }
      if (Log.isErrorEnabled())
          Log.error("Maximum number of timers (" + this.timers.length + ") used!");
   }
   
   /**
    * Cancels the timer with the given id. If no timer with the given id exists,
    * this method does nothing. <br>
    * 
    * @param id the id of the timer that should be cancelled.
    */
   public void cancelTimer(String id) {
      // find a timer with this id
      for (int i = 0; i < this.timers.length; i++)
          if(this.timers[i] != null && this.timers[i].id.equals(id)) {
              this.timers[i] = null;
              return;
          }
   }

   /**
    * SComponent loader class.
    */
   public static class WidgetLoader implements DocHandler {
      /** The recently loaded widget */
      SComponent loadedWidget;
      
      private AssetManager assetManager;

      /** The current animation */ 
      private Animation currentAnimation;

      /** The action currently loaded */
      private Action.ActionLoader actionLoader;
      
      private int instanceFlags;

      /**
       * A stack to keep track of the containers we are nested in.
       * This is used to determine the parent container which will
       * contain the currently processed component.
       */
      private Stack containerStack = new Stack();
      private Stack rootStack = new Stack();

      /** Set to true when we should use the designTime model for adding
       *  prohibition checks. */
      private boolean designTimeLoad = false;

      /** The root component passed to the constructor, if any. */
      private SComponent topComponent = null;

      private String ignoreSrc = null;

      private SComponent lastInstance = null;

       /**
        * SComponent loader constructor, use this constructor if some
        * existing widget is the root widget. It is added to the stack.
        * 
        * @param manager Asset manager to be used
        * @param container The container to use as root container. If not
        *   empty, additional widgets will be added to this container as
        *   children.
        * @param flags Flags for instantiating widgets
        */
      public WidgetLoader(AssetManager manager, SComponent container, int flags) {
         assetManager = manager;
         instanceFlags = flags;
         if (container != null) {
            containerStack.push(container);
            rootStack.push(null);
            loadedWidget = container;
            topComponent = container;
         }
      }

      public void setIgnoreSrc(String src) {
        ignoreSrc = src;
     }

      /**
       * SComponent loader constructor without a root widget.
       * @param manager Asset manager to be used
       * @param designTime Whether to preset the prohibitions
       * @param flags Flags for instantiating widgets
       */
      public WidgetLoader(AssetManager manager, boolean designTime, int flags) {
         this(manager, null, flags);
         this.designTimeLoad = designTime;
      }

      public void startElement(String uri, Hashtable atts) throws ParserException {
         if (actionLoader != null) {
            actionLoader.startElement(uri, atts);
            return;
         }
         
         // While an action element is open, every nested element goes to the action loader first.
         Integer tagId = (Integer)TAG_MAP.get(uri);
         if (tagId == null) return;

         switch (tagId.intValue()) {
            case I_TAG_SCREEN:
               String src =  (String)atts.get(ATTRIBUTE_SRC);
               if (loadedWidget != null) {
                 if (src != null) {
                    SComponent myComp = loadedWidget;
                    // A screen whose source equals ignoreSrc is loaded into a separate Screen,
                    // which is kept as the template to look up srcId children in.
                    if (src.equals(ignoreSrc)) {
                      myComp = new Screen();
                      lastInstance = myComp;
                   }
                   XMLParser subParser = assetManager.getXMLParser(src, assetManager.getLanguage(), assetManager.getProfile());
                   try {
                      subParser.parse(new WidgetLoader(assetManager, myComp, 0));
                  } catch (IOException e) {
                    throw new ParserException(e);
                   }
                   subParser.releaseStream();
                   myComp.setProperty(SComponent.PROPERTY_SRC, src);
                   myComp.defaultAnimation.add(new KeyFrame(SComponent.PROPERTY_SRC, src, 0));
                   rootStack.push(lastInstance);
                 }
                 String id = (String)atts.get(ATTRIBUTE_ID);
                 if (id != null) {
                    loadedWidget.setId(id);
                 }
              }
               break;
            case I_TAG_WIDGET:
               String className = (String)atts.get(ATTRIBUTE_CLASS);
               String widgetSrc = (String)atts.get(ATTRIBUTE_SRC);
               String widgetId = (String)atts.get(ATTRIBUTE_ID);
               String srcId = (String)atts.get(ATTRIBUTE_SRCID);
               String prohibit = (String)atts.get(ATTRIBUTE_PROHIBIT);
               String removedAttribute = (String) atts.get(ATTRIBUTE_REMOVED);
               SComponent instance = null;
               // The template widget this instance was derived from, if any
               SComponent templateComponent = null;
               // A widget element has src or class but never both.
               if (className != null && widgetSrc != null) {
                  throw new ParserException("src attribute and class attribute are not allowed together!");
               }
               boolean addLoaded = false;
               if (widgetSrc != null) {
                  // load other widget
                  SComponent target = null;
                  if (srcId != null) {
                     if (loadedWidget == null) {
                        throw new ParserException("Found widget with srcID and src, but no enclosing container found...");
                     }
                     if (loadedWidget instanceof SContainer == false) {
                        throw new ParserException("Found widget with srcID and src, but no enclosing container found... ( srcId: " + srcId + ")");
                     }
                     // The placeholder that a src widget replaces is removed; its srcId moves to
                     // the new instance.
                     target = ((SContainer)(loadedWidget)).getDirectChild(srcId);
                     ((SContainer)loadedWidget).removeChild(target);
                  }

                  instance = assetManager.getWidgetInstance(widgetSrc, true, instanceFlags);
                  instance.setProperty(SComponent.PROPERTY_SRC, widgetSrc);
                  instance.defaultAnimation.add(new KeyFrame(SComponent.PROPERTY_SRC, widgetSrc, 0));
                  addLoaded = true;
                  if (target != null) {
                     instance.setSrcId(target.getSrcId());
                  }

                  // Apply compProhibitons when designTime is on
                  if (assetManager.isDesignTime()) {
                     instance.compProhibited |= instance.compProhibitions;
                     instance.applyLoadFromTemplate();
                     instance.needApplyProhibitions = false;

                     // For each subcomponent.
                     if (instance instanceof SContainer) {
                       List allChildren = ((SContainer)instance).getAllChildren(false);
                       for (int i = 0; i < allChildren.size(); i++) {

                           SComponent child = (SComponent)allChildren.get(i);
                           child.compProhibited |= child.compProhibitions;
                           child.applyLoadFromTemplate();
                       }
                     }
                  }
                  if (widgetSrc.equals(ignoreSrc)) {
                     lastInstance = instance;
                     templateComponent = instance;

                     String templateClassName = instance.getProperty("class");
                 
                     instance = assetManager.getWidgetInstanceClass(templateClassName);
                     instance.setDefaultProperty("class", templateClassName);
                     instance.defaultAnimation.add(new KeyFrame("class", templateClassName, 0));
                     addLoaded = true;
                     
                  }
            
              } else if (className != null) {
                 // Instantiate requested class:
                 instance = assetManager.getWidgetInstanceClass(className);
                 instance.setDefaultProperty(SComponent.PROPERTY_CLASS, className);
                 instance.defaultAnimation.add(new KeyFrame(SComponent.PROPERTY_CLASS, className, 0));
                 addLoaded = true;
              } else if (srcId != null) {
                 if (loadedWidget == null) {
                    throw new ParserException("Found widget with only an srcID, but no enclosing container found...");
                 }
                 if (loadedWidget instanceof SContainer == false) {
                    throw new ParserException("Found widget with only an srcID, but no enclosing container found... ( srcId: " + srcId + ")");
                 }
                                  
                 instance = ((SContainer)(loadedWidget)).getDirectChild(srcId);
                 // When no loaded child matches, the template is searched. A new instance of the
                 // template's class is made in its place.
                 if (instance == null && lastInstance != null) {
                    // look the widget up in the template instead
                    templateComponent = instance = ((SContainer)lastInstance).getDirectChild(srcId);
                    if (instance == null) {
                      throw new ParserException("No matching widget with srcID " + srcId + " found container (" + lastInstance + ")!");
                    }
                    String templateClassName = instance.getDefaultProperty(SComponent.PROPERTY_CLASS);
                    instance = assetManager.getWidgetInstanceClass(templateClassName);
                    instance.setDefaultPropertyAndApply(SComponent.PROPERTY_CLASS, templateClassName);
                    instance.defaultAnimation.add(new KeyFrame(SComponent.PROPERTY_CLASS, templateClassName, 0));
                 }
                 if (instance == null) {
                     throw new ParserException("No matching widget with srcID " + srcId + " found in root container (" + loadedWidget + ")!");
                 }
                 ((SContainer)loadedWidget).removeChild(instance);
                 if("true".equals(removedAttribute)){
                 instance=null;
                 }
                 else{
                 ((SContainer)loadedWidget).addChild(instance);
                 instance.setSrcId(srcId);
                 instance.setId(widgetId);
                 }
              } else {
                 throw new ParserException("Neither src, class nor srcid attribute given, could not instanciate widget! (" + uri +  "/" + atts + ")");
              }
              
              // Check for compProhibitions when designTime is on
              if (instance != null && this.designTimeLoad == true && assetManager.isDesignTime()) {
                 instance.compProhibited |= instance.compProhibitions;
                 instance.needApplyProhibitions = true;
              }     
                        
              if (instance != null && (instance.getSrcId() == null || designTimeLoad)) {
                 instance.setSrcId(widgetId);
              }
              if (prohibit != null && instance != null) {
                 instance.compProhibitions |= mapProhibitions(prohibit); 
              }
              if (instance != null && addLoaded) {
                 if (widgetId != null) {
                    instance.setId(widgetId);
                    // Save the id as default property as well
                    instance.setDefaultPropertyAndApply(PROPERTY_ID, widgetId);
                 }
                 if (loadedWidget != null) {
                    if (loadedWidget instanceof SContainer == false) {
                       throw new ParserException("Found a widget inside a non-container widget! (" + loadedWidget + "/" + loadedWidget.getId() + ")");
                    }
                    ((SContainer)loadedWidget).addChild(instance);
                 }
              }
               // templateComponent is pushed even when null, so rootStack keeps step with
               // containerStack through endElement.
               rootStack.push(templateComponent);
               lastInstance = templateComponent;
              containerStack.push(instance);
              loadedWidget = instance;
               break;
            case I_TAG_PROPERTY:
               String key = (String)atts.get(ATTRIBUTE_NAME);
               String value = (String)atts.get(ATTRIBUTE_VALUE);
               String propertyProhibit = (String)atts.get(ATTRIBUTE_PROHIBIT);
               // The id is taken from the widget element, not from a property element.
               if (PROPERTY_ID.equals(key)) {
                 break;
               }
               // create/modify keyframe or set value
               if (currentAnimation == null) {
                  // -> set value
                  loadedWidget.setProperty(key, value);
                  loadedWidget.setDefaultPropertyAndApply(key, value);
        
                  // set prohibitions
                  if (propertyProhibit != null) {
                     int templateProhibitions = mapProhibitions(propertyProhibit);
                     int mergedProhibitions = templateProhibitions;

                     Integer prohibitions = (Integer) loadedWidget.propertyProhibitions.get(key);
                     if (prohibitions != null) {
                        int currentProhibitions = prohibitions.intValue();
                           mergedProhibitions |= currentProhibitions;
                     }
                     prohibitions = new Integer(mergedProhibitions);
                     loadedWidget.propertyProhibitions.put(key, prohibitions);
                  }
                  break;
               }
               String timecode = (String)atts.get(ATTRIBUTE_TIME);
               String interpolateIn = (String)atts.get(ATTRIBUTE_INTERPOLATEIN);
               String interpolateOut = (String)atts.get(ATTRIBUTE_INTERPOLATEOUT);
               String bezierVectorOut = (String)atts.get(ATTRIBUTE_BEZIER_V_OUT);
               String bezierVectorIn = (String)atts.get(ATTRIBUTE_BEZIER_V_IN);
               // looked up in the unit the times are stored in: ms, frames times 40
               int frameUnit = "ms".equals(Animation.getTimebaseOf(currentAnimation)) ? 1 : 40;
               KeyFrame keyFrame = currentAnimation.getKeyFrame(key, Integer.parseInt(timecode) * frameUnit);
               if (keyFrame == null) {
                  keyFrame = new KeyFrame();
                  keyFrame.property = key;
                  keyFrame.time = Integer.parseInt(timecode);
                  if (!"ms".equals(Animation.getTimebaseOf(currentAnimation))) {
                     // time code is given in frames
                     keyFrame.time *= 40;
                  }
                  currentAnimation.add(keyFrame);
              }  
              keyFrame.interpolateOut = SComponent.getInterpolationIndex(interpolateOut);
               keyFrame.setValue(value);
              if (bezierVectorIn != null) {
                 keyFrame.bezierIn = Integer.parseInt(bezierVectorIn);
              }
              if (bezierVectorOut != null) {
                 keyFrame.bezierOut = Integer.parseInt(bezierVectorOut);
              }
               break;
            case I_TAG_ANIMATION:
               String animName = (String)atts.get(ATTRIBUTE_NAME);
               boolean looped =  "true".equals(atts.get(ATTRIBUTE_LOOPED));
               boolean drawAllKeyframes =  "true".equals(atts.get(ATTRIBUTE_DRAWALLKEYFRAMES));
               String timebase =  (String)atts.get(ATTRIBUTE_TIMEBASE);
               boolean removed =  "true".equals(atts.get(ATTRIBUTE_REMOVED));
               if (animName == null || "".equals(animName)) {
                  break; // illegal anim name
               }
               if(removed) {
                  loadedWidget.animations.remove(animName);
                  break;
               }
               String prohibits = (String)atts.get(ATTRIBUTE_PROHIBIT);
               Animation anim = new Animation();
               loadedWidget.animations.put(animName, anim);
               Animation.setAnimationName(anim, animName);
               Animation.setLooped(anim, looped);
               Animation.setDrawAllKeyframesOf(anim, drawAllKeyframes);
               Animation.setTimebaseOf(anim, timebase);
              if (prohibits != null) {
               anim.animProhibitions = anim.animProhibitions | mapProhibitions(prohibits);
              }
              currentAnimation = anim;
              
              break;
            case I_TAG_EVENT:
               String eventName = (String)atts.get(ATTRIBUTE_TYPE);
               String actionName = (String)atts.get(ATTRIBUTE_ACTION);
               String paramStr = (String)atts.get(ATTRIBUTE_ACTIONPARAM);
               String[] eventParams = null;
               
               int idx = actionName.indexOf(':');
               if (idx != -1) {
                  eventParams = new String[] { actionName.substring(idx + 1), paramStr };
                  actionName = actionName.substring(0, idx);
               } else if (actionName.equals(Command.getCommandName(3))) {
                  // the shortcut without a target animates the widget itself
                  eventParams = new String[] { "this", paramStr };
               } else {
                  eventParams = new String[1];
                  eventParams[0] = paramStr;
               }
               
               int eventId = GUIEvent.getEventId(eventName);
               
               if (Command.getCommandId(actionName) != -1) {
                  Action actionObj = loadedWidget.createInlineAction(eventId, actionName, eventParams, true);
                  actionObj.getId();
                  loadedWidget.addEventListener(loadedWidget);
               }
               break;

            case I_TAG_SLICES:
               loadedWidget.setProperty(PROPERTY_SLICE_TOP, getAttributeOrDefault(atts, "top", "0"));
               loadedWidget.setProperty(PROPERTY_SLICE_LEFT, getAttributeOrDefault(atts, "left", "0"));
               loadedWidget.setProperty(PROPERTY_SLICE_RIGHT, getAttributeOrDefault(atts, "right", "0"));
               loadedWidget.setProperty(PROPERTY_SLICE_BOTTOM, getAttributeOrDefault(atts, "bottom", "0"));

               loadedWidget.defaultAnimation.add(new KeyFrame(PROPERTY_SLICE_TOP, getAttributeOrDefault(atts, "top", "0"), 0));
               loadedWidget.defaultAnimation.add(new KeyFrame(PROPERTY_SLICE_LEFT, getAttributeOrDefault(atts, "left", "0"), 0));
               loadedWidget.defaultAnimation.add(new KeyFrame(PROPERTY_SLICE_RIGHT, getAttributeOrDefault(atts, "right", "0"), 0));
               loadedWidget.defaultAnimation.add(new KeyFrame(PROPERTY_SLICE_BOTTOM, getAttributeOrDefault(atts, "bottom", "0"), 0));
               break;
            case I_TAG_ACTION:
               actionLoader = new Action.ActionLoader(assetManager.isDesignTime(), assetManager.isDesignTime());
               actionLoader.startElement(uri, atts);
               break;
         }
      }
      
      private static String getAttributeOrDefault(Hashtable atts, String name, String defaultVal) {
         try {
            String s = (String)atts.get(name);
            if (s == null) {
               return defaultVal;
            } else {
               return s;   
            }
         } catch (Exception e) {
            // fall back to the default value
            return defaultVal;
         }
      }
      
      public void text(String text) throws ParserException {
      }

      public void endElement(String uri) throws ParserException {
         if (TAG_WIDGET.equals(uri)) {
            if (assetManager.isDesignTime() && loadedWidget != null) {
                if (loadedWidget.needApplyProhibitions == true) {
                  loadedWidget.applyLoadFromTemplate();
                }
                
            }
            if (containerStack.isEmpty()) {
               throw new IllegalStateException("Found empty stack while closing " + uri + " (" + loadedWidget + ")");
            }
         
           // The bottom of the stack is kept as loadedWidget, so the last widget loaded stays
           // available after all of its elements are closed.
           if (containerStack.size() > 1) {
             containerStack.pop();
             loadedWidget = (SComponent)containerStack.peek();
             rootStack.pop();
             lastInstance = (SComponent) rootStack.peek();
           } else {
             loadedWidget = (SComponent) containerStack.pop();
             lastInstance = (SComponent) rootStack.pop();
           }
         } else if (TAG_ANIMATION.equals(uri)) {
              currentAnimation = null;
         } else if (TAG_ACTION.equals(uri)) {
            Action action = actionLoader.getAction();
            if (loadedWidget != null) {
               loadedWidget.addAction(action);
               loadedWidget.addEventListener(loadedWidget);
            }
            action.precacheAssets(assetManager);
            actionLoader = null;
         }
         // Runs after an action element has closed only when actionLoader is still set; the
         // closing action tag itself is not forwarded.
         if (actionLoader != null) {
            actionLoader.endElement(uri);
         }
      }

      public void startDocument() throws ParserException {
      }

      public void endDocument() throws ParserException {
        if (!containerStack.isEmpty()) {
           // Elements left open are an error, unless only the root container passed to the
           // constructor remains.
           if (topComponent == null || containerStack.firstElement() != topComponent) {
              throw new ParserException("Malformed widget code: Not enough closing widget tags! (" + containerStack.size() + ")");
           }
        }
      }
     
    /** 
    * Map a prohibition string to prohibition flags:
    * m = modify, d = delete, r = replace, s = select.
    *
    * @param permissions - prohibition String, which is to be mapped
    * @return int - prohibition flags
    */
   public static int mapProhibitions(String permissions) {
      if(permissions == null) return 0;
      int flag=0;
        
      // Letters may come in any order and any others are ignored. Example: "md" gives MODIFY |
      // DELETE = 3.
      if (permissions.indexOf("m") != -1)  flag = flag | PROHIBIT_MODIFY;
      if (permissions.indexOf("d") != -1)  flag = flag | PROHIBIT_DELETE;
      if (permissions.indexOf("r") != -1)  flag = flag | PROHIBIT_REPLACE;
      if (permissions.indexOf("s") != -1)  flag = flag | PROHIBIT_SELECT;
       
      return flag;
   }
   }
}
